package pepper.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import pepper.android.app.LifecycleTest.PlainFragmentActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationModuleTest.ShadowGazetteer.class)
public class LocationModuleTest {

    /** Geocodes from a fixed list of addresses: by name, or by exact coordinates. */
    @Implements(Geocoder.class)
    public static class ShadowGazetteer {
        /**
         * Static, so it outlives every Geocoder instance and every test; setUp clears it before
         * each test.
         */
        static final List<Address> ADDRESSES = new ArrayList<>();

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            // The max argument is ignored and the match is a substring test on the first address
            // line, so "platz" finds both Stephansplatz and Hauptplatz; an empty list comes back
            // when nothing matches.
            listener.onGeocode(find(address -> address.getAddressLine(0).contains(name)));
        }

        @Implementation
        protected void getFromLocation(double latitude, double longitude, int max, Geocoder.GeocodeListener listener) {
            // Only exact double equality matches, with no tolerance, so a lookup must use the very
            // coordinates stored for an address.
            listener.onGeocode(find(address -> address.getLatitude() == latitude && address.getLongitude() == longitude));
        }

        private static List<Address> find(Predicate<Address> match) {
            return ADDRESSES.stream().filter(match).collect(Collectors.toList());
        }
    }

    /**
     * The three hosts differ only in the component whose hook connector they pass, so the same
     * module can be driven by activity, fragment or service lifecycle steps.
     */
    public static class Host extends pepper.android.app.Activity {
        LocationModule module() {
            return new LocationModule(this, getHookConnector());
        }
    }

    public static class FragmentHost extends pepper.android.app.Fragment {
        LocationModule module() {
            return new LocationModule(getContext(), getHookConnector());
        }
    }

    public static class ServiceHost extends pepper.android.app.Service {
        LocationModule module() {
            return new LocationModule(this, getHookConnector());
        }
    }

    /** Records every answer a caller's listeners get. */
    static class Recorder implements LocationModule.LocationSettingsListener, LocationModule.LastLocationListener,
            LocationModule.CriteriaLocationListener, LocationModule.LocationListener, LocationModule.LocationAvailabilityListener,
            LocationModule.AddressAutoCompletionCallback, ResultCallback<Status> {
        /**
         * Arrival order is kept; errors are stored as strings naming the listener kind ("last 1",
         * "criteria 1", "error 1"), statuses as Integer codes, availability as a Boolean and
         * autocompletion as the first prediction's place id or null, so one list shows which
         * callback fired.
         */
        final List<Object> events = new ArrayList<>();

        @Override public void onLocationSettingsPendingIntent(PendingResult<LocationSettingsResult> result) { events.add(result); }
        @Override public void onLastLocationReceived(Location location) { events.add(location); }
        @Override public void onLastLocationError(int error) { events.add("last " + error); }
        @Override public void onCriteriaLocationReceived(Location location) { events.add(location); }
        @Override public void onCriteriaLocationError(int error) { events.add("criteria " + error); }
        @Override public void onLocationChanged(Location location) { events.add(location); }
        @Override public void onLocationAvailability(LocationAvailability availability) { events.add(availability.isLocationAvailable()); }
        @Override public void onError(int error) { events.add("error " + error); }
        @Override public void onSuccess(List<AutocompletePrediction> predictions) { events.add(predictions == null ? null : predictions.get(0).getPlaceId()); }
        @Override public void onFailure() { events.add("failure"); }
        @Override public void onResult(Status status) { events.add(status.getStatusCode()); }
    }

    private Context mContext;
    private ShadowLocationManager mLocationManager;
    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty recorder.
     */
    private Recorder mRecorder = new Recorder();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The shadow lets tests enable providers, set last known fixes and simulate new ones.
        mLocationManager = shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE));
        ShadowGazetteer.ADDRESSES.clear();
    }

    /**
     * Every fix sits at the same point; only provider, age and accuracy vary. The age is
     * subtracted from now, so fix(GPS, 60000, 5) is one minute old.
     */
    private static Location fix(String provider, long age, float accuracy) {
        final Location location = new Location(provider);
        location.setLatitude(48.2);
        location.setLongitude(16.37);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - age);
        return location;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private LocationModule connected() {
        final LocationModule module = new LocationModule(mContext);
        idle();
        return module;
    }

    private static Address address(String line, double latitude, double longitude) {
        final Address address = new Address(Locale.GERMAN);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /**
     * All geofences share one 100 m circle and differ only in request id.
     */
    private static GeofencingRequest geofences(String... ids) {
        final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        for (String id : ids) {
            builder.addGeofence(new Geofence.Builder().setRequestId(id).setCircularRegion(48.2, 16.37, 100).build());
        }
        return builder.build();
    }

    private PendingIntent geofenceIntent() {
        return PendingIntent.getBroadcast(mContext, 0, new Intent("GEOFENCE"), PendingIntent.FLAG_MUTABLE);
    }

    @Test
    public void connectionFollowsActivityFragmentAndServiceLifecycles() {
        final Location gps = fix(LocationManager.GPS_PROVIDER, 0, 5);
        mLocationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);

        final ActivityController<Host> activity = Robolectric.buildActivity(Host.class);
        // The module is built before setup, so its hook connector sees the activity from creation
        // on.
        final LocationModule activityModule = activity.get().module();
        activity.setup();
        assertEquals(gps, activityModule.getLastLocation());
        activity.pause().stop();
        // After stop the test expects the module to be disconnected, so no location comes back.
        assertNull(activityModule.getLastLocation());
        activity.restart();
        // Restart only starts a new connection; idling lets it complete before the location is
        // read again.
        idle();
        assertEquals(gps, activityModule.getLastLocation());

        final FragmentHost fragment = new FragmentHost();
        final ActivityController<PlainFragmentActivity> fragmentHost = Robolectric.buildActivity(PlainFragmentActivity.class).setup();
        fragmentHost.get().getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        final LocationModule fragmentModule = fragment.module();
        idle();
        fragmentHost.pause().stop();
        assertNull(fragmentModule.getLastLocation());

        final ServiceController<ServiceHost> service = Robolectric.buildService(ServiceHost.class).create();
        final LocationModule serviceModule = service.get().module();
        // Despite this disconnection request, startCommand followed by idle is expected to connect
        // the module again.
        serviceModule.requestDisconnection();
        service.startCommand(0, 1);
        idle();
        assertEquals(gps, serviceModule.getLastLocation());
        service.destroy();
        assertNull(serviceModule.getLastLocation());
    }

    @Test
    public void settingsAvailabilityAndLastLocationComeFromTheProviders() {
        assertTrue(LocationModule.areLocationServicesEnabled(mContext));
        final Location older = fix(LocationManager.GPS_PROVIDER, 60000, 5);
        final Location newer = fix(LocationManager.NETWORK_PROVIDER, 1000, 30);
        mLocationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        mLocationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, older);
        mLocationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newer);
        final LocationModule module = new LocationModule(mContext);
        module.getLastLocation(mRecorder);
        module.requestLocationAvailability(mRecorder);
        idle();
        assertEquals(Arrays.asList(newer, true), mRecorder.events);
        assertEquals(newer, module.getLastLocation());

        mLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        final LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationModule.getNavigationLocationRequest()).build();
        module.requestLocationSettings(mRecorder, request);
        final List<LocationSettingsResult> results = new ArrayList<>();
        ((PendingResult<LocationSettingsResult>) mRecorder.events.get(2)).setResultCallback(results::add);
        idle();
        assertFalse(results.get(0).getStatus().isSuccess());
        assertFalse(results.get(0).getLocationSettingsStates().isGpsUsable());

        mLocationManager.setLocationEnabled(false);
        assertFalse(LocationModule.areLocationServicesEnabled(mContext));
        module.requestLocationAvailability(mRecorder);
        // With location now off, the test expects false appended at once, with no idling.
        assertEquals(false, mRecorder.events.get(3));
    }

    @Test
    public void criteriaLocationTakesAFreshCacheOrOneNewFix() {
        final Location cached = fix(LocationManager.GPS_PROVIDER, 1000, 10);
        mLocationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, cached);
        final LocationModule module = connected();
        // The cached fix is 1000 ms old with 10 m accuracy, inside the limits 60000 and 50, so the
        // answer comes at once without idling.
        module.getLastLocationWithCriteria(60000, 50, LocationRequest.PRIORITY_HIGH_ACCURACY, mRecorder);
        assertEquals(Arrays.asList(cached), mRecorder.events);

        // With a 500 ms limit the same 1000 ms old cache is too old, so a new fix is awaited.
        module.getLastLocationWithCriteria(500, 50, LocationRequest.PRIORITY_HIGH_ACCURACY, mRecorder);
        idle();
        final Location fresh = fix(LocationManager.GPS_PROVIDER, 0, 3);
        mLocationManager.simulateLocation(fresh);
        idle();
        // This second fix must not be recorded: the criteria request takes one fix only.
        mLocationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 0, 4));
        idle();
        assertEquals(Arrays.asList(cached, fresh), mRecorder.events);

        mLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS disabled and a 2 m limit, the test expects error code 1 instead of a fix.
        module.getLastLocationWithCriteria(500, 2, LocationRequest.PRIORITY_HIGH_ACCURACY, mRecorder);
        idle();
        assertEquals("criteria 1", mRecorder.events.get(2));
    }

    @Test
    public void locationUpdatesComeAgainAfterAReconnectUntilRemoved() {
        final ActivityController<Host> activity = Robolectric.buildActivity(Host.class);
        final LocationModule module = activity.get().module();
        activity.setup();
        module.requestLocationUpdates(LocationModule.getNavigationLocationRequest(), mRecorder);
        final Location first = fix(LocationManager.GPS_PROVIDER, 0, 5);
        mLocationManager.simulateLocation(first);
        idle();
        // While stopped the module is disconnected, so the fix simulated next (accuracy 6) is not
        // delivered, and the restart must request updates again before the next fix arrives.
        activity.pause().stop();
        mLocationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 0, 6));
        activity.restart();
        idle();
        final Location second = fix(LocationManager.GPS_PROVIDER, 0, 7);
        mLocationManager.simulateLocation(second);
        idle();
        // After removal the fix with accuracy 8 is dropped, leaving exactly first and second.
        module.removeLocationUpdates(mRecorder);
        mLocationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 0, 8));
        idle();
        assertEquals(Arrays.asList(first, second), mRecorder.events);
    }

    @Test
    public void geofencesAreMonitoredFromAddUntilRemoval() {
        final LocationModule module = connected();
        module.addGeofences(geofences("praxis", "apotheke"), geofenceIntent(), mRecorder);
        idle();
        assertTrue(module.isCurrentlyMonitoringGeofence("praxis"));
        module.removeGeofencesById(Arrays.asList("praxis"), mRecorder);
        idle();
        assertFalse(module.isCurrentlyMonitoringGeofence("praxis"));
        assertTrue(module.isCurrentlyMonitoringGeofence("apotheke"));

        mLocationManager.setLocationEnabled(false);
        module.addGeofences(geofences("apotheke"), geofenceIntent(), mRecorder);
        idle();
        // The failed add is expected to drop apotheke as well, although it was monitored before.
        assertFalse(module.isCurrentlyMonitoringGeofence("apotheke"));
        assertEquals(Arrays.asList(0, 0, 1000), mRecorder.events);
    }

    @Test
    public void addressesAndPlacesAreGeocoded() {
        ShadowGazetteer.ADDRESSES.add(address("Stephansplatz 1, Wien", 48.2085, 16.3731));
        ShadowGazetteer.ADDRESSES.add(address("Hauptplatz 1, Linz", 48.3059, 14.2862));
        final ActivityController<Host> activity = Robolectric.buildActivity(Host.class);
        final LocationModule module = activity.get().module();
        activity.setup();
        idle();
        // These bounds hold the Vienna address but not Linz, which lies outside them in both
        // latitude and longitude.
        final LatLngBounds vienna = new LatLngBounds(new LatLng(48.1, 16.2), new LatLng(48.3, 16.5));
        module.requestAddressAutoComplete("Linz", vienna, mRecorder);
        module.requestAddressAutoComplete("platz", vienna, mRecorder);
        module.requestAddressAutoComplete(null, vienna, mRecorder);
        module.requestAddressAutoComplete("platz", vienna, mRecorder);
        idle();
        // Four requests give two answers: null and "48.2085,16.3731", the coordinates of the only
        // "platz" match inside the bounds; the one match for "Linz" lies outside them.
        assertEquals(Arrays.asList(null, "48.2085,16.3731"), mRecorder.events);

        final List<Place> places = new ArrayList<>();
        final LocationModule.PlacesRequestCallback callback = new LocationModule.PlacesRequestCallback() {
            @Override public void onSuccess(List<Place> placeList) { places.addAll(placeList); }
            @Override public void onFailure() { places.add(null); }
        };
        // Place ids are "latitude,longitude" strings that must equal the stored coordinates
        // exactly for ShadowGazetteer to find them; the places are expected in the order of the
        // ids.
        module.requestPlaces(Arrays.asList("48.3059,14.2862", "48.2085,16.3731"), callback);
        idle();
        assertEquals("Hauptplatz 1, Linz", places.get(0).getAddress().toString());
        assertEquals(16.3731, places.get(1).getLatLng().longitude, 0);
        // No address sits at 0,0, so the test expects onFailure, recorded as null.
        module.reqeustPlace("0,0", callback);
        idle();
        assertNull(places.get(2));

        // Answered requests are not sent again when the activity starts again.
        activity.pause().stop().restart();
        idle();
        assertEquals(3, places.size());
        assertEquals(2, mRecorder.events.size());
    }

    @Test
    public void connectionFailureAnswersEveryWaitingListener() {
        final LocationModule module = connected();
        // A null callback is accepted; this add sets up both geofences while connected.
        module.addGeofences(geofences("praxis", "apotheke"), geofenceIntent(), null);
        idle();
        // Every request below has to wait for a new connection.
        module.requestDisconnection();
        module.addGeofences(geofences("praxis"), geofenceIntent(), mRecorder);
        module.removeGeofencesById(Arrays.asList("apotheke"), mRecorder);
        module.requestLocationSettings(mRecorder, new LocationSettingsRequest.Builder().build());
        module.getLastLocation(mRecorder);
        module.getLastLocationWithCriteria(0, 0, LocationRequest.PRIORITY_HIGH_ACCURACY, mRecorder);
        module.requestLocationAvailability(mRecorder);
        module.requestLocationUpdates(LocationModule.getNavigationLocationRequest(), mRecorder);
        module.requestAddressAutoComplete("Wien", null, mRecorder);
        module.onConnectionFailed(new ConnectionResult(8));
        // Failed requests are not sent again once the pending connection succeeds.
        idle();
        mLocationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 0, 5));
        idle();
        // Each of the eight waiting requests is answered once: both geofence statuses are the
        // Integer 13, autocompletion reports failure, and the rest are errors with 1 or 13. The
        // fix simulated after connecting reaches no listener.
        assertEquals(Arrays.asList("error 1", "last 1", "criteria 1", "error 1", 13, 13, "error 13", "failure"), mRecorder.events);
        // As in the geofence test, the failed add drops praxis, while the failed removal leaves
        // apotheke monitored.
        assertFalse(module.isCurrentlyMonitoringGeofence("praxis"));
        assertTrue(module.isCurrentlyMonitoringGeofence("apotheke"));
    }

    @Test
    public void suspensionFailsUpdatesAndLookupsButKeepsOneShotRequests() {
        // There is no idle after construction, so the module is still connecting when the
        // suspension arrives.
        final LocationModule module = new LocationModule(mContext);
        module.requestLocationUpdates(LocationModule.getNavigationLocationRequest(), mRecorder);
        module.requestAddressAutoComplete("Wien", null, mRecorder);
        module.getLastLocation(mRecorder);
        module.onConnectionSuspended(2);
        // Updates and autocompletion fail at once, while the last-location request keeps waiting.
        assertEquals(Arrays.asList("error 13", "failure"), mRecorder.events);
        idle();
        // After idling, the connection completes and the kept request is answered with null, as no
        // last known fix was set in this test.
        assertEquals(Arrays.asList("error 13", "failure", null), mRecorder.events);
    }
}
