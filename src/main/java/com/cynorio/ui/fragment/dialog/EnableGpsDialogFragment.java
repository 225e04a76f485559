package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.utils.Utils;

/**
 * Shown when the driver refused location access: explains that the app needs it and offers the
 * app's system settings page, where the permission can be granted.
 */
public class EnableGpsDialogFragment extends BaseDialogFragment {

    public static EnableGpsDialogFragment newInstance() {
        return new EnableGpsDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_location_title)
                .setMessage(R.string.dialog_location_required)
                .setPositiveButton(R.string.dialog_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Null when the dialog was detached before the tap. Then no settings page
                        // opens.
                        if (getActivity() != null) {
                            Utils.launchAppSettings(getActivity());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
