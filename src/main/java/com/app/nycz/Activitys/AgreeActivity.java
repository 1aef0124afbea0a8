/*
 * Shows the user agreement: the screen's layout holds a WebView, which loads the page at
 * Comment.agree_URL as soon as the activity is created.
 */
package com.app.nycz.Activitys;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.app.nycz.Comment.Comment;
import com.app.nycz.R;

public class AgreeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree);
        // 用户协议
        WebView webView = (WebView) findViewById(R.id.agree_web);
        webView.loadUrl(Comment.agree_URL);
    }
}
