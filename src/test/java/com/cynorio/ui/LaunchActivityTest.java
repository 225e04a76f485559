/*
 * Tests the launcher screen's city and company choice. Both lists are served by StandIns.http()
 * through the resource pool url_pool_for_cities_and_companies. Saving a choice stores it in the
 * preferences and loads the server config into TxEngine and WebServer. Saving then opens
 * AuthActivity. Failures are set per URL on StandIns.http() and cleared in tearDown. The tests
 * cover three cases: the pool moving on to its next URL, showing the error layout when every URL
 * fails, and the retry button.
 */
package com.cynorio.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.db.TxEngine;
import com.cynorio.db.WebServer;
import com.cynorio.json.Company;
import com.cynorio.ui.activity.AuthActivity;
import com.cynorio.ui.activity.LaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the city and company lists from the stand-in, saving the choice, and the URL pool.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Before
    public void setUp() throws Exception {
        // Screens.prepare runs before each launch here.
        Screens.prepare();
    }

    @After
    public void tearDown() {
        // Failures set with failOn would otherwise stay in place for later tests using the same
        // HTTP server.
        StandIns.http().clearFailures();
    }

    @Test
    public void choosingACityAndCompanyStoresThemLoadsTheConfigAndOpensTheLogIn() throws Exception {
        LaunchActivity activity = Screens.launch().get();
        Spinner cities = activity.findViewById(R.id.launch_spinner_city);
        Spinner companies = activity.findViewById(R.id.launch_spinner_company);
        // The spinner holds three entries, one of them the "--- Choose a city ---" prompt checked
        // below.
        Screens.waitUntil(() -> cities.getCount() == 3);
        assertTrue(Screens.visibleText(activity).contains("--- Choose a city ---"));
        // Ten taps on the city toggle the dev mode.
        for (int i = 0; i < 10; i++) {
            activity.findViewById(R.id.launch_layout_city).performClick();
        }
        Screens.waitUntil(() -> "Dev mode: true".equals(ShadowToast.getTextOfLatestToast()));

        cities.setSelection(1);
        // The company list is filled and shown only after a city is picked, so the wait covers
        // both.
        Screens.waitUntil(() -> companies.getCount() == 3 && companies.isShown());
        assertEquals("Harbour Cabs", ((Company) companies.getItemAtPosition(2)).name);
        companies.setSelection(1);
        activity.findViewById(R.id.launch_button_save).performClick();

        App app = (App) RuntimeEnvironment.getApplication();
        // The entries at position 1 of both lists are stored as company 10 and city 1.
        assertEquals(10, app.getPreferences().getCompany().id);
        assertEquals(1, app.getPreferences().getCity().id);
        // The config is loaded asynchronously after the save. Its first TxEngine and WebServer
        // entries must point at the ports of the test dispatch and HTTP servers.
        Screens.waitUntil(() -> !TxEngine.getTxEngineList().isEmpty());
        assertEquals(StandIns.dispatch().getPort(), TxEngine.getTxEngineList().get(0).port);
        assertEquals(StandIns.http().getPort(), WebServer.getWebServers().get(0).port);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aFailingFirstUrlOfThePoolIsLeftForTheNext() throws Exception {
        String[] pool = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.url_pool_for_cities_and_companies);
        StandIns.http().failOn(pool[0]);
        // Recorded requests are cleared so the list below holds only this launch's requests.
        StandIns.http().clearRequests();

        LaunchActivity activity = Screens.launch().get();
        Spinner cities = activity.findViewById(R.id.launch_spinner_city);
        Screens.waitUntil(() -> cities.getCount() == 3);

        List<String> paths = new ArrayList<>();
        for (RecordedRequest request : StandIns.http().requests()) {
            paths.add(request.getPath());
        }
        // Exactly two requests are made: the failing first URL, then the second one, each at its
        // own path plus "/city/". A failed first URL is therefore tried once and not again.
        assertEquals(Arrays.asList(URI.create(pool[0]).getPath() + "/city/", URI.create(pool[1]).getPath() + "/city/"), paths);
        // The error layout stays hidden when a later URL in the pool succeeds.
        assertEquals(View.GONE, activity.findViewById(R.id.launch_layout_error).getVisibility());
    }

    @Test
    public void whenEveryUrlFailsTheErrorShowsAndRetryAsksAgain() throws Exception {
        String[] pool = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.url_pool_for_cities_and_companies);
        for (String url : pool) {
            StandIns.http().failOn(url);
        }
        LaunchActivity activity = Screens.launch().get();
        View error = activity.findViewById(R.id.launch_layout_error);
        Screens.waitUntil(error::isShown);

        // Failures are cleared before the retry so that it can succeed, and the city list then
        // fills and the error is hidden again.
        StandIns.http().clearFailures();
        activity.findViewById(R.id.launch_button_retry).performClick();
        Spinner cities = activity.findViewById(R.id.launch_spinner_city);
        Screens.waitUntil(() -> cities.getCount() == 3);
        assertEquals(View.GONE, error.getVisibility());
    }
}
