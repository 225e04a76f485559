/*
 * Read-only details dialog for one archived order, passed in as a Parcelable argument.
 * onCreateDialog calls getContentView, which binds the views, applies the pickup-time preference
 * and fills them from mOrder through initView. The title shows the order id only when the matching
 * preference is on. Each destination address becomes one row, and an empty list gives a single
 * default row.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cynorio.R;
import com.cynorio.json.ArchiveOrder;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.util.Locale;

public class ArchiveOrderDetailsDialogFragment extends BaseDialogFragment {
    /**
     * Key of the order parcel in the arguments bundle, which keeps the order across recreation.
     */
    private static final String ARG_ORDER = "ARG_ORDER";

    private TextView mAddressFromTextView;
    private TextView mOrderDateTextView;
    private TextView mOrderTimeTextView;
    private TextView mPriceTextView;
    private TextView mNoteTextView;
    private LinearLayout mDestinationsLayout;
    private ArchiveOrder mOrder;

    public static DialogFragment show(ArchiveOrder order, FragmentActivity activity) {
        DialogFragment dialog = newInstance(order);
        Utils.showDialog(dialog, activity.getSupportFragmentManager());
        return dialog;
    }

    public static ArchiveOrderDetailsDialogFragment newInstance(ArchiveOrder order) {
        ArchiveOrderDetailsDialogFragment dialog = new ArchiveOrderDetailsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ORDER, order);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view is filled from this order, so it has to be present before onCreateDialog
        // runs.
        mOrder = getArguments().getParcelable(ARG_ORDER);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (app.getPreferences().showOrderIdInArchive()) {
            // Locale.US keeps the digits ASCII on any device; with an order label "Order" and id
            // 42 the title reads "Order 42".
            return new AlertDialog.Builder(requireActivity())
                    .setTitle(String.format(Locale.US, "%s %d", getString(R.string.order), mOrder.orderId))
                    .setView(getContentView())
                    .create();
        }

        return new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.order))
                .setView(getContentView())
                .create();
    }

    private View getContentView() {
        final View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_order_details, null);
        mAddressFromTextView = contentView.findViewById(R.id.order_details_textView_addressFrom);
        mOrderDateTextView = contentView.findViewById(R.id.order_details_textView_date);
        // Date and time share one preference. GONE removes the rows from the layout, but initView
        // still sets their text.
        mOrderDateTextView.setVisibility(app.getPreferences().showPickupTime() ? View.VISIBLE : View.GONE);
        mOrderTimeTextView = contentView.findViewById(R.id.order_details_textView_time);
        mOrderTimeTextView.setVisibility(app.getPreferences().showPickupTime() ? View.VISIBLE : View.GONE);
        mPriceTextView = contentView.findViewById(R.id.order_details_textView_price);
        mNoteTextView = contentView.findViewById(R.id.order_details_textView_note);
        mDestinationsLayout = contentView.findViewById(R.id.order_details_layout_destinations);
        initView();
        return contentView;
    }

    private void initView() {
        mAddressFromTextView.setText(mOrder.address);
        mOrderDateTextView.setText(TimeUtils.getDateFormat().format(mOrder.date));
        mOrderTimeTextView.setText(TimeUtils.getTimeFormat().format(mOrder.date));
        // Two decimals with a dot separator whatever the device locale: 12.5 shows as "12.50".
        mPriceTextView.setText(String.format(Locale.US, "%1$.2f", mOrder.price));
        mNoteTextView.setText(mOrder.comment);
        // Clears the container so that only the rows created below are shown.
        mDestinationsLayout.removeAllViews();
        // An empty destination list gets one placeholder row; otherwise the loop adds one row per
        // address in list order.
        if (mOrder.destinations.isEmpty()) {
            createDestinationView(getString(R.string.default_address));
        }
        for (String address : mOrder.destinations) {
            createDestinationView(address);
        }
    }

    private void createDestinationView(String address) {
        // The root of list_item_address is cast to TextView, so that layout's root must be a
        // TextView.
        final View addressView = requireActivity().getLayoutInflater().inflate(R.layout.list_item_address, null);
        ((TextView) addressView).setText(address);
        mDestinationsLayout.addView(addressView);
    }
}
