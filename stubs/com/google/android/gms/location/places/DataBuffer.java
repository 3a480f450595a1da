/*
 * Stand-in for Google Play services' data buffers: the entries a request found, with its status.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

class DataBuffer<T> implements Iterable<T> {

    private final Status mStatus;
    private List<T> mEntries;

    DataBuffer(Status status, List<T> entries) {
        mStatus = status;
        mEntries = entries;
    }

    public Status getStatus() {
        return mStatus;
    }

    @Override
    public Iterator<T> iterator() {
        return mEntries.iterator();
    }

    public void release() {
        mEntries = null;
    }
}
