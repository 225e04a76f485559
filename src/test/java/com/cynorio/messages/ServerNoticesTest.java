/*
 * Checks how the app presents three server packets pushed through StandIns.dispatch(): a notice
 * (64) with its notification, a list of QR codes (63), and a rating change (46) shown as a toast.
 * setUp logs in as driver 101 before each test, and opened waits for the activity the app starts
 * and builds it from that intent. The QR test reads the rendered bitmap back through ZXing in
 * decode, so it proves the image encodes the sent text, not merely that an image is there.
 */
package com.cynorio.messages;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.socket.data.QrCodeData;
import com.cynorio.socket.data.RatingData;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.QrCodeActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the server shows the driver: a notice (packet 64), QR codes for the client (63) and a
 * change of the driver's rating (46).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerNoticesTest {

    private App app;

    @Before
    public void setUp() throws Exception {
        Screens.logIn("101", "1111");
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Screens.close();
    }

    @Test
    public void aNoticeStaysUntilTheDriverTapsOk() throws Exception {
        // The notice is pushed as a bare string rather than a data object.
        StandIns.dispatch().push(64, "Order 5 was paid by card");
        NotificationActivity notice = opened(NotificationActivity.class);
        // Title, text and button label, in the order the screen shows them.
        assertEquals(Arrays.asList("Attention", "Order 5 was paid by card", "OK"), Screens.visibleText(notice));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice also posts exactly one notification.
        assertEquals(1, shadowOf(notifications).size());

        // OK finishes the screen during the click and removes its notification, as the unwaited
        // checks below require.
        notice.findViewById(R.id.notification_button_ok).performClick();

        assertTrue(notice.isFinishing());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void eachNoticesNotificationOpensItsOwnNotice() throws Exception {
        StandIns.dispatch().push(64, "Order 5 was paid by card");
        StandIns.dispatch().push(64, "Car inspection tomorrow at 9:00");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notices with different texts must give two notifications, not one that replaces the
        // other.
        Screens.waitUntil(() -> shadowOf(notifications).size() == 2);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // Each notification's saved intent carries that notification's own text in
            // MESSAGE_EXTRA, so no notice takes over another's tap.
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(shadowOf(notification).getContentText(), opens.getStringExtra(NotificationActivity.MESSAGE_EXTRA));
        }
    }

    @Test
    public void qrCodesShowUnderTheirCaptionsAndEncodeTheirText() throws Exception {
        // Two codes, each made of a caption and the text to encode.
        StandIns.dispatch().push(63, Arrays.asList(code("Pay by card", "https://pay.example/order/5"),
                code("Leave a tip", "https://tips.example/101")));
        QrCodeActivity screen = opened(QrCodeActivity.class);

        // The captions come first, in the order sent, followed by the Close button and the screen
        // title.
        assertEquals(Arrays.asList("Pay by card", "Leave a tip", "Close", "QR codes"), Screens.visibleText(screen));
        LinearLayout codes = screen.findViewById(R.id.qr_code_layout_codes);
        // Each code has its own child row in the codes layout; row 0 holds the first code sent.
        ImageView first = codes.getChildAt(0).findViewById(R.id.qr_code_imageView_code);
        assertEquals("https://pay.example/order/5", decode(((BitmapDrawable) first.getDrawable()).getBitmap()));
    }

    @Test
    public void anEmptyListOfQrCodesSaysThereIsNothingToShow() throws Exception {
        // An empty list still opens the screen, which shows a placeholder line instead of rows.
        StandIns.dispatch().push(63, Collections.emptyList());
        QrCodeActivity screen = opened(QrCodeActivity.class);

        assertEquals(Arrays.asList("No data to display", "Close", "QR codes"), Screens.visibleText(screen));
    }

    @Test
    public void aRatingChangeShowsThePointsAndTheNewRating() throws Exception {
        RatingData rating = new RatingData();
        rating.rating = 3;
        rating.value = 90;
        // A change of 3 with a new value of 90 must read "Rating +3\nYour rating: 90": an explicit
        // plus sign and the total on a second line.
        StandIns.dispatch().push(46, rating);
        Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Rating +3\nYour rating: 90", ShadowToast.getTextOfLatestToast());

        rating.rating = -5;
        rating.value = 85;
        StandIns.dispatch().push(46, rating);
        // The same object is pushed again with a negative change; waiting for "85" tells the new
        // toast from the earlier one, which already exists.
        Screens.waitUntil(() -> ShadowToast.getTextOfLatestToast().contains("85"));
        assertEquals("Rating -5\nYour rating: 85", ShadowToast.getTextOfLatestToast());
    }

    private static QrCodeData code(String name, String text) {
        QrCodeData code = new QrCodeData();
        code.name = name;
        code.code = text;
        return code;
    }

    /**
     * Copies the pixels row by row with a stride equal to the width into a luminance source,
     * binarises it and decodes it; QRCodeReader throws when it finds no code, which fails the
     * test.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /**
     * Peeks first so the wait does not consume the intent, then takes it and checks which screen
     * the app opened.
     */
    private <T extends Activity> T opened(Class<T> type) throws Exception {
        Screens.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
