/*
 * Lists the addresses stored for one order and, when one is tapped, opens navigation to its
 * coordinates. The adapter is created in onCreate and handed to the dialog in onCreateDialog. A
 * loader running the order's address query fills it later, so the list can be empty until loading
 * ends.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.widget.ModelAdapter;
import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.loader.AddressesLoaderCallbacks;
import com.cynorio.utils.Utils;

public class AddressesDialogFragment extends BaseDialogFragment {
	private static final String ID_ARG = "id_arg";

	private long mOrderId;
	private ModelAdapter<Address> mAddressesAdapter;

	/**
	 * Any dialog already shown under the same tag is removed in the same transaction. The
	 * transaction goes on the back stack, so Back pops it.
	 */
	public static void show(BaseActivity activity, long id) {
		final AddressesDialogFragment d = newInstance(id);
		final FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();
		final Fragment prev = activity.getSupportFragmentManager()
				.findFragmentByTag(AddressesDialogFragment.class.getSimpleName());
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		d.show(ft, AddressesDialogFragment.class.getSimpleName());
	}

	public static AddressesDialogFragment newInstance(long orderId) {
		AddressesDialogFragment dialog = new AddressesDialogFragment();
		Bundle args = new Bundle();
		args.putLong(ID_ARG, orderId);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrderId = getArguments().getLong(ID_ARG);
		mAddressesAdapter = new ModelAdapter<Address>(getActivity(),
				android.R.layout.simple_list_item_1);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.address))
				.setAdapter(mAddressesAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped adapter position; the list dialog also closes after
						// the tap.
						final Address address = mAddressesAdapter.getItem(which);
						Utils.openNavigator(getActivity(), address.lat, address.lng);
					}
				}).create();
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 only has to be unique in this fragment's LoaderManager; the callbacks push
		// the query results into mAddressesAdapter.
		getLoaderManager().initLoader(0, null, new AddressesLoaderCallbacks(
				getActivity(), mAddressesAdapter, Address.getQuery(mOrderId)));
	}

}
