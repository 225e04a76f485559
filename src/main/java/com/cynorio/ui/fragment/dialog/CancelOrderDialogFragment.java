/*
 * Lets the driver cancel an order by picking a reason. A loader reads every RejectReason row into
 * an adapter the dialog already shows. Tapping a reason sends a cancel packet with the order id
 * and that reason's id. The dialog is cancelable, so closing it sends nothing.
 */
package com.cynorio.ui.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.activeandroid.widget.ModelAdapter;
import com.cynorio.R;
import com.cynorio.db.RejectReason;
import com.cynorio.service.MainService;
import com.cynorio.socket.packet.CancelOrderPacket;
import com.cynorio.utils.Utils;

import java.util.List;

public class CancelOrderDialogFragment extends BaseDialogFragment
		implements LoaderManager.LoaderCallbacks<List<RejectReason>> {
	private static final String ID_ARG = "id_arg";

	private int mOrderId;
	private MainService mMainService;
	private ModelAdapter<RejectReason> mReasonsModelAdapter;
	private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			final RejectReason reason = mReasonsModelAdapter.getItem(which);
			if (reason != null) {
				// The reason id is narrowed to a byte, so only values from -128 to 127 keep their
				// value; 200 would be sent as -56.
				app.getClient().send(new CancelOrderPacket(mOrderId, (byte) reason.reasonId));
			}
		}
	};

	public static CancelOrderDialogFragment show(FragmentManager fm, int orderId) {
		CancelOrderDialogFragment dialog = CancelOrderDialogFragment.newInstance(orderId);
		// Back or an outside tap closes the dialog without sending a packet.
		dialog.setCancelable(true);
		Utils.showDialog(dialog, fm);
		return dialog;
	}

	public static CancelOrderDialogFragment newInstance(int orderId) {
		CancelOrderDialogFragment dialog = new CancelOrderDialogFragment();
		final Bundle args = new Bundle();
		args.putInt(ID_ARG, orderId);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrderId = getArguments().getInt(ID_ARG);
		mReasonsModelAdapter = new ModelAdapter<RejectReason>(getActivity(),
				android.R.layout.simple_list_item_1);
	}

	@Override
	public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
		// The adapter is empty at this point; rows appear once onLoadFinished updates it.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.order_canceling))
				.setAdapter(mReasonsModelAdapter, mOnClickListener)
				.create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<List<RejectReason>> onCreateLoader(int id, Bundle args) {
		// Selects all reasons with no filter or ordering clause, so the list follows the order the
		// query returns.
		return new ModelLoader<RejectReason>(getActivity(), new Select()
				.from(RejectReason.class));
	}

	@Override
	public void onLoadFinished(Loader<List<RejectReason>> loader,
							   List<RejectReason> data) {
		mReasonsModelAdapter.setData(data);
		// Notifying after setData makes the list redraw with the loaded reasons.
		mReasonsModelAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<List<RejectReason>> loader) {

	}
}
