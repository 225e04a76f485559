/*
 * Logs in as driver 102 and opens the store from the main menu sheet. It checks the first four
 * texts the items list shows, taps the third item and confirms the alert dialog. It then waits for
 * the store to finish and for the buy request to be recorded. A second store screen is switched to
 * the Purchases tab, which must show the bought item and not another name.
 */
package com.cynorio.account;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.StoreActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The driver store from the main menu: the items on sale, buying one after the confirmation and
 * the purchase in the purchase archive.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @After
    public void tearDown() {
        // Runs after each test, so whatever Screens.close tears down is gone before the next test
        // starts.
        Screens.close();
    }

    @Test
    public void aConfirmedPurchaseReachesTheServerAndShowsInThePurchases() throws Exception {
        // Driver 102, so that the purchase leaves the figures of driver 101 alone.
        MainActivity main = Screens.logIn("102", "2222");
        App app = (App) main.getApplication();
        // The store is opened only once the preferences report the archive as enabled, because the
        // Purchases tab is read at the end of this test.
        Screens.waitUntil(() -> app.getPreferences().isArchiveEnabled());
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class,
                DriverInfoTest.openFromMenu(main, R.id.sheet_item_store)).setup().get();
        Screens.waitUntil(() -> Screens.visibleText(store).contains("Branded car freshener"));
        List<String> text = Screens.visibleText(store);
        // The first four visible texts are the two tab titles, then the first item's name and its
        // price.
        assertEquals(Arrays.asList("Items", "Purchases", "Priority in the queue for 1 day", "150 RUB"), text.subList(0, 4));

        RecyclerView items = store.findViewById(R.id.fragment_listview_recyclerView);
        // Adapter position 2 is the third row, and the request awaited below carries item_id=3 for
        // it.
        items.findViewHolderForAdapterPosition(2).itemView.performClick();
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming closes the store, and only after that does the test wait for the buy request
        // for driver 102.
        Screens.waitUntil(store::isFinishing);
        Screens.waitUntil(() -> PhotoControlTest.sent("/api/v1/drivers/102/store/item/buy/?format=json&item_id=3") != null);

        // A fresh store screen is built, so its Purchases tab is loaded after the purchase.
        StoreActivity again = Robolectric.buildActivity(StoreActivity.class,
                DriverInfoTest.openFromMenu(main, R.id.sheet_item_store)).setup().get();
        DriverInfoTest.selectTab(again, R.id.store_tabLayout, "Purchases");
        Screens.waitUntil(() -> Screens.visibleText(again).contains("Pick it up at the office."));
        text = Screens.visibleText(again);
        assertTrue(text.contains("Branded car freshener"));
        // Among the purchases, the bought item's name must appear and this other name must not.
        assertFalse(text.contains("Commission-free shift"));
    }
}
