package com.cynorio.ui.activity;

import android.os.Bundle;

import com.cynorio.R;

/**
 * Base of the screens that pop up over whatever is in front (inbound messages and questions, a
 * driver in danger, notices from the server): they are shown as dialogs in the light or dark
 * variant of the chosen theme.
 */
public abstract class BaseDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs after the theme is set in BaseActivity.onCreate.
        super.onCreate(savedInstanceState);
        // These screens stop their sound and notification only through their own buttons, so a
        // touch beside the dialog must not close them.
        setFinishOnTouchOutside(false);
    }

    @Override
    protected int getThemeResId(int theme) {
        // Only the dark theme value gives the dark dialog. Every other value gets the light one.
        return theme == R.style.Theme_MobileDriver_Dark
                ? R.style.Theme_AppCompat_Dialog
                : R.style.Theme_AppCompat_Light_Dialog;
    }
}
