package com.obnoria;

import android.content.Context;
import android.content.Intent;

/**
 * Offline and no-token path from SplashActivity. It opens MainActivity without a push_id extra
 * and finishes the splash.
 */
final class LaunchMainTask implements Runnable {

    final SplashActivity activity;

    LaunchMainTask (SplashActivity activity) {
        this.activity = activity;

    }
    @Override
    public final void run() {
        Intent intent = new Intent((Context) activity, MainActivity.class);
        activity.startActivity(intent);
       activity.finish();
    }

}
