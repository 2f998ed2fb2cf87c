/*
 * Stand-in for Play services' GoogleApiClient, kept off the class path with play-services-base.
 * There are no Play services to connect to here, so building and connecting do nothing.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    public void connect() {
    }

    public void disconnect() {
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
