package com.cynorio.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.socket.data.ConfigData;
import com.cynorio.ui.activity.DriverInfoActivity;
import com.cynorio.ui.activity.DriversRatingsActivity;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.fragment.WebAppFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The driver's information screen opened from the main menu: the driver tab with the figures the
 * server keeps, the rating tab and the ranking of the company's drivers.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverInfoTest {

    @After
    public void tearDown() {
        Screens.close();
    }

    /**
     * Logs in as 101, waits for the company's config and opens the driver information from the
     * main menu.
     */
    static DriverInfoActivity openDriverInfo() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        App app = (App) main.getApplication();
        // The company's config reaches the preferences some time after the log-in. The archive
        // flag turning true shows it has arrived.
        Screens.waitUntil(() -> app.getPreferences().isArchiveEnabled());
        return Robolectric.buildActivity(DriverInfoActivity.class,
                openFromMenu(main, R.id.sheet_item_driver_info)).setup().get();
    }

    /**
     * Opens the main screen's menu, taps an item and returns the intent it started.
     */
    static Intent openFromMenu(MainActivity main, int itemId) {
        main.findViewById(R.id.toolbar_button_menu).performClick();
        // The menu is a dialog, and the latest dialog is the sheet that the click just opened.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(itemId).performClick();
        // getNextStartedActivity takes the intent, so the caller builds the activity from it.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Selects the tab with this title, as the driver taps it.
     */
    static void selectTab(Activity activity, int tabLayoutId, String title) {
        TabLayout tabs = activity.findViewById(tabLayoutId);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares with any CharSequence. A tab with null text throws here.
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
                return;
            }
        }
        // Fails the test instead of silently staying on the current tab.
        throw new AssertionError("no tab " + title);
    }

    /**
     * The server sends its config again, its first web app now a tab of the driver's information
     * with this name and page, and the tab shows.
     */
    static void pushWebAppTab(DriverInfoActivity info, String name, String url) throws Exception {
        // Read from a path relative to the working directory. Only the first web app is changed.
        ConfigData config = new Gson().fromJson(new FileReader("stubs/standin/data/config.json"), ConfigData.class);
        config.webApps.get(0).type = 4;
        config.webApps.get(0).name = name;
        config.webApps.get(0).url = url;
        StandIns.dispatch().push(1, config);
        // The new title showing means the app has handled the pushed config.
        Screens.waitUntil(() -> Screens.visibleText(info).contains(name));
        selectTab(info, R.id.driver_info_tabLayout, name);
    }

    /**
     * The web page of the tab in front, or null.
     */
    static WebView shownPage(DriverInfoActivity info) {
        for (Fragment fragment : info.getSupportFragmentManager().getFragments()) {
            // More than one WebAppFragment can exist at once. Only the resumed one is the tab in
            // front.
            if (fragment instanceof WebAppFragment && fragment.isResumed()) {
                return fragment.requireView().findViewById(R.id.webview);
            }
        }
        return null;
    }

    @Test
    public void aReplacedWebAppTabShowsItsNewPage() throws Exception {
        DriverInfoActivity info = openDriverInfo();
        pushWebAppTab(info, "Fuel", "http://127.0.0.1:18080/webapp/?tab=fuel");
        // The page loads after the tab shows, so the URL is polled. contains checks only that the
        // query is present.
        Screens.waitUntil(() -> shownPage(info) != null && shadowOf(shownPage(info)).getLastLoadedUrl().contains("tab=fuel"));

        // The second push changes the same first web app. The test passes only if the shown page
        // moves to the new URL.
        pushWebAppTab(info, "Road help", "http://127.0.0.1:18080/webapp/?tab=road");
        Screens.waitUntil(() -> shownPage(info) != null && shadowOf(shownPage(info)).getLastLoadedUrl().contains("tab=road"));
    }

    @Test
    public void theDriverTabShowsTheDriversFiguresFromTheServer() throws Exception {
        DriverInfoActivity info = openDriverInfo();
        // The figures arrive from the server after the screen opens.
        Screens.waitUntil(() -> Screens.visibleText(info).contains("Ivan Petrov"));

        List<String> text = Screens.visibleText(info);
        // The tab titles are the first visible texts.
        assertEquals(Arrays.asList("Driver", "Archive", "Payments", "Rating"), text.subList(0, 4));
        assertTrue(text.containsAll(Arrays.asList("101", "+7 (900) 111-22-33", "Skoda Octavia, white, A101AA",
                "1250.50", "87", "96", "46800 RUB")));
    }

    @Test
    public void theRatingTabListsTheDriversPointsAndOpensTheCompanyRanking() throws Exception {
        DriverInfoActivity info = openDriverInfo();
        selectTab(info, R.id.driver_info_tabLayout, "Rating");
        Screens.waitUntil(() -> Screens.visibleText(info).contains("Order completed on time"));
        List<String> text = Screens.visibleText(info);
        assertTrue(text.containsAll(Arrays.asList("Late for pickup", "-10", "Five-star review")));

        info.findViewById(R.id.rating_button_drivers_ratings).performClick();
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(DriversRatingsActivity.class.getName(), next.getComponent().getClassName());
        DriversRatingsActivity ratings = Robolectric.buildActivity(DriversRatingsActivity.class, next).setup().get();
        // This header appears once the ranking has loaded. The rows are read only after that.
        Screens.waitUntil(() -> Screens.visibleText(ratings).contains("Your position: 2"));
        // The header first, then the drivers best first: place, call sign, rating.
        assertEquals(Arrays.asList("Your position: 2", "1", "102", "95", "2", "101", "87", "3", "103", "61"),
                Screens.visibleText(ratings).subList(0, 10));
    }
}
