/*
 * Shows a dialog announcing an app update, driven by an AppConfig that travels through the
 * fragment's argument bundle so the framework can restore it when it recreates the fragment. The
 * static show method builds the fragment through newInstance, then makes it non-cancelable, so the
 * user has to press one of its two buttons. onCreate reads the config back, and onCreateDialog and
 * getContentView use it. The positive button downloads the update and exits the app. The negative
 * button exits if the update is mandatory and otherwise lets the app carry on by starting
 * MainService.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.cynorio.R;
import com.cynorio.json.AppConfig;
import com.cynorio.service.MainService;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.activity.LaunchActivity;
import com.cynorio.utils.Utils;

public class UpdateDialogFragment extends BaseDialogFragment {

    /**
     * Key that newInstance stores the config under and onCreate reads it back from.
     */
    private static final String UPDATE_ARG = "update_args";
    /**
     * Set in onCreate and read by onCreateDialog, the button handlers and getContentView, so all
     * of them rely on onCreate having run first.
     */
    private AppConfig config;

	public static void show (BaseActivity activity, AppConfig config) {
		UpdateDialogFragment fragment = newInstance(config);
		// Non-cancelable means back presses and outside touches do nothing, so one of the two
		// buttons decides what happens next.
		fragment.setCancelable(false);
		Utils.showDialog(fragment, activity.getSupportFragmentManager());
	}

    public static UpdateDialogFragment newInstance(AppConfig config) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        Bundle bundle = new Bundle();
        // Putting the config in the arguments, rather than only in a field, lets it survive a
        // recreation of the fragment by the framework.
        bundle.putParcelable(UPDATE_ARG, config);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is only filled when the fragment was built through newInstance, so it
        // must be created that way.
        this.config = getArguments().getParcelable(UPDATE_ARG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
		        .setTitle(getString(R.string.update_available))
                .setView(getContentView())
                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download is started through Utils with the config's app URL, and
                        // then the app is ended rather than left running.
                        Utils.downloadUpdate(app, config.appUrl);
                        //Physically exit app
                        LaunchActivity.exit(getContext());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit if the update is mandatory, otherwise start the main service
                        if (config.requireUpdate) {
                            LaunchActivity.exit(getContext());
                        } else {
                            // For an optional update, cancelling continues normal startup through
                            // MainService.
                            app.startService(new Intent(app, MainService.class));
                        }
                    }
                })
                .create();
	}

    /**
     * Inflated with a null parent because the AlertDialog attaches the view itself; the message
     * and the release notes views keep their layout visibility unless the checks below reveal
     * them.
     */
    private View getContentView () {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_update, null);
        TextView tv = dialogView.findViewById(R.id.update_textView_message);
        TextView tvWhatsNew = dialogView.findViewById(R.id.update_textView_whats_new);

        // If the update is mandatory, show the message
        if (config.requireUpdate) {
            tv.setVisibility(View.VISIBLE);
        }

        String n = config.releaseNotes;
        // TextUtils.isEmpty is true for both null and "", so in either case the notes and their
        // label stay hidden.
        if (!TextUtils.isEmpty(n)) {
            tvWhatsNew.setText(n);
            tvWhatsNew.setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.update_textView_whats_new_label).setVisibility(View.VISIBLE);
        }
        return dialogView;
    }
}
