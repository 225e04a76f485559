/*
 * Bottom-sheet dialog that lists an order's car and driver extras and sends the selected ids to
 * the server. The constructor merges the tariff's available extras with those already on the order
 * into one list of GlobalOrderExtra entries; entries already on the order start as selected. That
 * list goes to SelectOrderExtrasAdapter, and the same list object is read again on save. Whatever
 * isSelected flags it holds at that point are split by extra type into an EditOrderExtrasPacket.
 */
package com.cynorio.ui.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.CarExtra;
import com.cynorio.db.DriverExtra;
import com.cynorio.db.Order;
import com.cynorio.socket.data.GlobalOrderExtra;
import com.cynorio.socket.data.OrderTariffExtra;
import com.cynorio.socket.packet.EditOrderExtrasPacket;
import com.cynorio.ui.adapter.SelectOrderExtrasAdapter;

import java.util.ArrayList;
import java.util.List;

public class EditOrderExtrasMenu {

    private Context context;
    private App app;
    private BottomSheetDialog dialog;

    private Order order;
    private ArrayList<CarExtra> orderCarExtras;
    private ArrayList<DriverExtra> orderDriverExtras;

    private ArrayList<OrderTariffExtra> orderTariffCarExtras;
    private ArrayList<OrderTariffExtra> orderTariffDriverExtras;

    /**
     * Merged list built once in the constructor; the adapter holds this same list, and the save
     * handler reads it back.
     */
    private List<GlobalOrderExtra> selectedOrderExtras;

    public EditOrderExtrasMenu(final Context context, final App app, final Order order,
                               final ArrayList<CarExtra> orderCarExtras, final ArrayList<DriverExtra> orderDriverExtras,
                               final ArrayList<OrderTariffExtra> orderTariffCarExtras, final ArrayList<OrderTariffExtra> orderTariffDriverExtras) {
        this.context = context;
        this.app = app;

        this.order = order;
        this.orderCarExtras = orderCarExtras;
        this.orderDriverExtras = orderDriverExtras;

        this.orderTariffCarExtras = orderTariffCarExtras;
        this.orderTariffDriverExtras = orderTariffDriverExtras;

        // Must run before createDialog, which passes this list to the adapter.
        this.selectedOrderExtras = getExtrasForDisplay();

        createDialog();
    }

    private void createDialog() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.edit_order_extras_menu, null);

        dialog = new BottomSheetDialog(context);
        dialog.setContentView(contentView);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        RecyclerView recyclerView = contentView.findViewById(R.id.edit_order_extras_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(new SelectOrderExtrasAdapter(app, selectedOrderExtras, order.type.driverCanEditOrderExtras));

        Button closeButton = contentView.findViewById(R.id.edit_order_extras_close_button);
        Button saveButton = contentView.findViewById(R.id.edit_order_extras_save_button);

        closeButton.setOnClickListener(v -> dialog.dismiss());
        saveButton.setOnClickListener(v -> {
            // Sends the whole selected set of car and driver ids, not a change against the order's
            // current extras. A type with nothing selected is sent as an empty list.
            app.getClient().send(new EditOrderExtrasPacket(order.orderId, getSelectedCarExtrasIdArray(), getSelectedDriverExtrasIdArray()));
            dialog.dismiss();
        });
    }

    public void show() {
        dialog.show();
    }

    // Extra type 0 is a car extra, 1 is a driver extra
    private List<GlobalOrderExtra> getExtrasForDisplay() {
        List<GlobalOrderExtra> resultList = new ArrayList<>();
        // Order car extras whose id is not in the tariff list are dropped. Matched tariff extras
        // come first as selected, in tariff order, and the rest follow unselected. Example: tariff
        // 3, 5, 7 with order extra 5 gives 5 selected, then 3 and 7 unselected.
        if (orderTariffCarExtras != null && !orderTariffCarExtras.isEmpty()) {
            ArrayList<OrderTariffExtra> copy = new ArrayList<>(orderTariffCarExtras);
            for (OrderTariffExtra carExtra : orderTariffCarExtras) {
                // With no order car extras, nothing matches, and every tariff car extra ends up
                // unselected through the copy.
                if (orderCarExtras != null && !orderCarExtras.isEmpty()) {
                    for(int i = 0; i < orderCarExtras.size(); i++) {
                        if (carExtra.id == orderCarExtras.get(i).extraId) {
                            resultList.add(new GlobalOrderExtra(0, carExtra.id, carExtra.name, carExtra.price, carExtra.percent, true));
                            // The copy holds the same objects, so removing the matched one keeps
                            // it out of the unselected remainder; an order listing the same
                            // extraId twice adds two selected entries.
                            copy.remove(carExtra);
                        }
                    }
                }
            }

            if (!copy.isEmpty()) {
                for (OrderTariffExtra carExtra : copy) {
                    resultList.add(new GlobalOrderExtra(0, carExtra.id, carExtra.name, carExtra.price, carExtra.percent, false));
                }
            }
        }

        // Driver extras go through the same merge, tagged type 1, and come after all car extras.
        if (orderTariffDriverExtras != null && !orderTariffDriverExtras.isEmpty()) {
            ArrayList<OrderTariffExtra> copy =  new ArrayList<>(orderTariffDriverExtras);
            for (OrderTariffExtra driverExtra : orderTariffDriverExtras) {
                if (orderDriverExtras != null && !orderDriverExtras.isEmpty()) {
                    for(int i = 0; i < orderDriverExtras.size(); i++) {
                        if (driverExtra.id == orderDriverExtras.get(i).extraId) {
                            resultList.add(new GlobalOrderExtra(1, driverExtra.id, driverExtra.name, driverExtra.price, driverExtra.percent, true));
                            copy.remove(driverExtra);
                        }
                    }
                }
            }

            if (!copy.isEmpty()) {
                for (OrderTariffExtra driverExtra : copy) {
                    resultList.add(new GlobalOrderExtra(1, driverExtra.id, driverExtra.name, driverExtra.price, driverExtra.percent, false));
                }
            }
        }

        return resultList;
    }

    private ArrayList<Integer> getSelectedCarExtrasIdArray() {
        ArrayList<Integer> list = new ArrayList<>();
        // Collects the ids of selected type-0 entries in list order.
        for (GlobalOrderExtra extra : selectedOrderExtras) {
            if (extra.isSelected && extra.extraType == 0) {
                list.add(extra.id);
            }
        }

        return list;
    }

    private ArrayList<Integer> getSelectedDriverExtrasIdArray() {
        ArrayList<Integer> list = new ArrayList<>();
        // Collects the ids of selected type-1 entries in list order.
        for (GlobalOrderExtra extra : selectedOrderExtras) {
            if (extra.isSelected && extra.extraType == 1) {
                list.add(extra.id);
            }
        }

        return list;
    }
}
