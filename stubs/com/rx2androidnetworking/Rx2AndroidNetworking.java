/*
 * Stand-in for Fast Android Networking's Rx2 entry point, which no registry here serves.
 */
package com.rx2androidnetworking;

/**
 * Only get exists here; the library also has post, put and more.
 */
public final class Rx2AndroidNetworking {
    private Rx2AndroidNetworking() {
    }

    public static Rx2ANRequest.GetRequestBuilder get(String url) {
        return new Rx2ANRequest.GetRequestBuilder(url);
    }
}
