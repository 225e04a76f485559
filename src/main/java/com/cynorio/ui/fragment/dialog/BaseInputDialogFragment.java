/*
 * Base for single-field text dialogs: subclasses supply the initial text and the Send button
 * listener. The base builds an AlertDialog with the input layout, Send and Cancel. Send's listener
 * is set on the button view in the show callback, which replaces the dialog's own click handling,
 * so Send never closes the dialog by itself. When the initial text holds "__", that marker is
 * selected and the soft keyboard is requested.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cynorio.R;

public abstract class BaseInputDialogFragment extends BaseDialogFragment {
	private EditText mInputEditText;

	public EditText getInputEditText(){
		return mInputEditText;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.message_to_dispatcher))
				.setView(getContentView())
				.setPositiveButton(getString(R.string.send), null)
				.setNegativeButton(android.R.string.cancel, null).create();
		// Buttons exist only once the dialog is shown, so the listener is attached here and not
		// through the builder.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE)
						.setOnClickListener(getPositiveButtonClickListener());
			}
		});

		return dialog;
	}

	private View getContentView() {
		final View contentView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_input, null);
		mInputEditText = (EditText) contentView
				.findViewById(R.id.dialog_EditText_input);
		setupInputEditText(mInputEditText);
		return contentView;
	}

	private void setupInputEditText(final EditText editText) {
		editText.setText(getText());
		// Finds the first "__". For "Arrive in __ min" the index is 10, so the selection spans 10
		// to 12 and typing replaces the marker.
		final int asteriskIndex = getText().indexOf("__");
		if (asteriskIndex >= 0) {
			editText.setSelection(asteriskIndex, asteriskIndex + 2);
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean b) {
					// Posting defers the keyboard request until the focus change has been handled;
					// it runs on every focus change, gain or loss.
					editText.post(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
						}
					});
				}
			});
			// Requesting focus triggers the listener above, which asks for the keyboard.
			editText.requestFocus();
		}
	}

	public abstract View.OnClickListener getPositiveButtonClickListener();

	/**
	 * Called twice during setup and must return the same non-null text both times.
	 */
	public abstract String getText();

	public abstract String getTitle();
}
