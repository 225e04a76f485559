package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cynorio.R;
import com.cynorio.service.MainService;
import com.cynorio.ui.activity.LaunchActivity;
import com.cynorio.ui.view.DialogOnClickListener;
import com.cynorio.utils.Utils;

/**
 * Asks the driver to confirm leaving the app. Yes stops the service, drops the sticky socket
 * events, closes the connection to the dispatch server and leaves through LaunchActivity.exit.
 */
public class ConfirmExitDialogFragment extends BaseDialogFragment {

    public static void show(FragmentActivity activity) {
        Utils.showDialog(newInstance(), activity.getSupportFragmentManager());
    }

    public static ConfirmExitDialogFragment newInstance() {
        return new ConfirmExitDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_confirm_exit)
                .setPositiveButton(android.R.string.yes, new DialogOnClickListener() {
                    @Override
                    public void onDebouncedClick(DialogInterface dialog, int which) {
                        exit();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    private void exit() {
        // Posted on the app's event bus. The dialog does not wait for the service to stop before
        // going on.
        app.getEventBus().post(new MainService.StopEvent());
        // A stale auth event must not outlive the closed connection.
        app.getEventBus().removeAllStickyEvents();
        app.getClient().close();
        // The app's own exit: LaunchActivity's exit action closes the screens above it.
        if (getActivity() != null) {
            // Skipped when the dialog is already detached. The service and the connection have
            // been stopped either way.
            LaunchActivity.exit(getActivity());
        }
    }
}
