/*
 * Broadcast receiver for WeChat results; it reads the errCode extra, which falls back to -3 when
 * absent.
 */
package com.app.nycz.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//回调函数
public class WXResultService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int type = intent.getIntExtra("errCode", -3);
	}

}
