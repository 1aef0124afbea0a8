/*
 * WeChat starts this screen with a pay result. onCreate hands the launching intent to the WeChat
 * API, which calls onResp, and onResp rebroadcasts the result inside this app and closes the
 * screen at once.
 */
package com.app.nycz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.app.nycz.Comment.Comment;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat hands its pay result to this activity; errCode goes on to SumbitOrderActivity's receiver.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, Comment.weichat_appid);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        // The action string must match the receiver's filter exactly, and setPackage limits
        // delivery to this app's own package.
        Intent intent = new Intent("wehcat_payresult_action.BROADCAST");
        intent.setPackage(getPackageName());
        intent.putExtra("errCode", resp.errCode);
        sendBroadcast(intent);
        finish();
    }
}
