package com.app.nycz;

import android.app.Application;

import com.app.nycz.Comment.Comment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // ImageLoader refuses to display before it is initialised
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // LoginActivity keeps the token in the TOKEN preference, so a login outlives a restart
        Comment.token = getSharedPreferences("TOKEN", MODE_PRIVATE).getString("TOKEN", null);
    }
}
