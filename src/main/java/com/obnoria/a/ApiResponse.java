/*
 * Callback pair; onFailure's response carries an error message, possibly null, not a body.
 */
package com.obnoria.a;

/**
 * How an ApiCallSubscriber reports the end of a request, with the tag that the request was given.
 */
public interface ApiResponse {
    void onSuccess(String response, String tag);

    void onFailure(String response, String tag);
}
