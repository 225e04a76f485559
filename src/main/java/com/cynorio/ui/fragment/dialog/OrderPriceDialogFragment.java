/*
 * Shows the closing step of an order: the trip price and one or more payment rows, each with a
 * type spinner, an amount and an optional check number. When every row passes validation and the
 * amounts cover the price, it sends an OrderDonePacket. onCreate pauses the taximeter and loads
 * the order and its payment types, and onCreateDialog builds the rows and wires the buttons in its
 * show listener. The helpers share the payment-row LinearLayout as their state: each row's
 * selected spinner item marks that type as used, and the rows' amount fields are summed again
 * whenever needed. While resumed, the fragment listens to the taximeter and closes itself when the
 * status becomes 1.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.PaymentType;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.order.OrderHelper;
import com.cynorio.socket.data.PaymentData;
import com.cynorio.socket.packet.OrderDonePacket;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.taximeter.TaximeterUpdateListener;
import com.cynorio.ui.adapter.PaymentTypeAdapter;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Format;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderPriceDialogFragment extends BaseDialogFragment implements TaximeterUpdateListener {

    private static final String ID_ARG = "id_arg";

    /**
     * The order being paid, or null when no order has the argument id; onCreateDialog returns a
     * bare dialog in that case.
     */
    private Order order;
    /**
     * The order's own payment types, or when it has none, those of its order type. The number of
     * rows is compared to this list's size to decide when the add-payment button hides.
     */
    private List<PaymentType> paymentTypes;
    /**
     * AlertDialog creates its buttons only when shown, so these are looked up in the show listener
     * and stay null until then.
     */
    private Button positiveButton;
    private Button neutralButton;

    public static void show(long orderId, FragmentActivity activity) {
        Utils.showDialog(newInstance(orderId), activity.getSupportFragmentManager());
    }

    public static OrderPriceDialogFragment newInstance(long orderId) {
        OrderPriceDialogFragment fragment = new OrderPriceDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ID_ARG, orderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The taximeter is paused while the price is settled, and the cancel button resumes it
        // with pause(false).
        if (app.getTaximeter().isStarted())
            app.getTaximeter().pause(true);

        order = Order.load(Order.class, getArguments().getLong(ID_ARG));
        // With no order, id 0 is queried, so the list is never null for the isEmpty check below.
        paymentTypes = PaymentType.getByOrderQuery(order != null ? order.getId() : 0).execute();

        if (paymentTypes.isEmpty())
            paymentTypes = PaymentType.getByOrderTypeQuery(order != null && order.type != null ? order.type.getId() : 0, true).execute();

        // dismiss() here does not stop onCreateDialog from running, so onCreateDialog checks for a
        // null order itself.
        if (order == null)
            dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (order == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        // With the taximeter in use, the price comes from its current reading; otherwise it is the
        // stored order price. The listeners below capture this value, so it stays fixed while the
        // dialog is open.
        final double orderPrice = TaximeterHelper.isUseTaximeter(app, order)
            ? TaximeterHelper.getPrice(app, app.getTaximeter(), order)
            : order.price;

        String strPrice = String.format(Locale.US, "%s\n%s %s",
            getString(R.string.trip_price),
            Format.formatDouble(orderPrice),
            app.getPreferences().getCurrency());

        LinearLayout dialogView = createDialogContentView();
        final LinearLayout paymentsView = dialogView.findViewById(R.id.order_price_layout_payments);

        TextView priceTextView = dialogView.findViewById(R.id.order_price_TextView_title);
        priceTextView.setText(strPrice);

        addInitialPaymentViews(order, orderPrice, paymentsView);

        // The positive and neutral buttons get null listeners here and real ones in the show
        // listener. A listener set directly on the Button replaces AlertDialog's own handler, so a
        // failed validation leaves the dialog open. Because the dialog is not cancelable, the back
        // key and outside touches do not close it.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setView(dialogView)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OrderHelper.cancelDoneOrderTimer();
                    // The taximeter is resumed only when its status is 3; any other status is left
                    // as it is.
                    if (app.getTaximeter().getStatus() == 3)
                        app.getTaximeter().pause(false);
                }
            })
            .setNeutralButton(getString(R.string.add_payment), null)
            .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                // A second payment can only be added when more than one type exists.
                neutralButton.setVisibility(paymentTypes.size() > 1 ? View.VISIBLE : View.GONE);

                positiveButton.setOnClickListener(new ViewOnClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        List<PaymentData> paymentDatas = new ArrayList<>();
                        // The first pass totals the amounts on bonus rows, counting an empty field
                        // as 0, because validatePrice needs this total before any row is checked.
                        float bonusesSum = 0;

                        for (int i = 0; i < paymentsView.getChildCount(); i++) {
                            View paymentLayout = paymentsView.getChildAt(i);
                            TextView priceTextView = paymentLayout.findViewById(R.id.order_price_EditText_price);
                            Spinner paymentTypeSpinner = paymentLayout.findViewById(R.id.order_price_Spinner_payment_type);
                            PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();

                            if (paymentType != null && paymentType.bonus) {
                                String strPrice = TextUtils.isEmpty(priceTextView.getText().toString())
                                    ? "0"
                                    : priceTextView.getText().toString();
                                bonusesSum += Double.parseDouble(strPrice);
                            }
                        }

                        // The second pass validates the rows from top to bottom and stops at the
                        // first failure, which leaves that field's error showing and sends
                        // nothing. Rows with no selected type are skipped, and rows whose amount
                        // is 0 are validated but left out of the packet.
                        for (int i = 0; i < paymentsView.getChildCount(); i++) {
                            View paymentLayout = paymentsView.getChildAt(i);
                            TextView priceTextView = paymentLayout.findViewById(R.id.order_price_EditText_price);
                            TextView checkNumberTextView = paymentLayout.findViewById(R.id.order_price_EditText_check_number);
                            Spinner paymentTypeSpinner = paymentLayout.findViewById(R.id.order_price_Spinner_payment_type);
                            PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();

                            if (paymentType != null) {
                                // This sum includes the current row; validatePrice subtracts the
                                // row's own amount itself.
                                boolean validData = validatePrice(priceTextView, paymentType,
                                    orderPrice, getPaymentsSum(paymentsView), bonusesSum);

                                if (!validData)
                                    return;

                                if (!validateCheckNumber(checkNumberTextView, paymentType)) {
                                    return;
                                }

                                PaymentData paymentData = new PaymentData();
                                String strPrice = !TextUtils.isEmpty(priceTextView.getText().toString())
                                    ? priceTextView.getText().toString()
                                    : "0";
                                paymentData.price = Double.parseDouble(strPrice);
                                paymentData.paymentType = paymentType.typeId;
                                // A check number is sent only for types that ask for one, and null
                                // otherwise.
                                paymentData.checkNumber = paymentType.inputCheckNumber ? checkNumberTextView.getText().toString() : null;

                                if (paymentData.price > 0)
                                    paymentDatas.add(paymentData);
                            }
                        }

                        // Even when every row is valid, the total must reach the price. For
                        // example, with a price of 500 and rows of 200 and 250, the sum is 450, so
                        // a toast appears and the dialog stays open. Paying more than the price is
                        // not rejected here.
                        if (getPaymentsSum(paymentsView) < orderPrice) {
                            Utils.makeToast(getActivity(), getString(R.string.payments_sum_less_order_price));
                            return;
                        }

                        // The packet is sent and the dialog closes at once, without waiting for a
                        // reply.
                        app.getClient()
                            .send(new OrderDonePacket(app, order, paymentDatas, app.getTaximeter()));
                        dismiss();
                    }
                });

                neutralButton.setOnClickListener(new ViewOnClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        // Existing rows are locked to their current type before another is added.
                        // The new row's list leaves out the types already selected, so an earlier
                        // row cannot later switch to a type the new row also offers.
                        updateSpinnersAdapters(paymentsView);
                        addPaymentView(orderPrice, paymentsView);
                        setNeutralButtonVisibility(paymentsView);
                    }
                });

                setNeutralButtonVisibility(paymentsView);
            }
        });

        return dialog;
    }

    /**
     * When the order carries a preset bonus amount and a bonus type exists, a bonus-only row with
     * that amount comes first. The second row then gets the remaining types and is prefilled with
     * what is left. For example, a price of 500 with a preset of 200 gives rows of 200 and 300.
     */
    private void addInitialPaymentViews(Order order, Double orderPrice, final LinearLayout paymentsView) {
        PaymentType bonusPaymentType = getBonusesPaymentType();

        if (order.bonusesPaymentAmount > 0 && bonusPaymentType != null)
            addPaymentView(orderPrice, order.bonusesPaymentAmount, bonusPaymentType, paymentsView);

        addPaymentView(orderPrice, paymentsView);
    }

    /**
     * The button is only hidden here, once every type has a row; this method never shows it again.
     * The null check covers calls made before the dialog is shown.
     */
    public void setNeutralButtonVisibility(LinearLayout paymentsView) {
        if (neutralButton != null && paymentTypes.size() == paymentsView.getChildCount())
            neutralButton.setVisibility(View.GONE);
    }

    /**
     * Each row's spinner data is replaced by just its selected type, and position 0 is selected
     * again, so existing rows can no longer change type. Rows with no selection are left as they
     * are.
     */
    public void updateSpinnersAdapters(LinearLayout paymentLayout) {
        for (int i = 0; i < paymentLayout.getChildCount(); i++) {
            View childView = paymentLayout.getChildAt(i);
            Spinner spinner = childView.findViewById(R.id.order_price_Spinner_payment_type);
            PaymentType selectedItem = (PaymentType) spinner.getSelectedItem();

            if (selectedItem != null) {
                PaymentTypeAdapter adapter = (PaymentTypeAdapter) spinner.getAdapter();
                List<PaymentType> paymentTypes = new ArrayList<>();
                paymentTypes.add(selectedItem);
                adapter.setData(paymentTypes);
                spinner.setSelection(0);
            }
        }
    }

    /**
     * Adds a row offering the types not chosen in other rows, and does nothing when every type is
     * taken.
     */
    public void addPaymentView(double orderPrice, LinearLayout paymentLayout) {
        List<PaymentType> availablePaymentTypes = getAvailablePaymentTypes(paymentLayout);
        if (availablePaymentTypes.size() == 0)
            return;

        View paymentView = createPaymentView(orderPrice, availablePaymentTypes, paymentLayout);
        // The row is added before the sum is taken, but its field is still empty, so the sum
        // covers only the earlier rows.
        paymentLayout.addView(paymentView);

        double paymentsSum = getPaymentsSum(paymentLayout);
        TextView priceTextView = paymentView.findViewById(R.id.order_price_EditText_price);
        Spinner spinner = paymentView.findViewById(R.id.order_price_Spinner_payment_type);

        // Attaching a non-empty adapter selects its first item, so the first free type sets the
        // cap.
        PaymentType paymentType = (PaymentType) spinner.getSelectedItem();
        if (paymentType == null)
            return;
        double maxPayment = getMaxPayment(paymentType, orderPrice);

        // The prefill is the unpaid remainder, capped at the type's maximum and floored at 0. With
        // a price of 500, earlier rows totalling 300 and a maximum of 150, it is 150. When earlier
        // rows total 600 it is 0, and the field is left empty.
        double price = orderPrice - paymentsSum;
        price = price > maxPayment ? maxPayment : price;
        price = Math.max(0, price);

        if (price > 0)
            priceTextView.setText(Format.formatDouble(price));
    }

    /**
     * Adds a row limited to one type with a fixed amount. It does not check whether another row
     * already uses that type.
     */
    public void addPaymentView(double orderPrice, double price, PaymentType paymentType, LinearLayout paymentLayout) {
        List<PaymentType> paymentTypes = new ArrayList<>();
        paymentTypes.add(paymentType);

        View paymentView = createPaymentView(orderPrice, paymentTypes, paymentLayout);
        paymentLayout.addView(paymentView);

        TextView priceTextView = paymentView.findViewById(R.id.order_price_EditText_price);
        priceTextView.setText(Format.formatDouble(price));
    }

    public LinearLayout createDialogContentView() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        return (LinearLayout) layoutInflater.inflate(R.layout.dialog_order_price, null);
    }

    private View createPaymentView(final double orderPrice, List<PaymentType> availablePaymentTypes, final LinearLayout paymentLayout) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View paymentView = layoutInflater.inflate(R.layout.view_payment, null);

        final EditText checkNumberEditText = paymentView.findViewById(R.id.order_price_EditText_check_number);
        final Spinner paymentTypeSpinner = paymentView.findViewById(R.id.order_price_Spinner_payment_type);

        // Runs on each selection made in this row's spinner.
        paymentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                PaymentType paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();
                // The check-number field is shown only for types that require one.
                checkNumberEditText.setVisibility(paymentType.inputCheckNumber ? View.VISIBLE : View.GONE);

                // The automatic split applies only when a bonus type is chosen in the only row,
                // and the client's bonus balance is nonzero and at least the type's minimum. A
                // balance that covers the whole price also returns here, since the bonus row can
                // pay alone.
                if (!paymentType.bonus || paymentLayout.getChildCount() > 1
                    || order.clientBonusBalance == 0
                    || order.clientBonusBalance < getMinPayment(paymentType, orderPrice))
                    return;

                if (order.clientBonusBalance >= orderPrice)
                    return;

                // Otherwise this row is locked to the bonus type and a row for the rest is added,
                // the same way the add-payment button does. For example, a price of 500 with a
                // balance of 200 adds a second row, while a balance of 600 does not.
                updateSpinnersAdapters(paymentLayout);
                addPaymentView(orderPrice, paymentLayout);
                setNeutralButtonVisibility(paymentLayout);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        PaymentTypeAdapter adapter = new PaymentTypeAdapter(getActivity());
        adapter.setData(availablePaymentTypes);
        paymentTypeSpinner.setAdapter(adapter);

        return paymentView;
    }

    /**
     * Starts from all types and removes the first entry equal to each row's selected type, which
     * leaves the types still free.
     */
    private List<PaymentType> getAvailablePaymentTypes(LinearLayout paymentLayout) {
        List<PaymentType> freePaymentTypes = new ArrayList<>(paymentTypes);

        for (int i = 0; i < paymentLayout.getChildCount(); i++) {
            View childView = paymentLayout.getChildAt(i);
            Spinner spinner = childView.findViewById(R.id.order_price_Spinner_payment_type);
            PaymentType selectedItem = (PaymentType) spinner.getSelectedItem();
            if (selectedItem != null)
                freePaymentTypes.remove(selectedItem);
        }

        return freePaymentTypes;
    }

    /**
     * Checks one row's amount. Each failure sets an error on the field and returns false, and any
     * old error is cleared first. paymentsSum includes this row, and bonusesSum is the total over
     * the bonus rows.
     */
    private boolean validatePrice(TextView priceTextView,
                                  PaymentType paymentType,
                                  double orderPrice,
                                  double paymentsSum,
                                  double bonusesSum) {

        String strPrice = priceTextView.getText().toString();
        boolean hasPrice = !TextUtils.isEmpty(strPrice);

        priceTextView.setError(null);

        // Every row is accepted at once when the bonus rows alone equal the price and the client's
        // balance is larger than that amount, for example a price of 500, bonus rows of 500 and a
        // balance of 800.
        if (orderPrice == bonusesSum && bonusesSum > 0 && order.clientBonusBalance - bonusesSum > 0)
            return true;

        // An empty field is an error only when the type has a minimum; otherwise it counts as 0.
        if (!hasPrice) {
            if (getMinPayment(paymentType, orderPrice) != 0) {
                priceTextView.setError(getString(R.string.error_empty_field));
                return false;
            } else {
                strPrice = "0";
            }
        }

        double price = Double.parseDouble(strPrice);

        if (price == 0 && getMinPayment(paymentType, orderPrice) != 0) {
            priceTextView.setError(getString(R.string.price_should_not_equals_zero));
            return false;
        }

        double maxPayment = getMaxPayment(paymentType, orderPrice);

        // getMaxPayment never returns 0, so a type with no limit gets Double.MAX_VALUE and passes.
        if (maxPayment > 0 && price > maxPayment) {
            priceTextView.setError(String.format(getString(R.string.price_should_not_be_more), maxPayment));
            return false;
        }

        // sum is what the other rows pay. For bonus types the base for the minimum stays the full
        // price. For other types it is the unpaid remainder, for example a price of 500 with other
        // rows of 200, a 10% minimum and an absolute minimum of 20 gives a base of 300 and a
        // minimum of 30.
        double sum = paymentsSum - price;
        double maxAvailableBonuses = orderPrice;

        if (!paymentType.bonus) {
            // remaining price or 0
            maxAvailableBonuses = Math.max(maxAvailableBonuses - sum, 0);
        }

        double minPayment = getMinPayment(paymentType, maxAvailableBonuses);

        if (price < minPayment) {
            priceTextView.setError(String.format(getString(R.string.price_should_not_be_less), minPayment));
            return false;
        }

        // A bonus amount may not exceed the client's bonus balance.
        if (paymentType.bonus && order.clientBonusBalance < price) {
            String error = String.format(app.getString(R.string.error_low_client_balance), order.clientBonusBalance);
            priceTextView.setError(error);
            return false;
        }

        // With a preset bonus amount, the bonus row must equal it, capped at the base, which for
        // bonus types is the order price. For example, a preset of 600 on a price of 500 requires
        // exactly 500.
        if (paymentType.bonus && order.bonusesPaymentAmount > 0) {
            double amount = order.bonusesPaymentAmount > maxAvailableBonuses
                ? maxAvailableBonuses
                : order.bonusesPaymentAmount;

            if (amount != price) {
                String error = String.format(app.getString(R.string.error_change_order_bonus_amount), amount);
                priceTextView.setError(error);
                return false;
            }
        }

        return true;
    }

    /**
     * The minimum is the absolute minPayment. For non-bonus types with a positive base and a
     * percentage, it is the larger of that and the percentage of the base: 5% of 400 is 20, so a
     * minPayment of 30 wins.
     */
    private double getMinPayment(PaymentType paymentType, double orderPrice) {
        double minPayment = paymentType.minPayment;

        if (!paymentType.bonus && orderPrice > 0 && paymentType.minPaymentPercent > 0)
            minPayment = Math.max((double) paymentType.minPaymentPercent * orderPrice / 100, minPayment);

        return minPayment;
    }

    /**
     * The maximum is the absolute maxPayment, where 0 means no limit, lowered to the percentage of
     * the price when one is set. A zero result becomes Double.MAX_VALUE. For example, 50% of 400
     * with no absolute limit gives 200, and with an absolute limit of 100 it gives 100.
     */
    private double getMaxPayment(PaymentType paymentType, double orderPrice) {
        double maxPayment = paymentType.maxPayment;

        if (orderPrice > 0 && paymentType.maxPaymentPercent > 0)
            maxPayment = Math.min(paymentType.maxPaymentPercent * orderPrice / 100, maxPayment > 0 ? maxPayment : Double.MAX_VALUE);

        return maxPayment != 0 ? maxPayment : Double.MAX_VALUE;
    }

    /**
     * Totals every row's amount field and skips empty ones. It reads the text on each call, so it
     * always reflects the current edits.
     */
    private double getPaymentsSum(LinearLayout paymentsView) {
        double sum = 0;

        for (int i = 0; i < paymentsView.getChildCount(); i++) {
            View paymentLayout = paymentsView.getChildAt(i);
            TextView priceTextView = paymentLayout.findViewById(R.id.order_price_EditText_price);
            String strPrice = priceTextView.getText().toString();

            if (!TextUtils.isEmpty(strPrice)) {
                sum += Double.parseDouble(strPrice);
            }
        }

        return sum;
    }

    /**
     * A check number is required only by types with inputCheckNumber, and the old error is cleared
     * before the new result is shown.
     */
    private boolean validateCheckNumber(TextView checkNumberEditText, PaymentType paymentType) {
        boolean result = !paymentType.inputCheckNumber || !TextUtils.isEmpty(checkNumberEditText.getText());

        checkNumberEditText.setError(null);

        if (!result)
            checkNumberEditText.setError(getString(R.string.error_empty_field));

        return result;
    }

    /**
     * Returns the first bonus type in the list, or null when there is none; addInitialPaymentViews
     * then skips the preset bonus row.
     */
    private PaymentType getBonusesPaymentType() {
        for (PaymentType type : paymentTypes)
            if (type.bonus)
                return type;

        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the fragment is resumed, so taximeter updates that
        // arrive while it is paused are not seen.
        app.getTaximeter().addTaximeterUpdateListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        app.getTaximeter().removeTaximeterUpdateListener(this);
    }

    @Override
    public void onTaximeterUpdate(Taximeter taximeter) {
        // A taximeter status of 1 closes the dialog, and isAdded keeps dismiss from running on a
        // fragment that is no longer attached.
        if (taximeter.getStatus() == 1 && isAdded()) {
            dismiss();
        }
    }

    /**
     * The other taximeter events are ignored.
     */
    @Override
    public void onStatusChanged(int status) {}

    @Override
    public void onTariffChanged(Tariff tariff) {}

    @Override
    public void onTariffZoneChanged(TariffZone zone) {}

    @Override
    public void onIdleChanged(boolean idle) {

    }
}
