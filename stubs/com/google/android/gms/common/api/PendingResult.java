/*
 * Stand-in for Google Play services' PendingResult: the stand-in's APIs set the result once their
 * work is done (the first one counts), and it reaches the callback on the main looper, unless
 * cancelled first.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private R mResult;
    private ResultCallback<? super R> mCallback;
    private boolean mCanceled;

    public void setResultCallback(ResultCallback<? super R> callback) {
        mCallback = callback;
        deliver();
    }

    public void cancel() {
        mCanceled = true;
    }

    public void setResult(R result) {
        if (mResult == null) {
            mResult = result;
        }
        deliver();
    }

    private void deliver() {
        if (mResult == null || mCallback == null) {
            return;
        }
        final ResultCallback<? super R> callback = mCallback;
        final R result = mResult;
        mCallback = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCanceled) {
                    callback.onResult(result);
                }
            }
        });
    }
}
