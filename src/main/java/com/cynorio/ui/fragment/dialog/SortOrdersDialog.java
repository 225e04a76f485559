/*
 * Lets the user choose one of three sort modes for a single orders tab, stored per tab through
 * FilterPreferences. The tab id travels in the fragment arguments, so it survives recreation of
 * the fragment. On OK, the checked index is saved and an Order change is announced so lists can
 * sort again.
 */
package com.cynorio.ui.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentManager;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.filter.FilterPreferences;
import com.cynorio.utils.Utils;

public class SortOrdersDialog extends BaseDialogFragment {
    private static final String TAB_ID_ARG = "tab_id_arg";

    public static SortOrdersDialog show(FragmentManager fragmentManager, int tabId) {
        SortOrdersDialog dialogFragment = newInstance(tabId);
        Utils.showDialog(dialogFragment, fragmentManager);
        return dialogFragment;
    }

    public static SortOrdersDialog newInstance(int tabId) {
        SortOrdersDialog fragment = new SortOrdersDialog();
        Bundle args = new Bundle();
        args.putInt(TAB_ID_ARG, tabId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        // The position in this array is the value stored as the sort: 0 is by time, 1 by distance
        // and 2 by distance to destination.
        CharSequence[] items = {
                getString(R.string.sort_by_time),
                getString(R.string.sort_by_distance),
                getString(R.string.sort_by_distance_destination) };
        int tabId = getArguments().getInt(TAB_ID_ARG);
        final FilterPreferences filterPreferences = new FilterPreferences(app, tabId);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.orders_sorting))
                .setSingleChoiceItems(items, filterPreferences.getSort(), null)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice is read from the list at the moment OK is pressed,
                                // after any taps on the items.
                                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                filterPreferences.setSort(selectedPosition);
                                // Signals that Order data changed, so parts of the app watching
                                // Order can reload with the new sort.
                                Order.notifyChanged(Order.class);
                            }
                        })
                .create();
    }
}
