/*
 * Shows one stored order's details: the order id comes from the fragment arguments, a loader
 * queries that row, and onLoadFinished keeps the first result in mOrder and calls setupView to
 * fill the views bound in onCreateView. setupView shows or hides each optional section depending
 * on whether its value is present, so the screen shrinks to what the order actually carries.
 * Tapping the pickup address or a destination that has coordinates opens the navigation dialog for
 * that address id. Views must be bound before the loader delivers, which the lifecycle order
 * onCreateView then onActivityCreated ensures.
 */
package com.cynorio.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.activeandroid.query.Select;
import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.db.CarExtra;
import com.cynorio.db.DriverExtra;
import com.cynorio.db.Order;
import com.cynorio.db.OrderType;
import com.cynorio.db.PaymentType;
import com.cynorio.order.OrderHelper;
import com.cynorio.ui.fragment.dialog.NavigateDialogFragment;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;

import java.util.List;
import java.util.Locale;

public class OrderDetailsFragment extends BaseFragment {

    /**
     * Loader id for the order query; calling initLoader again with the same id reuses the existing
     * loader rather than starting a new query.
     */
    private static final int LOADER_ORDER = 302;

    private TextView mAddressFromTextView;
    private TextView mParkingTextView;
    private TextView mDestinationParkingTextView;
    private TextView mOrderTypeTextView;
    private TextView mCarTypeTextView;
    private TextView mPriceTextView;
    private TextView mOrderTimeTextView;
    private TextView mSellerNameTextView;
    private TextView mOrderDateTextView;
    private TextView mClientTextView;
    private LinearLayout mDestinationsLayout;
    private View mExtrasLayout;
    private View mMarkupLayout;
    private View mDiscountLayout;
    private TextView mExtrasTextView;
    private TextView mClientPhoneTextView;
    private TextView mClientBalanceTextView;
    private TextView mNoteTextView;
    private TextView mCommissionTextView;
    private LinearLayout mCommissionLayout;

    private TextView mMarkupTextView;
    private TextView mDiscountTextView;

    private LinearLayout mNotesLayout;

    private View mPaymentTypesLayout;
    private TextView mPaymentTypesTextView;

    /**
     * Order currently shown, set from the first loader result and cleared on reset; both setupView
     * and the pickup click listener read it.
     */
    private Order mOrder;
    /**
     * Id of the order row to load, taken from the "extra_order_id" argument, with -1 when that
     * argument is absent.
     */
    private long mOrderId;

    /**
     * Currency string from preferences, passed to the price, markup and discount formatting.
     */
    private String currency;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_order_details, container, false);

        mAddressFromTextView = root.findViewById(R.id.order_details_textView_addressFrom);
        mParkingTextView = root.findViewById(R.id.order_details_textView_parking);
        mDestinationParkingTextView = root.findViewById(R.id.order_details_textView_destination_parking);
        mOrderTypeTextView = root.findViewById(R.id.order_details_textView_orderType);
        mCarTypeTextView = root.findViewById(R.id.order_details_textView_carType);
        mOrderDateTextView = root.findViewById(R.id.order_details_textView_date);
        // When the preference is off, the date and time views are hidden entirely, but setupView
        // still fills their text.
        mOrderDateTextView.setVisibility(app.getPreferences().showPickupTime() ? View.VISIBLE : View.GONE);
        mOrderTimeTextView = root.findViewById(R.id.order_details_textView_time);
        mOrderTimeTextView.setVisibility(app.getPreferences().showPickupTime() ? View.VISIBLE : View.GONE);
        mDestinationsLayout = root.findViewById(R.id.order_details_layout_destinations);
        mExtrasLayout = root.findViewById(R.id.order_details_layout_extras);
        mExtrasTextView = root.findViewById(R.id.order_details_textView_extras);
        mClientTextView = root.findViewById(R.id.order_details_textView_client);
        mClientBalanceTextView = root.findViewById(R.id.order_details_textView_client_balance);
        mClientPhoneTextView = root.findViewById(R.id.order_details_textView_client_phone);
        mSellerNameTextView = root.findViewById(R.id.order_details_textView_seller_name);
        mPriceTextView = root.findViewById(R.id.order_details_textView_price);
        mNoteTextView = root.findViewById(R.id.order_details_textView_note);
        mNotesLayout = root.findViewById(R.id.order_details_layout_notes);
        mCommissionLayout = root.findViewById(R.id.order_details_layout_commission);
        mCommissionTextView = root.findViewById(R.id.order_details_textView_commission);

        mPaymentTypesLayout = root.findViewById(R.id.order_details_layout_payment_types);
        mPaymentTypesTextView = root.findViewById(R.id.order_details_textView_payment_types);

        mMarkupLayout = root.findViewById(R.id.order_details_layout_markup);
        mMarkupTextView = root.findViewById(R.id.order_details_textView_markup);
        mDiscountLayout = root.findViewById(R.id.order_details_layout_discount);
        mDiscountTextView = root.findViewById(R.id.order_details_textView_discount);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        // The id is read before initLoader so that onCreateLoader's query uses it; getArguments()
        // must not be null here or this line throws.
        mOrderId = arguments.getLong("extra_order_id", -1);

        getLoaderManager().initLoader(LOADER_ORDER, null, mOrderLoaderCallbacks);
        currency = app.getPreferences().getCurrency();
    }

    /**
     * Returns early until an order has loaded. Several rows are hidden when their value is empty,
     * so the screen only shows the fields the order carries.
     */
    private void setupView() {
        if (mOrder == null) {
            return;
        }

        mAddressFromTextView.setText(mOrder.getAddress().address);

        String clientName = mOrder.client;
        if (!TextUtils.isEmpty(clientName)) {
            mClientTextView.setText(getString(R.string.client) + ": " + mOrder.client);
            mClientTextView.setVisibility(View.VISIBLE);
        }

        double clientBonusBalance = mOrder.clientBonusBalance;
        // The balance row appears only for a positive balance when the preference allows it;
        // Locale.ENGLISH keeps a dot separator, so 12.5 is shown as "12.50".
        if (clientBonusBalance > 0 && app.getPreferences().showClientBonusBalance()) {
            mClientBalanceTextView.setText(
                    getString(R.string.client_bonus_balance)+": "+
                            String.format(Locale.ENGLISH, "%.2f", clientBonusBalance));
            mClientBalanceTextView.setVisibility(View.VISIBLE);
        }

        // The phone row is shown only when the order type's callToClient is 2 and a phone number
        // exists; in every other case it is hidden.
        boolean phoneOrderType = mOrder.type != null && mOrder.type.callToClient == 2 && !TextUtils.isEmpty(mOrder.phoneNumber);
        mClientPhoneTextView.setVisibility(phoneOrderType ? View.VISIBLE : View.GONE);
        if (phoneOrderType) {
            mClientPhoneTextView.setText(mOrder.phoneNumber);
        }

        if (!TextUtils.isEmpty(mOrder.commission)) {
            mCommissionLayout.setVisibility(View.VISIBLE);
            mCommissionTextView.setText(mOrder.commission);
        } else {
            mCommissionLayout.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mOrder.sellerName)) {
            mSellerNameTextView.setText(mOrder.sellerName);
            mSellerNameTextView.setVisibility(View.VISIBLE);
        } else {
            mSellerNameTextView.setVisibility(View.GONE);
        }

        // The markup and discount rows are hidden whenever the helper returns null or empty text.
        final String markupText = OrderHelper.getMarkupText(app, mOrder, currency);
        if (!TextUtils.isEmpty(markupText)) {
            mMarkupLayout.setVisibility(View.VISIBLE);
            mMarkupTextView.setText(markupText);
        } else {
            mMarkupLayout.setVisibility(View.GONE);
        }

        final String discountText = OrderHelper.getDiscountText(app, mOrder, currency);
        if (!TextUtils.isEmpty(discountText)) {
            mDiscountLayout.setVisibility(View.VISIBLE);
            mDiscountTextView.setText(discountText);
        } else {
            mDiscountLayout.setVisibility(View.GONE);
        }

        String noteText = mOrder.note;
        // The notes block is hidden only when the note, client name and seller name are all empty,
        // the bonus balance is not positive and there is no phone row; otherwise the note is
        // rendered as HTML, or as an empty string if it is null.
        if (TextUtils.isEmpty(noteText)
                && TextUtils.isEmpty(clientName)
                && TextUtils.isEmpty(mOrder.sellerName)
                && clientBonusBalance <= 0
                && !phoneOrderType) {
            mNotesLayout.setVisibility(View.GONE);
        } else {
            mNotesLayout.setVisibility(View.VISIBLE);
            mNoteTextView.setText(Html.fromHtml(noteText == null ? "" : noteText));
        }

        double price = mOrder.price;
        mPriceTextView.setText(Format.formatDouble(price, currency));

        // Both the date and the time are formatted from mOrder.date, which must be non-null for
        // format to succeed.
        mOrderDateTextView.setText(TimeUtils.getDateFormat().format(mOrder.date));
        mOrderTimeTextView.setText(TimeUtils.getTimeFormat().format(mOrder.date));

        if (mOrder.type != null) {
            mOrderTypeTextView.setText(mOrder.type.name);

            // The color is a hex string: "#FFCC00" parses to 0xFFCC00, which is above 0x666666, so
            // the text is black, while "#333333" parses to 0x333333 and gets white text. Because
            // the whole packed value is compared, the leading red byte mostly decides the result.
            final int red = Integer.parseInt(mOrder.type.color.replace("#", ""), 16);
            final int textColor = red > 0x666666 ? Color.BLACK : Color.WHITE;

            mOrderTypeTextView.setBackgroundColor(Color.parseColor(mOrder.type.color));
            mOrderTypeTextView.setTextColor(textColor);
        }

        if (mOrder.carType != null) {
            mCarTypeTextView.setText(mOrder.carType.name);

            // Applies the same contrast rule as the order type, using the car type's color.
            final int red = Integer.parseInt(mOrder.carType.color.replace("#", ""), 16);
            final int textColor = red > 0x666666 ? Color.BLACK : Color.WHITE;

            mCarTypeTextView.setBackgroundColor(Color.parseColor(mOrder.carType.color));
            mCarTypeTextView.setTextColor(textColor);
        }

        // The parking views are only written when a parking is present; otherwise they keep
        // whatever text they already had.
        if (mOrder.parking != null) {
            mParkingTextView.setText(mOrder.parking.name);
        }

        if (mOrder.destinationParking != null) {
            mDestinationParkingTextView.setText(mOrder.destinationParking.name);
        }

        // The listener is attached only after an order exists, so a tap before loading does
        // nothing.
        mAddressFromTextView.setOnClickListener(mAddressClickListener);

        List<CarExtra> carExtras = mOrder.carExtras;
        List<DriverExtra> driverExtras = mOrder.driverExtras;

        // isEmpty is called on both lists, so both must be non-null. The section shows if either
        // list has entries, and its text comes from Order.getExtras.
        mExtrasLayout.setVisibility(carExtras.isEmpty() && driverExtras.isEmpty() ? View.GONE : View.VISIBLE);

        if (!carExtras.isEmpty() || !driverExtras.isEmpty()) {
            mExtrasTextView.setText(mOrder.getExtras());
        }

        mDestinationsLayout.setVisibility(View.VISIBLE);
        // Old rows are removed first because setupView runs again on every loader delivery;
        // without this step the destinations would be appended twice.
        mDestinationsLayout.removeAllViews();

        List<Address> destinations = mOrder.destinations;

        for (Address address : destinations) {
            createDestinationView(address);
        }

        List<PaymentType> paymentTypes = mOrder.paymentTypes;

        mPaymentTypesLayout.setVisibility(paymentTypes.isEmpty() ? View.GONE : View.VISIBLE);

        if (!paymentTypes.isEmpty()) {
            // Joins each payment type's toString with the separator " ,", so two types whose
            // strings are A and B give "A ,B".
            mPaymentTypesTextView.setText(TextUtils.join(" ,", paymentTypes));
        }
    }

    /**
     * Opens navigation for the pickup address, but ignores a missing address or one at exactly
     * 0,0, which is treated as having no coordinates.
     */
    private View.OnClickListener mAddressClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            Address address = mOrder.getAddress();

            if (address == null || (address.lat == 0.0 && address.lng == 0.0)) {
                return;
            }

            NavigateDialogFragment.show(getActivity(), address.getId());
        }
    };

    /**
     * Inflates one address row, appends it to mDestinationsLayout and returns it; setupView
     * ignores the returned view.
     */
    private View createDestinationView(Address address) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_address, null);

        // The root of the row layout must itself be a TextView, or this cast fails.
        TextView textView = (TextView) view;
        textView.setText(address.address);

        // A destination at 0,0 is treated as having no coordinates, so it gets no click handler.
        if (!(address.lat == 0.0 && address.lng == 0.0)) {
            view.setOnClickListener(new ViewOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    NavigateDialogFragment.show(getActivity(), address.getId());
                }
            });
        }

        mDestinationsLayout.addView(view);
        return view;
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            // Opens navigation using the row id that the adapter view reports.
            NavigateDialogFragment.show(getActivity(), id);
        }
    };

    private LoaderManager.LoaderCallbacks<List<Order>> mOrderLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Order>>() {
        @Override
        public Loader<List<Order>> onCreateLoader(int i, Bundle bundle) {
            // Selects the order whose Id equals mOrderId; OrdersLoader runs the query and delivers
            // the result as a list.
            return new OrdersLoader(getActivity(), new Select()
                    .from(Order.class)
                    .where("Id = ?", mOrderId));
        }

        @Override
        public void onLoadFinished(Loader<List<Order>> loader, List<Order> orders) {
            // A null or empty result leaves mOrder and the views exactly as they were.
            if (orders != null && orders.size() > 0) {
                mOrder = orders.get(0);
                setupView();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Order>> loader) {
            // Only the reference is dropped on reset; the views keep the text they last showed.
            mOrder = null;
        }
    };
}
