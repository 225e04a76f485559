package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cynorio.R;
import com.cynorio.socket.packet.IllegitimateOrderPacket;
import com.cynorio.ui.view.DialogOnClickListener;
import com.cynorio.utils.Utils;

/**
 * Asks the driver to confirm starting an order of their own (a client who came to the car, not
 * through the dispatcher). Yes asks the server for it; IllegitimateOrderHandler opens the order
 * when the server allows it.
 */
public class ConfirmIllegitimateOrderDialogFragment extends BaseDialogFragment {

    public static void show(FragmentActivity activity) {
        Utils.showDialog(newInstance(), activity.getSupportFragmentManager());
    }

    public static ConfirmIllegitimateOrderDialogFragment newInstance() {
        return new ConfirmIllegitimateOrderDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_illegitimate_order_title)
                .setMessage(R.string.dialog_confirm_illegitimate_order)
                .setPositiveButton(android.R.string.yes, new DialogOnClickListener() {
                    @Override
                    public void onDebouncedClick(DialogInterface dialog, int which) {
                        // No order opens here. Only the server's answer, through
                        // IllegitimateOrderHandler, opens one.
                        app.getClient().send(new IllegitimateOrderPacket());
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }
}
