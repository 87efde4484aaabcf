/*
 * A subscriber that turns one RxJava request into exactly one ApiResponse call, tagged with the
 * request's name. The ObjectRef comes from the caller, so the caller can also read the body after
 * completion.
 */
package com.obnoria.a;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import kotlin.jvm.internal.Ref;

/**
 * Keeps the response body in result, then hands it to the ApiResponse on completion, or the
 * error's message on error.
 */
public final class ApiCallSubscriber implements Observer<String> {
    private final String tag;
    private final Ref.ObjectRef<String> result;
    private final ApiResponse apiResponse;

    public ApiCallSubscriber(String tag, Ref.ObjectRef<String> result, ApiResponse apiResponse) {
        this.tag = tag;
        this.result = result;
        this.apiResponse = apiResponse;
    }

    @Override
    public final void onSubscribe(Disposable disposable) {
    }

    @Override
    public final void onNext(String response) {
        // Each item overwrites the last, so only the final item reaches onSuccess; with no item at
        // all, onSuccess gets whatever the ref already held.
        result.element = response;
    }

    @Override
    public final void onError(Throwable error) {
        // getMessage may be null, and it is passed on as is.
        apiResponse.onFailure(error.getMessage(), tag);
    }

    @Override
    public final void onComplete() {
        apiResponse.onSuccess(result.element, tag);
    }
}
