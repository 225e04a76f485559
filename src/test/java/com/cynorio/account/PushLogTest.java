/*
 * Logs in as 101, taps the push_log setting and waits for the toast telling the log was sent. It
 * then takes the newest upload StandIns recorded and reads its multipart fields with part.
 * Registering a failure for the upload address makes the same tap show the not-sent toast. The
 * second test pushes a config that forbids log sending and checks that the settings list lacks the
 * item.
 */
package com.cynorio.account;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.socket.data.ConfigData;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.SettingsActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sending the app's log to the company from the settings, where the company's configuration and
 * R.bool.is_log_push_allowed allow it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushLogTest {

    @After
    public void tearDown() {
        // The failure on the upload address would otherwise stay for later tests in the same run.
        StandIns.http().clearFailures();
        Screens.close();
    }

    /**
     * The value of a form field of a multipart body.
     */
    private static String part(String body, String name) {
        // The pattern matches the field's name line, any header lines such as Content-Type, the
        // blank line, then one value line. For example, name="company_id", CRLF, CRLF, 10, CRLF
        // gives "10". Only the first matching field counts, and a value spanning lines does not
        // match.
        Matcher field = Pattern.compile("name=\"" + name + "\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)\r\n")
                .matcher(body);
        return field.find() ? field.group(1) : null;
    }

    @Test
    public void theLogSentFromTheSettingsReachesTheCompanyWithTheDriversName() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        // Uploads from earlier tests in the run stay recorded, so the new one is found by counting
        // from here.
        int before = StandIns.http().logUploads().size();
        SettingsActivity settings = SettingsTest.openSettings(main);
        assertEquals("Send the log to the company", settings.findPreference("push_log").getTitle().toString());

        SettingsTest.tap(settings, "push_log");
        String sent = settings.getString(R.string.push_log_sent);
        Screens.waitUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        List<String> uploads = StandIns.http().logUploads();
        assertEquals(before + 1, uploads.size());
        String upload = uploads.get(uploads.size() - 1);
        assertEquals("10", part(upload, "company_id"));
        // The driver's call sign and the time of sending, on the 24-hour clock.
        String description = part(upload, "description");
        assertTrue(description, description.startsWith("Push log of 101 at "));
        // The time is parsed in the default locale and time zone. The one-minute window allows for
        // the time the test itself takes.
        long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .parse(description.substring("Push log of 101 at ".length())).getTime();
        assertTrue(description, Math.abs(System.currentTimeMillis() - at) < 60000);
        assertTrue(upload.contains("filename=\"events.log\""));
        // The log holds the events of this run, such as the accepted log-in.
        assertTrue(upload.contains("com.cynorio.socket.SocketEvents$AuthEvent"));

        // An error answer is told as well.
        StandIns.http().failOn(settings.getString(R.string.push_log_url));
        // The same tap now gets an error answer, and the test waits for the matching toast rather
        // than a count of uploads.
        SettingsTest.tap(settings, "push_log");
        String notSent = settings.getString(R.string.push_log_not_sent);
        Screens.waitUntil(() -> notSent.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void whereTheCompanyDoesNotAllowItTheSettingsOfferNoLogSending() throws Exception {
        MainActivity main = Screens.logIn("101", "1111");
        ConfigData config;
        // The file is read as UTF-8 explicitly, so its text parses the same whatever the
        // platform's default charset is.
        try (Reader in = new InputStreamReader(new FileInputStream("stubs/standin/data/config.json"),
                StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(in, ConfigData.class);
        }
        config.isLogPushAllowed = false;
        config.version++;
        StandIns.dispatch().push(1, config);
        App app = (App) main.getApplication();
        // Waiting for the stored flag makes sure the settings screen is created after the change
        // and builds its list from the new value.
        Screens.waitUntil(() -> !app.getPreferences().pushLogAllowed());

        SettingsActivity settings = SettingsTest.openSettings(main);
        // A null preference means the list was built without the log item, not merely with it
        // turned off.
        assertNull(settings.findPreference("push_log"));
    }
}
