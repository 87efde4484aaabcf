/*
 * Click listener for the reload image; reruns MainActivity's page load, which checks connectivity
 * again.
 */
package com.obnoria;

import android.view.View;

final class ReloadClickListener implements View.OnClickListener {

    final MainActivity activity;

    ReloadClickListener (MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
       MainActivity.reloadContent(activity);
    }

}
