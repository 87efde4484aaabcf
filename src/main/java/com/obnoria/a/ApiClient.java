/*
 * A plain holder with one public final field and no behaviour of its own.
 */
package com.obnoria.a;

import android.content.Context;

/**
 * Holds the context that requests check the network with.
 */
public final class ApiClient {
    public final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }
}
