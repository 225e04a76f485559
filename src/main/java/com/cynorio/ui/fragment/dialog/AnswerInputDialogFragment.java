/*
 * Text dialog prefilled with a stored answer's text, loaded by id in onCreate. The base class
 * builds the dialog around getText and attaches the send listener below.
 */
package com.cynorio.ui.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cynorio.R;
import com.cynorio.db.Answer;
import com.cynorio.service.MainService;
import com.cynorio.socket.packet.MessagePacket;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

public class AnswerInputDialogFragment extends BaseInputDialogFragment {
	private static final String ID_ARG = "id_arg";
	private Answer mAnswer;
	private MainService mMainService;

	/**
	 * The base class sets this listener directly on the Send button after show, so the dialog
	 * stays open on empty input until dismiss is called here.
	 */
	private View.OnClickListener mPositiveButtonClickListener = new ViewOnClickListener() {
		@Override
		public void onViewClick(View v) {
			// Empty input is rejected with a field error. The typed answer goes to the dispatcher
			// as free text (id 0), as from the message dialog.
			final String text = getInputEditText().getText().toString();
			if (!TextUtils.isEmpty(text)) {
				app.getClient().send(new MessagePacket(0, text));
				dismiss();
			} else {
				getInputEditText().setError(getString(R.string.error_empty_field));
			}
		}

	};
	
	public static void show(BaseActivity activity, long id) {  
		AnswerInputDialogFragment fragment = AnswerInputDialogFragment.newInstance(id);
        Utils.showDialog(fragment, activity.getSupportFragmentManager());
	}

	/**
	 * The id goes into the arguments bundle so onCreate can load the answer again after
	 * recreation.
	 */
	public static AnswerInputDialogFragment newInstance(long answerId) {
		AnswerInputDialogFragment mAnswerInputDialog = new AnswerInputDialogFragment();
		Bundle args = new Bundle();
		args.putLong(ID_ARG, answerId);
		mAnswerInputDialog.setArguments(args);
		return mAnswerInputDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final long id = getArguments().getLong(ID_ARG);
		// The row is loaded synchronously by id.
		mAnswer = Answer.load(Answer.class, id);
	}

	@Override
	public String getTitle() {
		return getString(R.string.answer);
	}

	@Override
	public View.OnClickListener getPositiveButtonClickListener() {
		return mPositiveButtonClickListener;
	}

	@Override
	public String getText() {
		// With no loaded answer the field starts empty, and getText never returns null, which
		// setupInputEditText depends on.
		return mAnswer != null ? mAnswer.text : "";
	}

}
