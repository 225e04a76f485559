/*
 * Confirmation dialog for closing the work session. Yes sends a CloseSessionPacket through the
 * app's client; No closes the dialog without sending anything. The dialog itself does not wait for
 * or handle the server's answer.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cynorio.R;
import com.cynorio.socket.packet.CloseSessionPacket;
import com.cynorio.ui.view.DialogOnClickListener;
import com.cynorio.utils.Utils;

/**
 * Asks the driver to confirm closing the work session; Yes sends the close session request, whose
 * answer updates the session state.
 */
public class ConfirmCloseSessionDialogFragment extends BaseDialogFragment {

    public static void show(FragmentActivity activity) {
        // The dialog is shown through the activity's support fragment manager.
        Utils.showDialog(newInstance(), activity.getSupportFragmentManager());
    }

    public static ConfirmCloseSessionDialogFragment newInstance() {
        return new ConfirmCloseSessionDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_confirm_close_session)
                .setPositiveButton(android.R.string.yes, new DialogOnClickListener() {
                    @Override
                    public void onDebouncedClick(DialogInterface dialog, int which) {
                        // Only the request is sent here; the session state changes when the
                        // server's answer arrives, not when this button is pressed.
                        app.getClient().send(new CloseSessionPacket());
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }
}
