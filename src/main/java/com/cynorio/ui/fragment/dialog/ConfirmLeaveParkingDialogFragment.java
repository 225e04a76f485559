/*
 * Confirmation dialog for leaving all parking queues. Yes sends a LeaveAllParkingsPacket through
 * the app's client and No just closes the dialog. No queue data is changed here; that happens only
 * when the server answers.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cynorio.R;
import com.cynorio.socket.packet.LeaveAllParkingsPacket;
import com.cynorio.ui.view.DialogOnClickListener;
import com.cynorio.utils.Utils;

/**
 * Asks the driver to confirm leaving every parking queue; Yes sends the request, and the server's
 * answer (LeaveAllParkingsHandler) removes the driver from the stored queues.
 */
public class ConfirmLeaveParkingDialogFragment extends BaseDialogFragment {

    public static void show(FragmentActivity activity) {
        // Shown through the activity's support fragment manager.
        Utils.showDialog(newInstance(), activity.getSupportFragmentManager());
    }

    public static ConfirmLeaveParkingDialogFragment newInstance() {
        return new ConfirmLeaveParkingDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_confirm_leave_parkings)
                .setPositiveButton(android.R.string.yes, new DialogOnClickListener() {
                    @Override
                    public void onDebouncedClick(DialogInterface dialog, int which) {
                        // The packet carries no queue id, so the request covers every queue the
                        // driver is in.
                        app.getClient().send(new LeaveAllParkingsPacket());
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }
}
