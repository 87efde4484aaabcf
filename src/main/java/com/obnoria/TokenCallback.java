/*
 * Receives the result of the token registration request and, after two seconds, opens MainActivity
 * with the token as push_id and finishes the splash.
 */
package com.obnoria;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.obnoria.a.ApiResponse;

public final class TokenCallback implements ApiResponse {
    final SplashActivity activity;
    final String pushId;

    @Override
    public final void onSuccess(String response, String tag) {
        Log.d("WS", "Response from ws with tag " + tag + " ====> " + response);
        (new Handler()).postDelayed((Runnable) (new Runnable() {
            public final void run() {
                Intent launchIntent = new Intent((Context) activity, MainActivity.class);
                launchIntent.putExtra("push_id", pushId);
                activity.startActivity(launchIntent);
                // Finishing removes the splash from the back stack, so back in MainActivity does
                // not return to it.
                activity.finish();
            }
        }), 2000L);
    }

    @Override
    public final void onFailure(String response, String tag) {
        Log.d("WS", "Response from ws with tag " + tag + " ====> " + response);
        (new Handler()).postDelayed((Runnable) (new Runnable() {
            public final void run() {
                Intent launchIntent = new Intent((Context) activity, MainActivity.class);
                launchIntent.putExtra("push_id", pushId);
                activity.startActivity(launchIntent);
                activity.finish();
            }
        }), 2000L);
    }

    TokenCallback(SplashActivity activity, String pushId) {
        this.activity = activity;
        this.pushId = pushId;
    }
}
