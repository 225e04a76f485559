/*
 * Each test logs in through DriverInfoTest.openDriverInfo, selects a tab and waits until the first
 * page of 20 rows shows. It then scrolls the shown NestedScrollView to its end and waits for 24
 * rows, which is the first page plus 4 more. The failing-page test registers a failure for the
 * offset=20 path and counts the requests StandIns recorded for it. count, scrollToEnd and shown
 * read only shown views, so rows of a hidden tab never count.
 */
package com.cynorio.account;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.ui.activity.DriverInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The archive of orders and the financial operations on the driver information screen: the
 * first page, an order's details and the next page loaded when the driver scrolls to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveAndPaymentsTest {

    /**
     * The first page is asked for at this path. The next page adds ?offset=20, where 20 is the
     * size of the first page.
     */
    private static final String ARCHIVE = "/api/v1/drivers/101/archive/";

    @Before
    public void setUp() throws Exception {
        // This runs before each test; the server itself is started once for the whole run.
        Screens.prepare();
    }

    @After
    public void tearDown() {
        // Failures registered with failOn outlive a test, because the server lives for the whole
        // run. Without this, the later tests would also see errors.
        StandIns.http().clearFailures();
        Screens.close();
    }

    /**
     * Rows of the shown list that are orders or operations (their status or balance line).
     */
    private static int count(DriverInfoActivity info, String... marks) {
        // A text counts once for each mark it starts with. With "Done" and "Cancelled", no text
        // can match both marks.
        int rows = 0;
        for (String text : Screens.visibleText(info)) {
            for (String mark : marks) {
                if (text.startsWith(mark)) {
                    rows++;
                }
            }
        }
        return rows;
    }

    /**
     * Scrolls the shown list to its end, as the driver swipes up.
     */
    private static void scrollToEnd(DriverInfoActivity info) {
        for (NestedScrollView scroll : shown(info.getWindow().getDecorView(), new ArrayList<>())) {
            // The child's full height lies past the last scroll position, and NestedScrollView
            // clamps it there, so this reaches the end whatever the viewport height is.
            scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
        }
    }

    /**
     * The walk stops descending at the first shown NestedScrollView on each branch and skips
     * hidden subtrees. Only the list of the tab in front is scrolled.
     */
    private static List<NestedScrollView> shown(View view, List<NestedScrollView> found) {
        if (view.isShown() && view instanceof NestedScrollView) {
            found.add((NestedScrollView) view);
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void theArchiveShowsAnOrdersDetailsAndLoadsTheNextPageAtTheEnd() throws Exception {
        DriverInfoActivity info = DriverInfoTest.openDriverInfo();
        DriverInfoTest.selectTab(info, R.id.driver_info_tabLayout, "Archive");
        // 20 rows means the first page has arrived; page two only comes after the scroll.
        Screens.waitUntil(() -> count(info, "Done", "Cancelled") == 20);
        List<String> text = Screens.visibleText(info);
        // "Rating" is the last tab title, so the five texts after it start the list: a day header,
        // the first order's time, address and status, then the next day's header. The first day
        // therefore holds a single order.
        assertEquals(Arrays.asList("May 3, 2024", "18:40", "Lenina st, 12", "Done", "May 2, 2024"),
                text.subList(text.indexOf("Rating") + 1, text.indexOf("Rating") + 6));

        RecyclerView list = info.findViewById(R.id.fragment_recyclerView);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // The dialog can appear on a later pass of the looper, so the test waits for it instead of
        // reading it right after the click.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Airport, terminal B",
                ((TextView) details.findViewById(R.id.order_details_textView_addressFrom)).getText().toString());
        assertEquals("1350.00", ((TextView) details.findViewById(R.id.order_details_textView_price)).getText().toString());
        assertEquals("Two suitcases", ((TextView) details.findViewById(R.id.order_details_textView_note)).getText().toString());
        ViewGroup destinations = details.findViewById(R.id.order_details_layout_destinations);
        assertEquals("Park hotel", ((TextView) destinations.getChildAt(1)).getText().toString());
        details.dismiss();

        // Requests from logging in and from the first page are dropped, so the check at the end
        // sees only what the scroll caused.
        StandIns.http().clearRequests();
        scrollToEnd(info);
        // 24 is 20 from the first page plus 4 from the second; "April 21, 2024" shows only once
        // that page arrives.
        Screens.waitUntil(() -> count(info, "Done", "Cancelled") == 24);
        assertTrue(Screens.visibleText(info).contains("April 21, 2024"));
        assertTrue(PhotoControlTest.sent(ARCHIVE + "?offset=20") != null);
    }

    @Test
    public void thePaymentsTabLoadsTheNextPageAtTheEnd() throws Exception {
        DriverInfoActivity info = DriverInfoTest.openDriverInfo();
        DriverInfoTest.selectTab(info, R.id.driver_info_tabLayout, "Payments");
        // Each operation row has one text starting with "Balance: ", so 20 of them mark a full
        // first page.
        Screens.waitUntil(() -> count(info, "Balance: ") == 20);
        List<String> text = Screens.visibleText(info);
        // The texts of a row are its time, its amount, the balance after it and its description,
        // under the day's header.
        assertEquals(Arrays.asList("May 3, 2024", "23:59", "-84 RUB", "Balance: 1250.5", "Commission for orders of 03.05"),
                text.subList(text.indexOf("Rating") + 1, text.indexOf("Rating") + 6));

        scrollToEnd(info);
        Screens.waitUntil(() -> count(info, "Balance: ") == 24);
        text = Screens.visibleText(info);
        // The last row's balance is the second-to-last text, because its description follows it,
        // as in the first row above.
        assertEquals("Balance: 394.5", text.get(text.size() - 2));
    }

    @Test
    public void aNextPageThatFailsIsReportedOnceAndNotAskedForAgain() throws Exception {
        // Only the second page's path fails, so the first page still loads normally.
        StandIns.http().failOn(ARCHIVE + "?offset=20");
        DriverInfoActivity info = DriverInfoTest.openDriverInfo();
        DriverInfoTest.selectTab(info, R.id.driver_info_tabLayout, "Archive");
        Screens.waitUntil(() -> count(info, "Done", "Cancelled") == 20);

        StandIns.http().clearRequests();
        scrollToEnd(info);
        String failed = info.getString(R.string.error_connection_failed);
        Screens.waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // The pause and the extra looper pass leave time for a repeated request to arrive, if the
        // app made one, before requests are counted.
        Thread.sleep(500);
        Screens.waitUntil(() -> true);
        int asked = 0;
        for (RecordedRequest request : StandIns.http().requests()) {
            asked += request.getPath().equals(ARCHIVE + "?offset=20") ? 1 : 0;
        }
        // Exactly one request means the failure was not retried; the row count stays at the first
        // page.
        assertEquals(1, asked);
        assertEquals(20, count(info, "Done", "Cancelled"));
    }
}
