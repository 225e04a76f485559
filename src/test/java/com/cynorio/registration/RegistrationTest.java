/*
 * Drives the registration screens under Robolectric. Each step types into its fields and clicks
 * its button, and next() waits for the intent that step starts and builds the following activity
 * from it. At the end, the record that StandIns.http().registration() holds for this device is
 * compared as JSON, and the call sign and password shown on the last screen log in through
 * AuthActivity, which StandIns.dispatch() confirms. Two more tests check that an unfinished masked
 * phone number sends no request, and that a wrong code leaves phone_confirmed false until the
 * right code is sent after pause().
 */
package com.cynorio.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.ui.activity.AuthActivity;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.registration.RegistrationAddCarActivity;
import com.cynorio.ui.activity.registration.RegistrationAddDriverLicenceActivity;
import com.cynorio.ui.activity.registration.RegistrationAddNameActivity;
import com.cynorio.ui.activity.registration.RegistrationAddPhoneNumberActivity;
import com.cynorio.ui.activity.registration.RegistrationAddRefererActivity;
import com.cynorio.ui.activity.registration.RegistrationChooseCompanyActivity;
import com.cynorio.ui.activity.registration.RegistrationChooseDriverGroupActivity;
import com.cynorio.ui.activity.registration.RegistrationEndActivity;
import com.cynorio.ui.activity.registration.RegistrationReceiveCodeActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration of a new driver from the log-in screen, step by step against the HTTP stand-in,
 * and the steps that refuse an unfinished phone number or a wrong code.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @After
    public void tearDown() {
        Screens.close();
    }

    /**
     * Waits for the screen the current one starts and opens it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // Polls until the screen has queued a start; peek leaves the intent in place for the get
        // on the next line.
        Screens.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so a later assertNull on the same screen
        // only sees starts that happened after this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with both class names if the flow went to a different screen than the one
        // expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the returned screen's views are ready for
        // findViewById and clicks.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * setText triggers the field's TextWatchers just as typing would, which is how the phone mask
     * is applied in the tests below.
     */
    private static void type(Activity activity, int editTextId, String text) {
        ((EditText) activity.findViewById(editTextId)).setText(text);
    }

    /**
     * A second tap on a step's button counts only a second after the first.
     */
    private static void pause() {
        // idleFor moves the main looper's clock forward 2 s and runs the tasks that fall due in
        // that time, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * From the log-in screen: the registration button, then the second company (Lakeside Taxi).
     */
    private static RegistrationAddPhoneNumberActivity openPhoneStep() throws Exception {
        AuthActivity auth = Screens.openAuth();
        auth.findViewById(R.id.auth_button_registration).performClick();
        RegistrationChooseCompanyActivity company = next(auth, RegistrationChooseCompanyActivity.class);
        RecyclerView companies = company.findViewById(R.id.companies_recyclerview);
        // The company list fills after a server reply; until both rows are laid out, getChildAt(1)
        // would be null.
        Screens.waitUntil(() -> companies.getChildCount() == 2);
        // visibleText gives the screen's shown strings in order; this confirms that the second row
        // is Lakeside Taxi.
        assertEquals(Arrays.asList("Choose a company", "Northport Taxi", "Lakeside Taxi", "Next"),
                Screens.visibleText(company));
        // Row index 1 is the second company, as in the order checked above.
        companies.getChildAt(1).findViewById(R.id.company_select_radioButton).performClick();
        company.findViewById(R.id.registration_button_choose_company).performClick();
        return next(company, RegistrationAddPhoneNumberActivity.class);
    }

    /**
     * Digits are typed bare; the field's mask adds the prefix and separators, which is why the
     * stored phone becomes "+7 (900) 777-88-99".
     */
    private static RegistrationReceiveCodeActivity openCodeStep(String digits) throws Exception {
        RegistrationAddPhoneNumberActivity phone = openPhoneStep();
        type(phone, R.id.phoneEditText, digits);
        phone.findViewById(R.id.registration_button_send_sms).performClick();
        return next(phone, RegistrationReceiveCodeActivity.class);
    }

    private static JsonObject registration(Activity activity) {
        // Looks the record up by the driver UUID in the app's preferences, so it holds exactly
        // what these screens sent for this device.
        return StandIns.http().registration(((App) activity.getApplication()).getPreferences().getPrefDriverUuid());
    }

    @Test
    public void aNewDriverRegistersStepByStepAndLogsInWithTheGivenCallSign() throws Exception {
        RegistrationReceiveCodeActivity code = openCodeStep("9007778899");
        // secretCode() returns the code the HTTP server accepts for this registration.
        type(code, R.id.registration_editText_code, StandIns.http().secretCode());
        code.findViewById(R.id.registration_button_verify).performClick();

        RegistrationAddNameActivity name = next(code, RegistrationAddNameActivity.class);
        // The surrounding spaces must be trimmed away: the record below expects "Petr Sidorov".
        type(name, R.id.registration_editText_name, " Petr Sidorov ");
        name.findViewById(R.id.registration_button_add_name).performClick();

        RegistrationAddDriverLicenceActivity licence = next(name, RegistrationAddDriverLicenceActivity.class);
        type(licence, R.id.registration_editText_passport, "77AB123456");
        licence.findViewById(R.id.registration_button_add_passport).performClick();

        RegistrationAddCarActivity car = next(licence, RegistrationAddCarActivity.class);
        Spinner colours = car.findViewById(R.id.registration_spinner_car_color);
        // The colour spinner fills asynchronously; with two entries, index 1 picks the second one,
        // which is shown as Blue below.
        Screens.waitUntil(() -> colours.getCount() == 2);
        colours.setSelection(1);
        type(car, R.id.registration_editText_car_id, "K777KK");
        // The selection text appears only after the spinner redraws, so the test waits for it
        // before reading the whole screen.
        Screens.waitUntil(() -> Screens.visibleText(car).contains("Blue"));
        // Car type and model were never touched, so they show the values the screen picked by
        // itself, Comfort and Toyota Camry.
        assertEquals(Arrays.asList("Car type", "Comfort", "Car model", "Toyota Camry", "Car colour", "Blue",
                "Car number", "K777KK", "Next"), Screens.visibleText(car));
        car.findViewById(R.id.registration_button_add_car).performClick();

        // The referrer: a driver of the same company, by phone.
        RegistrationAddRefererActivity referrer = next(car, RegistrationAddRefererActivity.class);
        // This phone becomes referrer_id 4 in the record, which shows the server matched it to an
        // existing driver.
        type(referrer, R.id.referrerPhoneEditText, "9004445566");
        referrer.findViewById(R.id.registration_button_add_ref_number).performClick();

        RegistrationChooseDriverGroupActivity group = next(referrer, RegistrationChooseDriverGroupActivity.class);
        // The group list loads from the server; the complete button is clicked only once "All
        // drivers" is on screen.
        Screens.waitUntil(() -> Screens.visibleText(group).contains("All drivers"));
        group.findViewById(R.id.registration_button_complete).performClick();

        RegistrationEndActivity end = next(group, RegistrationEndActivity.class);
        JsonObject record = registration(end);
        // The server generates the call sign, so it is copied from the record into the expected
        // text; every other field follows from the inputs above, for example the trimmed name and
        // the masked phone number.
        assertEquals("{\"company_id\":20,\"phone\":\"+7 (900) 777-88-99\",\"phone_confirmed\":true,"
                + "\"fullname\":\"Petr Sidorov\",\"driver_licence\":\"77AB123456\",\"car\":{\"car_type_id\":2,"
                + "\"car_model_id\":4,\"color_id\":4,\"car_number\":\"K777KK\"},\"referrer_id\":4,\"rate_id\":2,"
                + "\"group_id\":3,\"call_sign\":\"" + record.get("call_sign").getAsString() + "\"}", record.toString());
        String callSign = record.get("call_sign").getAsString();
        // The password is not in the record, so it is read from the end screen.
        String password = passwordOf(end);
        assertEquals(Arrays.asList("Call sign: " + callSign, "Password: " + password, "Finish"), Screens.visibleText(end));

        // The end: back to the log-in with the new call sign, which the dispatch server accepts.
        end.findViewById(R.id.registration_button_end_registration).performClick();
        AuthActivity auth = next(end, AuthActivity.class);
        // The log-in screen opens with the new call sign already filled in.
        assertEquals(callSign, ((EditText) auth.findViewById(R.id.auth_editText_login)).getText().toString());
        type(auth, R.id.auth_editText_password, password);
        auth.findViewById(R.id.auth_button_login).performClick();
        // The log-in runs in a service that the screen starts; Screens.runService executes that
        // service so MainActivity can follow.
        Screens.runService(shadowOf(auth).getNextStartedService());
        next(auth, MainActivity.class);
        // The dispatch side must see the registered call sign, not the one used in other tests.
        assertEquals(callSign, StandIns.dispatch().loggedInCallSign());
    }

    /**
     * Returns the text after "Password: " on the end screen, or null when no shown line starts
     * with that label.
     */
    private static String passwordOf(RegistrationEndActivity end) {
        for (String text : Screens.visibleText(end)) {
            if (text.startsWith("Password: ")) {
                return text.substring("Password: ".length());
            }
        }
        return null;
    }

    @Test
    public void anUnfinishedPhoneNumberIsRefused() throws Exception {
        RegistrationAddPhoneNumberActivity phone = openPhoneStep();
        // Opening the step already made requests, such as the company list; clearing them here
        // means only what the click sends gets counted.
        StandIns.http().clearRequests();
        type(phone, R.id.phoneEditText, "900123456");
        // Nine of ten digits leave the mask's last place as X, so the number is unfinished.
        assertEquals("+7 (900) 123-45-6X", ((EditText) phone.findViewById(R.id.phoneEditText)).getText().toString());
        phone.findViewById(R.id.registration_button_send_sms).performClick();
        // Lets the work queued by the click run before the checks.
        Screens.waitUntil(() -> true);

        assertEquals(phone.getString(R.string.enter_phone_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(phone).getNextStartedActivity());
        // An unfinished number must not reach the server at all.
        assertTrue(StandIns.http().requests().isEmpty());
    }

    @Test
    public void aWrongCodeIsRefusedAndTheRightOneIsTaken() throws Exception {
        RegistrationReceiveCodeActivity code = openCodeStep("9001112200");
        // "0000" is used as a code that differs from secretCode().
        type(code, R.id.registration_editText_code, "0000");
        code.findViewById(R.id.registration_button_verify).performClick();
        String wrong = code.getString(R.string.request_code_validation_exeption);
        Screens.waitUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(code).getNextStartedActivity());
        // The server record stays unconfirmed after a wrong code.
        assertEquals(false, registration(code).get("phone_confirmed").getAsBoolean());

        // Without this pause the second tap would fall inside the one-second gap and be ignored.
        pause();
        type(code, R.id.registration_editText_code, StandIns.http().secretCode());
        code.findViewById(R.id.registration_button_verify).performClick();
        next(code, RegistrationAddNameActivity.class);
        // The same record is now confirmed, so the retry on the same screen is what confirmed it.
        assertTrue(registration(code).get("phone_confirmed").getAsBoolean());
    }
}
