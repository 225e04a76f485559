/*
 * Tests the launcher screen's steps before the city list. Each permission is explained in a dialog
 * and then requested, in this order: phone state (1001), fine location (1000), the overlay setting
 * (opened through the settings screen), and background location (1006). Refusals, an installed app
 * named in blacklisted_apps, saving without a choice, and changing company from the log-in screen
 * are also covered. The helpers stand in for the system's side: each runs the main looper, then
 * reads or clicks the newest dialog, and feeds permission answers through the activity-result path
 * Android itself uses.
 */
package com.cynorio.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.json.Company;
import com.cynorio.ui.activity.AuthActivity;
import com.cynorio.ui.activity.LaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher screen's steps before the city choice (the permissions and the check of forbidden
 * apps), a save without a choice, and the change of company.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchStepsTest {

    private App app;

    @Before
    public void setUp() throws Exception {
        // Only the servers are started here; tests that need Screens.prepare call it themselves.
        StandIns.start();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @Test
    public void eachPermissionIsExplainedAndAskedForInTurnThenTheCitiesShow() throws Exception {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        LaunchActivity activity = controller.get();

        assertEquals(app.getString(R.string.read_phone_state_permission_required), acceptExplanation());
        grant(controller, 1001, Manifest.permission.READ_PHONE_STATE);

        assertEquals(app.getString(R.string.location_permission_request_message), acceptExplanation());
        grant(controller, 1000, Manifest.permission.ACCESS_FINE_LOCATION);

        assertEquals(app.getString(R.string.permission_action_overlay), acceptExplanation());
        // Overlay permission cannot be requested like the others, so the screen opens the system
        // settings for this package and waits for a result.
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming makes the screen check the overlay setting again and move on to the
        // next step.
        controller.pause().resume();

        assertEquals(app.getString(R.string.background_location_permission_request_message), acceptExplanation());
        grant(controller, 1006, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        Spinner cities = activity.findViewById(R.id.launch_spinner_city);
        Screens.waitUntil(() -> cities.getCount() == 3);
        // The city list is shown only after all four steps are done.
        assertTrue(cities.isShown());
    }

    @Test
    public void refusedPermissionsGetTheirNotices() throws Exception {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        LaunchActivity activity = controller.get();

        // The phone state: the first refusal explains why and asks again, the second is left.
        acceptExplanation();
        // The first refusal of phone state shows a rationale, and pressing OK requests the same
        // permission again.
        refuse(activity, 1001, Manifest.permission.READ_PHONE_STATE);
        assertEquals(app.getString(R.string.permission_rationale_for_read_phone_state_message), message(latestDialog()));
        clickPositive(latestDialog());
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Dialog rationale = latestDialog();
        refuse(activity, 1001, Manifest.permission.READ_PHONE_STATE);
        // A second refusal leaves the same rationale dialog as the newest one, so no new dialog is
        // opened.
        assertSame(rationale, latestDialog());

        // The location: a refusal leads to the app's settings page.
        controller.pause().resume();
        acceptExplanation();
        refuse(activity, 1000, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(app.getString(R.string.dialog_location_required), message(latestDialog()));
        clickPositive(latestDialog());
        // A refused location leads, after OK, to this app's details page in the system settings.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void anInstalledForbiddenAppIsNamedAndLeadsToItsSettings() throws Exception {
        // Only the first entry of blacklisted_apps is installed, with a label set so the dialog
        // can name it.
        String forbidden = app.getResources().getStringArray(R.array.blacklisted_apps)[0];
        PackageInfo info = new PackageInfo();
        info.packageName = forbidden;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = forbidden;
        info.applicationInfo.nonLocalizedLabel = "Fake Location";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Prepared after the install, so the package manager already lists the app when the screen
        // checks for forbidden apps.
        Screens.prepare();

        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        Dialog dialog = latestDialog();
        assertEquals(app.getString(R.string.dialog_forbidden_app_message, "Fake Location"), message(dialog));
        // The dialog cannot be dismissed; its only way out is the button that opens the forbidden
        // app's own settings page.
        assertFalse(shadowOf(dialog).isCancelable());
        clickPositive(dialog);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + forbidden, settings.getDataString());
    }

    @Test
    public void savingWithoutACityOrACompanyAsksForThem() throws Exception {
        Screens.prepare();
        LaunchActivity activity = Screens.launch().get();
        Spinner cities = activity.findViewById(R.id.launch_spinner_city);
        Spinner companies = activity.findViewById(R.id.launch_spinner_company);
        Screens.waitUntil(() -> cities.getCount() == 3);

        activity.findViewById(R.id.launch_button_save).performClick();
        Screens.waitUntil(() -> app.getString(R.string.select_city).equals(ShadowToast.getTextOfLatestToast()));
        cities.setSelection(1);
        Screens.waitUntil(() -> companies.getCount() == 3 && companies.isShown());
        activity.findViewById(R.id.launch_button_save).performClick();
        Screens.waitUntil(() -> app.getString(R.string.select_company).equals(ShadowToast.getTextOfLatestToast()));
        // Neither failed save stores a company or leaves the screen.
        assertNull(app.getPreferences().getCompany());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void changeOfCompanyFromTheLogInOffersTheChoiceAgain() throws Exception {
        AuthActivity auth = Screens.openAuth();
        // Northport Taxi is the company that Screens.openAuth has saved.
        assertEquals("Northport Taxi", ((TextView) auth.findViewById(R.id.auth_textView_company)).getText().toString());

        // Opened again from the launcher, the saved company leads straight to the log-in.
        LaunchActivity again = Screens.launch().get();
        // With a saved company, a plain launch goes straight to the log-in screen and finishes
        // itself.
        assertTrue(again.isFinishing());
        assertEquals(AuthActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        auth.findViewById(R.id.auth_button_change_company).performClick();
        assertTrue(auth.isFinishing());
        Intent change = shadowOf(auth).getNextStartedActivity();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, change).setup().get();
        Screens.waitUntil(() -> true);
        // Opened from the change-company button, the launcher stays open despite the saved company
        // and shows the lists again.
        assertFalse(launch.isFinishing());
        Spinner cities = launch.findViewById(R.id.launch_spinner_city);
        Spinner companies = launch.findViewById(R.id.launch_spinner_company);
        Screens.waitUntil(() -> cities.getCount() == 3);
        cities.setSelection(1);
        Screens.waitUntil(() -> companies.getCount() == 3 && companies.isShown());
        companies.setSelection(2);
        launch.findViewById(R.id.launch_button_save).performClick();

        Company company = app.getPreferences().getCompany();
        // Position 2 of the company list is stored as company 11, which the next log-in screen
        // shows as Harbour Cabs.
        assertEquals(11, company.id);
        AuthActivity next = Robolectric.buildActivity(AuthActivity.class, shadowOf(launch).getNextStartedActivity())
                .setup().get();
        assertEquals("Harbour Cabs", ((TextView) next.findViewById(R.id.auth_textView_company)).getText().toString());
    }

    /** Presses OK on the explanation shown last and returns its text. */
    private static String acceptExplanation() {
        // The text is read before the click, since the dialog is dismissed by it.
        Dialog dialog = latestDialog();
        String text = message(dialog);
        clickPositive(dialog);
        return text;
    }

    /** The driver allows the permission in the system's dialog, which pauses the screen. */
    private static void grant(ActivityController<LaunchActivity> controller, int requestCode, String permission) {
        LaunchActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        // The grant is recorded before the answer is delivered, so that a permission check made on
        // resume already sees it.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        // The answer arrives between pause and resume, the order it comes in on a device where the
        // system dialog covers the screen.
        controller.pause();
        answer(activity, requestCode, permission, PackageManager.PERMISSION_GRANTED);
        controller.resume();
    }

    private static void refuse(Activity activity, int requestCode, String permission) {
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(activity, requestCode, permission, PackageManager.PERMISSION_DENIED);
        // The looper is run so that any dialog the refusal opens is shown before the caller reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the system's answer to a permission request to the screen, as Android does. */
    private static void answer(Activity activity, int requestCode, String permission, int result) {
        Intent data = new Intent();
        data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission});
        data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // The request-code prefix and the two extras are the keys Activity's result dispatch reads
        // to call onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                Activity.RESULT_OK, data);
    }

    private static Dialog latestDialog() {
        // Runs queued main-thread work first so that a dialog shown in a posted task is already
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickPositive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click, such as the next dialog or a permission request.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
