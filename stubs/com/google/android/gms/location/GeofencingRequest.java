/*
 * Stand-in for Google Play services' GeofencingRequest: the geofences to monitor.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {

    private final List<Geofence> mGeofences;

    private GeofencingRequest(List<Geofence> geofences) {
        mGeofences = geofences;
    }

    public List<Geofence> getGeofences() {
        return mGeofences;
    }

    public static final class Builder {

        private final List<Geofence> mGeofences = new ArrayList<>();

        public Builder addGeofence(Geofence geofence) {
            mGeofences.add(geofence);
            return this;
        }

        /**
         * Accepts an empty list; Play services' build() throws IllegalArgumentException then.
         */
        public GeofencingRequest build() {
            return new GeofencingRequest(mGeofences);
        }
    }
}
