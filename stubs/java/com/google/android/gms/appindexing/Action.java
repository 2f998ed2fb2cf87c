/*
 * Stand-in for Play services' app indexing Action (not served): built as the app builds it and
 * handed to AppIndex, which does nothing with it.
 */
package com.google.android.gms.appindexing;

public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    public static final class Builder {

        public Builder(String type) {
        }

        public Builder setObject(Thing object) {
            return this;
        }

        public Builder setActionStatus(String status) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
