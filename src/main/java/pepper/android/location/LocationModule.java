/*
 * Wraps one Google Play services client that serves fused location, location settings checks,
 * geofencing and Places lookups, and holds any request made before that client is connected.
 * Public request methods put a listener or request set into a field-level map, set, list or single
 * waiting slot, then flush it at once when connected or else ask for a connection. onConnected
 * flushes every pending store, while onConnectionFailed reports an error to each and empties them.
 * One-shot requests are cleared after delivery, whereas location update listeners stay registered
 * and are requested again on every connect until removed. Geofence outcomes are mirrored into
 * shared preferences under a key prefix so monitoring can be queried later, and lifecycle hooks
 * tie connecting and disconnecting to the host's start and stop.
 */
package pepper.android.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.openresearch.android.pepper.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import pepper.android.app.AbstractModule;
import pepper.android.app.Activity;
import pepper.android.app.ActivityLifecycleHook;
import pepper.android.app.Fragment;
import pepper.android.app.FragmentLifecycleHook;
import pepper.android.app.NoopActivityLifecycleHook;
import pepper.android.app.NoopFragmentLifecycleHook;
import pepper.android.app.NoopServiceLifecycleHook;
import pepper.android.app.Service;
import pepper.android.app.ServiceLifecyleHook;
import pepper.android.content.SharedPreferences;

/**
 * Permission lint is silenced for the whole class; the geofence paths catch SecurityException and
 * turn it into an error status for that request's callback.
 */
@SuppressWarnings("MissingPermission")
public class LocationModule extends AbstractModule implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Keys are this prefix plus a geofence request id; only whether the key exists is ever
     * checked, never its stored value.
     */
    public static final String GEOFENCE_STORE_KEY_PREFIX = "GEOFENCE_STORE_KEY_PREFIX_";

    /**
     * The single client for the module, built from the application context; each request path
     * checks its connection state before calling the APIs.
     */
    private final GoogleApiClient mApiClient;

    /**
     * Application-wide preferences in which GeofenceAddRequestCallback and
     * GeofenceRemoveRequestCallback record which geofence ids are monitored.
     */
    private final SharedPreferences mPrefs;

    /**
     * Connects when the host activity starts and disconnects when it stops; queued requests are
     * not cleared by the disconnect and are flushed at the next connect.
     */
    private ActivityLifecycleHook mActivityLifecycleHook = new NoopActivityLifecycleHook() {
        @Override
        public void onStart() {
            requestConnection();
        }

        @Override
        public void onStop() {
            requestDisconnection();
        }
    };

    /**
     * Same start and stop pairing as the activity hook, for a hosting fragment.
     */
    private FragmentLifecycleHook mFragmentLifecycleHook = new NoopFragmentLifecycleHook() {
        @Override
        public void onStart() {
            requestConnection();
        }

        @Override
        public void onStop() {
            requestDisconnection();
        }
    };

    /**
     * A service connects on every start command and bind, relying on requestConnection to skip the
     * call when already connecting or connected, and disconnects only on destroy.
     */
    private ServiceLifecyleHook mServiceLifecycleHook = new NoopServiceLifecycleHook() {
        @Override
        public void onStartCommand(Intent intent, int flags, int startId) {
            requestConnection();
        }

        @Override
        public void onBind(Intent intent) {
            requestConnection();
        }

        @Override
        public void onDestroy() {
            requestDisconnection();
        }
    };

    private final HashMap<String, GeofenceAddRequestCallback> mRegisteredAddRequestListeners = new HashMap<>();
    private final HashMap<String, GeofenceRemoveRequestCallback> mRegisteredRemoveRequestListeners = new HashMap<>();
    /**
     * Keyed by listener, so a second request from the same listener before delivery replaces the
     * first request instead of running both.
     */
    private final HashMap<LocationSettingsListener, LocationSettingsRequest> mRegisteredLocationSettingsListener = new HashMap<>();
    /**
     * A set, so a listener registered twice before delivery is notified once.
     */
    private final HashSet<LocationAvailabilityListener> mRegisteredLocationAvailabilityListeners = new HashSet<>();
    /**
     * One-shot listeners, emptied after every delivery or error report; a listener added twice
     * before delivery is notified once.
     */
    private final HashSet<LastLocationListener> mRegisteredLastLocationListeners = new HashSet<>();
    /**
     * Standing subscriptions: unlike the other registries this map is not cleared on delivery,
     * only by removeLocationUpdates or an error report, and onConnected requests updates for every
     * entry again.
     */
    private final HashMap<LocationListener, LocationRequest> mRegisteredLocationListeners = new HashMap<>();
    /**
     * Keyed by listener, so a repeat call before delivery replaces the earlier age, priority and
     * accuracy.
     */
    private final HashMap<CriteriaLocationListener, CriteriaLocationRequestSet> mRegisteredCriteriaLocationListener = new HashMap<>();

    /**
     * Additions waiting for a connection; flushed in insertion order by addPendingGeofences and
     * cleared afterwards, or failed and cleared by onConnectionFailed.
     */
    private final List<GeofenceAddRequestSet> mPendingGeofencesAddRequests = new ArrayList<>();

    /**
     * Removals waiting for a connection, handled the same way as the additions queue.
     */
    private final List<GeofenceRemoveRequestSet> mPendingRemoveRequests = new ArrayList<>();

    /**
     * Gets a reasonable location request to keep the location interface up to date when navigation.
     *
     * @return A location request
     */
    public static LocationRequest getNavigationLocationRequest() {
        // A new request object is built on each call, so a caller may modify it without affecting
        // other callers.
        final LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(5000);

        return request;
    }

    /**
     * The argument is set as the request priority, not compared with any distance;
     * sendCriteriaLocation passes the caller's priority here, and the 1000 ms interval asks for
     * fixes each second until the one-shot listener removes itself.
     */
    private LocationRequest getCriteriaLocationRequest(int accuracy) {
        final LocationRequest request = new LocationRequest();
        request.setPriority(accuracy);
        request.setInterval(1000);

        return request;
    }

    /**
     * Both the location services and the Places geo data API are added so one connection serves
     * every request type; this module receives the connected, suspended and failed callbacks.
     */
    private GoogleApiClient getApiClient(Context context) {
        return new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }

    /**
     * Checks whether the location services on the device are turned on.
     *
     * @param context The context to run in.
     * @return True if location services are turned on, false otherwise. On devices running android >= 4.4 the
     * location mode setting will be checked. If it is not off, the check will return true. On
     * devices running earlier firmwares, it will only check whether any location provider is allowed.
     */
    public static boolean areLocationServicesEnabled(Context context) {
        boolean res;

        // On API 19 and above the single location mode setting decides; a missing setting leaves
        // the default of off, so the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 or above, we need to check 'location_mode'
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // Does nothing
            }

            res = locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            // On API 18 or below, we need to check 'location_providers_allowed'
            final String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Below API 19 the allowed-providers setting holds the permitted provider names; null
            // or empty means none is allowed and yields false.
            res = !TextUtils.isEmpty(locationProviders);
        }
        return res;
    }

    /**
     * Queues the listener with its request, then runs every queued check at once if connected;
     * otherwise onConnected runs them, or onConnectionFailed reports error code 1 to each.
     */
    public void requestLocationSettings(LocationSettingsListener listener, LocationSettingsRequest request) {
        mRegisteredLocationSettingsListener.put(listener, request);
        if (mApiClient.isConnected()) {
            sendLocationSettings();
        } else {
            requestConnection();
        }
    }

    /**
     * Only drops a listener still waiting for a connection; a check already sent has handed out
     * its PendingResult and is not affected.
     */
    public void removeLocationSettingsListener(LocationSettingsListener listener) {
        mRegisteredLocationSettingsListener.remove(listener);
    }

    /**
     * Queued listeners all receive the availability read once in sendAvailability; on connection
     * failure they get onError with code 1.
     */
    public void requestLocationAvailability(LocationAvailabilityListener locationAvailabilityListener) {
        mRegisteredLocationAvailabilityListeners.add(locationAvailabilityListener);
        if (mApiClient.isConnected()) {
            sendAvailability();
        } else {
            requestConnection();
        }
    }

    /**
     * Synchronous variant with no queueing: returns null when the client is not connected,
     * otherwise whatever the fused provider reports at this moment.
     */
    public Location getLastLocation() {
        return isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mApiClient) : null;
    }

    /**
     * Asynchronous variant: every queued listener receives the same location read once in
     * sendLastLocation; on connection failure they get onLastLocationError with code 1.
     */
    public void getLastLocation(LastLocationListener lastLocationListener) {
        mRegisteredLastLocationListeners.add(lastLocationListener);
        if (isConnected()) {
            sendLastLocation();
        } else {
            requestConnection();
        }
    }

    /**
     * Delivers the last known location when shouldUpdateLocation finds it recent and precise
     * enough, otherwise obtains a new fix; age is in milliseconds and accuracy is compared against
     * the location's accuracy value.
     */
    public void getLastLocationWithCriteria(long age, float accuracy, int priority, CriteriaLocationListener criteriaLocationListener) {
        mRegisteredCriteriaLocationListener.put(criteriaLocationListener, new CriteriaLocationRequestSet(age, priority, accuracy));
        if (isConnected()) {
            sendCriteriaLocation();
        } else {
            requestConnection();
        }
    }

    /**
     * Registers a standing subscription: updates start now if connected, otherwise in onConnected.
     * Because the map keeps the entry, each later reconnect requests updates for this listener
     * again until removeLocationUpdates is called.
     */
    public void requestLocationUpdates(LocationRequest request, LocationListener locationListener) {
        mRegisteredLocationListeners.put(locationListener, request);
        if (mApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, request, locationListener);
        } else {
            requestConnection();
        }
    }

    /**
     * Removing the map entry is what stops future reconnects from re-registering the listener; the
     * fused API is only told to stop while connected.
     */
    public void removeLocationUpdates(LocationListener listener) {
        mRegisteredLocationListeners.remove(listener);
        if (mApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mApiClient, listener);
        }
    }

    /**
     * Adds a geofenceRequest to the list of active geofences.
     *
     * @param geofenceRequest The geofences to add.
     * @param pendingIntent   The pending intent to trigger.
     */
    public void addGeofences(GeofencingRequest geofenceRequest, PendingIntent pendingIntent, ResultCallback<Status> callback) {
        // Logs the geofences as listed by the request, guarding against a null request or a null
        // geofence list.
        Log.d(this, "add geofence with id: " + (geofenceRequest == null ? "null" : (geofenceRequest.getGeofences() == null ? "null" : Arrays.toString(geofenceRequest.getGeofences().toArray()))));
        // The internal callback records the outcome in preferences first and then forwards the
        // status to the caller's callback, which may be null.
        final GeofenceAddRequestCallback internalCallback = new GeofenceAddRequestCallback(geofenceRequest, mPrefs, callback);
        // Queued even when connected; addPendingGeofences then sends the whole queue, so anything
        // still waiting goes out together with this request.
        mPendingGeofencesAddRequests.add(new GeofenceAddRequestSet(geofenceRequest, pendingIntent, internalCallback));
        if (isConnected()) {
            addPendingGeofences();
        } else {
            requestConnection();
        }
    }

    /**
     * Removes geofence with a corresponding id
     *
     * @param geofenceIds The identifiers of the geofences to remove.
     */
    public void removeGeofencesById(List<String> geofenceIds, ResultCallback<Status> callback) {
        // Logs the ids, guarding against a null list.
        Log.d(this, "remove geofence with id: " + (geofenceIds == null ? "null" : Arrays.toString(geofenceIds.toArray())));
        final GeofenceRemoveRequestCallback internalCallback = new GeofenceRemoveRequestCallback(geofenceIds, mPrefs, callback);
        // Removal is by request id only; the pending intent slot stays null and
        // removePendingGeofences does not read it.
        mPendingRemoveRequests.add(new GeofenceRemoveRequestSet(geofenceIds, null, internalCallback));
        if (isConnected()) {
            removePendingGeofences();
        } else {
            requestConnection();
        }
    }

    /**
     * Answers from preferences, not from Play services: true after an add including this id
     * reported success, until a successful removal or a failed add clears the key.
     */
    public boolean isCurrentlyMonitoringGeofence(String id) {
        return mPrefs.contains(GEOFENCE_STORE_KEY_PREFIX + id);
    }

    /**
     * Criteria for one getLastLocationWithCriteria call: maximum age in milliseconds, the priority
     * for a fresh fix, and the accuracy threshold handed to shouldUpdateLocation.
     */
    private class CriteriaLocationRequestSet {

        public long mAge;
        public int mPriority;
        public float mAccuracy;

        public CriteriaLocationRequestSet(long age, int priority, float accuracy) {
            mAge = age;
            mPriority = priority;
            mAccuracy = accuracy;
        }
    }

    /**
     * Holds data for a geofence add request
     */
    private static class GeofenceAddRequestSet {

        public final GeofencingRequest geofenceRequest;
        public final PendingIntent pendingIntent;
        public final GeofenceAddRequestCallback listener;

        public GeofenceAddRequestSet(GeofencingRequest _geofencingRequest, PendingIntent _pendingIntent, GeofenceAddRequestCallback _listener) {
            this.geofenceRequest = _geofencingRequest;
            this.pendingIntent = _pendingIntent;
            this.listener = _listener;
        }
    }

    /**
     * Holds data for a geofence remove request
     */
    private static class GeofenceRemoveRequestSet {

        public final List<String> geofenceIds;
        public PendingIntent pendingIntent;
        public final GeofenceRemoveRequestCallback listener;

        public GeofenceRemoveRequestSet(List<String> _geofenceIds, PendingIntent _pendingIntent, GeofenceRemoveRequestCallback _listener) {
            this.geofenceIds = _geofenceIds;
            this.pendingIntent = _pendingIntent;
            this.listener = _listener;
        }
    }

    /**
     * Interface to get notified of the result of a location settings check.
     */
    public interface LocationSettingsListener extends LocationErrorListener {

        /**
         * Gets called with the pending result of the location settings check.
         */
        void onLocationSettingsPendingIntent(PendingResult<LocationSettingsResult> pendingResult);
    }

    /**
     * Receives a one-shot last known location, or an error code; code 1 is sent when the
     * connection fails.
     */
    public interface LastLocationListener {

        void onLastLocationReceived(Location location);

        void onLastLocationError(int error);
    }

    /**
     * Receives the cached location, a fresh fix from a one-shot update, or an error: code 1 when
     * the connection fails or GPS is not usable, otherwise the code passed to the temporary update
     * listener.
     */
    public interface CriteriaLocationListener {

        void onCriteriaLocationReceived(Location location);

        void onCriteriaLocationError(int error);
    }

    /**
     * Interface to get notified of location updates and errors.
     */
    public interface LocationListener extends com.google.android.gms.location.LocationListener, LocationErrorListener {
    }

    /**
     * Interface to get notified when the location would be available.
     */
    public interface LocationAvailabilityListener extends LocationErrorListener {

        /**
         * Gets called when the location availability information is available.
         *
         * @param locationAvailability The location availability.
         */
        void onLocationAvailability(LocationAvailability locationAvailability);
    }

    /**
     * Interface to get notified upon an error.
     */
    public interface LocationErrorListener {

        /**
         * Gets called when an error occurred.
         *
         * @param error The error code.
         */
        void onError(int error);
    }

    /**
     * Builds without lifecycle hooks, so nothing here disconnects on its own and
     * requestDisconnection is the way to release the connection; the attempt starts at once and
     * earlier requests are queued until it completes.
     */
    public LocationModule(Context context) {
        final Context appContext = context.getApplicationContext();
        mPrefs = SharedPreferences.getApplicationPreferences(appContext);
        mApiClient = getApiClient(appContext);
        requestConnection();
    }

    public LocationModule(Context context, Activity.HookConnector hookConnector) {
        // Registered here, not through AbstractModule's constructor, which runs before the hook
        // fields are assigned.
        hookConnector.register(getActivityLifecycleHook());
        // Preferences and client come from the application context, not the passed context; the
        // client must exist before requestConnection uses it.
        final Context appContext = context.getApplicationContext();
        mPrefs = SharedPreferences.getApplicationPreferences(appContext);
        mApiClient = getApiClient(appContext);
        requestConnection();
    }

    /**
     * Same as the activity variant, with the fragment hook registered so fragment start and stop
     * drive the connection.
     */
    public LocationModule(Context context, Fragment.HookConnector hookConnector) {
        hookConnector.register(getFragmentLifecycleHook());
        final Context appContext = context.getApplicationContext();
        mPrefs = SharedPreferences.getApplicationPreferences(appContext);
        mApiClient = getApiClient(appContext);
        requestConnection();
    }

    /**
     * Same as the activity variant, with the service hook registered so start commands and binds
     * connect and destroy disconnects.
     */
    public LocationModule(Context context, Service.HookConnector hookConnector) {
        hookConnector.register(getSeriveLifecycleHook());
        final Context appContext = context.getApplicationContext();
        mPrefs = SharedPreferences.getApplicationPreferences(appContext);
        mApiClient = getApiClient(appContext);
        requestConnection();
    }

    @Override
    protected FragmentLifecycleHook getFragmentLifecycleHook() {
        return mFragmentLifecycleHook;
    }

    @Override
    protected ActivityLifecycleHook getActivityLifecycleHook() {
        return mActivityLifecycleHook;
    }

    @Override
    protected ServiceLifecyleHook getSeriveLifecycleHook() {
        return mServiceLifecycleHook;
    }

    private boolean isConnected() {
        return mApiClient.isConnected();
    }

    /**
     * The constructors, the hooks and every request method call this, so the guard keeps connect
     * from being called while a connection is pending or already established.
     */
    private void requestConnection() {
        if (!mApiClient.isConnecting() && !mApiClient.isConnected()) {
            mApiClient.connect();
        }
    }

    /**
     * Disconnects unconditionally; queued requests and location subscriptions are kept, so the
     * next requestConnection picks them up again.
     */
    public void requestDisconnection() {
        mApiClient.disconnect();
    }

    /**
     * A failure thrown synchronously for one set is logged and becomes status 13 for that set's
     * callback, which clears its preference keys, and the loop moves on to the rest. The queue is
     * cleared only after the loop, so each set is attempted once.
     */
    private void addPendingGeofences() {
        for (GeofenceAddRequestSet addSet : mPendingGeofencesAddRequests) {
            try {
                // On success the outcome arrives later through the set's internal callback rather
                // than here.
                LocationServices.GeofencingApi.addGeofences(mApiClient, addSet.geofenceRequest, addSet.pendingIntent).setResultCallback(addSet.listener);
            } catch (SecurityException e) {
                Log.w(this, "unable to add geofenceRequest: " + e);
                sendAddRequestError(addSet.listener, addSet.geofenceRequest.getGeofences(), new Status(13));
            } catch (IllegalStateException e) {
                Log.w(this, "unable to add geofenceRequest: " + e);
                sendAddRequestError(addSet.listener, addSet.geofenceRequest.getGeofences(), new Status(13));
            } catch (IllegalArgumentException e) {
                Log.w(this, "unable to add geofenceRequest: " + e);
                sendAddRequestError(addSet.listener, addSet.geofenceRequest.getGeofences(), new Status(13));
            } catch (NullPointerException e) {
                Log.w(this, "unable to add geofenceRequest: " + e);
                sendAddRequestError(addSet.listener, addSet.geofenceRequest.getGeofences(), new Status(13));
            }
        }
        mPendingGeofencesAddRequests.clear();
    }

    /**
     * Same pattern as addPendingGeofences: successful calls report through setResultCallback
     * later, synchronous failures become status 13 for that set, and the queue is cleared once
     * after the loop.
     */
    private void removePendingGeofences() {
        for (GeofenceRemoveRequestSet geofenceRemoveRequestSet : mPendingRemoveRequests) {
            try {
                LocationServices.GeofencingApi.removeGeofences(mApiClient, geofenceRemoveRequestSet.geofenceIds).setResultCallback(geofenceRemoveRequestSet.listener);
            } catch (SecurityException e) {
                Log.w(this, "unable to remove geofenceRequest: " + e);
                sendRemoveRequestError(geofenceRemoveRequestSet, new Status(13));
            } catch (IllegalStateException e) {
                Log.w(this, "unable to remove geofenceRequest: " + e);
                sendRemoveRequestError(geofenceRemoveRequestSet, new Status(13));
            } catch (IllegalArgumentException e) {
                Log.w(this, "unable to remove geofenceRequest: " + e);
                sendRemoveRequestError(geofenceRemoveRequestSet, new Status(13));
            } catch (NullPointerException e) {
                Log.w(this, "unable to remove geofenceRequest: " + e);
                sendRemoveRequestError(geofenceRemoveRequestSet, new Status(13));
            }
        }
        mPendingRemoveRequests.clear();
    }

    /**
     * The geofence list is not read; the status goes straight to the internal callback, whose
     * failure branch removes the stored keys before notifying the caller.
     */
    private void sendAddRequestError(GeofenceAddRequestCallback listener, List<Geofence> geofenceList, Status status) {
        listener.onResult(status);
    }

    /**
     * For removals a failure status leaves the stored keys in place, so the ids still read as
     * monitored.
     */
    private void sendRemoveRequestError(GeofenceRemoveRequestSet removeRequestSet, Status status) {
        removeRequestSet.listener.onResult(status);
    }

    /**
     * Stores or clears the monitored geofences once an addition has finished.
     */
    static class GeofenceAddRequestCallback implements ResultCallback<Status> {

        /**
         * Source of the request ids whose keys are written or removed when the result arrives.
         */
        private GeofencingRequest mGeofenceRequests;

        private SharedPreferences mPrefs;

        private ResultCallback<Status> mExternalCallback;

        /**
         * Creates a new geofence addition callback.
         */
        public GeofenceAddRequestCallback(GeofencingRequest geofenceRequest, SharedPreferences prefs, ResultCallback<Status> extCallback) {
            mGeofenceRequests = geofenceRequest;
            mPrefs = prefs;
            mExternalCallback = extCallback;
        }

        @Override
        public void onResult(Status status) {
            // Success writes one key per geofence and any other status removes them, so a failed
            // re-add also clears an earlier record with the same id. Example: ids a and b added
            // successfully leave keys prefix+a and prefix+b; if that add fails, both keys are
            // removed.
            if (status.getStatusCode() == GeofenceStatusCodes.SUCCESS) {
                for (Geofence geofence : mGeofenceRequests.getGeofences()) {
                    mPrefs.edit().putString(GEOFENCE_STORE_KEY_PREFIX + geofence.getRequestId(), "saved").apply();
                }
            } else {
                for (Geofence geofence : mGeofenceRequests.getGeofences()) {
                    mPrefs.edit().remove(GEOFENCE_STORE_KEY_PREFIX + geofence.getRequestId()).apply();
                }
            }
            // The caller's callback runs after the preference edits have been queued with apply.
            if (mExternalCallback != null) {
                mExternalCallback.onResult(status);
            }
        }
    }

    /**
     * Clears the monitored geofences once a removal has succeeded.
     */
    public static class GeofenceRemoveRequestCallback implements ResultCallback<Status> {

        private List<String> mGeofences;

        private SharedPreferences mPrefs;

        private ResultCallback<Status> mExternalCallback;

        /**
         * Creates a new geofence removal callback.
         */
        public GeofenceRemoveRequestCallback(List<String> geofences, SharedPreferences prefs, ResultCallback<Status> extCallback) {
            mGeofences = geofences;
            mPrefs = prefs;
            mExternalCallback = extCallback;
        }

        @Override
        public void onResult(Status status) {
            // Only success clears the keys; the caller is told the status either way.
            if (status.getStatusCode() == GeofenceStatusCodes.SUCCESS) {
                for (String geofenceId : mGeofences) {
                    mPrefs.edit().remove(GEOFENCE_STORE_KEY_PREFIX + geofenceId).apply();
                }
            }
            if (mExternalCallback != null) {
                mExternalCallback.onResult(status);
            }
        }
    }

    /**
     * Each queued listener receives the unresolved PendingResult of its own settings check and
     * sets its own callback on it; the registry is then emptied.
     */
    private void sendLocationSettings() {
        for (LocationSettingsListener l : mRegisteredLocationSettingsListener.keySet()) {
            LocationSettingsRequest locationSettingsRequest = mRegisteredLocationSettingsListener.get(l);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mApiClient, locationSettingsRequest);
            if (l != null) {
                l.onLocationSettingsPendingIntent(result);
            }
        }
        mRegisteredLocationSettingsListener.clear();
    }

    /**
     * Reports the code to every waiting listener, skipping null keys, and empties the registry so
     * onConnected will not run those checks later.
     */
    private void sendLocationSettingsError(int error) {
        for (LocationSettingsListener l : mRegisteredLocationSettingsListener.keySet()) {
            if (l != null) {
                l.onError(error);
            }
        }
        mRegisteredLocationSettingsListener.clear();
    }

    /**
     * Reads the last location once and hands the same object to every waiting listener.
     */
    private void sendLastLocation() {
        Location loc = LocationServices.FusedLocationApi.getLastLocation(mApiClient);
        for (LastLocationListener l : mRegisteredLastLocationListeners) {
            if (l != null) {
                l.onLastLocationReceived(loc);
            }
        }
        mRegisteredLastLocationListeners.clear();
    }

    /**
     * The last location is read once and judged separately against each listener's own age and
     * accuracy criteria.
     */
    private void sendCriteriaLocation() {
        final Location criteriaLocation = LocationServices.FusedLocationApi.getLastLocation(mApiClient);
        for (final CriteriaLocationListener criteriaLocationListener : mRegisteredCriteriaLocationListener.keySet()) {
            if (criteriaLocationListener != null) {
                final CriteriaLocationRequestSet criteriaLocationRequestSet = mRegisteredCriteriaLocationListener.get(criteriaLocationListener);
                // Example: age 60000 and accuracy 50, with a fix 10 s old at accuracy 20: delta
                // 10000 is not above 60000 and 20 is below 50, so the cached fix is delivered; at
                // 90 s old it is stale and a fresh fix is sought.
                if (!shouldUpdateLocation(criteriaLocationRequestSet.mAge, criteriaLocationRequestSet.mAccuracy, criteriaLocation)) {
                    criteriaLocationListener.onCriteriaLocationReceived(criteriaLocation);
                } else {
                    // An empty settings request suffices because only the reported states are
                    // read, specifically whether GPS is usable.
                    final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                    PendingResult<LocationSettingsResult> result
                            = LocationServices.SettingsApi.checkLocationSettings(mApiClient, builder.build());

                    result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                        @Override
                        public void onResult(LocationSettingsResult locationSettingsResult) {
                            LocationSettingsStates locationSettings = locationSettingsResult.getLocationSettingsStates();
                            if (locationSettings.isGpsUsable()) {
                                // The temporary listener goes through requestLocationUpdates, so
                                // it also sits in mRegisteredLocationListeners and would be
                                // re-registered on reconnect until its first fix removes it.
                                requestLocationUpdates(getCriteriaLocationRequest(criteriaLocationRequestSet.mPriority), new LocationListener() {

                                    @Override
                                    public void onError(int error) {
                                        criteriaLocationListener.onCriteriaLocationError(error);
                                    }

                                    @Override
                                    public void onLocationChanged(Location location) {
                                        // Unsubscribing before delivery makes this one-shot: only
                                        // the first fix reaches the criteria listener.
                                        removeLocationUpdates(this);
                                        criteriaLocationListener.onCriteriaLocationReceived(location);
                                    }
                                });

                            } else {
                                // Unusable GPS is reported with code 1, the same code used when
                                // the connection fails.
                                criteriaLocationListener.onCriteriaLocationError(1);
                            }
                        }
                    });
                }
            }
        }
        // Clearing does not affect the pending settings callbacks, which captured the listener and
        // its request set in final locals.
        mRegisteredCriteriaLocationListener.clear();
    }

    /**
     * Notifies every waiting listener and empties the set so a later connect does not deliver to
     * them again.
     */
    private void sendLastLocationError(int error) {
        for (LastLocationListener l : mRegisteredLastLocationListeners) {
            l.onLastLocationError(error);
        }
        mRegisteredLastLocationListeners.clear();
    }

    /**
     * Notifies every waiting criteria listener and empties the map so onConnected will not
     * evaluate them later.
     */
    private void sendCriteriaLocationError(int error) {
        for (CriteriaLocationListener l : mRegisteredCriteriaLocationListener.keySet()) {
            l.onCriteriaLocationError(error);
        }
        mRegisteredCriteriaLocationListener.clear();
    }

    /**
     * Reads availability once and hands the same object to every waiting listener before emptying
     * the set.
     */
    private void sendAvailability() {
        LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(mApiClient);

        for (LocationAvailabilityListener listener : mRegisteredLocationAvailabilityListeners) {
            if (listener != null) {
                listener.onLocationAvailability(locationAvailability);
            }
        }
        mRegisteredLocationAvailabilityListeners.clear();
    }

    /**
     * Notifies every waiting listener and empties the set.
     */
    private void sendAvailabilityError(int error) {
        for (LocationAvailabilityListener l : mRegisteredLocationAvailabilityListeners) {
            l.onError(error);
        }
        mRegisteredLocationAvailabilityListeners.clear();
    }

    /**
     * Does not clear the map: these are standing registrations, renewed on each connect.
     */
    private void requestLocations() {
        for (LocationListener listener : mRegisteredLocationListeners.keySet()) {
            if (listener != null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, mRegisteredLocationListeners.get(listener), listener);
            }
        }
    }

    /**
     * Unlike the success path, an error ends the standing subscriptions: listeners are notified
     * and the map emptied, so a later reconnect does not restart them.
     */
    private void sendLocationRequestError(int error) {
        for (LocationListener listener : mRegisteredLocationListeners.keySet()) {
            listener.onError(error);
        }
        mRegisteredLocationListeners.clear();
    }

    /**
     * Returns true when a fresh fix is needed: no location, an age in milliseconds above the
     * limit, or an accuracy value at or above the threshold.
     */
    protected boolean shouldUpdateLocation(long age, float accuracy, Location location) {

        if (location != null) {
            Date currentDate = new Date();
            // Both times are milliseconds since the epoch, so delta is the fix's age; a fix
            // stamped ahead of the device clock gives a negative delta and passes the age test.
            long delta = currentDate.getTime() - location.getTime();
            return delta > age || location.getAccuracy() >= accuracy;
        }
        // no last location, so a fresh one is needed
        return true;
    }

    /**
     * Every pending store is reported and emptied, so requests fail now instead of waiting for a
     * later connect; the one-shot registries get code 1, the geofence queues status 13, and
     * location update listeners get 13 and are dropped.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (mRegisteredLocationSettingsListener.size() > 0) {
            sendLocationSettingsError(1);
        }

        if (mRegisteredLastLocationListeners.size() > 0) {
            sendLastLocationError(1);
        }

        if (mRegisteredCriteriaLocationListener.size() > 0) {
            sendCriteriaLocationError(1);
        }

        if (mRegisteredLocationAvailabilityListeners.size() > 0) {
            sendAvailabilityError(1);
        }

        // The geofence queues are reported as failed and cleared, so a later onConnected does not
        // send them again.
        for (GeofenceAddRequestSet addSet : mPendingGeofencesAddRequests) {
            sendAddRequestError(addSet.listener, addSet.geofenceRequest.getGeofences(), new Status(13));
        }
        mPendingGeofencesAddRequests.clear();

        for (GeofenceRemoveRequestSet geofenceRemoveRequestSet : mPendingRemoveRequests) {
            sendRemoveRequestError(geofenceRemoveRequestSet, new Status(13));
        }
        mPendingRemoveRequests.clear();

        if (mRegisteredLocationListeners.size() > 0) {
            sendLocationRequestError(13);
        }

        // Only the waiting autocomplete and place sets are failed and cleared; the fields holding
        // the current PendingResult are left unchanged.
        if (mWaitingAddressAutocompleteRequestSet != null) {
            mWaitingAddressAutocompleteRequestSet.callback.onFailure();
            mWaitingAddressAutocompleteRequestSet = null;
        }

        if (mWaitingPlaceRequestSet != null) {
            mWaitingPlaceRequestSet.callback.onFailure();
            mWaitingPlaceRequestSet = null;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Flushes every pending store in a fixed order; geofence additions are sent before
        // removals regardless of the order in which the calls were made.
        Log.d(this, "google location service connected");
        if (mRegisteredLocationSettingsListener.size() > 0) {
            sendLocationSettings();
        }

        if (mRegisteredLastLocationListeners.size() > 0) {
            sendLastLocation();
        }

        if (mRegisteredCriteriaLocationListener.size() > 0) {
            sendCriteriaLocation();
        }

        if (mRegisteredLocationAvailabilityListeners.size() > 0) {
            sendAvailability();
        }

        if (mPendingGeofencesAddRequests.size() > 0) {
            addPendingGeofences();
        }

        if (mPendingRemoveRequests.size() > 0) {
            removePendingGeofences();
        }

        if (mRegisteredLocationListeners.size() > 0) {
            // Subscriptions are renewed on each connect, including after the hooks' stop and start
            // disconnect cycle.
            requestLocations();
        }

        // A waiting set is still non-null only while its result has not arrived, so this issues
        // the query that was requested while disconnected.
        if (mWaitingAddressAutocompleteRequestSet != null) {
            startAutocompleteRequest(mWaitingAddressAutocompleteRequestSet);
        }

        if (mWaitingPlaceRequestSet != null) {
            startPlacesRequest(mWaitingPlaceRequestSet);
        }
    }

    /**
     * Suspension fails only the location subscriptions and the waiting Places requests; the
     * one-shot location and geofence stores are left for the next onConnected.
     */
    @Override
    public void onConnectionSuspended(int cause) {

        if (mRegisteredLocationListeners.size() > 0) {
            sendLocationRequestError(13);
        }

        if (mWaitingAddressAutocompleteRequestSet != null) {
            mWaitingAddressAutocompleteRequestSet.callback.onFailure();
            mWaitingAddressAutocompleteRequestSet = null;
        }

        if (mWaitingPlaceRequestSet != null) {
            mWaitingPlaceRequestSet.callback.onFailure();
            mWaitingPlaceRequestSet = null;
        }
    }

    /**
     * Interface to get notified when the address autocompletion result is available.
     */
    public interface AddressAutoCompletionCallback {

        /**
         * Gets called when a address autocompletion result is available.
         *
         * @param addressList The address list.
         */
        void onSuccess(List<AutocompletePrediction> addressList);

        /**
         * Called when the query status is unsuccessful, or when the connection fails or is
         * suspended before a result arrives.
         */
        void onFailure();
    }

    /**
     * Interface to get notified when a place result is available.
     */
    public interface PlacesRequestCallback {

        /**
         * Gets called when a place result is available.
         *
         * @param placeList The place list.
         */
        void onSuccess(List<Place> placeList);

        /**
         * Called when the lookup status is unsuccessful, or when the connection fails or is
         * suspended before a result arrives.
         */
        void onFailure();
    }

    /**
     * The single waiting autocomplete query; a newer call replaces it.
     */
    private static class AddressAutoCompletionCallbackRequestSet {

        public String query;
        public LatLngBounds region;
        public AddressAutoCompletionCallback callback;
    }

    /**
     * The single waiting place lookup; a newer call replaces it.
     */
    private static class PlaceRequestSet {

        public List<String> placeIdentifier;
        public PlacesRequestCallback callback;
    }

    /**
     * The in-flight query, kept so a newer call can cancel it; reset to null once its result
     * arrives.
     */
    private PendingResult<AutocompletePredictionBuffer> mCurrentAddressAutocompletionRequest;

    private PendingResult<PlaceBuffer> mCurrentPlacesRequest;

    /**
     * Set while a query has been requested but has no result yet; onConnected starts it,
     * connection failure or suspension fails it.
     */
    private AddressAutoCompletionCallbackRequestSet mWaitingAddressAutocompleteRequestSet;

    private PlaceRequestSet mWaitingPlaceRequestSet;

    public void requestAddressAutoComplete(String query, LatLngBounds region, AddressAutoCompletionCallback callback) {

        // A null callback makes the call a no-op. Otherwise any in-flight query is cancelled
        // first, so only the latest query can report.
        if (callback != null) {
            if (mCurrentAddressAutocompletionRequest != null) {
                mCurrentAddressAutocompletionRequest.cancel();
            }

            // now request the prediction buffer
            mWaitingAddressAutocompleteRequestSet = new AddressAutoCompletionCallbackRequestSet();
            mWaitingAddressAutocompleteRequestSet.callback = callback;
            mWaitingAddressAutocompleteRequestSet.query = query;
            mWaitingAddressAutocompleteRequestSet.region = region;

            // A null query reports success with a null list without contacting the service, after
            // the earlier query was already cancelled.
            if (query == null) {
                callback.onSuccess(null);
                mWaitingAddressAutocompleteRequestSet = null;
                return;
            }

            if (isConnected()) {
                startAutocompleteRequest(mWaitingAddressAutocompleteRequestSet);
            } else {
                requestConnection();
            }
        }
    }

    /**
     * Uses the set passed in rather than re-reading the waiting field, so the callback stays bound
     * to this request's callback.
     */
    private void startAutocompleteRequest(final AddressAutoCompletionCallbackRequestSet requestSet) {
        mCurrentAddressAutocompletionRequest = Places.GeoDataApi.getAutocompletePredictions(mApiClient,
                requestSet.query,
                requestSet.region,
                new AutocompleteFilter.Builder().setTypeFilter(1007).build());
        mCurrentAddressAutocompletionRequest.setResultCallback(new ResultCallback<AutocompletePredictionBuffer>() {
            @Override
            public void onResult(AutocompletePredictionBuffer autocompletePredictions) {
                if (!autocompletePredictions.getStatus().isSuccess()) {
                    if (requestSet.callback != null) {
                        Log.w(this, "address auto completion request failed: " + autocompletePredictions.getStatus().toString());
                        requestSet.callback.onFailure();
                    }
                    autocompletePredictions.release();
                } else {
                    final List<AutocompletePrediction> resultList = new ArrayList<>();
                    // Each prediction is frozen into a standalone copy before the buffer is
                    // released, since buffer entries are not meant to be used after release.
                    final Iterator<AutocompletePrediction> bufferIterator = autocompletePredictions.iterator();
                    while (bufferIterator.hasNext()) {
                        final AutocompletePrediction prediction = bufferIterator.next();
                        resultList.add(prediction.freeze());
                    }
                    autocompletePredictions.release();
                    if (requestSet.callback != null) {
                        requestSet.callback.onSuccess(resultList);
                    }
                }
                // Clearing both fields marks no query as in flight or waiting, so onConnected and
                // the failure handlers do not act on it again.
                mCurrentAddressAutocompletionRequest = null;
                mWaitingAddressAutocompleteRequestSet = null;
            }
        });
    }

    /**
     * Single-id form: the id is wrapped in a fixed-size one-element list.
     */
    public void reqeustPlace(String placeId, PlacesRequestCallback placesRequestCallback) {
        requestPlaces(Arrays.asList(placeId), placesRequestCallback);
    }

    /**
     * A null callback still sends the lookup; the result handler just skips calling it. Any
     * in-flight lookup is cancelled so only the latest list is answered.
     */
    public void requestPlaces(List<String> placeId, PlacesRequestCallback placesRequestCallback) {

        if (mCurrentPlacesRequest != null) {
            mCurrentPlacesRequest.cancel();
        }

        mWaitingPlaceRequestSet = new PlaceRequestSet();
        mWaitingPlaceRequestSet.placeIdentifier = placeId;
        mWaitingPlaceRequestSet.callback = placesRequestCallback;

        if (isConnected()) {
            startPlacesRequest(mWaitingPlaceRequestSet);
        } else {
            requestConnection();
        }
    }

    private void startPlacesRequest(final PlaceRequestSet placeRequestSet) {
        // The ids are passed as an array; the handler below mirrors startAutocompleteRequest,
        // releasing the buffer on both paths.
        mCurrentPlacesRequest = Places.GeoDataApi.getPlaceById(mApiClient,
                placeRequestSet.placeIdentifier.toArray(new String[0]));
        mCurrentPlacesRequest.setResultCallback(new ResultCallback<PlaceBuffer>() {
            @Override
            public void onResult(PlaceBuffer places) {
                if (!places.getStatus().isSuccess()) {
                    if (placeRequestSet.callback != null) {
                        Log.w(this, "address auto completion request failed: " + places.getStatus().toString());
                        placeRequestSet.callback.onFailure();
                    }
                    places.release();
                } else {
                    final List<Place> resultList = new ArrayList<>();
                    // Places are frozen before release for the same reason as the autocomplete
                    // predictions.
                    final Iterator<Place> bufferIterator = places.iterator();
                    while (bufferIterator.hasNext()) {
                        final Place place = bufferIterator.next();
                        resultList.add(place.freeze());
                    }
                    places.release();
                    if (placeRequestSet.callback != null) {
                        placeRequestSet.callback.onSuccess(resultList);
                    }
                }
                // Resetting both fields ends this lookup, so a later connect or failure does not
                // start or fail it again.
                mCurrentPlacesRequest = null;
                mWaitingPlaceRequestSet = null;
            }
        });
    }
}
