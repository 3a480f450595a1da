/*
 * Stand-in for Google Play services' LocationAvailability.
 */
package com.google.android.gms.location;

/**
 * Holds one availability flag, unlike the library's status codes.
 */
public final class LocationAvailability {

    private final boolean mAvailable;

    LocationAvailability(boolean available) {
        mAvailable = available;
    }

    public boolean isLocationAvailable() {
        return mAvailable;
    }
}
