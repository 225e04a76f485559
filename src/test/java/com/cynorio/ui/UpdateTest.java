/*
 * Pushes CHECK_UPDATE_PACKET_CODE from the dispatch server and waits for the dialog whose visible
 * texts include update_available, then accepts or declines it. Accepting must toast that the
 * download started, start LaunchActivity with ACTION_EXIT and queue one DownloadManager request
 * for driver.apk on the HTTP server. The test then marks that request successful and broadcasts
 * ACTION_DOWNLOAD_COMPLETE to see the install intent. Declining must start MainService and no
 * activity.
 */
package com.cynorio.ui;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.service.MainService;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.ui.activity.LaunchActivity;
import com.cynorio.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server asks the app to look for an update (CheckUpdateHandler, 41): the app config names a
 * newer build, UpdateDialogFragment offers it, the download is queued and UpdateDownloadReceiver
 * installs it once downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private App app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = Screens.logIn("101", "1111");
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Screens.close();
    }

    @Test
    public void theOfferedUpdateIsDownloadedAndThenInstalled() throws Exception {
        Dialog dialog = offer();
        assertFalse(dialog.findViewById(R.id.update_textView_message).isShown());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> app.getString(R.string.update_download_started).equals(ShadowToast.getTextOfLatestToast()));
        // Accepting also exits: the next activity started from main carries ACTION_EXIT.
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertEquals(LaunchActivity.ACTION_EXIT, exit.getAction());

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDownloads = shadowOf(downloads);
        // Exactly one request must be queued; downloadId finds its id by probing.
        assertEquals(1, shadowDownloads.getRequestCount());
        long id = downloadId(shadowDownloads);
        DownloadManager.Request request = shadowDownloads.getRequest(id);
        assertEquals(StandIns.http().baseUrl() + "/static/driver.apk", shadowOf(request).getUri().toString());

        // Marking the request successful and then broadcasting ACTION_DOWNLOAD_COMPLETE with its
        // id plays the part of the system finishing the download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Screens.waitUntil(() -> true);
        // The install is started from the application rather than from main, and it opens the
        // request's destination uri with the APK mime type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(shadowOf(request).getDestination(), install.getData());
    }

    @Test
    public void aDeclinedUpdateThatIsNotRequiredKeepsTheServiceRunning() throws Exception {
        Dialog dialog = offer();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.waitUntil(() -> true);
        // After a decline, MainService is the next service started and main starts no activity, so
        // the app does not exit.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The server's packet, and the dialog that the app then shows over the main screen. */
    private Dialog offer() throws Exception {
        // The check-update packet carries no data.
        StandIns.dispatch().push(PacketCode.CHECK_UPDATE_PACKET_CODE, null);
        String title = app.getString(R.string.update_available);
        // The condition covers both the case of no dialog yet and a different dialog that happens
        // to be the latest.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog()).contains(title));
        return ShadowDialog.getLatestDialog();
    }

    private static long downloadId(ShadowDownloadManager downloads) {
        // Probes ids 0 to 9 and returns the first that has a request; the test fails if none was
        // queued in that range.
        for (long id = 0; id < 10; id++) {
            if (downloads.getRequest(id) != null) {
                return id;
            }
        }
        throw new AssertionError("no download queued");
    }

    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden groups are still walked, but isShown is false for any view below a hidden
        // ancestor, so their texts are left out anyway.
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
