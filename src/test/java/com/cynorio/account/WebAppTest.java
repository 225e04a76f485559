/*
 * Opens the company's web apps from the main menu, from the order screen's menu and from a driver
 * info tab. Logging in sets a fixed ANDROID_ID and waits until ORDER_MENU web apps are stored.
 * tapEntry reopens a screen's menu sheet until the named web app entry is in it, then clicks that
 * entry. openWebApp checks that the started intent targets WebAppActivity, builds that screen and
 * returns its WebView. The WebView's last loaded URL is compared with asked(), which is the page
 * plus driver_id, app_version and device_id. The tests also call the page's "android" interface to
 * show a toast and to finish the screen.
 */
package com.cynorio.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.WebAppInterface;
import com.cynorio.db.WebApp;
import com.cynorio.socket.data.CurrentOrderData;
import com.cynorio.socket.data.OrderDetailsData;
import com.cynorio.ui.activity.DriverInfoActivity;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.ui.activity.WebAppActivity;
import com.cynorio.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The company's web apps from the main screen's menu and from the order screen's menu: each opens
 * the web app screen on its page, told who asks, and the page can reach the app.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppTest {

    @After
    public void tearDown() {
        Screens.close();
    }

    /**
     * ANDROID_ID is set before login because asked() builds the expected device_id from the hash
     * code of this same string.
     */
    private static MainActivity logInWithWebApps() throws Exception {
        // The phone's own id, which the web app receives as device_id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "5f2c0a9b1e7d4c33");
        MainActivity main = Screens.logIn("101", "1111");
        // Waits until at least one ORDER_MENU web app is stored, so the order screen's menu can
        // list its entries.
        Screens.waitUntil(() -> !WebApp.getByTypeQuery(WebApp.Type.ORDER_MENU).execute().isEmpty());
        return main;
    }

    /**
     * The entry with this name in a menu sheet, or null.
     */
    private static View entry(Dialog sheet, String name) {
        // Only direct children of hiddenWebAppLayout are candidates. A child matches if any
        // TextView anywhere inside it reads exactly this name, and the first match is returned.
        ViewGroup entries = sheet.findViewById(R.id.hiddenWebAppLayout);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (hasText(entries.getChildAt(i), name)) {
                return entries.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Opens a screen's menu with the menu button and taps the entry with this name; the menu is
     * opened again until the screen has loaded the company's web apps.
     */
    private static void tapEntry(Activity screen, String name) throws Exception {
        // Each attempt clicks the menu button and treats the newest dialog as the sheet. If the
        // entry is missing, the sheet is dismissed before returning false, so the next attempt
        // opens a fresh sheet instead of stacking dialogs.
        Screens.waitUntil(() -> {
            screen.findViewById(R.id.toolbar_button_menu).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            View entry = entry(sheet, name);
            if (entry == null) {
                sheet.dismiss();
                return false;
            }
            entry.performClick();
            return true;
        });
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            // contentEquals compares the whole text, so a name that is only part of a label does
            // not match.
            return text.contentEquals(((TextView) view).getText());
        }
        // Recurses depth-first through ViewGroups. A view that is neither a TextView nor a
        // ViewGroup yields false.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static WebView openWebApp(Intent intent) {
        // Fails the test unless the intent names WebAppActivity, and only then builds that screen
        // from the intent.
        assertEquals(WebAppActivity.class.getName(), intent.getComponent().getClassName());
        WebAppActivity screen = Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
        return screen.findViewById(R.id.webview);
    }

    private static String asked(App app, String page) {
        // Joins with & when the page already has a query and with ? otherwise. For example,
        // .../bonus/?lang=en becomes .../bonus/?lang=en&driver_id=1&app_version=…&device_id=…,
        // with device_id as the string's hashCode printed by %d.
        return String.format(Locale.US, "%s%sdriver_id=1&app_version=%d&device_id=%d", page,
                page.contains("?") ? "&" : "?", Utils.getApplicationVersion(app), "5f2c0a9b1e7d4c33".hashCode());
    }

    @Test
    public void theMainMenusWebAppOpensItsPageForTheDriver() throws Exception {
        MainActivity main = logInWithWebApps();
        tapEntry(main, "Bonus program");

        WebView page = openWebApp(shadowOf(main).getNextStartedActivity());
        // This page already carries ?lang=en, so the driver's parameters follow with &.
        assertEquals(asked((App) main.getApplication(), "http://127.0.0.1:18080/webapp/bonus/?lang=en"),
                shadowOf(page).getLastLoadedUrl());
        // The page talks to the app through its "android" interface.
        WebAppInterface android = (WebAppInterface) shadowOf(page).getJavascriptInterface("android");
        // The toast is awaited rather than checked at once, since showToast may post it to the UI
        // later.
        android.showToast("5 bonus points added");
        Screens.waitUntil(() -> "5 bonus points added".equals(ShadowToast.getTextOfLatestToast()));
        android.finishActivity();
        // finishActivity must finish the WebAppActivity that hosts this WebView.
        assertTrue(((Activity) page.getContext()).isFinishing());
    }

    @Test
    public void aWebAppOnAnotherScreensTabCannotCloseThatScreen() throws Exception {
        DriverInfoActivity info = DriverInfoTest.openDriverInfo();
        // Here the web app is a tab inside DriverInfoActivity rather than its own WebAppActivity.
        DriverInfoTest.pushWebAppTab(info, "Fuel", "http://127.0.0.1:18080/webapp/?tab=fuel");
        Screens.waitUntil(() -> DriverInfoTest.shownPage(info) != null);

        ((WebAppInterface) shadowOf(DriverInfoTest.shownPage(info)).getJavascriptInterface("android")).finishActivity();
        // A page shown in a tab must not be able to finish the screen that hosts it.
        assertFalse(info.isFinishing());
    }

    @Test
    public void theOrderScreensWebAppOpensItsPage() throws Exception {
        MainActivity main = logInWithWebApps();
        // Builds the order field by field; its pickup address is the text the order screen is
        // awaited to show below.
        CurrentOrderData current = new CurrentOrderData();
        current.orderStatus = 2;
        current.orderDetailsData = new OrderDetailsData();
        current.orderDetailsData.orderId = 7001;
        current.orderDetailsData.addressFrom = "Lenina st, 12";
        current.orderDetailsData.client = "Maria";
        current.orderDetailsData.phoneNumber = "+79001234567";
        current.orderDetailsData.date = "2024-05-03 18:40:00";
        current.orderDetailsData.orderType = 1;
        current.orderDetailsData.tariff = 1;
        current.orderDetailsData.distance = 0;
        current.orderDetailsData.clientBonusBalance = 0.0;
        current.orderDetailsData.parkingFrom = 1;
        current.orderDetailsData.destinationAddresses = new ArrayList<>();
        current.orderDetailsData.driverExtras = new ArrayList<>();
        current.orderDetailsData.carExtras = new ArrayList<>();
        current.orderDetailsData.paymentTypes = Collections.singletonList(1);
        // After the push, the main toolbar's order button is awaited until it is shown, then
        // clicked to start the order screen.
        StandIns.dispatch().push(30, current);
        View orderButton = main.findViewById(R.id.toolbar_button_order);
        Screens.waitUntil(orderButton::isShown);
        orderButton.performClick();

        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        Screens.waitUntil(() -> Screens.visibleText(order).contains("Lenina st, 12"));
        // tapEntry reopens the order screen's menu until its web apps, loaded at login, appear in
        // the sheet.
        tapEntry(order, "Client feedback");

        WebView page = openWebApp(shadowOf(order).getNextStartedActivity());
        // This page has no query, so the driver's parameters start with ?.
        assertEquals(asked((App) main.getApplication(), "http://127.0.0.1:18080/webapp/feedback/"),
                shadowOf(page).getLastLoadedUrl());
    }
}
