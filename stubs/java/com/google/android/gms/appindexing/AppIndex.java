/*
 * Stand-in for Play services' app indexing, which no registry serves: the API token that a
 * GoogleApiClient is built with, and start/end calls that report a viewed page to an indexing
 * service that does not exist here, so they do nothing.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Object API = new Object();

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static final class AppIndexApi {

        public void start(GoogleApiClient client, Action action) {
        }

        public void end(GoogleApiClient client, Action action) {
        }
    }
}
