package com.cynorio.ui.fragment.dialog;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

import com.cynorio.App;

/**
 * Base of the app's dialogs: it holds the App as {@link #app} from the moment the dialog is
 * attached, before onCreate.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected App app;

    @Override
    public void onAttach(Context context) {
        // Assigned before super.onAttach, so anything that runs from it can already use app.
        app = (App) context.getApplicationContext();
        super.onAttach(context);
    }
}
