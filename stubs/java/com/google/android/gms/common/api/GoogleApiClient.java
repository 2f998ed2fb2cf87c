/*
 * Stand-in for Play services' GoogleApiClient, kept off the class path with play-services-base:
 * it only holds the APIs that the app adds and whether it is connected. There are no Play
 * services to connect to here.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final List<Object> apis;
    private boolean connected;

    private GoogleApiClient(List<Object> apis) {
        this.apis = apis;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public static final class Builder {

        private final List<Object> apis = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis);
        }
    }
}
