/*
 * Stand-in for Google Play services' AutocompleteFilter. Geocoding gives addresses only, so every
 * type filter comes to that.
 */
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    public static final class Builder {

        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
