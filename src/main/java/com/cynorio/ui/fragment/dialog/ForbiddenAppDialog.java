/*
 * Shows a modal alert that names a blacklisted app. show builds the dialog through newInstance,
 * which stores the app name and package name in the fragment arguments. onCreateDialog reads them
 * back when the dialog is built, so they are kept when the fragment is recreated. The only button
 * passes the package name to Utils.launchAppSettings.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cynorio.R;
import com.cynorio.utils.Utils;

/**
 * Tells the driver that an installed app is on the company's black list and leads to that app's
 * system settings page, where it can be uninstalled. It cannot be dismissed in any other way.
 */
public class ForbiddenAppDialog extends BaseDialogFragment {

    /**
     * Keys of the two strings in the arguments bundle; newInstance and onCreateDialog must use the
     * same ones.
     */
    private static final String APP_NAME_ARG = "app_name_arg";
    private static final String PACKAGE_NAME_ARG = "package_name_arg";

    public static void show(FragmentActivity activity, String appName, String packageName) {
        ForbiddenAppDialog dialog = newInstance(appName, packageName);
        // Set on the fragment because DialogFragment applies its own cancelable flag to the dialog
        // it shows, overriding the builder's setting below.
        dialog.setCancelable(false);
        Utils.showDialog(dialog, activity.getSupportFragmentManager());
    }

    public static ForbiddenAppDialog newInstance(String appName, String packageName) {
        ForbiddenAppDialog dialog = new ForbiddenAppDialog();
        Bundle args = new Bundle();
        args.putString(APP_NAME_ARG, appName);
        args.putString(PACKAGE_NAME_ARG, packageName);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments come from newInstance; a dialog made with the bare constructor has none.
        final String appName = getArguments().getString(APP_NAME_ARG);
        final String packageName = getArguments().getString(PACKAGE_NAME_ARG);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_forbidden_app_title)
                .setMessage(getString(R.string.dialog_forbidden_app_message, appName))
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_remove_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment may be detached by the time the click arrives, leaving no
                        // activity to launch from.
                        if (getActivity() != null) {
                            Utils.launchAppSettings(getActivity(), packageName);
                        }
                    }
                })
                .create();
    }
}
