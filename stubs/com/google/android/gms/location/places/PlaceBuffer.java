/*
 * Stand-in for Google Play services' PlaceBuffer: the places found, with the lookup's status.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public class PlaceBuffer implements Iterable<Place> {

    private final Status mStatus;
    private List<Place> mPlaces;

    PlaceBuffer(Status status, List<Place> places) {
        mStatus = status;
        mPlaces = places;
    }

    public Status getStatus() {
        return mStatus;
    }

    @Override
    public Iterator<Place> iterator() {
        return mPlaces.iterator();
    }

    public void release() {
        mPlaces = null;
    }
}
