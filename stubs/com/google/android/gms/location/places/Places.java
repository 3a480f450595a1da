/*
 * Stand-in for Google Play services' Places API, which asks a service of the device that these
 * machines lack. It geocodes through the platform's Geocoder instead: a query's predictions are the
 * addresses found for it (inside the region, when one is given), and a place id, "latitude,
 * longitude", is geocoded back to its address.
 */
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Places {

    public static final Api GEO_DATA_API = new Api();
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private static final int MAX_RESULTS = 5;
    private static final int STATUS_ERROR = 13;

    private Places() {
    }

    private static Place toPlace(Address address) {
        final List<String> lines = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }
        return new Place(address.getLatitude() + "," + address.getLongitude(), String.join(", ", lines),
                new LatLng(address.getLatitude(), address.getLongitude()));
    }

    public static final class GeoDataApi {

        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                final LatLngBounds bounds, AutocompleteFilter filter) {
            final PendingResult<AutocompletePredictionBuffer> result = new PendingResult<>();
            // The filter argument is ignored, and the query is geocoded as a whole address rather
            // than matched as partial text, giving at most five results.
            new Geocoder(client.getContext()).getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    final List<AutocompletePrediction> predictions = new ArrayList<>();
                    for (Address address : addresses) {
                        final Place place = toPlace(address);
                        // Addresses outside the bounds are dropped, whereas Play services uses the
                        // bounds only to bias predictions.
                        if (bounds == null || bounds.contains(place.getLatLng())) {
                            predictions.add(new AutocompletePrediction(place));
                        }
                    }
                    result.setResult(new AutocompletePredictionBuffer(new Status(0), predictions));
                }

                @Override
                public void onError(String errorMessage) {
                    result.setResult(new AutocompletePredictionBuffer(new Status(STATUS_ERROR), new ArrayList<AutocompletePrediction>()));
                }
            });
            return result;
        }

        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            final PendingResult<PlaceBuffer> result = new PendingResult<>();
            final Place[] places = new Place[placeIds.length];
            final Geocoder geocoder = new Geocoder(client.getContext());
            if (placeIds.length == 0) {
                result.setResult(new PlaceBuffer(new Status(0), new ArrayList<Place>()));
            }
            for (int i = 0; i < placeIds.length; i++) {
                final int index = i;
                final Geocoder.GeocodeListener lookup = new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        synchronized (places) {
                            if (addresses.isEmpty()) {
                                onError("no address");
                                return;
                            }
                            places[index] = toPlace(addresses.get(0));
                            if (!Arrays.asList(places).contains(null)) {
                                result.setResult(new PlaceBuffer(new Status(0), Arrays.asList(places)));
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        result.setResult(new PlaceBuffer(new Status(STATUS_ERROR), new ArrayList<Place>()));
                    }
                };
                // Ids must be latitude,longitude; any other id, such as one from Play services,
                // fails to parse and ends in the error status.
                final String[] latLng = placeIds[i].split(",");
                try {
                    geocoder.getFromLocation(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]), 1, lookup);
                } catch (RuntimeException e) {
                    lookup.onError(e.toString());
                }
            }
            return result;
        }
    }
}
