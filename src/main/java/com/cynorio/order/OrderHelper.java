/*
 * Static helpers for a driver's order. They check distance and time against thresholds read from
 * preferences, where a threshold of zero or less turns the check off. They do the price arithmetic
 * for extras, discounts, markups, waiting time and rounding, with inverse forms for extras,
 * discounts and markups that recover the amount from a final price, and they build label text for
 * markups and discounts. Two static one-shot Timers keep state between calls: the done-order timer
 * later dismisses the price and receipt dialogs and may pause the taximeter, and the distance
 * timer polls how far the driver is from arrivedLocation and then asks whether to go on route.
 * Each run method cancels its earlier timer first, so at most one of each is pending, and
 * setArrivedLocation must run before the first distance check fires.
 */
package com.cynorio.order;

import android.app.Activity;
import android.content.res.Resources;
import android.location.Location;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffCarExtra;
import com.cynorio.db.TariffDriverExtra;
import com.cynorio.socket.packet.OrderStatePacket;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.fragment.dialog.BaseDialogFragment;
import com.cynorio.ui.fragment.dialog.OrderPriceDialogFragment;
import com.cynorio.ui.fragment.dialog.ReceiptDialogFragment;
import com.cynorio.utils.DistanceUtils;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OrderHelper {

    /**
     * Spot recorded on arrival; each distance check measures from it, and the dialog's No answer
     * moves it to the current location.
     */
    private static Location arrivedLocation;
    /**
     * Static, so a timer started from one screen is cancelled by the next run or cancel call from
     * any other.
     */
    private static Timer checkDistanceFromStartSpotTimer;
    private static Timer doneOrderTimer;

    private static final int ARRIVED = 0;

    /**
     * Always returns true; with a null activity it shows nothing.
     */
    public static boolean doneOrder(FragmentActivity activity, Order order){
        if (activity != null) {
            OrderPriceDialogFragment.show(order.getId(), activity);
        }

        return true;
    }

    public static boolean isFarFromDestination(App app, Location lastLocation, Order order) {
        int distance = app.getPreferences().getDoneStateDistance();
        // Example: with a threshold of 300 and the last destination 450 m away the result is true;
        // at 250 m it is false.
        if (distance <= 0) return false;

        List<Address> destinations = order.destinations();
        if (destinations.size() <= 0) return false;

        // The final stop is the last entry of destinations.
        Address address = destinations.get(destinations.size() - 1);
        double meters = DistanceUtils.getDistance(lastLocation, address);
        Log.d("OrderHelper", "Distance from current location to order finish: " + meters + " meters.");
        // A distance of zero or less counts as not far.
        if (meters <= 0) return false;

        return meters > distance;
    }

    public static boolean isTravelToShort(App app, Order order) {
        int needMinutes = app.getPreferences().getTravelMinTime();
        if(needMinutes <= 0) {
            return false;
        }

        if(order.onRouteDate == null) {
            return false;
        }

        // Time since the order went on route; with a minimum of 5 minutes and 3 elapsed the result
        // is true.
        long onRouteStateTime = System.currentTimeMillis() - order.onRouteDate.getTime();
        long minutes = TimeUtils.millisecondsToMinutes(onRouteStateTime);

        return minutes < needMinutes;
    }

    /**
     * True once the scheduled time falls before now plus the reminder minutes. With a 15-minute
     * reminder, an order at 12:20 can start from just after 12:05.
     */
    public static boolean canStartPerforming(Order order) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, order.getReminderTime());
        Date date = calendar.getTime();
        return order.date.getTime() < date.getTime();
    }

    public static boolean canCancelOrder(Order order) {
        return order != null && order.type != null && order.type.driverCanCancel ;
    }

    /**
     * Same rule as isFarFromDestination, but measured to the pickup address against the
     * arrived-state threshold, using the location manager's last fix.
     */
    public static boolean isFarFromClient(App app, Order order) {
        Address address = order.getAddress();
        int needDistance = app.getPreferences().getArrivedStateDistance();
        if(needDistance <= 0) {
            return false;
        }
        Location lastLocation = app.getLocationManager().getLastLocation();
        double meters = DistanceUtils.getDistance(lastLocation, address);
        if(meters <= 0) return false;
        return meters > needDistance;
    }

    /**
     * Each driver or car extra adds its fixed price plus its percent of the base price: base 100
     * with one extra of 10 and 5% gives 15.
     */
    public static double getExtrasPrice(Order order, Tariff tariff, double price) {
        double extrasPrice = 0;
        if(order != null && tariff != null) {
            for(TariffDriverExtra te: TariffDriverExtra.getTariffExtras(tariff.getId(), order.getId())) {
                extrasPrice += te.price + te.percent * price / 100;
            }
            for(TariffCarExtra te: TariffCarExtra.getTariffExtras(tariff.getId(), order.getId())) {
                extrasPrice += te.price + te.percent * price / 100;
            }
        }
        return extrasPrice;
    }
    /**
     * Inverts getExtrasPrice. It solves P = base + sum + base * percent / 100 for base and returns
     * P minus base: P 115, sum 10 and percent 5 give base 100 and a result of 15. A null order
     * gives 0, and a null tariff leaves sum and percent at 0, which also gives 0.
     */
    public static double getExtrasPriceFromPriceExtrasPrice(Order order, Tariff tariff, double price) {

        double sum = 0;
        double percent = 0;

        if(order != null && tariff != null) {
            for(TariffDriverExtra te: TariffDriverExtra.getTariffExtras(tariff.getId(), order.getId())) {
                sum += te.price;
                percent += te.percent;
            }
            for(TariffCarExtra te: TariffCarExtra.getTariffExtras(tariff.getId(), order.getId())) {
                sum += te.price;
                percent += te.percent;
            }
        }

        return price - (order!= null ? (price - sum) / (percent/100+1) : price);
    }


    /**
     * Percent of price plus the fixed sum: price 200 with 10% and 20 gives 40.
     */
    public static double getDiscountAmount(Order order, double price) {
        return order!= null ? (price * order.discountPercent / 100 + order.discountSum) : 0;
    }

    /**
     * Inverts getDiscountAmount by solving priceWithDiscount = base - base * percent / 100 - sum
     * for base, then returning base minus priceWithDiscount; a null order gives 0.
     */
    public static double getDiscountAmountFromPriceWithDiscount(Order order, double priceWithDiscount) {
        return order!= null ? ((priceWithDiscount + order.discountSum) / (1 - order.discountPercent / 100) - priceWithDiscount ) : 0;
    }

    /**
     * A stored waitTime above zero wins. Otherwise minutes are computed only for an ON_ROUTE order
     * that has a tariff and all three dates.
     */
    public static double getWaitTime(App app, Order order, Tariff tariff) {
        if(order == null) {
            return 0;
        }

        if(order.waitTime > 0) {
            return order.waitTime;
        }

        if(order.status != Order.Status.ON_ROUTE) {
            return 0;
        }
        if(tariff == null) {
            return 0;
        }

        if (order.onRouteDate == null || order.arrivedDate == null || order.date == null ) {
            return 0;
        }

        long waitStartTime;
        // Strategy 0 counts from arrival. Any other value counts from the later of arrival and the
        // scheduled time, so waiting before the booked time is not counted.
        if(app.getPreferences().getWaitTimeCalculationStrategy() == 0) {
            waitStartTime = order.arrivedDate.getTime();
        }
        else {
            waitStartTime = Math.max(order.arrivedDate.getTime(), order.date.getTime());
        }

        // Example: arrival 10:00, scheduled 10:05, on route 10:12 and 3 included minutes give 9
        // minutes under strategy 0 and 4 under the other strategy.
        long milliseconds = order.onRouteDate.getTime() - waitStartTime;
        double minutes = TimeUtils.secondsToMinutes((int) TimeUtils.millisecondsToSecconds(milliseconds));
        minutes -= (double) tariff.minPriceIncludesWaitMinutes;

        if (minutes > 0) {
            return minutes;
        }

        return 0;
    }

    public static double getPricePerWaitMinute(Tariff tariff) {
        return tariff != null ? tariff.pricePerWaitMinute : 0 ;
    }

    public static double getWaitPrice(App app, Order order, Tariff tariff) {
        return getWaitTime(app, order, tariff) * getPricePerWaitMinute(tariff);
    }

    /**
     * Rounds to a multiple of the preferred step: to the nearest one, or upward when round-up is
     * on. With step 5, 22 becomes 20 or 25, and 23 becomes 25 either way. The result then passes
     * through Format.formatDouble and back, so it keeps only that string's precision.
     */
    public static double roundPrice(App app, double price) {
        float roundPrice = app.getPreferences().getRoundPrice();
        if(!app.getPreferences().getRoundPriceUp()) {
            price = Math.round(price / roundPrice) * roundPrice;
        }
        else {
            price = Math.ceil(price / roundPrice) * roundPrice;
        }
        return Double.parseDouble(Format.formatDouble(price));
    }

    public static boolean maybeHasExternalTariff(Order order) {
        return (order.source == Order.Source.RBT
                || order.source == Order.Source.UPUP
                || order.source == Order.Source.EXCHANGE);
    }

    /**
     * Fixed amount plus the percent of price: price 200 with 10% and 50 gives 70.
     */
    public static double getMarkupAmount(Order order, double price) {
        return order!= null ? (order.markupAmount + price * order.markupPercent / 100) : 0;
    }

    /**
     * Inverts getMarkupAmount by solving priceWithMarkup = base + amount + base * percent / 100
     * for base, then returning priceWithMarkup minus base; a null order gives 0.
     */
    public static double getMarkupAmountFromPriceWithMarkup(Order order, double priceWithMarkup) {
        return priceWithMarkup - (order!= null ? ((priceWithMarkup - order.markupAmount) / (1 + order.markupPercent / 100)) : priceWithMarkup);
    }

    /**
     * Empty unless the markup preference is on. With 10% and 50 it reads "+10%", the localized
     * "and", then "+" and the amount formatted with the currency. A part of zero or less is left
     * out together with the joining word.
     */
    public static String getMarkupText(App app, Order order, String currency) {
        StringBuilder sb = new StringBuilder();
        if(app.getPreferences().showMarkup()) {
            if(order.markupPercent > 0) {
                sb.append("+");
                sb.append(Format.formatDouble(order.markupPercent));
                sb.append("%");
            }

            if(order.markupPercent > 0 && order.markupAmount > 0) {
                sb.append(" ");
                sb.append(app.getString(R.string.and));
                sb.append(" ");
            }

            if(order.markupAmount > 0) {
                sb.append("+");
                sb.append(Format.formatDouble(order.markupAmount, currency));
            }
        }

        return sb.toString();
    }

    /**
     * Same layout as getMarkupText, with the amount formatted without a currency.
     */
    public static String getMarkupTextWithoutCurrency(App app, Order order) {
        StringBuilder sb = new StringBuilder();
        if(app.getPreferences().showMarkup()) {
            if(order.markupPercent > 0) {
                sb.append("+");
                sb.append(Format.formatDouble(order.markupPercent));
                sb.append("%");
            }

            if(order.markupPercent > 0 && order.markupAmount > 0) {
                sb.append(" ");
                sb.append(app.getString(R.string.and));
                sb.append(" ");
            }

            if(order.markupAmount > 0) {
                sb.append("+");
                sb.append(Format.formatDouble(order.markupAmount));
            }
        }

        return sb.toString();
    }

    /**
     * Not gated by a preference; the percent gets no sign, while the fixed sum gets a leading
     * minus.
     */
    public static String getDiscountText(App app, Order order, String currency) {
        StringBuilder sb = new StringBuilder();
        if(order.discountPercent > 0) {
            sb.append(Format.formatDouble(order.discountPercent));
            sb.append("%");
        }

        if(order.discountPercent > 0 && order.discountSum > 0) {
            sb.append(" ");
            sb.append(app.getString(R.string.and));
            sb.append(" ");
        }

        if(order.discountSum > 0) {
            sb.append("-");
            sb.append(Format.formatDouble(order.discountSum, currency));
        }

        return sb.toString();
    }

    public static void runDoneOrderTimer(final App app, final BaseActivity activity) {
        Resources res = app.getResources();
        // The resource value is in seconds; zero or less leaves no timer once the earlier one is
        // cancelled.
        int interval = (int) (res.getInteger(R.integer.wait_for_done_order_time) * 1000L);
        cancelDoneOrderTimer();
        Log.d("OrderHelper", "Cancel previous check timer");
        if (interval > 0) {
            doneOrderTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Dialogs must be dismissed on the UI thread, so this block is posted there,
                    // and state-loss-tolerant dismissal lets it run after the activity has saved
                    // its state. The taximeter check below runs on the timer thread without
                    // waiting for it.
                    activity.runOnUiThread(() -> {
                        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                        for (Fragment fragment : fragments) {
                            if (fragment instanceof ReceiptDialogFragment || fragment instanceof OrderPriceDialogFragment) {
                                ((BaseDialogFragment) fragment).dismissAllowingStateLoss();
                            }
                        }
                    });

                    // The taximeter is paused only when its status is 3.
                    if (app.getTaximeter().getStatus() == 3) {
                        app.getTaximeter().pause(false);
                        Log.d("OrderHelper", "Finish check timer");
                    }
                }
            };
            doneOrderTimer.schedule(timerTask, interval);
            Log.d("OrderHelper", "Start check timer");
        }
    }

    public static void cancelDoneOrderTimer() {
        if (doneOrderTimer != null) {
            doneOrderTimer.cancel();
            doneOrderTimer = null;
        }
    }

    /**
     * Each run schedules a single task, and that task either reschedules by calling this method
     * again or shows the dialog. The resources give the distance in meters and the period in
     * seconds.
     */
    public static void runCheckDistanceAfterArrive(final Activity activity, final App app, final Order order) {
        Resources res = app.getResources();
        final int distance = res.getInteger(R.integer.distance_from_start_spot);
        int interval = (int) (res.getInteger(R.integer.distance_from_start_spot_check_period) * 1000L);
        cancelCheckDistanceTimer();
        if (distance > 0 && interval > 0) {
            checkDistanceFromStartSpotTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Needs a last location and an arrivedLocation already set through
                    // setArrivedLocation.
                    int realDistance = (int) app.getLocationManager().getLastLocation().distanceTo(arrivedLocation);
                    Log.d("OrderHelper", "Distance to arrived location: " + String.valueOf(realDistance));
                    // While the driver is still near the spot, or the order is no longer ARRIVED,
                    // the check restarts for ARRIVED or PERFORMING and ends for any other status.
                    // During PERFORMING it keeps polling but never shows the dialog.
                    if (realDistance < distance || order.status != Order.Status.ARRIVED) {
                        // Cancelling from inside the running task lets that task finish; the
                        // recursive call then creates a fresh Timer.
                        cancelCheckDistanceTimer();
                        if (order.status == Order.Status.ARRIVED || order.status == Order.Status.PERFORMING) {
                            runCheckDistanceAfterArrive(activity, app, order);
                        }
                    } else {
                        // The driver is now at least distance meters away while still ARRIVED; no
                        // further check is scheduled until the dialog is answered.
                        showStartOnRouteDialog(app, activity, order);
                    }
                }
            };
            checkDistanceFromStartSpotTimer.schedule(timerTask, interval);
            Log.d("OrderHelper", "Start check distance timer");
        }
    }

    public static void setArrivedLocation(Location location) {
        Log.d("OrderHelper", "Set arrived location: " + location.toString());
        arrivedLocation = location;
    }

    public static void cancelCheckDistanceTimer() {
        if (checkDistanceFromStartSpotTimer != null) {
            checkDistanceFromStartSpotTimer.cancel();
            checkDistanceFromStartSpotTimer = null;
        }
        Log.d("OrderHelper", "Cancel check distance timer");
    }

    /**
     * Called from the timer thread, so the dialog is built on the UI thread. It can't be closed
     * without an answer, and it is skipped if the activity is finishing.
     */
    private static void showStartOnRouteDialog(final App app, final Activity activity, final Order order) {
        if (!activity.isFinishing()) {
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(R.string.start_on_route_dialog_message)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        // The on-route state is sent when the driver confirms leaving the arrival
                        // spot.
                        app.getClient().send(new OrderStatePacket(order.orderId, OrderStatePacket.STATE_ON_ROUTE));
                        cancelCheckDistanceTimer();
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> {
                        // Moving the anchor to the current fix means the driver must go another
                        // distance meters from here before being asked again.
                        setArrivedLocation(app.getLocationManager().getLastLocation());
                        runCheckDistanceAfterArrive(activity, app, order);
                    })
                    .create()
                    .show());
        }
    }
}
