/*
 * Stand-in for Google Play services' location APIs, which forward to a service of the device that
 * these machines lack. They do the work through the platform's LocationManager instead: the fused
 * location is the newest fix of the enabled providers, updates come from the provider that fits the
 * request's priority, the settings check reads the providers' state, and geofences are the
 * platform's proximity alerts.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static boolean isEnabled(GoogleApiClient client, String provider) {
        return getLocationManager(client).isProviderEnabled(provider);
    }

    private static <R> PendingResult<R> done(R result) {
        final PendingResult<R> pendingResult = new PendingResult<>();
        pendingResult.setResult(result);
        return pendingResult;
    }

    /**
     * None of these methods checks the client's connection, while Play services throws
     * IllegalStateException for a client that is not connected.
     */
    public static final class FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

        public Location getLastLocation(GoogleApiClient client) {
            final LocationManager locationManager = getLocationManager(client);
            Location newest = null;
            for (String provider : locationManager.getProviders(true)) {
                final Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        public LocationAvailability getLocationAvailability(GoogleApiClient client) {
            return new LocationAvailability(isEnabled(client, LocationManager.GPS_PROVIDER)
                    || isEnabled(client, LocationManager.NETWORK_PROVIDER));
        }

        /**
         * Returns nothing here, while Play services returns a PendingResult<Status>; the same
         * holds for removeLocationUpdates.
         */
        public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            final android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            final String provider;
            if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (request.getPriority() == LocationRequest.PRIORITY_NO_POWER) {
                provider = LocationManager.PASSIVE_PROVIDER;
            } else {
                provider = LocationManager.NETWORK_PROVIDER;
            }
            mListeners.put(listener, platformListener);
            getLocationManager(client).requestLocationUpdates(provider, request.getInterval(), 0, platformListener, Looper.getMainLooper());
            client.releaseOnDisconnect(new Runnable() {
                @Override
                public void run() {
                    removeLocationUpdates(client, listener);
                }
            });
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            final android.location.LocationListener platformListener = mListeners.remove(listener);
            if (platformListener != null) {
                getLocationManager(client).removeUpdates(platformListener);
            }
        }
    }

    public static final class SettingsApi {

        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            final boolean gps = isEnabled(client, LocationManager.GPS_PROVIDER);
            final boolean network = isEnabled(client, LocationManager.NETWORK_PROVIDER);
            boolean satisfied = true;
            for (LocationRequest locationRequest : request.getLocationRequests()) {
                if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                    satisfied &= gps;
                } else if (locationRequest.getPriority() != LocationRequest.PRIORITY_NO_POWER) {
                    satisfied &= gps || network;
                }
            }
            // 6: the settings need a change by the user.
            return done(new LocationSettingsResult(new Status(satisfied ? 0 : 6), new LocationSettingsStates(gps, network)));
        }
    }

    public static final class GeofencingApi {

        private final Map<String, Geofence> mGeofences = new HashMap<>();
        private final Map<String, PendingIntent> mPendingIntents = new HashMap<>();

        /**
         * No limit here; Play services fails with GEOFENCE_TOO_MANY_GEOFENCES once an app has 100
         * geofences.
         */
        public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
            if (!FusedLocationApi.getLocationAvailability(client).isLocationAvailable()) {
                return done(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
            }
            final LocationManager locationManager = getLocationManager(client);
            for (Geofence geofence : request.getGeofences()) {
                remove(locationManager, geofence.getRequestId());
                locationManager.addProximityAlert(geofence.mLatitude, geofence.mLongitude, geofence.mRadius, geofence.mExpiration, pendingIntent);
                mGeofences.put(geofence.getRequestId(), geofence);
                mPendingIntents.put(geofence.getRequestId(), pendingIntent);
            }
            return done(new Status(GeofenceStatusCodes.SUCCESS));
        }

        public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
            final LocationManager locationManager = getLocationManager(client);
            for (String id : geofenceRequestIds) {
                remove(locationManager, id);
            }
            return done(new Status(GeofenceStatusCodes.SUCCESS));
        }

        /**
         * The platform removes every alert of a pending intent at once, so the other geofences
         * sharing the intent are added again.
         */
        private void remove(LocationManager locationManager, String id) {
            mGeofences.remove(id);
            final PendingIntent pendingIntent = mPendingIntents.remove(id);
            if (pendingIntent == null) {
                return;
            }
            locationManager.removeProximityAlert(pendingIntent);
            for (Map.Entry<String, PendingIntent> entry : mPendingIntents.entrySet()) {
                if (entry.getValue().equals(pendingIntent)) {
                    final Geofence geofence = mGeofences.get(entry.getKey());
                    locationManager.addProximityAlert(geofence.mLatitude, geofence.mLongitude, geofence.mRadius, geofence.mExpiration, pendingIntent);
                }
            }
        }
    }
}
