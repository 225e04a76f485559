/*
 * Generic message dialog. Its title, message and button listeners are set on the instance before
 * show, and onCreateDialog reads them when it builds the dialog.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.utils.Utils;

public class AlertDialogFragment extends BaseDialogFragment 
{
	/**
	 * Empty defaults give an empty title or message, never null, when a setter was not called.
	 */
	private String mMessage = "";
	private String mTitle = "";
	private DialogInterface.OnClickListener mPositiveButtonClickListener;
	private DialogInterface.OnClickListener mNegativeButtonClickListener;
	
	public static AlertDialogFragment newInstance()
	{
		return new AlertDialogFragment();
	}
	
	public void setMessage(String msg)
	{
		mMessage = msg;
	}
	
	public void setTitle(String title)
	{
		mTitle = title;
	}
	
	public void show(BaseActivity activity)
	{
		Utils.showDialog(this, activity.getSupportFragmentManager());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(mTitle)
				.setMessage(mMessage)
				.setPositiveButton(android.R.string.ok, mPositiveButtonClickListener);
		// The OK button is always added, and with no listener it just closes the dialog; Cancel
		// appears only when a negative listener was set.
		if (mNegativeButtonClickListener != null) {
			builder.setNegativeButton(android.R.string.cancel, mNegativeButtonClickListener);
		}
		final Dialog d = builder.create();
		return d;
	}

	public void setPositiveButtonClickListener(DialogInterface.OnClickListener listener) {
		mPositiveButtonClickListener = listener;
	}

	public void setNegativeButtonClickListener(DialogInterface.OnClickListener listener) {
		mNegativeButtonClickListener = listener;
	}
}
