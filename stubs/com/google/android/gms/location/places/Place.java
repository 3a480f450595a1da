/*
 * Stand-in for Google Play services' Place: a geocoded address. Its id is "latitude,longitude",
 * which the stand-in's place lookup geocodes back.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    private final String mId;
    private final CharSequence mAddress;
    private final LatLng mLatLng;

    Place(String id, CharSequence address, LatLng latLng) {
        mId = id;
        mAddress = address;
        mLatLng = latLng;
    }

    public String getId() {
        return mId;
    }

    public CharSequence getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public Place freeze() {
        return this;
    }
}
