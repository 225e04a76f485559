/*
 * Shows the shared taximeter's live time, distance, speed and price, and the start, receipt and
 * idle controls that match its status. While the fragment is resumed it is registered as an update
 * listener, and each update redraws the counters. A loader fetches the tariffs that fit the
 * current order, or the preferred car type when there is no order. The loaded list feeds the
 * tariff picker dialog and a fallback current tariff. `mTariff` is the tariff shown on screen. It
 * is either the taximeter's own tariff or the first loaded one, and it controls the idle
 * threshold, whether the idle button appears, and whether starting is allowed.
 */
package com.cynorio.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.From;
import com.activeandroid.widget.ModelAdapter;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.order.OrderHelper;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.taximeter.TaximeterUpdateListener;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.fragment.dialog.ReceiptDialogFragment;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.util.List;
import java.util.Locale;

public class TaximeterFragment extends BaseFragment implements TaximeterUpdateListener,
                                                               LoaderManager.LoaderCallbacks<List<Tariff>>
{
    private static final String TAG = "TaximeterFragment";

    private static final int TARIFF_LOADER = 1;

    private static final int MIN_SPEED = 20;

    private TextView mTimeTextView;

    private TextView mPriceIntTextView;

    private TextView mPriceFractinalTextView;

    private TextView mDistanceTextView;

    private TextView mSpeedTextView;

    private View mSpeedLayout;

    private TextView mZoneTextView;

    private Button mStartButton;

    private Button mReceiptButton;

    private Button mIdleButton;

    private Taximeter mTaximeter;

    private Order mOrder;

    private Tariff mTariff;

    private TextView mPricePerMinuteTextView;

    private TextView mPricePerKmTextView;

    private TextView mTariffTextView;

    private TextView mMinPriceTextView;

    private TextView mMinPriceOperationTextView;

    private TextView mMinPriceIncludesKmsTextView;

    private TextView mMinPriceIncludesMinutesTextView;

    private String mCurrency;

    private LinearLayout mTariffCostsLayout;

    private LinearLayout mTariffTextViewLl;

    private List<Tariff> mTariffs;

    private ModelAdapter<Tariff> mTariffAdapter;

    /**
     * `which` indexes the adapter rows shown in the picker dialog. Picking the tariff already in
     * use does nothing. Any other pick is passed to `TaximeterHelper`, and the display is
     * refreshed later through `onTariffChanged`.
     */
    private DialogInterface.OnClickListener mTariffClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Tariff tariff = mTariffAdapter.getItem(which);

            if (tariff == null || tariff.equals(mTaximeter.getTariff())) {
                return;
            }

            TaximeterHelper.setTariff(mTaximeter, mOrder, tariff);
        }
    };

    private View.OnClickListener mTariffTextViewClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.tariff)
                    .setAdapter(mTariffAdapter, mTariffClickListener)
                    .create()
                    .show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The order may be null. Every later use of `mOrder` in this fragment checks for that
        // first.
        mOrder = Order.get(app.getPreferences().getCurrentOrderId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_taximeter, null);

        mTimeTextView = rootView.findViewById(R.id.taximeter_textView_time);
        mPriceIntTextView = rootView.findViewById(R.id.taximeter_textView_price_int);
        mPriceFractinalTextView = rootView.findViewById(R.id.taximeter_textView_price_fractional);
        mDistanceTextView = rootView.findViewById(R.id.taximeter_textView_distance);
        mSpeedTextView = rootView.findViewById(R.id.taximeter_textView_speed);
        mZoneTextView = rootView.findViewById(R.id.taximeter_TextView_zone);
        mSpeedLayout = rootView.findViewById(R.id.taximeter_LinearLayout_speed);
        mStartButton = rootView.findViewById(R.id.taximeter_button_start);
        mStartButton.setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Reads the field once, so the null check and the call use the same tariff. When
                // no tariff is known yet, the user is asked to choose one instead.
                final Tariff tariff = mTariff;
                if (tariff != null) {
                    TaximeterHelper.startTaximeter(app, app.getTaximeter(), mOrder, tariff);
                } else {
                    Utils.makeToast(getActivity(), getString(R.string.choose_tariff));
                }
            }
        });
        mReceiptButton = rootView.findViewById(R.id.taximeter_button_receipt);
        mReceiptButton.setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View v) {
                showReceipt();
                // Opening the receipt also starts the order-completion timer.
                OrderHelper.runDoneOrderTimer(app, (BaseActivity) getActivity());
            }
        });
        mIdleButton = rootView.findViewById(R.id.taximeter_button_idle);
        mIdleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the flag. The button's look changes through the `onIdleChanged`
                // callback.
                mTaximeter.setIdle(!mTaximeter.isIdle());
            }
        });

        mMinPriceTextView = rootView.findViewById(R.id.taximeter_textView_min_price);
        mMinPriceOperationTextView = rootView.findViewById(R.id.taximeter_textView_min_price_operation);
        mMinPriceIncludesKmsTextView = rootView.findViewById(R.id.taximeter_textView_min_price_includes_kms);
        mMinPriceIncludesMinutesTextView = rootView.findViewById(R.id.taximeter_textView_min_price_includes_minutes);
        mPricePerKmTextView = rootView.findViewById(R.id.taximeter_textView_price_per_km);
        mPricePerMinuteTextView = rootView.findViewById(R.id.taximeter_textView_price_per_minute);

        mTariffCostsLayout = rootView.findViewById(R.id.tariff_costs_layout);
        mTariffTextViewLl = rootView.findViewById(R.id.taximeter_textView_tariff_ll);
        mTariffTextView = rootView.findViewById(R.id.taximeter_textView_tariff);
        mTariffTextView.setOnClickListener(mTariffTextViewClickListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCurrency = app.getPreferences().getCurrency();

        // Assigned here, so the click listeners and lifecycle methods that use `mTaximeter` depend
        // on this having run.
        mTaximeter = app.getTaximeter();

        Typeface digitalCounter7 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital_counter_7.ttf");
        mTimeTextView.setTypeface(digitalCounter7);
        mPriceIntTextView.setTypeface(digitalCounter7);
        mPriceFractinalTextView.setTypeface(digitalCounter7);
        mDistanceTextView.setTypeface(digitalCounter7);
        mSpeedTextView.setTypeface(digitalCounter7);

        // Created before `initLoader` because `onLoadFinished` fills this adapter and can run
        // straight away when loaded data is already available.
        mTariffAdapter = new ModelAdapter<>(getActivity(), android.R.layout.simple_list_item_1);

        getLoaderManager().initLoader(TARIFF_LOADER, null, this);

        if (mOrder != null) {
            // Without an order the start button keeps its layout default.
            mStartButton.setEnabled(TaximeterHelper.isUseTaximeter(app, mOrder));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mTaximeter.addTaximeterUpdateListener(this);
        // Redrawing counters first and buttons second means that at status 1 the button set from
        // `updateButtons` stands until the next taximeter update. That update hides or shows the
        // receipt and idle buttons from speed again.
        update(mTaximeter);
        updateButtons(mTaximeter.getStatus());
        updateIdleButton(mTaximeter.isIdle());

        // A paused taximeter brings the receipt dialog back on every resume.
        if (mTaximeter.isPause()) {
            showReceipt();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mTaximeter.removeTaximeterUpdateListener(this);
    }

    private void update(Taximeter taximeter) {
        mTimeTextView.setText(TimeUtils.formatSecconds(taximeter.getTime()));

        mDistanceTextView.setText(String.format(Locale.ENGLISH, "%1$.2f", DistanceUtils.mToKm(taximeter.getDistance())));

        updateSpeed(taximeter);

        updatePrice(taximeter);
    }

    /**
     * Status 0 and 2 show only the start button. Status 1 and 3 show the receipt and idle buttons
     * instead. Any other value leaves the buttons unchanged.
     */
    private void updateButtons(int status) {
        switch (status) {
            case 0:
                showReceiptButton(false);
                showIdleButton(false);
                showStartButton(true);
                break;
            case 1:
                showStartButton(false);
                showReceiptButton(true);
                showIdleButton(true);
                break;
            case 2:
                showReceiptButton(false);
                showIdleButton(false);
                showStartButton(true);
                break;
            case 3:
                showReceiptButton(true);
                showIdleButton(true);
                showStartButton(false);
                break;
            default:
                break;
        }
    }

    public void updateIdleButton(boolean value) {
        Drawable idleDrawable = getResources().getDrawable(value ? R.drawable.ic_idle_on : R.drawable.ic_idle_off);
        mIdleButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                idleDrawable,
                null,
                null);
        mIdleButton.setBackgroundDrawable(value ? getResources().getDrawable(R.drawable.btn_green) : null);
    }

    /**
     * Speed is compared with the tariff's idle speed truncated to an int. At status 1, a speed of
     * 30 against a threshold of 5 shows the speedometer and hides the receipt and idle buttons. A
     * speed of 3 does the opposite.
     */
    private void updateSpeed(Taximeter taximeter) {
        int speed = taximeter.getSpeed();
        /*
         * Спидометр показываем, только если скорость не ниже скорости простоя тарифа (по умолчанию 5)
         * и простой не включен.
         */
        int minSpeed = mTariff != null ? (int) mTariff.getIdleSpeed() : 5;
        boolean isSpeedVisible = speed >= minSpeed && !taximeter.isIdle();

        mSpeedLayout.setVisibility(isSpeedVisible ? View.VISIBLE : View.GONE);
        mSpeedTextView.setText(String.format(Locale.US, "%1$d", speed));
        if (taximeter.getStatus() == 1) {
            showReceiptButton(!isSpeedVisible);
            showIdleButton(!isSpeedVisible);
        }
    }

    private void updatePrice(Taximeter taximeter) {
        // The price stays 0 until the taximeter has counted time, and only then is
        // `TaximeterHelper` asked for it.
        boolean roundPrice = app.getPreferences().isTaximeterRoundPrice();
        double price = taximeter.getTime() > 0 ? TaximeterHelper.getPrice(app, taximeter, mOrder, roundPrice) : 0;
        // Rounding to whole cents before splitting keeps both parts consistent. For example,
        // 12.346 becomes 1235 cents, shown as "12" and "35". The `%02d` format pads 5 cents to
        // "05".
        long cents = Math.round(price * 100);
        int intValue = (int) (cents / 100);
        mPriceIntTextView.setText(String.format(Locale.ENGLISH, "%d", intValue));
        mPriceFractinalTextView.setText(String.format(Locale.ENGLISH, "%02d", (int) (cents % 100)));
    }

    private void showStartButton(boolean visible) {
        mStartButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showReceiptButton(boolean visible) {
        mReceiptButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showIdleButton(boolean visible) {
        // Even when asked to be visible, the idle button appears only when the current tariff uses
        // `DISTANCE_OR_MANUAL_TIME`.
        mIdleButton.setVisibility(visible && mTariff != null
                && mTariff.algorithm == Tariff.Algorithm.DISTANCE_OR_MANUAL_TIME ? View.VISIBLE : View.GONE);
    }

    private void showReceipt() {
        ReceiptDialogFragment.show(getActivity());
    }

    @Override
    public void onTaximeterUpdate(Taximeter taximeter) {
        update(taximeter);
    }

    @Override
    public void onTariffChanged(Tariff tariff) {
        setupCurrentTariff();
    }

    /**
     * Prefers the taximeter's own tariff and shows it through its zone. If the taximeter has none,
     * the first loaded tariff is shown as the default. Either way, `mTariff` ends up holding the
     * chosen tariff, or null when neither source has one.
     */
    public void setupCurrentTariff() {
        Tariff tariff = mTaximeter.getTariff();
        if (tariff != null) {
            displayTariff(mTaximeter.getTariffZone());
        } else if (mTariffs != null && !mTariffs.isEmpty()) {
            tariff = mTariffs.get(0);
            displayTariff(tariff);
        }

        mTariff = tariff;
    }

    private void displayTariff(TariffZone tariffZone) {

        // When this resource flag is false, the tariff name and cost rows are hidden and the
        // integer price grows from 96sp to 190sp.
        boolean haveCounter = app.getResources().getBoolean(R.bool.show_cost_per_km_or_min);

        // A zone sets per-minute and per-km prices, the zone name and the tariff name, but leaves
        // the minimum-price fields as they were. With no zone, the zone name is cleared and the
        // whole tariff is shown instead.
        if (tariffZone != null) {
            mPricePerMinuteTextView.setText(Format.formatDouble(tariffZone.pricePerMinute, mCurrency));
            mPricePerKmTextView.setText(Format.formatDouble(tariffZone.pricePerKm, mCurrency));
            mZoneTextView.setText(tariffZone.zone.name);
            mTariffTextView.setText(tariffZone.tariff.name);
            mTariffTextView.setVisibility(haveCounter ? View.VISIBLE : View.GONE);
            mTariffTextViewLl.setVisibility(haveCounter ? View.VISIBLE : View.GONE);
            mTariffCostsLayout.setVisibility(haveCounter ? View.VISIBLE : View.GONE);
            mPriceIntTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, haveCounter ? 96 : 190);
        } else {
            mZoneTextView.setText("");
            displayTariff(mTaximeter.getTariff());
        }
    }

    private void displayTariff(Tariff tariff) {
        boolean haveCounter = app.getResources().getBoolean(R.bool.show_cost_per_km_or_min);
        if (tariff != null) {
            mTariffTextView.setText(tariff.name);
            mMinPriceTextView.setText(Format.formatDouble(tariff.minPrice, mCurrency));
            mPricePerMinuteTextView.setText(Format.formatDouble(tariff.pricePerMinute, mCurrency));
            mPricePerKmTextView.setText(Format.formatDouble(tariff.pricePerKm, mCurrency));
            // Values at or above `Integer.MAX_VALUE` are shown as 0, for both the included
            // kilometres and the included minutes.
            mMinPriceIncludesKmsTextView
                    .setText(Format.formatDouble(tariff.minPriceIncludesKms < (float) Integer.MAX_VALUE
                                                 ? tariff.minPriceIncludesKms
                                                 : 0));
            mMinPriceIncludesMinutesTextView.setText(Format.formatDouble(
                    tariff.minPriceIncludesMinutes < (float) Integer.MAX_VALUE
                    ? tariff.minPriceIncludesMinutes
                    : 0));

            // Picks the "or" or "and" string to go between the included kilometres and the
            // included minutes.
            mMinPriceOperationTextView.setText(getString(tariff.isMinPriceOperationOr() ? R.string.or : R.string.and));

            mTariffCostsLayout.setVisibility(haveCounter ? View.VISIBLE : View.GONE);
            mTariffTextView.setVisibility(haveCounter ? View.VISIBLE : View.GONE);
            mTariffTextViewLl.setVisibility(haveCounter ? View.VISIBLE : View.GONE);
            mPriceIntTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, haveCounter ? 96 : 190);
        }
    }

    @Override
    public void onTariffZoneChanged(TariffZone tariffZone) {
        displayTariff(tariffZone);
    }

    @Override
    public void onStatusChanged(int status) {
        updateButtons(status);
    }

    @Override
    public void onIdleChanged(boolean idle) {
        updateIdleButton(idle);
    }

    //region LoaderManager

    @Override
    public Loader<List<Tariff>> onCreateLoader(int id, Bundle args) {
        From query;
        // Query choice, in order: the order's own tariff by id, then tariffs for the order's type
        // and car type at the current weekday and minute of day, then tariffs for the car type in
        // preferences at that same time.
        if (mOrder != null && mOrder.tariff != null) {
            query = Tariff.getQuery(mOrder.tariff.getId());
        } else if (mOrder != null && mOrder.carType != null && mOrder.type != null) {
            long carTypeId = mOrder.carType.getId();

            query = Tariff.getQuery(mOrder.type.getId(),
                                    carTypeId,
                                    TimeUtils.getWeekDay(),
                                    TimeUtils.minutesFromMidnight(),
                                    false);
        } else {
            query = Tariff.getQuery(app.getPreferences().getCarType(),
                                    TimeUtils.getWeekDay(),
                                    TimeUtils.minutesFromMidnight(),
                                    false);
        }

        return new ModelLoader<Tariff>(getActivity(), query) {
            @Override
            public List<Tariff> loadInBackground() {
                // Runs on the loader's background thread. The current tariff is compared with
                // `contains`, so it is added only when no equal tariff is already in the list.
                List<Tariff> list = super.loadInBackground();
                Tariff currentTariff = mTaximeter.getTariff();
                // При ненулевом статусе таксометра текущий тариф всегда должен быть в списке
                if (currentTariff != null && list != null && mTaximeter.getStatus() != 0) {
                    if (!list.contains(currentTariff)) {
                        list.add(currentTariff);
                    }
                }

                return list;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Tariff>> loader, List<Tariff> tariffs) {
        // The list is cached for `setupCurrentTariff`, which picks the first tariff as the
        // fallback after the picker adapter is refreshed.
        mTariffs = tariffs;
        mTariffAdapter.setData(mTariffs);
        mTariffAdapter.notifyDataSetChanged();
        setupCurrentTariff();
    }

    @Override
    public void onLoaderReset(Loader<List<Tariff>> loader) {

    }

    //endregion
}
