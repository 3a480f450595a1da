/*
 * Stand-in for Google Play services' LocationSettingsResult.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * Unlike the library's class, it implements no Result interface.
 */
public final class LocationSettingsResult {

    private final Status mStatus;
    private final LocationSettingsStates mStates;

    LocationSettingsResult(Status status, LocationSettingsStates states) {
        mStatus = status;
        mStates = states;
    }

    public Status getStatus() {
        return mStatus;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return mStates;
    }
}
