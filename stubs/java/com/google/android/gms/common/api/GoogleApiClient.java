// Stand-in for Google Play services (a host program on the device; its map renderer and location service can't run here).
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    private final Context context;
    private boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    // Connects at once: there is no service process to bind to.
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public GoogleApiClient build() {
            // Builds with no API added, which the Play services builder refuses.
            return new GoogleApiClient(context);
        }
    }
}
