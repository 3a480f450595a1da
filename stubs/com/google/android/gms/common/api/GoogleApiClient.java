/*
 * Stand-in for Google Play services' GoogleApiClient. The services' APIs here work through the
 * platform, so a connection always completes, on the main looper; disconnecting drops what the
 * client asked for, as the services do.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {

        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The API is ignored here; Play services' builder records it, and its build() throws when
         * no API was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks);
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<Runnable> mReleases = new ArrayList<>();
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        mContext = context;
        mCallbacks = callbacks;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void connect() {
        if (mConnecting || mConnected) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                mConnected = true;
                for (ConnectionCallbacks callbacks : mCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
        for (Runnable release : mReleases) {
            release.run();
        }
        mReleases.clear();
    }

    /**
     * The stand-in's own: runs the release when this client disconnects.
     */
    public void releaseOnDisconnect(Runnable release) {
        mReleases.add(release);
    }
}
