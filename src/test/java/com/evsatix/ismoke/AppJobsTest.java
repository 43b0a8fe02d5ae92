/*
 * Each test starts from a fresh launcher AutoCompleteActivity with no cached atlas token, so the
 * first atlas request carries no Authorization header, and standIn.server records each request for
 * the assertions. Answers arrive asynchronously, so the tests poll with await and settle, with a
 * ten-second limit. pick and shownSuggestions read the drop-down through the input's adapter.
 * awaitStarted removes the next Intent the screen started, so each Intent is checked once.
 */
package com.evsatix.ismoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mapbox.mapboxsdk.MapmyIndia;
import com.weldazo.services.account.MapmyIndiaAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.RecordedRequest;
import standin.ServicesStandIn;

/**
 * The app's jobs, started as the program starts: the Application class, then the launcher screen,
 * the real clients and the stand-in services over HTTPS.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    private Application app;
    private ServicesStandIn standIn;
    private AutoCompleteActivity screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The account manager is shared through getInstance, so a token from an earlier test could
        // otherwise still be set and change the request order asserted below.
        MapmyIndiaAccountManager.getInstance().setAccessToken(null);
        // Given the same atlas id, secret and feed token that the app reads from its own
        // resources.
        standIn = new ServicesStandIn(app.getString(R.string.atlas_client_id),
                app.getString(R.string.atlas_client_secret), app.getString(R.string.aqicn_token));
        // setup() runs create, start and resume, so the screen's listeners exist before any test
        // types.
        screen = Robolectric.buildActivity(AutoCompleteActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Releases the server after each test, so the next test starts with a new one.
        standIn.server.shutdown();
    }

    @Test
    public void typingFillsTheDropDownWithTheAtlasSuggestionsAfterATokenRefresh() throws Exception {
        screen.etInput.setText("GATE");
        // Waits until the activity has built its adapter from the autosuggest answer.
        await(() -> screen.searchAdapter != null);

        assertEquals(List.of("India Gate", "Gateway of India"), shownSuggestions());
        // Requests are taken in arrival order: the first autosuggest attempt without a header,
        // then the token exchange, then the retry.
        assertNull(standIn.server.takeRequest().getHeader("Authorization"));
        assertEquals("/api/security/oauth/token", standIn.server.takeRequest().getPath());
        // The header uses the lower-case scheme "bearer", followed by the token that the refresh
        // just stored in the account manager.
        assertEquals("bearer " + MapmyIndiaAccountManager.getInstance().getAccessToken(),
                standIn.server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void pickingASuggestionOpensMainActivityWithTheNearestStation() {
        // Typing "gate" and choosing "Gateway of India" should run autosuggest, then the feed
        // lookup for that place, and then start MainActivity.
        List<String> offered = pick("gate", "Gateway of India");
        Intent sent = awaitStarted();

        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals("Colaba, Mumbai", sent.getStringExtra("station_location"));
        assertEquals(92, sent.getIntExtra("aqi", 0));
        // The station's own position; it differs from the picked place's coordinates, 18.922 and
        // 72.8347, which are checked next.
        assertEquals(18.91, sent.getDoubleExtra("station_lat", 0), 1e-9);
        assertEquals(72.82, sent.getDoubleExtra("station_lon", 0), 1e-9);
        assertEquals(18.922, sent.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(72.8347, sent.getDoubleExtra("lon", 0), 1e-9);
        // The search screen finishes itself once it hands over, so it is no longer in the way of
        // MainActivity.
        assertTrue(screen.isFinishing());

        // Starting MainActivity with the very Intent that was sent checks the extras end to end.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, sent).setup().get();
        String station = ((TextView) main.findViewById(R.id.tv_station)).getText().toString();
        String aqi = ((TextView) main.findViewById(R.id.tv_aqi)).getText().toString();
        System.out.println("Suggestions for \"gate\": " + offered + "; MainActivity shows: " + station + ", " + aqi);
        assertEquals("Colaba, Mumbai", station);
        // Checks containment rather than equality, because MainActivity shows "AQI 92" with a
        // prefix.
        assertTrue(aqi.contains("92"));
    }

    @Test
    public void currentLocationLeadsToTheNearestStation() {
        // Both providers are on and a network fix is set at 28.613, 77.2295, so a location can be
        // resolved as soon as permission is granted.
        ShadowLocationManager locations = shadowOf(screen.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(28.613);
        here.setLongitude(77.2295);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        screen.findViewById(R.id.tv_get_current_location).performClick();
        // The click asks for permission first; this recorded request supplies the permission list
        // and the request code for the callback below.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Robolectric records the permission prompt as a started activity with this action; taking
        // it here clears it, so awaitStarted later sees MainActivity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivity().getAction());
        // Granting alone does not notify the screen, so the result callback is called by hand with
        // both permissions granted.
        shadowOf(app).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The point 28.613, 77.2295 leads to the station named ITO, Delhi.
        assertEquals("ITO, Delhi", awaitStarted().getStringExtra("station_location"));
    }

    @Test
    public void currentLocationWithoutAFixStopsListeningWhenTheScreenCloses() {
        // Permissions are granted up front so that the click starts listening at once; no last
        // known location is set, so no fix ever arrives.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Uses its own controller so that this test can destroy the activity.
        ActivityController<AutoCompleteActivity> closing = Robolectric.buildActivity(AutoCompleteActivity.class).setup();

        closing.get().findViewById(R.id.tv_get_current_location).performClick();
        // While it waits for a fix, the activity itself is the only registered listener.
        assertEquals(List.of(closing.get()), locations.getLocationUpdateListeners());
        closing.destroy();
        // Destroying the screen must remove it as a listener; a leftover listener would keep a
        // destroyed activity referenced.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void currentLocationWithGpsOffAsksToEnableItOrChooseManually() {
        // With GPS off, the click shows a dialog instead of requesting a location.
        shadowOf(screen.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        screen.findViewById(R.id.tv_get_current_location).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the looper lets the dismissal take effect before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The negative choice starts nothing, so the user can keep typing a place by hand.
        assertNull(shadowOf(screen).peekNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive choice opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, awaitStarted().getAction());
    }

    @Test
    public void withoutAConnectionPickingShowsASnackbarAndSendsNoFeedRequest() throws Exception {
        // A null active network makes NetworkUtil.isConnectivityAvailable return false.
        shadowOf(screen.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pick("gate", "India Gate");
        shadowOf(Looper.getMainLooper()).idle();

        // Snackbar from the design library shows its message in this view id.
        TextView snackbar = screen.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("No Internet Connection", snackbar.getText().toString());
        // Drains requests until none arrives for half a second; autosuggest and token requests may
        // appear, but none may be sent to the feed host.
        for (RecordedRequest request; (request = standIn.server.takeRequest(500, TimeUnit.MILLISECONDS)) != null; ) {
            assertNotEquals("api.waqi.info", request.getHeader("Host"));
        }
    }

    @Test
    public void backArrowClosesTheScreen() {
        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void appStartSetsTheKeysBeforeTheMapSdk() {
        MapmyIndiaAccountManager account = MapmyIndiaAccountManager.getInstance();
        // MapmyIndia.getAccessToken returns the map key it read at start, which shows that the
        // keys were set before getInstance ran.
        assertEquals(app.getString(R.string.map_sdk_key), MapmyIndia.getAccessToken());
        assertEquals(app.getString(R.string.rest_api_key), account.getRestAPIKey());
        assertEquals(app.getString(R.string.atlas_client_id), account.getAtlasClientId());
        assertEquals(app.getString(R.string.atlas_client_secret), account.getAtlasClientSecret());
        assertEquals(app.getString(R.string.atlas_grant_type), account.getAtlasGrantType());
        assertEquals(app.getString(R.string.atlas_api_version), account.getAtlasAPIVersion());
    }

    @Test
    public void emptyQueriesAndResultsKeepTheListAndFeedErrorsKeepTheScreen() throws Exception {
        screen.etInput.setText("gate");
        await(() -> screen.searchAdapter != null);
        // Kept so the test can show that the same adapter object survives both the empty query and
        // the query with no results.
        ListAdapter shown = screen.searchAdapter;
        // Requests so far, including the token exchange; the requests that follow are counted from
        // here.
        int answered = standIn.server.getRequestCount();
        screen.etInput.setText("");
        screen.etInput.setText("zzz");
        // Clearing the text and typing "zzz" together account for two more requests.
        await(() -> standIn.server.getRequestCount() == answered + 2);
        // An extra half second, so that any late answer has had a chance to replace the adapter
        // before the check.
        settle();
        assertSame(shown, screen.etInput.getAdapter());
        // suggest keeps the names from the last answer that had results.
        assertEquals(List.of("India Gate", "Gateway of India"), screen.suggest);

        // From here, the feed token the app sends no longer matches the one standIn holds.
        standIn.feedToken = "another account's token";
        screen.etInput.setText("India Gate");
        screen.etInput.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Waits for two requests beyond the earlier pair before the screen is checked.
        await(() -> standIn.server.getRequestCount() == answered + 4);
        settle();
        // A failed feed lookup leaves the user on the search screen with nothing started.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    /** Types a partial name, waits for the drop-down to offer the place, and picks it. */
    private List<String> pick(String typed, String placeName) {
        screen.etInput.setText(typed);
        // Polls until the named place is offered, not just until some answer has arrived.
        await(() -> shownSuggestions().contains(placeName));
        List<String> offered = shownSuggestions();
        // The input holds the full name before the item listener fires, as it does after a real
        // drop-down selection.
        screen.etInput.setText(placeName);
        screen.etInput.getOnItemClickListener().onItemClick(null, null, 0, 0);
        return offered;
    }

    private List<String> shownSuggestions() {
        List<String> shown = new ArrayList<>();
        ListAdapter adapter = screen.etInput.getAdapter();
        // A null adapter yields an empty list, so callers can poll before any answer arrives.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            shown.add((String) adapter.getItem(i));
        }
        return shown;
    }

    private Intent awaitStarted() {
        // peek leaves the Intent queued; get then removes it, so the next call sees the next
        // Intent.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Runs the main looper, where the answers are delivered, until the condition holds. */
    public static void await(BooleanSupplier done) {
        // The ten-second limit stops a missing answer from hanging the run.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Short slices, so the condition is rechecked often.
            settle(20);
        }
    }

    private static void settle() {
        // Half a second, for checks that something did not happen.
        settle(500);
    }

    private static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while runs the looper at least once, even for a zero duration.
        do {
            // idle() runs only the tasks already due, and anything posted later needs another
            // pass, hence the loop.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives OkHttp's background threads time to deliver answers between looper runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked so that await and its lambdas need no throws clause.
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
