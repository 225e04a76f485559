/*
 * Shows a fare receipt built from the app's shared taximeter. The meter is paused when the
 * fragment is created. onCreateDialog inflates the dialog body and a separate totals row, and
 * onActivityCreated fills that row with the trip totals and attaches it as the list footer. When
 * the meter holds several statements, the nested adapter lists one row per statement above the
 * totals. The "paid" button either completes the current on-route order or stops and resets the
 * meter, and "proceed" resumes it. While resumed, the fragment listens to the meter and dismisses
 * itself once the meter is no longer paused.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.order.OrderHelper;
import com.cynorio.taximeter.Statement;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.taximeter.TaximeterUpdateListener;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Only onTaximeterUpdate does anything; the other listener callbacks are left empty because the
 * receipt reacts only to the meter leaving the paused state.
 */
public class ReceiptDialogFragment extends BaseDialogFragment implements TaximeterUpdateListener {

    /**
     * Currency suffix read once in onCreate and appended to every money amount shown in the
     * footer.
     */
    private String mCurrency;

    private TextView mTitleTextView;
    private TextView mDistanceTextView;
    private TextView mDistancePriceTextView;
    private TextView mDistancePriceDescrTextView;
    private View mDistancePriceRow;
    private TextView mTimeTextView;
    private TextView mTimePriceTextView;
    private TextView mTimePriceDescrTextView;
    private View mTimePriceRow;
    private View mMinPriceLayout;
    private TextView mMinPriceTextView;
    private View mStartChargeLayout;
    private TextView mStartChargeTextView;
    private View mEndChargeLayout;
    private TextView mEndChargeTextView;
    private View mWaitLayout;
    private TextView mWaitDescrTextView;
    private TextView mWaitTextView;
    private View mExtrasLayout;
    private TextView mExtrasTextView;
    private View mDiscountLayout;
    private TextView mDiscountTextView;
    private View mMarkupLayout;
    private TextView mMarkupTextView;
    private TextView mSumTextView;
    private ListView mListView;
    /**
     * Totals row, inflated from the same layout as the per-statement rows so the totals line up
     * with them; it is added to the list as a non-selectable footer.
     */
    private View mFotterView;

    /**
     * Shared meter taken from the application; it stays paused from onCreate until one of the
     * buttons resumes, completes or resets it.
     */
    private Taximeter mTaximeter;
    /**
     * Order looked up by the current order id in onActivityCreated; it can be null, in which case
     * "paid" only stops and resets the meter.
     */
    private Order mOrder;
    private View mZoneChargeLayout;
    private TextView mZoneChargeTextView;

    /**
     * Creates the dialog through newInstance, shows it on the activity's support fragment manager
     * and returns it so the caller can keep a reference.
     */
    public static DialogFragment show(FragmentActivity activity) {
        ReceiptDialogFragment dialog = newInstance();
        Utils.showDialog(dialog, activity.getSupportFragmentManager());
        return dialog;
    }

    public static ReceiptDialogFragment newInstance() {
        ReceiptDialogFragment fragment = new ReceiptDialogFragment();
        // Not cancelable, so back or an outside tap cannot close the receipt; the meter leaves the
        // paused state only through a button or through a change made elsewhere, which
        // onTaximeterUpdate then picks up.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTaximeter = app.getTaximeter();
        // Pausing here freezes distance and time, so the amounts read later in initListFooterView
        // match what the driver is charging while the dialog is open.
        mTaximeter.pause(true);
        mCurrency = app.getPreferences().getCurrency();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.receipt)
                .setIcon(R.drawable.ic_receipt)
                .setView(getContentView())
                .setPositiveButton(getString(R.string.paid), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copied into a local because the field is only filled in
                        // onActivityCreated and may be null when there is no current order.
                        Order order = mOrder;
                        // Only an order that is on route is completed through OrderHelper; with no
                        // order, or an order in any other status, the meter is stopped and reset
                        // instead.
                        if (order != null && order.status == Order.Status.ON_ROUTE) {
                            // If doneOrder reports false, the order was not completed, so the
                            // meter is resumed rather than left paused with the receipt gone.
                            if (!OrderHelper.doneOrder(activity, order)) {
                                mTaximeter.pause(false);
                            }
                        } else {
                            mTaximeter.stopAndReset();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resumes counting and cancels the timer kept by OrderHelper, so the trip
                        // simply continues from where it was paused.
                        mTaximeter.pause(false);
                        OrderHelper.cancelDoneOrderTimer();
                    }
                })
                .create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // May yield null; later calls in initListFooterView receive this value as it is.
        mOrder = Order.get(app.getPreferences().getCurrentOrderId());

        // mFotterView was inflated by getContentView during onCreateDialog, which the fragment
        // runs before onActivityCreated, so the footer views can be looked up here.
        mTitleTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_title);
        mDistanceTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_distance);
        mTimeTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_time);
        mDistancePriceTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_distance_price);
        mTimePriceTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_time_price);
        mDistancePriceDescrTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_distance_price_descr);
        mTimePriceDescrTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_time_price_descr);
        mMinPriceTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_min_price);
        mMinPriceLayout = mFotterView.findViewById(R.id.taximeter_statement_linearLayout_min_price);
        mStartChargeTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_start_charge);
        mStartChargeLayout = mFotterView.findViewById(R.id.taximeter_statement_linearLayout_start_charge);
        mEndChargeTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_end_charge);
        mEndChargeLayout = mFotterView.findViewById(R.id.taximeter_statement_linearLayout_end_charge);
        mZoneChargeTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_zone_charge);
        mZoneChargeLayout = mFotterView.findViewById(R.id.taximeter_statement_linearLayout_zone_charge);
        mWaitTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_wait);
        mWaitDescrTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_wait_descr);
        mWaitLayout = mFotterView.findViewById(R.id.taximeter_statement_linearLayout_wait);
        mExtrasLayout = mFotterView.findViewById(R.id.taximeter_statement_linearLayout_extras);
        mExtrasTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_extras);
        mDiscountLayout = mFotterView.findViewById(R.id.taximeter_statement_linearLayout_discount);
        mDiscountTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_discount);
        mMarkupLayout = mFotterView.findViewById(R.id.taximeter_statement_linearLayout_markup);
        mMarkupTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_markup);
        mSumTextView = mFotterView.findViewById(R.id.taximeter_statement_textView_sum);
        mDistancePriceRow = mFotterView.findViewById(R.id.distance_price_row);
        mTimePriceRow = mFotterView.findViewById(R.id.time_price_row);

        // Fills the footer from the meter before it is attached to the list.
        initListFooterView();

        // The footer is added before any setAdapter call, and isSelectable is false so tapping the
        // totals does nothing.
        mListView.addFooterView(mFotterView, null, false);
        // With more than one statement the title reads "sum" and each statement gets its own row
        // above the totals. With no statements neither branch runs and no adapter is set.
        if( mTaximeter.getStatements().size() > 1){
            mTitleTextView.setText(getString(R.string.sum));
            TaximeterStatementsAdapter adapter = new TaximeterStatementsAdapter(getActivity(), mTaximeter.getStatements());
            mListView.setAdapter(adapter);
        } else if (mTaximeter.getStatements().size() == 1) {
            // An empty adapter is still set, because the ListView renders its footer only through
            // an adapter; the single statement's figures already appear in the footer itself.
            mListView.setAdapter(new TaximeterStatementsAdapter(getActivity(), new ArrayList<Statement>()));
            Tariff tariff = mTaximeter.getStatements().get(0).getTariff();
            TariffZone tariffZone = mTaximeter.getStatements().get(0).getTariffZone();
            // The single statement's tariff and zone name the receipt, using the "tariff: name -
            // zone" form from getTariffName.
            mTitleTextView.setText(getTariffName(tariffZone, tariff));
        }
    }

    /**
     * Writes the meter's totals into the footer views: distance in km, formatted time, the time
     * and distance prices, optional charge rows, wait, extras, discount, markup and the final sum.
     */
    private void initListFooterView() {
        mDistanceTextView.setText(Format.formatDouble(DistanceUtils.mToKm(mTaximeter.getDistance()),
                getString(R.string.distance_unit)));
        mTimeTextView.setText(TimeUtils.formatSecconds(mTaximeter.getTime()));
        mTimePriceTextView.setText(Format.formatDouble(mTaximeter.getTimePrice(), mCurrency));
        mDistancePriceTextView.setText(Format.formatDouble(mTaximeter.getDistancePrice(), mCurrency));

        // The "quantity x rate" breakdown uses one statement's paid time, paid distance and rates,
        // so it is shown only when there is exactly one statement; with several statements the
        // rates can differ and both descriptions are hidden.
        if (mTaximeter.getStatements().size() == 1) {
            Statement statement = mTaximeter.getStatements().get(0);
            mTimePriceDescrTextView.setText(String.format("%s x %s",
                    Format.formatDouble(TimeUtils.secondsToMinutes(statement.getPaidTime())),
                    Format.formatDouble(statement.getMinutePrice())));
            mDistancePriceDescrTextView.setText(String.format("%s x %s",
                    Format.formatDouble(DistanceUtils.mToKm(statement.getPaidDistance())),
                    Format.formatDouble(statement.getKilometerPrice())));
        } else {
            mTimePriceDescrTextView.setVisibility(View.GONE);
            mDistancePriceDescrTextView.setVisibility(View.GONE);
        }

        boolean showKmOrMinPrice = app.getResources().getBoolean(R.bool.show_cost_per_km_or_min);

        // The distance and time price rows are always visible, whatever their amounts.
        mDistancePriceRow.setVisibility(View.VISIBLE);
        mTimePriceRow.setVisibility(View.VISIBLE);
        // Each optional charge row is shown only when its amount is above zero, while its text is
        // set either way; for example, a start charge of 0 leaves that row GONE.
        mMinPriceLayout.setVisibility(mTaximeter.getMinPrice()>0?View.VISIBLE:View.GONE);
        mMinPriceTextView.setText(Format.formatDouble(mTaximeter.getMinPrice(), mCurrency));
        mStartChargeLayout.setVisibility(mTaximeter.getStartCharge()>0?View.VISIBLE:View.GONE);
        mStartChargeTextView.setText(Format.formatDouble(mTaximeter.getStartCharge(), mCurrency));
        mEndChargeLayout.setVisibility(mTaximeter.getEndCharge()>0?View.VISIBLE:View.GONE);
        mEndChargeTextView.setText(Format.formatDouble(mTaximeter.getEndCharge(), mCurrency));
        mZoneChargeLayout.setVisibility(mTaximeter.getZonesCharge()>0?View.VISIBLE:View.GONE);
        mZoneChargeTextView.setText(Format.formatDouble(mTaximeter.getZonesCharge(), mCurrency));

        // The wait price depends on the order and the meter's current tariff; its "wait time x
        // price per wait minute" description is filled only when the price is positive.
        double waitPrice = OrderHelper.getWaitPrice(app, mOrder, mTaximeter.getTariff());
        mWaitLayout.setVisibility(waitPrice>0?View.VISIBLE:View.GONE);
        mWaitTextView.setText(Format.formatDouble(waitPrice, mCurrency));
        if (waitPrice > 0) {
            mWaitDescrTextView.setText(String.format("%s x %s",
                    Format.formatDouble(
                            OrderHelper.getWaitTime(app, mOrder, mTaximeter.getTariff())),
                    Format.formatDouble(
                            OrderHelper.getPricePerWaitMinute(mTaximeter.getTariff()))
            ));
        }
        // Extras, discount and markup rows are only switched to VISIBLE when positive; at zero
        // they keep whatever visibility the layout gives them.
        double extrasPrice = TaximeterHelper.getExtrasPrice(app, mTaximeter, mOrder);
        if (extrasPrice > 0) {
            mExtrasLayout.setVisibility(View.VISIBLE);
            mExtrasTextView.setText(Format.formatDouble(extrasPrice, mCurrency));
        }
        double discountAmount = TaximeterHelper.getDiscountAmount(app, mTaximeter, mOrder);
        if (discountAmount > 0) {
            mDiscountLayout.setVisibility(View.VISIBLE);
            mDiscountTextView.setText(Format.formatDouble(discountAmount, mCurrency));
        }
        double markupAmount = TaximeterHelper.getMarkupAmount(app, mTaximeter, mOrder);
        if (markupAmount > 0) {
            mMarkupLayout.setVisibility(View.VISIBLE);
            mMarkupTextView.setText(Format.formatDouble(markupAmount, mCurrency));
        }
        // The total comes from TaximeterHelper.getPrice with the order, not from adding up the
        // rows shown above it.
        mSumTextView.setText(Format.formatDouble(TaximeterHelper.getPrice(app, mTaximeter, mOrder), mCurrency));
    }

    /**
     * Builds the title for the single-statement case: "tariff: name - zone" when a zone is given,
     * "tariff: name" when only the tariff is given, and an empty string when both are null.
     */
    private String getTariffName(TariffZone tariffZone, Tariff tariff) {
        String tariffName = "";
        if (tariffZone != null) {
            tariffName = String.format("%s: %s - %s",
                    getString(R.string.tariff), tariff.name, tariffZone.zone.name);
        } else if (tariff != null) {
            tariffName = String.format("%s: %s", getString(R.string.tariff), tariff.name);
        }
        return tariffName;
    }

    /**
     * Inflates the dialog body with no parent, since the AlertDialog has none yet, and stores the
     * list view. The footer is inflated with the list as parent but not attached, so it gets list
     * layout params before addFooterView.
     */
    private View getContentView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.dialog_receipt, null);
        mListView = contentView.findViewById(R.id.receipt_listview);
        mFotterView = inflater.inflate(R.layout.list_item_taximeter_statement, mListView, false);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the fragment is resumed, and is removed in
        // onPause, so a hidden receipt does not react to meter updates.
        mTaximeter.addTaximeterUpdateListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mTaximeter.removeTaximeterUpdateListener(this);
    }

    @Override
    public void onTaximeterUpdate(Taximeter taximeter) {
        // Once the meter runs again, for example after it was resumed elsewhere, the receipt no
        // longer matches and closes itself; the isAdded check avoids dismissing a fragment that is
        // no longer attached.
        if (!mTaximeter.isPause() && isAdded()) {
            dismiss();
        }
    }

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public void onIdleChanged(boolean idle) {

    }

    @Override
    public void onTariffChanged(Tariff tariff) {

    }

    @Override
    public void onTariffZoneChanged(TariffZone tariffZone) {

    }

    /**
     * Read-only list adapter with one row per statement, showing its tariff, distance, time, both
     * prices with their "quantity x rate" breakdowns, its zone charge and its sum.
     */
    private static class TaximeterStatementsAdapter extends ArrayAdapter<Statement> {
        private String mCurrency;

        public TaximeterStatementsAdapter(Context context, List<Statement> statements) {
            super(context, 0 , statements);
            // Currency is read through the application context cast to App, the same preference
            // the outer fragment uses.
            mCurrency = ((App)context.getApplicationContext()).getPreferences().getCurrency();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated only when there is nothing to recycle; its views are cached in
            // a ViewHolder kept as the row's tag, so recycled rows skip findViewById.
            if(convertView == null) {
                convertView = ((LayoutInflater)getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.list_item_taximeter_statement, null);

                viewHolder = new ViewHolder();
                viewHolder.tariffTextView = convertView.findViewById(R.id.taximeter_statement_textView_title);
                viewHolder.distanceTextView = convertView.findViewById(R.id.taximeter_statement_textView_distance);
                viewHolder.timeTextView = convertView.findViewById(R.id.taximeter_statement_textView_time);
                viewHolder.distancePriceTextView = convertView.findViewById(R.id.taximeter_statement_textView_distance_price);
                viewHolder.timePriceTextView = convertView.findViewById(R.id.taximeter_statement_textView_time_price);
                viewHolder.distancePriceDescrTextView = convertView.findViewById(R.id.taximeter_statement_textView_distance_price_descr);
                viewHolder.timePriceDescrTextView = convertView.findViewById(R.id.taximeter_statement_textView_time_price_descr);
                viewHolder.sumTextView = convertView.findViewById(R.id.taximeter_statement_textView_sum);
                viewHolder.zoneChargeTextView = convertView.findViewById(R.id.taximeter_statement_textView_zone_charge);
                viewHolder.zoneChargeLayout  = convertView.findViewById(R.id.taximeter_statement_linearLayout_zone_charge);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Statement statement = getItem(position);

            // Same tariff naming as the outer dialog, but the zone is shown in parentheses.
            String tarifName = getTariffName(statement.getTariffZone(), statement.getTariff());
            viewHolder.tariffTextView.setText(tarifName);
            viewHolder.distanceTextView.setText(Format.formatDouble(DistanceUtils.mToKm(statement.getDistance()),
                    getContext().getString(R.string.distance_unit)));
            viewHolder.timeTextView.setText(TimeUtils.formatSecconds(statement.getTime()));
            viewHolder.timePriceTextView.setText(Format.formatDouble(statement.getTimePrice(), mCurrency));
            viewHolder.distancePriceTextView.setText(Format.formatDouble(statement.getDistancePrice(), mCurrency));

            viewHolder.timePriceDescrTextView.setText(String.format("%s x %s",
                            Format.formatDouble(TimeUtils.secondsToMinutes(statement.getPaidTime())),
                            Format.formatDouble(statement.getMinutePrice())));
            viewHolder.distancePriceDescrTextView.setText(String.format("%s x %s",
                            Format.formatDouble(DistanceUtils.mToKm(statement.getPaidDistance())),
                            Format.formatDouble(statement.getKilometerPrice())));
            viewHolder.sumTextView.setText(Format.formatDouble(statement.getSum(), mCurrency));

            viewHolder.zoneChargeTextView.setText(Format.formatDouble(statement.getZoneCharge(), mCurrency));
            // Visibility is set on every bind because rows are recycled; a row reused from a
            // statement with a zone charge would otherwise keep showing that line.
            viewHolder.zoneChargeLayout.setVisibility(statement.getZoneCharge() > 0 ? View.VISIBLE:View.GONE);

            return convertView;
        }

        private String getTariffName(TariffZone tariffZone, Tariff tariff) {
            String tariffName = "";
            if (tariffZone != null) {
                tariffName = String.format("%s: %s (%s)",
                        getContext().getString(R.string.tariff), tariff.name, tariffZone.zone.name);
            } else if (tariff != null) {
                tariffName = String.format("%s: %s", getContext().getString(R.string.tariff), tariff.name);
            }
            return tariffName;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so statements cannot be clicked or selected.
            return false;
        }

        /**
         * Caches the row's views; the zone-charge text and its layout are kept separately so the
         * layout can be hidden when the charge is zero.
         */
        private static class ViewHolder {
            TextView tariffTextView;
            TextView distanceTextView;
            TextView distancePriceTextView;
            TextView distancePriceDescrTextView;
            TextView timePriceDescrTextView;
            TextView timeTextView;
            TextView timePriceTextView;
            TextView sumTextView;
            private TextView zoneChargeTextView;
            private View zoneChargeLayout;
        }
    }
}
