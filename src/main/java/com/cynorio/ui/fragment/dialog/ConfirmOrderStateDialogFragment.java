/*
 * Confirmation dialog for changing an order's state. newInstance stores the order id, the target
 * state and a description in the fragment's arguments; onCreate reads them back into fields, and
 * onCreateDialog uses the description in the message and the id and state in the packet that Yes
 * sends. Keeping them in arguments lets the dialog rebuild with the same values after the activity
 * is recreated.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cynorio.R;
import com.cynorio.socket.packet.OrderStatePacket;
import com.cynorio.ui.view.DialogOnClickListener;
import com.cynorio.utils.Utils;

/**
 * Asks the driver to confirm an order state change (arrived, on route ...), named by the label of
 * the button that asked for it. Yes sends the new state for the order.
 */
public class ConfirmOrderStateDialogFragment extends BaseDialogFragment {

    private static final String ORDER_ID_ARG = "order_id_arg";
    private static final String STATE_ARG = "state_arg";
    private static final String DESCRIPTION_ARG = "description_arg";

    /**
     * Filled in onCreate from the arguments, which runs before onCreateDialog reads these fields.
     */
    private int mOrderId;
    private byte mState;
    private String mDescription;

    public static void show(FragmentActivity activity, int orderId, byte state, String description) {
        Utils.showDialog(newInstance(orderId, state, description), activity.getSupportFragmentManager());
    }

    /**
     * Values go into the arguments bundle rather than fields so the fragment manager can restore
     * them with the dialog.
     */
    public static ConfirmOrderStateDialogFragment newInstance(int orderId, byte state, String description) {
        ConfirmOrderStateDialogFragment fragment = new ConfirmOrderStateDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ORDER_ID_ARG, orderId);
        args.putByte(STATE_ARG, state);
        args.putString(DESCRIPTION_ARG, description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null here only because instances come from newInstance; a bare
        // constructor would fail at this line.
        mOrderId = getArguments().getInt(ORDER_ID_ARG);
        mState = getArguments().getByte(STATE_ARG);
        mDescription = getArguments().getString(DESCRIPTION_ARG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.dialog_confirm_order_state, mDescription))
                .setPositiveButton(android.R.string.yes, new DialogOnClickListener() {
                    @Override
                    public void onDebouncedClick(DialogInterface dialog, int which) {
                        // Sends the stored order id and target state; No sends nothing and leaves
                        // the order as it was.
                        app.getClient().send(new OrderStatePacket(mOrderId, mState));
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }
}
