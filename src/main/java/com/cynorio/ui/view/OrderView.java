package com.cynorio.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.order.OrderHelper;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;

/**
 * Compact view of one order, as shown when an order is offered: pickup time, pickup address,
 * destination, parkings, order and car type, extras, price with markup and discount, and the note.
 * Rows without a value are hidden. The order is shown by {@link #setOrder(Order)}.
 */
public class OrderView extends LinearLayout {

    private TextView mTimeTextView;
    private TextView mAddressTextView;
    private TextView mDestinationTextView;
    private TextView mParkingTextView;
    private TextView mOrderTypeTextView;
    private TextView mCarTypeTextView;
    private TextView mExtrasTextView;
    private TextView mPriceTextView;
    private TextView mMarkupTextView;
    private TextView mDiscountTextView;
    private TextView mNoteTextView;

    public OrderView(Context context) {
        super(context);
        init(context);
    }

    public OrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OrderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // This inflates view_order into this layout; the lookups below only find the rows after
        // it.
        inflate(context, R.layout.view_order, this);

        mTimeTextView = findViewById(R.id.order_view_textView_time);
        mAddressTextView = findViewById(R.id.order_view_textView_address);
        mDestinationTextView = findViewById(R.id.order_view_textView_destination);
        mParkingTextView = findViewById(R.id.order_view_textView_parking);
        mOrderTypeTextView = findViewById(R.id.order_view_textView_orderType);
        mCarTypeTextView = findViewById(R.id.order_view_textView_carType);
        mExtrasTextView = findViewById(R.id.order_view_textView_extras);
        mPriceTextView = findViewById(R.id.order_view_textView_price);
        mMarkupTextView = findViewById(R.id.order_view_textView_markup);
        mDiscountTextView = findViewById(R.id.order_view_textView_discount);
        mNoteTextView = findViewById(R.id.order_view_textView_note);
    }

    /**
     * Fills the rows from the order. Extras are shown only when the order's extras lists have been
     * loaded (as OrdersLoader does).
     */
    public void setOrder(Order order) {
        // The order must not be null. The text and visibility of every row are set on each call,
        // so a reused view shows no text from the previous order.
        final App app = (App) getContext().getApplicationContext();
        // The same currency goes on the price, the markup and the discount.
        final String currency = app.getPreferences().getCurrency();

        // The time row also depends on the driver's preference, even when the order has a date.
        if (order.date != null && app.getPreferences().showPickupTime()) {
            showText(mTimeTextView, TimeUtils.getTimeFormat().format(order.date));
        } else {
            showText(mTimeTextView, null);
        }

        showText(mAddressTextView, order.address);
        showText(mDestinationTextView, order.destinationAddress);

        String parking = order.parking != null ? order.parking.name : null;
        if (order.destinationParking != null) {
            // "A → B" for pickup parking A and destination parking B, "→ B" without A.
            parking = (TextUtils.isEmpty(parking) ? "" : parking + " ") + "\u2192 " + order.destinationParking.name;
        }
        showText(mParkingTextView, parking);

        showLabel(mOrderTypeTextView, order.type != null ? order.type.name : null,
                order.type != null ? order.type.color : null);
        showLabel(mCarTypeTextView, order.carType != null ? order.carType.name : null,
                order.carType != null ? order.carType.color : null);

        if (order.carExtras != null && order.driverExtras != null) {
            showText(mExtrasTextView, order.getExtras());
        } else {
            showText(mExtrasTextView, null);
        }

        // A price of 0 or less hides the row.
        showText(mPriceTextView, order.price > 0 ? Format.formatDouble(order.price, currency) : null);
        showText(mMarkupTextView, OrderHelper.getMarkupText(app, order, currency));
        showText(mDiscountTextView, OrderHelper.getDiscountText(app, order, currency));

        if (!TextUtils.isEmpty(order.note)) {
            // The note is read as HTML, so tags in it format the text instead of being shown.
            mNoteTextView.setText(Html.fromHtml(order.note));
            mNoteTextView.setVisibility(View.VISIBLE);
        } else {
            showText(mNoteTextView, null);
        }
    }

    /**
     * Shows the text, or hides the row when the text is empty.
     */
    private static void showText(TextView textView, CharSequence text) {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows a name on its colour, with black text on light colours and white text otherwise (the
     * rule the order lists use). An unreadable colour leaves the default look.
     */
    private static void showLabel(TextView textView, String name, String color) {
        showText(textView, name);
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(color)) {
            return;
        }
        try {
            // The hex value is compared as one number, so the red byte weighs most: "#FFFF00"
            // gives 0xFFFF00 and black text, while "#333333" gives white text. From "#80000000" up
            // the value overflows int and the default look stays.
            final int rgb = Integer.parseInt(color.replace("#", ""), 16);
            // parseInt runs first, so a failure there changes neither colour. "FFFFFF" passes
            // parseInt, but Color.parseColor needs the "#" and throws, so the background and text
            // colour stay as they were.
            textView.setBackgroundColor(Color.parseColor(color));
            textView.setTextColor(rgb > 0x666666 ? Color.BLACK : Color.WHITE);
        } catch (IllegalArgumentException e) {
            // NumberFormatException is an IllegalArgumentException too.
        }
    }
}
