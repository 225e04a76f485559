package com.cynorio.ui.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.cynorio.App;

/**
 * Base of the app's fragments: it holds the App as {@link #app} from the moment the fragment is
 * attached, before onCreate.
 */
public abstract class BaseFragment extends Fragment {

    protected App app;

    @Override
    public void onAttach(Context context) {
        // Assigned before super.onAttach, so anything that runs from it can already use app.
        app = (App) context.getApplicationContext();
        super.onAttach(context);
    }
}
