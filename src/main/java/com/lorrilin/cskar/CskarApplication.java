package com.lorrilin.cskar;

import android.app.Application;

import com.lorrilin.aws.AWSProvider;

/**
 * Starts the analytics provider before any screen, so that every screen finds it in onResume.
 */
public class CskarApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AWSProvider.initialize(getApplicationContext());
    }
}
