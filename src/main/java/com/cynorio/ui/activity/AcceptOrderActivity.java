/*
 * Shows an incoming order full screen, even over the lock screen, and lets the driver accept it,
 * pick a delivery time, reject it or call the dispatcher. onCreate reads the order id and starts a
 * loader, and onLoadFinished fills the views, builds delivery-time buttons, requests the road
 * distance to the client and, if enabled, a static map image. Accepting sends a packet class
 * chosen by the order's source, and rejecting an ordinary order deletes its row and sends a cancel
 * packet. The nested runner counts down on a timer, plays a sound, shows a notification and posts
 * tick events that this screen uses to label the reject button and to close itself at zero. finish
 * posts a FinishEvent that stops the runner for the same order.
 */
package com.cynorio.ui.activity;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.activeandroid.query.Select;
import com.squareup.picasso.Picasso;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.DeliveryTime;
import com.cynorio.db.Order;
import com.cynorio.db.StaticMaps;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.RoadToClientRequest;
import com.cynorio.notification.SoundManager;
import com.cynorio.service.MainService;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.handler.OrderHandler;
import com.cynorio.socket.packet.AbstractAcceptOrderPacket;
import com.cynorio.socket.packet.AcceptExchangeOrderPacket;
import com.cynorio.socket.packet.AcceptMultiTaxiOrderPacket;
import com.cynorio.socket.packet.AcceptOrderPacket;
import com.cynorio.socket.packet.AcceptRbtOrderPacket;
import com.cynorio.socket.packet.AcceptUpUpOrderPacket;
import com.cynorio.socket.packet.AddTariffPacket;
import com.cynorio.socket.packet.CallToDispatcherPacket;
import com.cynorio.socket.packet.CancelOrderPacket;
import com.cynorio.ui.fragment.dialog.AlertDialogFragment;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.ui.view.OrderView;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Format;
import com.cynorio.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import org.osmdroid.bonuspack.routing.Road;

/**
 * Acts as the loader callback for the single-order query and as the response listener for the
 * road-to-client request.
 */
public class AcceptOrderActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<List<Order>>,
        HttpRequest.OnResponseListener<Road> {
    /**
     * Intent extra key for the order id; both start and the runner's notification intent store a
     * long under it.
     */
    public static final String    EXTRA_ID = "id_extra";
    private BaseActivity          activity;
    private static final int      LOADER_ORDER = 2021;
    private OrderView             orderView;
    private TextView              distanceToClientTextView;
    private TextView              timeToClientTextView;
    private ImageView             mapImageView;
    private View                  mapInfoView;
    private ImageButton           callToDispatcherButton;
    private TextView              acceptButton;
    private TextView              rejectButton;
    private long                  orderId;
    private Order                 order;
    /**
     * Server index passed to each RoadToClientRequest; onException replaces it with the value from
     * endlessUpdateServerIndex before retrying.
     */
    private int                   index = 0;
    /**
     * Read once in onCreate; when false, loadMap is never called.
     */
    private boolean               showMap;
    /**
     * Latest road request, kept so its listener can be detached when a new request replaces it or
     * when the activity stops.
     */
    private RoadToClientRequest   roadToClientRequest;
    /**
     * Looked up by order source in sendAcceptOrderPacket; each class is built reflectively, so it
     * needs a public constructor taking (Integer, Integer).
     */
    private final Map<Order.Source, Class<? extends AbstractAcceptOrderPacket>> acceptPackets = new HashMap<>();
    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context rather than from an activity.
     */
    public static void start(App app, long orderId) {
        Intent intent = new Intent(app, AcceptOrderActivity.class);
        intent.putExtra(EXTRA_ID, orderId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    /**
     * Registers one accept packet class for each of the five order sources handled here.
     */
    public AcceptOrderActivity() {
        acceptPackets.put(Order.Source.OWN, AcceptOrderPacket.class);
        acceptPackets.put(Order.Source.UPUP, AcceptUpUpOrderPacket.class);
        acceptPackets.put(Order.Source.MULTI_TAXI, AcceptMultiTaxiOrderPacket.class);
        acceptPackets.put(Order.Source.RBT, AcceptRbtOrderPacket.class);
        acceptPackets.put(Order.Source.EXCHANGE, AcceptExchangeOrderPacket.class);
    }

    /**
     * deliveryTime is -1 from the plain accept button, otherwise the minutes of the chosen
     * DeliveryTime. The tariff packet goes out right after the accept packet.
     */
    private void sendAcceptOrderPacket(Order order, Integer deliveryTime) {
        try {
            // A source with no entry makes get return null, so the chain throws; the catch below
            // prints it and no packet is sent.
            AbstractAcceptOrderPacket packet = acceptPackets.get(order.source)
                    .getConstructor(Integer.class, Integer.class)
                    .newInstance(order.orderId, deliveryTime);

            app.getClient().send(packet);
            app.getClient().send(new AddTariffPacket());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With confirmation enabled, sending and finishing happen only on the positive button; the
     * negative button does nothing, so the screen stays open. Otherwise both happen at once.
     */
    public void acceptOrder(final Order order, final Integer deliveryTime) {
        if (app.getPreferences().isAcceptOrderConfirmRequired()) {
            AlertDialogFragment dialog = AlertDialogFragment.newInstance();
            dialog.setMessage(getString(R.string.are_you_shure));
            dialog.setPositiveButtonClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendAcceptOrderPacket(order, deliveryTime);
                    finish();
                }
            });
            dialog.setNegativeButtonClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialog.show(this);
        } else {
            sendAcceptOrderPacket(order, deliveryTime);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android 8.1 and later the activity methods replace the deprecated window flags; only
        // the older branch also keeps the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager)
                    getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            this.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Window features must be requested before setContentView.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_accept_order);
        // Kept so the anonymous click listener below can pass the activity to dialog.show, where
        // this would mean the listener.
        activity = this;
        orderView = findViewById(R.id.orderView);
        distanceToClientTextView = findViewById(R.id.order_textView_distance_to_client);
        timeToClientTextView = findViewById(R.id.order_textView_time_to_client);
        mapImageView = findViewById(R.id.order_imageView_map);
        mapInfoView = findViewById(R.id.order_layout_map_info);
        callToDispatcherButton = findViewById(R.id.order_button_call_to_dispatcher);
        callToDispatcherButton.setOnClickListener(callToDispatcherClickListener);

        acceptButton = findViewById(R.id.order_button_accept);
        acceptButton.setOnClickListener(acceptButtonClickListener);
        rejectButton = findViewById(R.id.order_button_reject);
        rejectButton.setOnClickListener(rejectButtonClickListener);
        // The extra may have been stored as an int rather than a long. Reading it as a long then
        // returns the default, so the int value is passed as that default. When the extra is
        // absent, the id is 0.
        try {
            orderId = getIntent().getLongExtra(EXTRA_ID, getIntent().getIntExtra(EXTRA_ID, 0));
        } catch (ClassCastException e) {
            e.printStackTrace();
            orderId = getIntent().getIntExtra(EXTRA_ID, 0);
        }
        // Map visibility is fixed here for the life of the screen.
        showMap = app.getPreferences().isAcceptOrderMapVisible();
        mapImageView.setVisibility(showMap ? View.VISIBLE : View.GONE);
        // The loader's result arrives in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(LOADER_ORDER, null, this);

    }

    @Override
    public void onStop() {
        // Only the listener is detached; the request is not cancelled, so a late response no
        // longer reaches this activity's views.
        super.onStop();
        if (roadToClientRequest != null)
            roadToClientRequest.setOnResponseListener(null);
    }

    @Override
    public void showConnecting(boolean show) {
        // Called with true, the screen closes; false is ignored.
        if (show) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        app.getPreferences().setBroadcastOrderNotificationIsActive(false);
        app.getEventBus().post(new FinishEvent(orderId));
    }

    @Override
    public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        // Matches rows by OrderId; onLoadFinished uses only the first row and finishes if there
        // are none.
        return new OrdersLoader(
                this,
                new Select()
                        .from(Order.class)
                        .where("OrderId = ?", orderId));
    }

    /**
     * Rounds dp times screen density, e.g. 64 dp at density 2.0 gives 128 px and at 1.5 gives 96
     * px.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * The last element is the largest time because the caller sorts ascending. Example with times
     * 5, 10, 20: an order 30 minutes away gives 25 > 30, false; one 20 minutes away gives 25 > 20,
     * true. Minutes are truncated, so 90 s ahead counts as 1, and a past order gives a negative
     * value, which is true whenever the list is non-empty.
     */
    private boolean isNeedAddDeliveryTimeButtons(List<DeliveryTime> list, Order order) {
        return list.size() > 0 && list.get(list.size()-1).time + 5 > (int) ((order.date.getTime() - new Date().getTime()) / DateUtils.MINUTE_IN_MILLIS);
    }

    private void initAcceptButtons() {
        // Sorting by time puts the largest time last for the check and shows the shortest times
        // first.
        List<DeliveryTime> list = new Select().from(DeliveryTime.class).orderBy("time").execute();
        boolean needAddTimes = isNeedAddDeliveryTimeButtons(list, order);
        if(needAddTimes) {
            // When delivery-time buttons are shown, they replace the plain accept button.
            acceptButton.setVisibility(View.GONE);
            LinearLayout linearLayout= findViewById(R.id.linearLayoutDeliveryTimeButtons);
            // Clears earlier buttons so repeated calls do not stack duplicates.
            linearLayout.removeAllViews();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(64), 2.13182080e+09f);
            for(int i = 0; i<list.size(); i++) {
                // Final copy so each button's listener sends its own time.
                final DeliveryTime deliveryTime = list.get(i);
                Button button = new Button(this);
                // A positive time is shown as a minute count; zero or a negative time gets the
                // calculate-on-the-roads label but is still sent as is.
                button.setText(deliveryTime.time>0?String.format(getString(R.string.min), deliveryTime.time):getString(R.string.calculate_on_the_roads));
                button.setTextColor(getResources().getColor(android.R.color.white));
                button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green));
                // The parsed color replaces the drawable set on the line above; Color.parseColor
                // throws IllegalArgumentException for a string it cannot parse.
                button.setBackgroundColor(Color.parseColor(deliveryTime.color));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (order != null) {
                            acceptOrder(order, deliveryTime.time);//TODO check if user click twice
                        } else {
                            Utils.makeToast(app, app.getString(R.string.order_not_found));
                            finish();
                        }
                    }
                });
                linearLayout.addView(button, lp);
            }
        } else {
            // No delivery-time choice here, so the plain accept button sends -1.
            acceptButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Order>> loader, List<Order> data) {
        // A missing or cancelled order closes the screen at once.
        if (data.isEmpty()) {
            finish();
        } else {
            this.order = data.get(0);
            if (order.status == Order.Status.CANCELED) {
                finish();
            } else {
                // Broadcast orders turn the reject button into a blue close button and mark the
                // broadcast notification active until finish clears it.
                if (order.kind == Order.Kind.BROADCAST) {
                    app.getPreferences().setBroadcastOrderNotificationIsActive(true);
                    rejectButton.setText(R.string.close);
                    rejectButton.setBackgroundResource(R.drawable.btn_blue);
                }
                // Rejecting is always allowed for broadcast orders; for others it depends on the
                // cancel preference.
                rejectButton.setEnabled(order.kind == Order.Kind.BROADCAST || app.getPreferences().isOrderCancelAllowed());
                // If reading order.type throws, for example when it is null, the call button is
                // hidden.
                try {
                    callToDispatcherButton.setVisibility(order.type.driverCanCallToDispatcher ? View.VISIBLE : View.GONE);
                } catch (Exception ex) {
                    callToDispatcherButton.setVisibility(View.GONE);
                }
                orderView.setOrder(order);
                initAcceptButtons();
                requestDriverOrderDistance(order);
                if(showMap)
                    loadMap(order);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Order>> loader) {}

    private void requestDriverOrderDistance(Order order) {
        // Distance and time stay hidden until a response with a positive distance arrives.
        mapInfoView.setVisibility(View.GONE);
        Location location = app.getLocationManager().getLastLocation();

        // Detaching the old listener means only the newest request can update the views.
        if(roadToClientRequest != null)
            roadToClientRequest.setOnResponseListener(null);

        roadToClientRequest = new RoadToClientRequest(app, index, location, order);
        roadToClientRequest.setOnResponseListener(this);
        app.getRequestManager().execute(roadToClientRequest);
    }

    /**
     * The URL needs the view's size, so loading waits for layout when the view is not yet
     * measured.
     */
    private void loadMap(final Order order) {
        final Picasso picasso = Picasso.with(app);
        // A zero sum means the view has no size yet.
        if (mapImageView.getWidth() + mapImageView.getHeight() > 0) {
            String mapUrl = buildMapUrl(order);
            picasso.load(mapUrl).placeholder(R.drawable.map_placeholder).into(mapImageView);
        } else {
            // Wait for layout so the image size is known
            mapImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed on the first callback so the image is requested only once.
                            mapImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            String mapUrl = buildMapUrl(order);
                            picasso.load(mapUrl).placeholder(R.drawable.map_placeholder).into(mapImageView);
                        }
                    });
        }
    }

    private String buildMapUrl(Order order) {
        List<StaticMaps> maps = StaticMaps.getStaticMaps();
        // Uses the host of the first static map entry; an empty list makes get(0) throw.
        StaticMaps staticMap = maps.get(0);
        final String host = staticMap.host;

        double width = mapImageView.getWidth();
        double height = mapImageView.getHeight();
        // Requests an image at 60% of the view size, e.g. a 1000x500 view asks for 600x300.
        width *= 0.6;
        height *= 0.6;

        // The map preference becomes a path segment: "OpenStreetMap" is shortened to "osm" and the
        // whole name lowercased.
        String imageFormat = app.getPreferences().getMap().replace("OpenStreetMap", "osm")
                .toLowerCase();

        // point0 is written as longitude then latitude.
        return host + imageFormat
                + "?point0=" + order.lng + "," + order.lat
                + "&width=" + (int) width
                + "&height=" + (int) height;
    }

    @Override
    public void onResponse(Road road) {

        if (road != null) {
            final double distance = road.mLength;
            // Integer division truncates, e.g. 630 / 60 gives 10.
            final int time = (int) (road.mDuration / 60);

            if (distance > 0) {
                distanceToClientTextView.setText(Format.formatDouble(distance, getString(R.string.distance_unit)));
                // The shown time is the truncated value scaled by 1.8, so 10 is shown as 18.
                timeToClientTextView.setText(Format.formatDouble(time * 1.8,
                        getString(R.string.minute_min)));
                mapInfoView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onException(Exception e) {
        index = roadToClientRequest.endlessUpdateServerIndex(index);
        requestDriverOrderDistance(order);
    }

    /**
     * One run is one tick. The counter starts at acceptTimeout and is posted, then decremented, on
     * each run; with a timeout of 3 the ticks carry 3, 2, 1, 0. After the 0 tick a non-broadcast
     * order is deleted and cancelled, while a broadcast order keeps ticking below zero until
     * something cancels the task. The constructors register it on the event bus and cancel
     * unregisters it.
     */
    public static class AcceptOrderActivityRunner extends TimerTask {

        /**
         * Also the notification tag; with the order id as notification id, cancel removes only
         * this order's notification.
         */
        private final static String TAG = AcceptOrderActivityRunner.class.getSimpleName();
        private final int acceptTimeout;
        private final NotificationManager notificationManager;
        private final SoundManager soundManager;
        private Order order;
        private int counter;
        private App app;

        /**
         * Takes the timeout from preferences; the other constructor takes it as an argument.
         */
        public AcceptOrderActivityRunner(App app, Order order) {
            this.app = app;
            this.order = order;
            notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            this.soundManager = app.getSoundManager();
            this.acceptTimeout = app.getPreferences().getApplyOrderTimeout();
            counter = acceptTimeout;
            app.getEventBus().register(this);
        }

        public AcceptOrderActivityRunner(App app, Order order, int acceptTimeout) {
            this.app = app;
            this.order = order;
            notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            this.soundManager = app.getSoundManager();
            this.acceptTimeout = acceptTimeout;
            counter = acceptTimeout;
            app.getEventBus().register(this);
        }

        public int getCounter() {
            return counter;
        }

        public void onEvent(MainService.StopEvent event) {
            cancel();
        }

        public void onEvent(SocketEvents.ConnectionStateEvent event) {
            // Any connection state change stops the countdown, whatever the new state is.
            cancel();
        }

        @Override
        public boolean cancel() {
            app.getEventBus().unregister(this);
            notificationManager.cancel(TAG, order.orderId);
            soundManager.stop();
            counter = 0;
            return super.cancel();
        }

        @Override
        public void run() {
            // True only on the first run, since the counter starts at acceptTimeout and only
            // decreases.
            if (counter == acceptTimeout) {
                playSound();
                showNotification(order);
            }

            // Post-decrement posts the value before subtracting, so the last tick posted for a
            // non-broadcast order carries 0.
            app.getEventBus().post(
                    new OrderHandler.OrderRejectTickEvent(order.orderId, counter--));

            // Reached right after the 0 tick; by then that tick has also made the activity close
            // itself.
            if ((counter == -1) && (order.kind != Order.Kind.BROADCAST)) {
                order.delete();
                // This timeout cancel uses -2, while a manual rejection sends -1.
                app.getClient().send(new CancelOrderPacket(order.orderId, (byte) -2));
                cancel();
            }
        }

        public void onEvent(AcceptOrderActivity.FinishEvent event) {
            // Stops only the runner whose order matches the closed screen.
            if (event.getOrderId() == order.orderId)
                cancel();
        }

        private void playSound() {
            soundManager.playPersonalOrderSound();
        }

        private void showNotification(Order order) {
            // Android 8.0 and later need a channel before a notification can be posted on it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String notificationChannelID = "TxOrderNotificationChannelID";
                String notificationChannelName = "TxOrderNotificationChannel";

                NotificationChannel notificationChannel =
                        new NotificationChannel(
                                notificationChannelID,
                                notificationChannelName,
                                NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                notificationManager.createNotificationChannel(notificationChannel);
            }
            String contentText = order.address;
            Intent intent = new Intent(app, AcceptOrderActivity.class);
            intent.putExtra(AcceptOrderActivity.EXTRA_ID, order.orderId);
            // SINGLE_TOP reuses an instance already on top of the task instead of stacking a new
            // one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

            PendingIntent pendingIntent;
            // Android 12 and later require each PendingIntent to state its mutability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // All orders share request code 0 and the same intent target, so UPDATE_CURRENT
                // gives each new notification's PendingIntent the latest order id extra.
                pendingIntent = PendingIntent.getActivity(app, 0, intent,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The channel id must match the one created above.
            Notification notification = new NotificationCompat.Builder(app, "TxOrderNotificationChannelID")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(app.getString(R.string.order))
                    .setTicker(contentText)
                    .setContentText(contentText)
                    .setSubText(app.getPreferences().getCompany().name)
                    .setWhen(order.date.getTime())
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setContentIntent(pendingIntent)
                    .setFullScreenIntent(pendingIntent, true)
                    .setSilent(true)
                    .build();

            notificationManager.notify(TAG, order.orderId, notification);
        }
    }

    /**
     * Posted by finish; it carries the order id so only the matching runner cancels.
     */
    public static class FinishEvent {
        private long orderId;

        public FinishEvent(long orderId) {
            this.orderId = orderId;
        }

        public long getOrderId() {
            return orderId;
        }
    }

    /**
     * Tick handler; ticks for other orders are ignored.
     */
    public void onEventMainThread(OrderHandler.OrderRejectTickEvent event) {
        if (event.getOrderId() != orderId)
            return;

        // Shows the countdown in the button label, e.g. the reject or close text followed by
        // "(5)".
        rejectButton.setText(String.format(Locale.ENGLISH,"%s(%d)",
                getString(order.kind == Order.Kind.BROADCAST ? R.string.close : R.string.reject),
                event.getCounter()));
        // The isFinishing check keeps later ticks from calling finish again.
        if ((event.getCounter() <= 0) && (!isFinishing()))
            finish();
    }

    @Override
    public void onBackPressed() {
        // Back works only for broadcast orders; for others, and before the order loads, it is
        // ignored.
        if(order != null && order.kind == Order.Kind.BROADCAST) {
            super.onBackPressed();
        }
    }

    private final ViewOnClickListener callToDispatcherClickListener =
            new ViewOnClickListener() {
                @Override
                public void onViewClick(View view) {
                    if (order != null) {
                        app.getClient().send(new CallToDispatcherPacket(order.orderId));
                    } else {
                        // The toast uses the parent activity as its context.
                        Utils.makeToast(getParent(), getString(R.string.action_not_allowed));
                    }
                }
            };

    private final ViewOnClickListener acceptButtonClickListener =
            new ViewOnClickListener() {
                @Override
                public void onViewClick(View view) {
                    // Stops the alert sound before any confirmation dialog appears.
                    app.getSoundManager().stop();
                    if (order != null) {
                        // -1 means no delivery time was chosen.
                        acceptOrder(order, -1);//TODO check if user click twice
                    } else {
                        Utils.makeToast(app, app.getString(R.string.order_not_found));
                        finish();
                    }
                }
            };

    private final ViewOnClickListener rejectButtonClickListener =
            new ViewOnClickListener() {
                @Override
                public void onViewClick(View view) {
                    app.getSoundManager().stop();
                    if (order == null) {
                        Utils.makeToast(app, app.getString(R.string.order_not_found));
                        finish();
                    } else {
                        //reject order
                        if (order.kind != Order.Kind.NONE) {
                            finish();
                        } else {
                            if (app.getPreferences().isDeclineOrderConfirmRequired()) {
                                final AlertDialogFragment dialog =
                                        AlertDialogFragment.newInstance();
                                // Not cancelable, so the driver must choose a button.
                                dialog.setCancelable(false);
                                dialog.setMessage(getString(R.string.are_you_shure));
                                dialog.setPositiveButtonClickListener(
                                        (dialogInterface, which) -> {
                                            //reject order
                                            order.delete();
                                            app.getClient().send(new CancelOrderPacket(order.orderId, (byte) -1));
                                            finish();
                                        });
                                dialog.setNegativeButtonClickListener(
                                        (dialogInterface, which) -> dialog.dismiss());
                                dialog.show(activity);
                            } else {
                                //reject order
                                order.delete();
                                app.getClient().send(new CancelOrderPacket(order.orderId, (byte) -1));
                                finish();
                            }
                        }
                    }
                }
            };
}
