/*
 * Shows a mixed list of date headers and orders in a RecyclerView, choosing the row layout by
 * whether the item at a position is a Header. Binding, view-type lookup and click handling all
 * read the same dataList instance given to the constructor. setData and resetData rewrite that
 * list in place, each followed by a full refresh. Order rows fill price, time, destination,
 * distance, parking, car type, order type, markup and discount from the Order and from app
 * preferences. Header rows show their text and, on the first row only, a sort link that opens
 * SortOrdersDialog.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.order.OrderHelper;
import com.cynorio.ui.fragment.dialog.SortOrdersDialog;
import com.cynorio.ui.listItemTemplate.Connectable;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.view.ViewHelper;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.List;

public class OrdersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Nullable; taps on order rows are dropped until setOnOrderClickListener is called.
     */
    private OnOrderClickListener clickListener;
    private final App app;
    /**
     * Read once in the constructor, so a currency change in preferences reaches rows only through
     * a new adapter.
     */
    private final String currency;
    /**
     * Any element that is not a Header is bound and clicked as an Order, so any other Connectable
     * type placed here would fail the cast.
     */
    private final List<Connectable> dataList;
    private final int tabId;
    private final FragmentManager fragmentManager;
    /**
     * Created once per adapter and reused for every bound row's pickup time.
     */
    private final DateFormat mTimeFormat = TimeUtils.getTimeFormat();
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private static final int TYPE_HEADER_ITEM = 0;
    private static final int TYPE_CONTENT_ITEM = 1;

    public OrdersAdapter(Context context,
                         List<Connectable> dataList,
                         int tabId,
                         FragmentManager fragmentManager) {
        app = (App) context.getApplicationContext();
        this.tabId = tabId;
        this.currency = app.getPreferences().getCurrency();
        // Kept by reference, not copied: setData and resetData clear this same list, so the
        // caller's list changes with it.
        this.dataList = dataList;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any view type other than the header code gets the order layout.
        if (viewType == TYPE_HEADER_ITEM) {
            View itemView = inflater.inflate(R.layout.list_header_orders, parent, false);
            return new HeaderViewHolder(itemView);
        } else {
            View itemView = inflater.inflate(R.layout.list_item_order, parent, false);
            return new OrderViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on holder class rather than on view type, which gives the same split because
        // each holder class is created for exactly one view type.
        if (holder instanceof HeaderViewHolder) {
            Header header = (Header) dataList.get(position);
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // A null header or a null header text shows as empty text.
            headerHolder.dateTextView.setText(header != null && header.getHeader() != null ? header.getHeader() : "");
            // The sort link shows only on a header at position 0 and only for tab ids above 0
            // other than 999. For example, tabId 2 at position 0 shows it, tabId 0 or 999 hides
            // it, and a header at position 5 always hides it.
            headerHolder.sortTextView.setVisibility(position == 0 && tabId > 0 && tabId != 999 ? View.VISIBLE : View.GONE);
        } else if (holder instanceof OrderViewHolder) {
            // Holders are recycled, so every field below is set on both branches to clear values
            // left over from the previous order bound to this row.
            Order order = (Order) dataList.get(position);
            OrderViewHolder orderHolder = (OrderViewHolder) holder;
            orderHolder.addressTextView.setText(order.address);

            // Price text is set even when it is zero, but the view is hidden unless the price is
            // positive.
            orderHolder.priceTextView.setText(Format.formatDouble(order.price, currency));
            orderHolder.priceTextView.setVisibility(order.price > 0 ? View.VISIBLE : View.GONE);

            // A null date blanks the time; whether the time view is visible at all was fixed when
            // the holder was created.
            if (order.date != null) {
                orderHolder.timeTextView.setText(mTimeFormat.format(order.date));
            } else {
                orderHolder.timeTextView.setText("");
            }

            if (TextUtils.isEmpty(order.destinationAddress)) {
                orderHolder.destinationTextView.setText("");
                orderHolder.destinationTextView.setVisibility(View.GONE);
            } else {
                // Only the last line of a multi-line destination is shown: a value with the lines
                // Street 1 and City shows City, and text without a newline shows whole.
                String[] s = order.destinationAddress.split("\n");
                orderHolder.destinationTextView.setText(s[s.length - 1]);
                orderHolder.destinationTextView.setVisibility(View.VISIBLE);
            }
            // Distance, converted through DistanceUtils.mToKm, shows only when it is positive and
            // the preference allows it. Otherwise the view is INVISIBLE rather than GONE, so the
            // row keeps its space.
            if (order.distance > 0) {
                if (app.getPreferences().showDistanceWithoutDestination()) {
                    if (order.distance > 0) {
                        orderHolder.distanceTextView.setVisibility(View.VISIBLE);
                        orderHolder.distanceTextView.setText(Format.formatDouble(DistanceUtils.mToKm(order.distance)));
                    } else {
                        orderHolder.distanceTextView.setText("");
                        orderHolder.distanceTextView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    orderHolder.distanceTextView.setText("");
                    orderHolder.distanceTextView.setVisibility(View.INVISIBLE);
                }
            } else {
                orderHolder.distanceTextView.setText("");
                orderHolder.distanceTextView.setVisibility(View.INVISIBLE);
            }
            // Unlike distance, a missing parking collapses the view with GONE.
            if (order.parking != null) {
                orderHolder.parkingTextView.setVisibility(View.VISIBLE);
                orderHolder.parkingTextView.setText(order.parking.name);
            } else {
                orderHolder.parkingTextView.setVisibility(View.GONE);
                orderHolder.parkingTextView.setText("");
            }
            if (order.carType != null) {
                orderHolder.carTypeTextView.setText(order.carType.name);
                // black text on light backgrounds, white otherwise
                int color = -1;
                // Strips the # and compares the hex value as a number against 0x666666. #FFFFFF
                // gives black text, while #333333 keeps -1, which as an ARGB int is opaque white.
                // A null or non-hex color string throws here.
                if (Integer.parseInt(order.carType.color.replace("#", ""), 16) > 0x666666) {
                    color = Color.BLACK;
                }
                orderHolder.carTypeTextView.setBackgroundColor(Color.parseColor(order.carType.color));
                orderHolder.carTypeTextView.setTextColor(color);
            } else {
                // Resets text and background so a recycled row does not keep the previous order's
                // badge; the text color is left as it was.
                orderHolder.carTypeTextView.setText("");
                orderHolder.carTypeTextView.setBackgroundColor(Color.TRANSPARENT);
            }
            if (order.type != null) {
                orderHolder.orderTypeTextView.setText(order.type.name);
                int color = -1;
                // Same light-or-dark text rule as the car type badge above.
                if (Integer.parseInt(order.type.color.replace("#", ""), 16) > 0x666666) {
                    color = Color.BLACK;
                }
                orderHolder.orderTypeTextView.setBackgroundColor(Color.parseColor(order.type.color));
                orderHolder.orderTypeTextView.setTextColor(color);
            } else {
                orderHolder.orderTypeTextView.setText("");
                orderHolder.orderTypeTextView.setBackgroundColor(Color.TRANSPARENT);
            }

            // A null or empty markup hides the view with INVISIBLE; the %s format only copies the
            // string.
            String markup = OrderHelper.getMarkupTextWithoutCurrency(app, order);
            if (!TextUtils.isEmpty(markup)) {
                orderHolder.markupTextView.setText(String.format("%s", markup));
                orderHolder.markupTextView.setVisibility(View.VISIBLE);
            } else {
                orderHolder.markupTextView.setVisibility(View.INVISIBLE);
            }
            String discount = OrderHelper.getDiscountText(app, order, currency);
            // The discount needs both non-empty text and the broadcast-discount preference, and is
            // shown with a leading minus, so text X appears as -X.
            if (!TextUtils.isEmpty(discount) && app.getPreferences().showDiscountInBroadcast()) {
                orderHolder.discountTextView.setText(String.format("-%s", discount));
                orderHolder.discountTextView.setVisibility(View.VISIBLE);
            } else {
                orderHolder.discountTextView.setVisibility(View.INVISIBLE);
            }

            // Broadcast orders that cannot be accepted are drawn at half opacity; every other
            // order resets to full, undoing alpha left on a recycled row.
            if (order.kind == Order.Kind.BROADCAST && !order.acceptable) {
                ViewHelper.setAlpha(orderHolder.itemView, 0.5f);
            } else {
                ViewHelper.setAlpha(orderHolder.itemView, 1f);
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * The only test used to pick a view type.
     */
    private boolean isPositionHeader(int position) {
        return dataList.get(position) instanceof Header;
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER_ITEM : TYPE_CONTENT_ITEM;
    }

    /**
     * Clears the held list before copying, so data must not be that same list object, or it would
     * already be empty when addAll runs.
     */
    public void setData(List<Connectable> data) {
        dataList.clear();
        dataList.addAll(data);
        // A full refresh: every visible row rebinds, with no per-item change animations.
        notifyDataSetChanged();
    }

    /**
     * Empties the shared list, so getItemCount becomes 0.
     */
    public void resetData() {
        dataList.clear();
        notifyDataSetChanged();
    }

    public void setOnOrderClickListener(OnOrderClickListener listener) {
        clickListener = listener;
    }

    public interface OnOrderClickListener {

        void onOrderClick(Order order);
    }

    /**
     * Caches an order row's views. It is an inner class so its click handler can read
     * clickListener and dataList, and its constructor can read app preferences.
     */
    private class OrderViewHolder extends RecyclerView.ViewHolder {

        TextView addressTextView;
        TextView destinationTextView;
        TextView priceTextView;
        TextView distanceTextView;
        TextView timeTextView;
        TextView parkingTextView;
        TextView carTypeTextView;
        TextView orderTypeTextView;
        TextView markupTextView;
        TextView discountTextView;

        public OrderViewHolder(View itemView) {
            super(itemView);
            addressTextView = itemView.findViewById(R.id.order_textView_address);
            destinationTextView = itemView.findViewById(R.id.order_textView_destination);
            priceTextView = itemView.findViewById(R.id.order_textView_company);
            distanceTextView = itemView.findViewById(R.id.order_textView_distance);
            timeTextView = itemView.findViewById(R.id.order_textView_time);
            // Time visibility is decided once, when the holder is created, so a later change to
            // the pickup-time preference affects only holders created after it.
            timeTextView.setVisibility(app.getPreferences().showPickupTime()
                    ? View.VISIBLE
                    : View.GONE);
            parkingTextView = itemView.findViewById(R.id.order_textView_parking);
            carTypeTextView = itemView.findViewById(R.id.order_textView_carType);
            orderTypeTextView = itemView.findViewById(R.id.order_textView_orderType);
            markupTextView = itemView.findViewById(R.id.order_textView_markup);
            discountTextView = itemView.findViewById(R.id.order_textView_discount);
            // Looks up the order at tap time through getAdapterPosition, so the listener gets
            // whatever item is at that position now. NO_POSITION, as during a pending update,
            // ignores the tap.
            itemView.setOnClickListener((v) -> {
                if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    clickListener.onOrderClick((Order) dataList.get(getAdapterPosition()));
                }
            });
        }
    }

    /**
     * Header row holder; an inner class so its sort tap can use the adapter's fragmentManager and
     * tabId.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView dateTextView;
        TextView sortTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            dateTextView = itemView.findViewById(R.id.orders_header_textView_date);
            sortTextView = itemView.findViewById(R.id.orders_header_textView_sort);
            // Every header's sort link opens the dialog with this adapter's tabId.
            sortTextView.setOnClickListener((v) -> SortOrdersDialog.show(fragmentManager, tabId));
        }
    }
}
