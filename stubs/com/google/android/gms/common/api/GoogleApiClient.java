// Stand-in for Google Play services' API client: it connects at once to the local stand-ins (sign-in, Drive).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    final Context context;
    final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    boolean connected;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Connects at once and calls each callback synchronously with a null hint, unlike the real
     * client, which connects asynchronously and reports later.
     */
    public void connect() {
        connected = true;
        for (ConnectionCallbacks callback : new ArrayList<>(callbacks))
            callback.onConnected(null);
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        final GoogleApiClient client;
        boolean autoManage;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        /** The client connects by itself once built, as with an activity that starts it. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManage = true;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        /**
         * An auto-managed client gets one connect posted to the main thread and is never
         * disconnected afterwards, unlike real auto-manage, which follows the activity's start and
         * stop.
         */
        public GoogleApiClient build() {
            if (autoManage)
                new Handler(Looper.getMainLooper()).post(client::connect);
            return client;
        }
    }
}
