/*
 * Stand-in for Fast Android Networking's Rx2ANRequest: a real HTTP GET through HttpURLConnection,
 * sent when the Observable is subscribed to. The body is its one item; a failed request or an
 * HTTP error status is its error.
 */
package com.rx2androidnetworking;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import io.reactivex.Observable;

public final class Rx2ANRequest {
    private final String url;
    private final Object tag;

    private Rx2ANRequest(String url, Object tag) {
        this.url = url;
        this.tag = tag;
    }

    public Observable<String> getStringObservable() {
        return Observable.fromCallable(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                int status = connection.getResponseCode();
                if (status >= 400) {
                    // Fast Android Networking reports this as an ANError carrying the status code;
                    // this stub throws a plain IOException, so the message that reaches
                    // ApiCallSubscriber differs.
                    throw new IOException("HTTP " + status + " for request " + tag);
                }
                try (InputStream body = connection.getInputStream()) {
                    return new String(body.readAllBytes(), StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        });
    }

    public static final class GetRequestBuilder {
        private final String url;
        private Object tag;

        GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Rx2ANRequest build() {
            return new Rx2ANRequest(url, tag);
        }
    }
}
