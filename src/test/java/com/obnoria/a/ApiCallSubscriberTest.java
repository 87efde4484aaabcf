/*
 * Plain JUnit test of ApiCallSubscriber. The Observables are synchronous, so each callback has
 * already run before the verify that follows it.
 */
package com.obnoria.a;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import io.reactivex.Observable;
import kotlin.jvm.internal.Ref;

import org.junit.Test;

import java.io.IOException;

public class ApiCallSubscriberTest {
    @Test
    public void completionHandsOnTheBodyAndAnErrorItsMessage() {
        ApiResponse response = mock(ApiResponse.class);
        Ref.ObjectRef<String> result = new Ref.ObjectRef<>();
        // just emits one item and then completes, giving onNext and then onComplete.
        Observable.just("body").subscribe(new ApiCallSubscriber("tag_notification_url", result, response));
        verify(response).onSuccess("body", "tag_notification_url");

        // The same result ref is reused; onError ignores it and passes on only the message.
        Observable.<String>error(new IOException("no route")).subscribe(new ApiCallSubscriber("tag_notification_url", result, response));
        verify(response).onFailure("no route", "tag_notification_url");
        verifyNoMoreInteractions(response);
    }
}
