/*
 * Shared base for order dialogs. It inflates the order layout in onCreate and keeps it in
 * contentView, which subclasses in this package pass to their dialog builder. showOrder pushes an
 * order into the embedded OrderView, so subclasses must call super.onCreate before using either.
 */
package com.cynorio.ui.fragment.dialog;

import android.os.Bundle;
import android.view.View;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.ui.view.OrderView;

public abstract class BaseOrderDialogFragment extends BaseDialogFragment {
    private OrderView orderView;

	View contentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_order, null);
        this.orderView = contentView.findViewById(R.id.orderView);
	}

	void showOrder(Order order){
        orderView.setOrder(order);
	}
}
