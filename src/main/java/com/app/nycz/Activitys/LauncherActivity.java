/*
 * A splash screen: onCreate shows the layout and after 3000 ms skip opens HomeActivity without a
 * transition animation and finishes, so the splash does not stay on the back stack. The back key
 * is kept from the superclass meanwhile.
 */
package com.app.nycz.Activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.app.nycz.R;

public class LauncherActivity extends Activity {

    private final int SPLASH_DISPLAY_LENGHT = 3000; // 延迟三秒
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        // The delayed post runs on the main thread, so skip may start activities from it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                skip();
            }
        }, SPLASH_DISPLAY_LENGHT);
    }

    private void skip() {
        Intent mainIntent = new Intent(LauncherActivity.this,HomeActivity.class);
        startActivityForResult(mainIntent, 0x10000);
        overridePendingTransition(0, 0);
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean dealDown=true;
        if(keyCode==KeyEvent.KEYCODE_BACK){
            dealDown=false;
        }else{
            dealDown=super.onKeyDown(keyCode, event); //让Activity系统处理
        }
        return dealDown; //已经读过的key事件没必要给别人读
    }
}
