/*
 * Drives the end of an order on route through the app's screens under Robolectric. Each test logs
 * in and uses onRoute to place the driver at the trip's destination with an order in status 4. It
 * then presses the toolbar's done button, works the receipt and price dialogs that follow, and
 * reads what the test server received. The price dialog's payment rows are found by view id
 * through rows, row and prices, and are edited in place before confirming. The last test instead
 * pushes card payment states to the app and follows the order screen and the notification screen
 * it starts.
 */
package com.cynorio.order;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.db.Order;
import com.cynorio.db.PaymentType;
import com.cynorio.socket.data.BankCardPaymentStateData;
import com.cynorio.socket.data.ConfigData;
import com.cynorio.socket.data.OrderDetailsData;
import com.cynorio.socket.data.PaymentTypeData;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.type.Value;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.cynorio.order.Trip.app;
import static com.cynorio.order.Trip.sent;
import static com.cynorio.order.Trip.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finishing the order: the receipt of the taximeter, the price split between the payment types
 * with their limits and the client's bonuses, the done packet, and a payment by bank card.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderPaymentTest {

    @After
    public void tearDown() {
        Screens.close();
        // Resets the app's meter that onRoute started, so no test ends with it running or paused.
        app().getTaximeter().stopAndReset();
    }

    @Test
    public void doneOnTheTaximeterGoesThroughTheReceiptAndThePriceToTheServer() throws Exception {
        // An order of the default type goes on route; the assertion below shows this alone starts
        // the taximeter.
        OrderActivity activity = onRoute(Trip.order(5201));
        assertTrue(app().getTaximeter().isStarted());

        // Done on a running meter first opens the receipt, found by its title, and pauses the
        // meter while it is shown.
        activity.findViewById(R.id.toolbar_button_done).performClick();
        AlertDialog receipt = shown(activity, "Receipt");
        // the minimum price of tariff City covers the first minutes
        assertTrue(Trip.texts(receipt.getWindow().getDecorView()).contains("Tariff: City"));
        assertTrue(app().getTaximeter().isPause());
        // Confirming the receipt is what leads on to the price dialog.
        Trip.press(receipt, DialogInterface.BUTTON_POSITIVE);

        AlertDialog price = priceDialog(activity);
        // With the meter still at the tariff's minimum, the title and the single payment row both
        // show 150.
        assertEquals("Trip price\n150 RUB", text(price, R.id.order_price_TextView_title));
        assertEquals(Arrays.asList("150"), prices(price));
        // Clearing what the server holds makes sent(32) below read the packet this press sends
        // rather than an earlier one.
        server().clearReceived();
        Trip.press(price, DialogInterface.BUTTON_POSITIVE);

        // The packet is an array: the order id first, then the payments as [type id, amount,
        // null], then an array whose second element is the total price.
        Value done = sent(32).value();
        assertEquals(5201, done.asArrayValue().get(0).asIntegerValue().getInt());
        assertEquals("[[1,150.0,null]]", done.asArrayValue().get(1).toString());
        assertEquals(150.0, done.asArrayValue().get(2).asArrayValue().get(1).asFloatValue().getDouble(), 0);
        // the server closes the order
        Screens.waitUntil(activity::isFinishing);
        // Once the order is closed no order is current (-1), and the meter is stopped rather than
        // merely paused.
        assertEquals(-1, app().getPreferences().getCurrentOrderId());
        assertFalse(app().getTaximeter().isRunning());
    }

    @Test
    public void aFixedPriceIsSplitBetweenThePaymentTypesOfTheOrder() throws Exception {
        OrderDetailsData details = Trip.order(5202);
        // the pre-order type runs no taximeter
        details.orderType = 2;
        // With no meter, the dialog offers the order's fixed price, 450, in one row.
        OrderActivity activity = onRoute(details);

        activity.findViewById(R.id.toolbar_button_done).performClick();
        AlertDialog price = priceDialog(activity);
        assertEquals("Trip price\n450 RUB", text(price, R.id.order_price_TextView_title));
        assertEquals(Arrays.asList("450"), prices(price));

        // Lowering the first row to 300 and pressing the neutral button adds a row holding the
        // rest: 450 - 300 = 150.
        row(price, 0).setText("300");
        Trip.press(price, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("300", "150"), prices(price));
        // The added row takes the order's other payment type, the bank card.
        assertEquals("Bank card", ((Spinner) rows(price).getChildAt(1)
                .findViewById(R.id.order_price_Spinner_payment_type)).getSelectedItem().toString());
        // every payment type has its row, so none is left to add
        assertFalse(price.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        Trip.press(price, DialogInterface.BUTTON_POSITIVE);

        // Payments are sent in row order, type 1 with 300 and then type 2 with 150, which together
        // make the 450.
        assertEquals("[[1,300.0,null],[2,150.0,null]]", sent(32).value().asArrayValue().get(1).toString());
    }

    @Test
    public void thePriceDialogRefusesEmptyTooLargeAndTooSmallPayments() throws Exception {
        MainActivity main = Trip.logIn();
        ConfigData config = Trip.config();
        // cash at least 50 and at most 400
        config.paymentTypes.get(0).minPayment = 50;
        config.paymentTypes.get(0).maxPayment = 400;
        Trip.pushConfig(config, () -> PaymentType.getPaymentType(1).maxPayment == 400);
        OrderDetailsData details = Trip.order(5203);
        details.orderType = 2;
        // Only type 1 is allowed, so no second row can take the part above the limit.
        details.paymentTypes = new ArrayList<>(Arrays.asList(1));
        OrderActivity activity = onRoute(main, details);
        activity.findViewById(R.id.toolbar_button_done).performClick();
        AlertDialog price = priceDialog(activity);
        EditText cash = row(price, 0);
        // prefilled up to the limit
        assertEquals("400", cash.getText().toString());

        // A prefilled 400 against the price of 450 leaves 50 unpaid, so confirming only raises a
        // toast.
        Trip.press(price, DialogInterface.BUTTON_POSITIVE);
        Screens.waitUntil(() -> "The payments add up to less than the price".equals(ShadowToast.getTextOfLatestToast()));

        // An empty field is refused with an error set on the field itself.
        cash.setText("");
        Trip.press(price, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Fill in this field", cash.getError().toString());

        // 450 covers the price but passes the type's maximum of 400, which the error shows with
        // two decimals.
        cash.setText("450");
        Trip.press(price, DialogInterface.BUTTON_POSITIVE);
        assertEquals("The price should not be more than 400.00", cash.getError().toString());
        assertTrue(price.isShowing());
        // waitFor returns null here: none of the three refused presses sent anything under code
        // 32.
        assertNull(server().waitFor(32, 200));
    }

    @Test
    public void theClientsBonusesPayTheirShareAndNoMore() throws Exception {
        MainActivity main = Trip.logIn();
        ConfigData config = Trip.config();
        // A third, bonus payment type is added to the config; the wait below holds until it is
        // stored locally as type 3.
        PaymentTypeData bonuses = new PaymentTypeData();
        bonuses.id = 3;
        bonuses.name = "Bonuses";
        bonuses.choosable = true;
        bonuses.bonus = true;
        config.paymentTypes.add(bonuses);
        Trip.pushConfig(config, () -> PaymentType.getPaymentType(3) != null);
        OrderDetailsData details = Trip.order(5204);
        details.orderType = 2;
        details.paymentTypes = new ArrayList<>(Arrays.asList(1, 3));
        // The balance of 120 is set above the bonus payment amount of 100, so the checks below can
        // tell the two limits apart.
        details.clientBonusBalance = 120d;
        details.bonusesPaymentAmount = 100;
        OrderActivity activity = onRoute(main, details);

        activity.findViewById(R.id.toolbar_button_done).performClick();
        AlertDialog price = priceDialog(activity);
        // the bonus share agreed with the client comes first, cash pays the rest
        assertEquals(Arrays.asList("100", "350"), prices(price));
        // The bonus row comes first even though type 1 is listed first for the order.
        assertEquals("Bonuses", ((Spinner) rows(price).getChildAt(0)
                .findViewById(R.id.order_price_Spinner_payment_type)).getSelectedItem().toString());

        // 130 is above both the balance and the bonus amount; the error names the balance, so that
        // check wins.
        row(price, 0).setText("130");
        row(price, 1).setText("320");
        Trip.press(price, DialogInterface.BUTTON_POSITIVE);
        assertEquals("The client has only 120.00 bonuses", row(price, 0).getError().toString());
        // 110 is within the balance of 120 but above the 100 set for this order.
        row(price, 0).setText("110");
        row(price, 1).setText("340");
        Trip.press(price, DialogInterface.BUTTON_POSITIVE);
        assertEquals("The bonus payment can not be more than 100.00", row(price, 0).getError().toString());

        // At exactly 100 and 350 both limits hold, and the payments are sent bonus first, as the
        // rows are shown.
        row(price, 0).setText("100");
        row(price, 1).setText("350");
        Trip.press(price, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[[3,100.0,null],[1,350.0,null]]", sent(32).value().asArrayValue().get(1).toString());
    }

    @Test
    public void aCardPaymentHoldsTheOrderScreenUntilTheServerReportsIt() throws Exception {
        OrderActivity activity = onRoute(Trip.order(5205));

        // State 1 under code 62 makes the order screen wait for the card and sets the order's card
        // state to PROCESSING.
        server().push(62, cardPayment(5205, 1));
        Screens.waitUntil(() -> Screens.visibleText(activity).contains("Waiting for the card payment…"));
        // the taximeter no longer prices an order the card is paying
        assertEquals(Order.BankCardPaymentState.PROCESSING, Order.getOrderById(5205).bankCardPaymentState);

        // State 2 ends the waiting and starts a notification screen with the result.
        server().push(62, cardPayment(5205, 2));
        Screens.waitUntil(() -> !Screens.visibleText(activity).contains("Waiting for the card payment…"));
        // Started intents are taken in turn, skipping other screens, until the one for
        // NotificationActivity.
        Intent notice = shadowOf(app()).getNextStartedActivity();
        while (!NotificationActivity.class.getName().equals(notice.getComponent().getClassName())) {
            notice = shadowOf(app()).getNextStartedActivity();
        }
        assertEquals("The card payment succeeded", notice.getStringExtra(NotificationActivity.MESSAGE_EXTRA));
    }

    // ---- helpers ----

    private static OrderActivity onRoute(OrderDetailsData details) throws Exception {
        // Logs in first, for tests that change nothing before the order arrives.
        return onRoute(Trip.logIn(), details);
    }

    /** The driver at the airport with the order on route, on its screen. */
    private static OrderActivity onRoute(MainActivity main, OrderDetailsData details) throws Exception {
        // The driver is placed at the trip's destination coordinates before the order is made
        // current.
        Trip.driverAt(Trip.TO_LAT, Trip.TO_LNG);
        Trip.current(details, 4);
        OrderActivity activity = Trip.open(main);
        // Returns only once the done button is shown, so callers can click it at once.
        Screens.waitUntil(() -> activity.findViewById(R.id.toolbar_button_done).isShown());
        return activity;
    }

    private static BankCardPaymentStateData cardPayment(int orderId, int state) {
        BankCardPaymentStateData data = new BankCardPaymentStateData();
        data.orderId = orderId;
        // The state is narrowed to a byte, as the packet data holds it.
        data.state = (byte) state;
        return data;
    }

    /** Waits for the dialog with this title. */
    private static AlertDialog shown(OrderActivity activity, String title) throws Exception {
        // Matches any showing AlertDialog with the title among its texts, so the receipt is found
        // by content rather than by a view id.
        Screens.waitUntil(() -> Trip.dialog() instanceof AlertDialog && Trip.dialog().isShowing()
                && Trip.texts(Trip.dialog().getWindow().getDecorView()).contains(title));
        return (AlertDialog) Trip.dialog();
    }

    private static AlertDialog priceDialog(OrderActivity activity) throws Exception {
        // The price dialog is told apart from the receipt by its payments layout, not by a title.
        Screens.waitUntil(() -> Trip.dialog() != null && Trip.dialog().isShowing()
                && Trip.dialog().findViewById(R.id.order_price_layout_payments) != null);
        return (AlertDialog) Trip.dialog();
    }

    private static ViewGroup rows(Dialog dialog) {
        // Each child of this layout is one payment row.
        return dialog.findViewById(R.id.order_price_layout_payments);
    }

    private static EditText row(Dialog dialog, int index) {
        // Reads the price field inside the row at this index.
        return rows(dialog).getChildAt(index).findViewById(R.id.order_price_EditText_price);
    }

    private static List<String> prices(Dialog dialog) {
        List<String> prices = new ArrayList<>();
        // Collects each row's price text in the order the rows are shown.
        for (int i = 0; i < rows(dialog).getChildCount(); i++) {
            prices.add(row(dialog, i).getText().toString());
        }
        return prices;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
