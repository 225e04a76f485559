/*
 * Loads one address row by the id in the fragment arguments and builds the alert from it. onCreate
 * runs before onCreateDialog, so mAddress is already set when the dialog is built. If the row is
 * missing, the dialog only says so and offers Cancel.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.utils.Utils;

/**
 * Shows one stored address of an order and offers to build a route to it in the navigator chosen
 * in the settings.
 */
public class NavigateDialogFragment extends BaseDialogFragment {
    private static final String ID_ARG = "id_arg";

    /**
     * Loaded once per fragment instance, and loaded again from the same id when the fragment is
     * recreated.
     */
    private Address mAddress;

    public static void show(FragmentActivity activity, long addressId) {
        Utils.showDialog(newInstance(addressId), activity.getSupportFragmentManager());
    }

    public static NavigateDialogFragment newInstance(long addressId) {
        NavigateDialogFragment fragment = new NavigateDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ID_ARG, addressId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the address has been deleted since the caller read it.
        mAddress = Address.load(Address.class, getArguments().getLong(ID_ARG));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setNegativeButton(android.R.string.cancel, null);

        // Returning early keeps the navigate button, and its use of mAddress, out of this case.
        if (mAddress == null) {
            return builder.setMessage(R.string.dialog_address_not_found).create();
        }

        return builder
                .setTitle(mAddress.address)
                .setMessage(R.string.dialog_navigate_message)
                .setPositiveButton(R.string.dialog_navigate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The route is built from the stored coordinates, not from the address
                        // text shown as the title.
                        Utils.openNavigator(getActivity(), mAddress.lat, mAddress.lng);
                    }
                })
                .create();
    }
}
