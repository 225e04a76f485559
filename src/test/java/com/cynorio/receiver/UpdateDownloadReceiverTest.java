/*
 * Calls UpdateDownloadReceiver.onReceive directly with three ACTION_DOWNLOAD_COMPLETE ids and
 * checks that none of them starts an activity. The first two downloads are queued in Robolectric's
 * DownloadManager shadow, and their statuses are set by hand: a successful one whose description
 * is another package name, and a failed one described with the app's own package. The third id,
 * 99, was never queued.
 */
package com.cynorio.receiver;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cynorio.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Only the app's own finished download is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadReceiverTest {

    @Test
    public void otherUnfinishedOrUnknownDownloadsAreLeftAlone() {
        App app = (App) RuntimeEnvironment.getApplication();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

        // The description carries a package name; this one is not the app's, so a successful
        // status alone must not lead to an install.
        long other = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:18080/static/other.apk"))
                .setDescription("org.example.other"));
        // The shadow never runs a download, so the finished status has to be set on its request
        // directly.
        shadowOf(shadowOf(downloads).getRequest(other)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        long failed = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:18080/static/driver.apk"))
                .setDescription(app.getPackageName()));
        // This download matches the app's package but has failed, which isolates the status check
        // from the package check.
        shadowOf(shadowOf(downloads).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);

        // Only two requests are queued before this loop, and 99 is an id that was not returned by
        // either enqueue call.
        for (long id : new long[]{other, failed, 99}) {
            // A direct call rather than a broadcast, so each id is handled at once on the test
            // thread.
            new UpdateDownloadReceiver().onReceive(app,
                    new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // Starting an install would queue an activity; after all three ids none may be queued.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
