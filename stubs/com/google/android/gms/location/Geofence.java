/*
 * Stand-in for Google Play services' Geofence: a circle around a point, known by its request id.
 */
package com.google.android.gms.location;

public final class Geofence {

    public static final long NEVER_EXPIRE = -1;

    final String mRequestId;
    final double mLatitude;
    final double mLongitude;
    final float mRadius;
    final long mExpiration;

    private Geofence(Builder builder) {
        mRequestId = builder.mRequestId;
        mLatitude = builder.mLatitude;
        mLongitude = builder.mLongitude;
        mRadius = builder.mRadius;
        mExpiration = builder.mExpiration;
    }

    public String getRequestId() {
        return mRequestId;
    }

    @Override
    public String toString() {
        return "Geofence[" + mRequestId + " " + mLatitude + "," + mLongitude + " r=" + mRadius + "]";
    }

    public static final class Builder {

        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpiration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            mExpiration = millis;
            return this;
        }

        /**
         * No checks here; Play services' build() throws IllegalArgumentException when id, region,
         * expiration or transition types are unset.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
