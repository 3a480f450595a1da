/*
 * Stand-in for Google Play services' AutocompletePrediction: an address that matches a query.
 */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {

    private final Place mPlace;

    AutocompletePrediction(Place place) {
        mPlace = place;
    }

    public String getPlaceId() {
        return mPlace.getId();
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return mPlace.getAddress();
    }

    public AutocompletePrediction freeze() {
        return this;
    }
}
