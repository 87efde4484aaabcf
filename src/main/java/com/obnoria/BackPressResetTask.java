/*
 * Clears MainActivity's pending back-press flag when it runs after the two-second delay.
 */
package com.obnoria;

final class BackPressResetTask implements Runnable {

    final MainActivity activity;

    BackPressResetTask (MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity.resetBackPressed(activity);
    }

}
