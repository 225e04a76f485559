/*
 * Shows one order to the driver as a tabbed screen (details, map, an optional taximeter tab and
 * web-app tabs) with toolbar buttons that move the order through its states. The order is read
 * from the local database by a loader keyed on the id from the saved state or intent. Each
 * delivery replaces the held order, finishes the screen when the order is cancelled, done or
 * missing, adds the taximeter tab when needed and recomputes the visible buttons through
 * updateButtons. State buttons are wrapped so orders from external sources open an outside driver
 * app; other orders send an OrderStatePacket through the app client, either directly or after a
 * confirmation dialog. Further loaders keep the order's selected extras for the extras editor and
 * supply the web-app tabs and bottom-sheet menu entries.
 */
package com.cynorio.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Address;
import com.cynorio.db.CarExtra;
import com.cynorio.db.DriverExtra;
import com.cynorio.db.Order;
import com.cynorio.db.WebApp;
import com.cynorio.order.OrderHelper;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.packet.CallToClientPacket;
import com.cynorio.socket.packet.CallToDispatcherPacket;
import com.cynorio.socket.packet.CancelOrderPacket;
import com.cynorio.socket.packet.GetAvailableExtrasPacket;
import com.cynorio.socket.packet.OrderStatePacket;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.ui.adapter.TabsAdapter;
import com.cynorio.ui.fragment.OrderDetailsFragment;
import com.cynorio.ui.fragment.OrderMapFragment;
import com.cynorio.ui.fragment.TaximeterFragment;
import com.cynorio.ui.fragment.WebAppFragment;
import com.cynorio.ui.fragment.dialog.AddressesDialogFragment;
import com.cynorio.ui.fragment.dialog.CancelOrderDialogFragment;
import com.cynorio.ui.fragment.dialog.ConfirmOrderStateDialogFragment;
import com.cynorio.ui.fragment.dialog.ReceiptDialogFragment;
import com.cynorio.ui.fragment.dialog.SendMessageDialogFragment;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.ui.menu.AddClientInfoMenu;
import com.cynorio.ui.menu.EditOrderExtrasMenu;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Objects;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves as the callbacks for ORDER_LOADER itself; the extras, web-app tab and web-app menu
 * loaders each use their own callback object.
 */
public class OrderActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<List<Order>> {

    /**
     * Tab requested by the starting intent; with no saved state, only TAXIMETER_TAB_INDEX changes
     * the initial selection, and any other value leaves the first tab selected.
     */
    public static final String EXTRA_TAB = "extra_tab";
    public static final String EXTRA_ORDER_ID = "extra_order_id";
    /**
     * Fixed tab positions: onCreate adds order then map, and the taximeter tab is inserted at
     * position 2, ahead of any web-app tabs that the tab loader appends.
     */
    public static final int ORDER_TAB_INDEX = 0;
    public static final int MAP_TAB_INDEX = 1;
    public static final int TAXIMETER_TAB_INDEX = 2;

    private static final String TAG = "OrderActivity";
    private static final String TAB_STATE = "tab_state";
    /**
     * Each of the four loaders started by this activity needs its own id within the same
     * LoaderManager.
     */
    private static final int ORDER_LOADER = 201;
    private static final int LOADER_WEB_APP_TABS = 202;
    private static final int ORDER_EXTRAS_LOADER = 203;
    /**
     * Request code that onRequestPermissionsResult matches when the call-phone permission answer
     * comes back.
     */
    private static final int REQUEST_CALL_PHONE = 1000;
    private static final int LOADER_WEB_APP_MENU = 200;

    /**
     * Set to -1 when neither the saved state nor the intent carries an id; the loader query then
     * returns nothing and onLoadFinished finishes the screen.
     */
    private long orderId;
    private TabsAdapter tabsAdapter;
    /**
     * Latest order delivered by ORDER_LOADER. It is null until the first delivery, so the button
     * gate and updateButtons check it before use.
     */
    private Order order;
    private Button startPerformingButton, navigatorButton,
            arrivedButton, doneButton, takeClientButton, onRouteButton;
    private ImageButton menuButton;
    private ImageButton dangerButton;
    private ImageButton callToDispatcherButton;
    private ImageButton addClientButton;
    /**
     * Read once in onCreate; updateButtons uses it to show or hide the danger button.
     */
    private boolean showSosButton;

    /**
     * Refilled by the extras loader and handed to EditOrderExtrasMenu as the order's current
     * selection.
     */
    private ArrayList<CarExtra> selectedCarExtras = new ArrayList<>();
    private ArrayList<DriverExtra> selectedDriverExtras = new ArrayList<>();

    /**
     * Aliases of this, used by the anonymous listeners and loader callbacks below.
     */
    private final Context context = this;
    private final BaseActivity activity = this;
    /**
     * View ids of the bottom-sheet web-app rows, kept in the same order as webAppsMenu so an id's
     * position gives the entry to open.
     */
    private ArrayList<Integer> webAppsMenuIds = new ArrayList<>();

    /**
     * Allowed only while the stored current order id is negative; OrderHelper then decides whether
     * performing may start yet, and the refusal toast formats in the order's reminder time. Unlike
     * the other state buttons, the packet is sent directly, with no confirmation dialog.
     */
    private ViewOnClickListener startPerformingButtonClickListener =
            new ViewOnClickListener() {
                @Override
                public void onViewClick(View view) {
                    long currentOrderId = app.getPreferences()
                            .getCurrentOrderId();
                    if (currentOrderId < 0) {
                        if (OrderHelper.canStartPerforming(order)) {
                            app.getClient().send(new OrderStatePacket(order
                                    .orderId, OrderStatePacket.STATE_START_PERFORMING));
                        } else {
                            Utils.makeToast(activity,
                                    String.format(
                                            getString(R.string
                                                            .start_performing_not_allowed),
                                            order.getReminderTime())
                            );
                        }
                    } else {
                        Utils.makeToast(activity, getString(R.string
                                .action_not_allowed));
                    }
                }
            };
    /**
     * Refuses when OrderHelper reports the driver too far from the client. Otherwise it requests
     * ARRIVED, records the last known location as the arrival point and starts the after-arrival
     * distance check, which the on-route handler and the ON_ROUTE branch of onLoadFinished later
     * cancel.
     */
    private final ViewOnClickListener arrivedButtonClickListener =
            new ViewOnClickListener() {
                @Override
                public void onViewClick(View view) {
                    if (OrderHelper.isFarFromClient(app, order)) {
                        Utils.makeToast(activity, getString(R.string
                                .you_to_far_from_client));
                    } else {
                        setState(OrderStatePacket.STATE_ARRIVED,
                                arrivedButton.getText().toString());
                        // The arrival point is recorded even when setState only opened the
                        // confirmation dialog and no packet has been sent yet.
                        OrderHelper.setArrivedLocation(
                                app.getLocationManager().getLastLocation());
                        OrderHelper.runCheckDistanceAfterArrive(activity,
                                app, order);
                    }
                }
            };
    /**
     * The distance check runs only when the check-distance-on-route preference is enabled;
     * otherwise ON_ROUTE is requested right away.
     */
    private final ViewOnClickListener onRouteButtonClickListener =
            new ViewOnClickListener() {
                @Override
                public void onViewClick(View view) {
                    if (app.getPreferences().checkDistanceOnRoute()
                            && OrderHelper.isFarFromClient(app, order)) {
                        Utils.makeToast(activity, getString(R.string
                                .you_to_far_from_client));
                    } else {
                        setState(OrderStatePacket.STATE_ON_ROUTE,
                                onRouteButton.getText().toString());
                        // Stops the distance check begun when the driver arrived, because it has
                        // no purpose once the trip is under way.
                        OrderHelper.cancelCheckDistanceTimer();
                    }

                }
            };
    /**
     * Requests the same ON_ROUTE state as the on-route button but leaves the distance timer alone;
     * that timer is cancelled when the loader later delivers the order in ON_ROUTE.
     */
    private final ViewOnClickListener takeClientButtonClickListener =
            new ViewOnClickListener() {
                @Override
                public void onViewClick(View view) {
                    if (app.getPreferences().checkDistanceOnRoute()
                            && OrderHelper.isFarFromClient(app, order)) {
                        Utils.makeToast(activity,
                                getString(R.string.you_to_far_from_client));
                    } else {
                        setState(OrderStatePacket.STATE_ON_ROUTE,
                                takeClientButton.getText().toString());
                    }
                }
            };
    /**
     * Checks run in order, and each failure shows a toast and stops: first the driver must be near
     * the destination, then the trip must not be too short. Only after both pass is the order
     * completed.
     */
    private final ViewOnClickListener doneButtonClickListener =
            new ViewOnClickListener() {
                @Override
                public void onViewClick(View view) {
                    Location location = app.getLocationManager().getLastLocation();
                    if (OrderHelper.isFarFromDestination(app, location, order)) {
                        Utils.makeToast(app, app.getString(R.string
                                .you_to_far_from_destination));
                        return;
                    }
                    if (OrderHelper.isTravelToShort(app, order)) {
                        Utils.makeToast(app, app.getString(R.string
                                .travel_to_short));
                        return;
                    }
                    // With the taximeter in use, the receipt dialog is shown so the fare can be
                    // settled before completion; otherwise OrderHelper completes the order at
                    // once.
                    if (TaximeterHelper.isUseTaximeter(app, order)) {
                        ReceiptDialogFragment.show(OrderActivity.this);
                    } else {
                        OrderHelper.doneOrder(OrderActivity.this, order);
                    }

                    // Runs on both branches, so the done-order timer starts whether the receipt
                    // dialog opened or the order was completed directly; onDestroy cancels it.
                    OrderHelper.runDoneOrderTimer(app, OrderActivity.this);
                }
            };
    private ViewOnClickListener navigatorButtonClickListener
            = new ViewOnClickListener() {
        @Override
        public void onViewClick(View view) {
            openNavigator();
        }
    };
    /**
     * Replaced wholesale by the web-app menu loader; the bottom sheet reads it each time it is
     * built.
     */
    private List<WebApp> webAppsMenu = new ArrayList<>();
    private View.OnClickListener menuButtonClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showBottomSheetMenu();
        }
    };
    private ActionBar bar;
    /**
     * Tabs created from web apps, tracked so a reload can remove them and so tab-count checks can
     * subtract them to count only the fixed tabs.
     */
    private Set<ActionBar.Tab> webAppsTabs = new HashSet<>();
    /**
     * Callbacks for ORDER_EXTRAS_LOADER: the same single-order query as ORDER_LOADER but run
     * through OrdersLoader, used only to refresh the selected extras.
     */
    private LoaderManager.LoaderCallbacks<List<Order>> mOrderLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<List<Order>>() {


        @Override
        public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
            return new OrdersLoader(context, new Select()
                    .from(Order.class)
                    .where("Id = ?", orderId));
        }

        @Override
        public void onLoadFinished(Loader<List<Order>> loader, List<Order>
                data) {
            if (data != null && data.size() > 0) {
                Order order = data.get(0);
                // Clearing before addAll makes each delivery replace the selection rather than
                // append to it, while keeping the same list instances that were handed to the
                // extras editor.
                selectedCarExtras.clear();
                selectedDriverExtras.clear();
                selectedCarExtras.addAll(order.carExtras);
                selectedDriverExtras.addAll(order.driverExtras);

            }
        }

        @Override
        public void onLoaderReset(Loader<List<Order>> loader) {

        }
    };

    /**
     * Placed in front of every order-state button: taps are ignored until an order is loaded,
     * orders from the three external sources open that source's driver app, and all other orders
     * go to the wrapped listener.
     */
    private static final class OrderStateButtonClickListener
            extends ViewOnClickListener {

        private ViewOnClickListener delegate;
        private OrderActivity activity;

        private OrderStateButtonClickListener(final OrderActivity activity,
                                              ViewOnClickListener
                                                      clickListener) {
            this.delegate = clickListener;
            this.activity = activity;
        }

        @Override
        public void onViewClick(final View view) {
            if (activity.order == null) {
                return;
            }
            switch (activity.order.source) {
                case YANDEX:
                    Utils.launchYandexTaximeter(activity);
                    break;
                case UBER:
                    Utils.launchUberDriver(activity);
                    break;
                case GETT:
                    Utils.launchGettDriver(activity);
                    break;
                default:
                    delegate.onViewClick(view);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(EXTRA_ORDER_ID, orderId);
        // Example: order, map, taximeter and two web tabs give 5 - 2 = 3 fixed tabs, so index 2 is
        // saved; with no taximeter, 4 - 2 = 2, so index 2 is a web tab and is not saved, and the
        // restored screen starts on the order tab.
        int tab = bar.getSelectedNavigationIndex();
        // Web app tabs are added later by a loader, so only the order, map and taximeter tabs
        // are kept.
        if (tab <= MAP_TAB_INDEX || (tab == TAXIMETER_TAB_INDEX
                && bar.getNavigationItemCount() - webAppsTabs.size() > 2)) {
            outState.putInt(TAB_STATE, tab);
        }
    }


    /**
     * Query for ORDER_LOADER: the order row whose Id equals orderId, expected to yield at most one
     * element.
     */
    @Override
    public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        return new ModelLoader<>(this, new Select()
                .from(Order.class)
                .where("Id = ?", orderId));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reapplies state from preferences, such as the danger icon, each time the screen becomes
        // visible.
        updateButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the distance-check and done-order timers that this screen's handlers and loader
        // may have started.
        OrderHelper.cancelCheckDistanceTimer();
        OrderHelper.cancelDoneOrderTimer();
    }

    /**
     * Opens the extras editor with the current selection kept by the extras loader and the
     * available car and driver extras carried by the event. The sticky event is then removed so it
     * is not delivered again on a later subscription.
     */
    public void onEventMainThread(SocketEvents.GetExtrasEvent event) {
        EditOrderExtrasMenu editOrderExtrasMenu = new
                EditOrderExtrasMenu(this, app, order, selectedCarExtras,
                selectedDriverExtras, event.list.carExtras,
                event.list.driverExtras);
        editOrderExtrasMenu.show();

        app.getEventBus().removeStickyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        switch (requestCode) {
            case REQUEST_CALL_PHONE: {
                // On a grant nothing more happens here, and the driver taps the call item again.
                // On a denial a toast explains the need; if the system no longer shows a
                // rationale, the app settings screen is opened so the permission can be granted
                // there.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Utils.makeToast(this,
                            getString(R.string.call_phone_permission_required));
                    boolean showRationale =
                            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE);
                    if (!showRationale) {
                        Utils.launchAppSettings(activity);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order);
        showSosButton = app.getPreferences().showSosButton();

        // A restored id takes precedence over the intent, so recreation keeps showing the same
        // order.
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getLong(EXTRA_ORDER_ID, -1);
        } else {
            orderId = getIntent().getLongExtra(EXTRA_ORDER_ID, -1);
        }

        ViewPager mViewPager = findViewById(R.id.order_viewPager);

        dangerButton = findViewById(R.id.toolbar_button_danger);
        dangerButton.setOnClickListener(dangerButtonClickListener);
        callToDispatcherButton = findViewById(R.id
                .order_button_call_to_dispatcher);
        // Asks for a dispatcher call for this order; before the order has loaded, only a
        // not-allowed toast is shown.
        callToDispatcherButton.setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View view) {
                if (order != null) {
                    app.getClient().send(new CallToDispatcherPacket(order.orderId));
                } else {
                    Utils.makeToast(OrderActivity.this, getString(R.string.action_not_allowed));
                }
            }
        });
        addClientButton = findViewById(R.id.toolbar_button_client_info);
        addClientButton.setOnClickListener(new ViewOnClickListener() {
            @Override
            public void onViewClick(View view) {
                AddClientInfoMenu menu = new AddClientInfoMenu(activity, app, order.orderId);
                menu.show();
            }
        });
        // Each state button gets its specific listener wrapped in OrderStateButtonClickListener,
        // so external-source orders and the not-yet-loaded case are handled in one place.
        startPerformingButton =
                findViewById(R.id.toolbar_button_start_performing);
        startPerformingButton.setOnClickListener(new
                OrderStateButtonClickListener(this,
                startPerformingButtonClickListener));
        arrivedButton = findViewById(R.id.toolbar_button_arrived);
        arrivedButton.setOnClickListener(new
                OrderStateButtonClickListener(this,
                arrivedButtonClickListener));
        onRouteButton = findViewById(R.id.toolbar_button_on_route);
        onRouteButton.setOnClickListener(new
                OrderStateButtonClickListener(this,
                onRouteButtonClickListener));
        takeClientButton = findViewById(R.id.toolbar_button_take_client);
        takeClientButton.setOnClickListener(new
                OrderStateButtonClickListener(this,
                takeClientButtonClickListener));
        doneButton = findViewById(R.id.toolbar_button_done);
        doneButton.setOnClickListener(new
                OrderStateButtonClickListener(this,
                doneButtonClickListener));

        navigatorButton = findViewById(R.id.toolbar_button_navigator);
        navigatorButton.setOnClickListener(navigatorButtonClickListener);

        menuButton = findViewById(R.id.toolbar_button_menu);
        menuButton.setOnClickListener(menuButtonClickListener);

        bar = getSupportActionBar();
        // Tab navigation mode is required for the TabsAdapter tabs below, and the title and home
        // are hidden so the tabs take the bar.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowHomeEnabled(false);

        // After every tab switch the buttons are recomputed, because the navigator button is
        // visible only on the map tab.
        tabsAdapter = new TabsAdapter(this, mViewPager) {
            @Override
            public void onTabSelected(ActionBar.Tab tab,
                                      FragmentTransaction ft) {
                super.onTabSelected(tab, ft);
                updateButtons();
            }
        };
        // The same arguments bundle, holding only the order id, is given to the details and map
        // fragments.
        Bundle arguments = new Bundle();
        arguments.putLong(EXTRA_ORDER_ID, orderId);
        tabsAdapter.addTab(bar.newTab().setText
                        (getString(R.string.order)),
                OrderDetailsFragment.class,
                arguments);
        tabsAdapter.addTab(bar.newTab().setText
                        (getString(R.string.map)),
                OrderMapFragment.class,
                arguments);

        // The saved tab is at most 2 (see onSaveInstanceState). With only order and map present,
        // the count is 2, so tab 2 > 1 adds the taximeter tab before it is selected.
        if (savedInstanceState != null) {
            int tab = savedInstanceState.getInt(TAB_STATE, ORDER_TAB_INDEX);
            if (tab > bar.getNavigationItemCount() - 1) {
                addTaximeterTab();
            }
            bar.setSelectedNavigationItem(tab);
        } else {
            int tab = getIntent().getIntExtra(EXTRA_TAB, ORDER_TAB_INDEX);
            if (tab == TAXIMETER_TAB_INDEX) {
                addTaximeterTab();
                bar.setSelectedNavigationItem(TAXIMETER_TAB_INDEX);
            }
        }

        // Web-app tabs are loaded after the taximeter tab may have been inserted, so they follow
        // it.
        addWebAppsTabs(bar, tabsAdapter);

        // The order loader starts after every view and tab exists, because its callbacks read them
        // through updateButtons and addTaximeterTab.
        getSupportLoaderManager().initLoader(ORDER_LOADER, null, this);
        getSupportLoaderManager().initLoader(ORDER_EXTRAS_LOADER,
                null, mOrderLoaderCallbacks);

        loadWebAppsMenu();
    }

    /**
     * Example: order, map and two web tabs give 4 - 2 - 1 = 1, and 2 > 1 adds the tab at position
     * 2; once it exists, 5 - 2 - 1 = 2 and 2 > 2 is false. Called from onCreate and from each
     * order delivery while the taximeter is in use.
     */
    public void addTaximeterTab() {
        // The taximeter tab lands at TAXIMETER_TAB_INDEX, before any web app tabs, so it is only
        // added while the bar has at most two other tabs (order and map). Repeated calls add
        // nothing once it exists.
        if (2 > bar.getNavigationItemCount() - webAppsTabs.size() - 1) {
            tabsAdapter.addTab(bar.newTab().setText
                            (getString(R.string.taximeter)),
                    TaximeterFragment.class,
                    null, TAXIMETER_TAB_INDEX);
        }
    }

    /**
     * On each delivery the previous web-app tabs are removed and one tab is appended per ORDER_TAB
     * web app, with the web app's url passed in the fragment arguments.
     */
    private void addWebAppsTabs(final ActionBar bar,
                                final TabsAdapter tabsAdapter) {
        getSupportLoaderManager().initLoader(LOADER_WEB_APP_TABS, null,
                new LoaderManager.LoaderCallbacks<List<WebApp>>() {
            @Override
            public Loader<List<WebApp>> onCreateLoader(int id, Bundle args) {
                return new ModelLoader<>(OrderActivity.this,
                        WebApp.getByTypeQuery(
                        WebApp.Type.ORDER_TAB));
            }

            @Override
            public void onLoadFinished(Loader<List<WebApp>> loader,
                                       List<WebApp> data) {
                // Removing the old tabs first stops a reload from duplicating them, and the set is
                // emptied so it tracks only the new ones.
                for (ActionBar.Tab tab : webAppsTabs) {
                    tabsAdapter.removeTab(tab);
                }
                webAppsTabs.clear();
                for (WebApp webApp : data) {
                    addTab(webApp);
                }
            }

            public void addTab(WebApp webApp) {
                ActionBar.Tab tab = bar.newTab();
                Bundle extras = new Bundle();
                extras.putString("arg_url", webApp.url);
                webAppsTabs.add(tab);
                tabsAdapter.addTab(tab.setText(webApp.name),
                        WebAppFragment.class, extras);
            }

            @Override
            public void onLoaderReset(Loader<List<WebApp>> loader) {

            }
        });

    }

    /**
     * Loads the ORDER_MENU web apps into webAppsMenu; a sheet that is already open is not rebuilt,
     * so new entries appear when it is next opened.
     */
    private void loadWebAppsMenu() {
        getSupportLoaderManager().initLoader(LOADER_WEB_APP_MENU, null, new
                LoaderManager.LoaderCallbacks<List<WebApp>>() {
                    @Override
                    public Loader<List<WebApp>> onCreateLoader(int id,
                                                               Bundle args) {
                        return new ModelLoader<>(OrderActivity.this,
                                WebApp.getByTypeQuery(
                                WebApp.Type.ORDER_MENU));
                    }

                    @Override
                    public void onLoadFinished(Loader<List<WebApp>> loader,
                                               List<WebApp> data) {
                        webAppsMenu = data;
                    }

                    @Override
                    public void onLoaderReset(Loader<List<WebApp>> loader) {

                    }
                });
    }

    @Override
    public void onLoadFinished(Loader<List<Order>> loader, List<Order> data) {

        // Deliveries can still arrive after finish(); they are ignored so no tabs, toasts or
        // timers are started on a closing screen.
        if (isFinishing()) {
            return;
        }

        if (data != null && data.size() > 0) {
            Order newOrder = data.get(0);
            // Both flags stay false on the first delivery, when there is no previous order, so the
            // taximeter tab is forced into view only when a later update changes the status or
            // tariff.
            boolean isStatusChanged = this.order != null &&
                    newOrder.status != this.order.status;

            boolean isTariffChanged = this.order != null &&
                    !Objects.equals(
                            newOrder.tariff, this.order.tariff);
            this.order = newOrder;

            // Cancelled and done orders have nothing left to act on, so the screen closes.
            if (order.status == Order.Status.CANCELED ||
                    order.status == Order.Status.DONE) {
                finish();
            } else {
                if (TaximeterHelper.isUseTaximeter(app, order)) {
                    addTaximeterTab();
                    if (isStatusChanged || isTariffChanged) {
                        bar.setSelectedNavigationItem(TAXIMETER_TAB_INDEX);
                    }
                }

            }

            // Passes whether a bank card payment is still processing; the showPending override
            // shows the wait message in that case.
            showPending(order.bankCardPaymentState ==
                    Order.BankCardPaymentState.PROCESSING);
        } else {
            // The order row is missing. If preferences hold a current order, the screen is
            // reopened for that order; otherwise the driver sees not-found.
            finish();
            if (app.getPreferences().getCurrentOrderId() < 0) {
                Utils.makeToast(this, getString(R.string.order_not_found));
            } else {
                OrderActivity.start(this);
            }
        }

        // Every delivery in ARRIVED re-records the arrival point and reruns the distance check,
        // which also covers reopening the screen after arriving; the distance to the pickup point
        // is only logged.
        if (order != null && order.status == Order.Status.ARRIVED) {
            OrderHelper.setArrivedLocation(
                    app.getLocationManager().getLastLocation());
            OrderHelper.runCheckDistanceAfterArrive(activity, app, order);

            Location lastLocation = app.getLocationManager()
                    .getLastLocation();
            Location orderStartLocation = new Location("");
            orderStartLocation.setLatitude(order.lat);
            orderStartLocation.setLongitude(order.lng);

            if (lastLocation != null) {
                double meters = lastLocation.distanceTo(orderStartLocation);
                Log.d(TAG, "Distance from current location to order start: "
                        + meters + " meters.");
            }
        }

        // Every delivery in ON_ROUTE cancels the distance check, and the distance to the last
        // destination is logged when destinations and a location exist.
        if (order != null && order.status == Order.Status.ON_ROUTE) {
            OrderHelper.cancelCheckDistanceTimer();

            Location lastLocation = app.getLocationManager()
                    .getLastLocation();
            if (order.destinations != null && !order.destinations.isEmpty()) {
                Location orderEndLocation = new Location("");
                Address to = order.destinations.get(order.destinations.size() - 1);
                orderEndLocation.setLatitude(to.lat);
                orderEndLocation.setLongitude(to.lng);
                if (lastLocation != null) {
                    double meters = lastLocation.distanceTo(orderEndLocation);
                    Log.d(TAG, "Distance from current location to order finish: "
                            + meters + " meters.");
                }
            }
        }

        updateButtons();
    }

    @Override
    public void onLoaderReset(Loader<List<Order>> loader) {

    }


    @Override
    public void showPending(boolean pending) {
        if (order == null) {
            return;
        }
        if (order.bankCardPaymentState == Order.BankCardPaymentState.PROCESSING) {
            showProgressLayout(true, R.string.wait_for_bank_payment);
        } else {
            super.showPending(pending);
        }
    }

    /**
     * Recomputes every toolbar button from the current order, tab, preferences and order source;
     * it does nothing before the first order loads.
     */
    void updateButtons() {

        if (order == null) return;

        navigatorButton.setVisibility(bar.getSelectedNavigationIndex() ==
                MAP_TAB_INDEX ? View.VISIBLE : View.GONE);

        // Any exception, such as one raised while reading the order type, hides the button instead
        // of crashing.
        try {
            callToDispatcherButton.setVisibility(order.type.driverCanCallToDispatcher ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            callToDispatcherButton.setVisibility(View.GONE);
        }

        // The add-client button is shown only when the order has no phone number and its type lets
        // the driver send client info; an exception while reading either hides it.
        try {
            addClientButton.setVisibility(order.phoneNumber.isEmpty() && order.type.driverCanSendInfoAboutClient ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            addClientButton.setVisibility(View.GONE);
        }

        dangerButton.setVisibility(showSosButton ? View.VISIBLE : View.GONE);
        dangerButton.setImageResource(app.getPreferences().isInDanger() ? R
                .drawable.ic_action_danger_on : R.drawable
                .ic_action_danger_off);
        // Orders from external sources show only the start button, labelled with the source's
        // text, and return before the status switch.
        switch (order.source) {
            case YANDEX:
            case UBER:
            case GETT:
                startPerformingButton.setText(order.source.getStringRes());
                startPerformingButton.setVisibility(View.VISIBLE);
                arrivedButton.setVisibility(View.GONE);
                takeClientButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
                onRouteButton.setVisibility(View.GONE);
                return;
        }
        // One state button per status: ACCEPTED shows start; PERFORMING shows arrived and
        // take-client; ARRIVED shows take-client; ON_ROUTE shows done.
        switch (order.status) {
            case ACCEPTED:
                startPerformingButton.setVisibility(View.VISIBLE);
                arrivedButton.setVisibility(View.GONE);
                takeClientButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
                onRouteButton.setVisibility(View.GONE);
                break;
            case PERFORMING:
                startPerformingButton.setVisibility(View.GONE);
                arrivedButton.setVisibility(View.VISIBLE);
                takeClientButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
                onRouteButton.setVisibility(View.GONE);
                break;
            case ARRIVED:
                startPerformingButton.setVisibility(View.GONE);
                arrivedButton.setVisibility(View.GONE);
                takeClientButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
                onRouteButton.setVisibility(View.GONE);
                break;
            case ON_ROUTE:
                startPerformingButton.setVisibility(View.GONE);
                arrivedButton.setVisibility(View.GONE);
                takeClientButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
                onRouteButton.setVisibility(View.GONE);
                break;
            // Other statuses hide only the start and add-client buttons and leave the remaining
            // buttons as they were.
            default:
                startPerformingButton.setVisibility(View.GONE);
                addClientButton.setVisibility(View.GONE);
        }
    }

    /**
     * With confirm-actions enabled, the dialog receives the order id, target status and button
     * text; otherwise the packet is sent at once.
     */
    public void setState(byte status, String statusDescription) {
        if (app.getPreferences().isConfirmActions()) {
            ConfirmOrderStateDialogFragment.show(this, order.orderId,
                    status, statusDescription);
        } else {
            app.getClient().send(new OrderStatePacket(order.orderId, status));
        }
    }

    private void openNavigator() {
        // Passes the order's local model id, not orderId, to the addresses dialog.
        AddressesDialogFragment.show(this, order.getId());
    }

    /**
     * Builds a fresh bottom sheet each time it is opened; each item's visibility comes from the
     * order type's permissions, and each item dismisses the sheet after acting.
     */
    private void showBottomSheetMenu() {

        View view = getLayoutInflater()
                .inflate(R.layout.fragment_bottom_sheet_dialog_order, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(view);
        dialog.getBehavior().setPeekHeight(1500, true);

        LinearLayout rlChat = view.findViewById(
                R.id.order_sheet_item_send_message);
        LinearLayout rlSettings = view.findViewById(
                R.id.order_sheet_item_settings);
        LinearLayout rlReturn = view.findViewById(
                R.id.order_sheet_item_return_order);
        rlReturn.setVisibility(order.type != null &&
                order.type.driverCanReturn ? View.VISIBLE : View.GONE);
        LinearLayout rlCancel = view.findViewById(
                R.id.order_sheet_item_cancel_order);
        rlCancel.setVisibility(order.type != null &&
                order.type.driverCanCancel ? View.VISIBLE : View.GONE);
        LinearLayout rlEditExtras = view.findViewById(
                R.id.order_sheet_item_edit_order_extras);
        TextView itemEditOrderExtras = view.findViewById(
                R.id.item_edit_order_extras_text_view);

        // Editing extras needs a type and a tariff, a positive permission value and an ON_ROUTE
        // order; value 1 labels the item as adding extras and 2 as editing them.
        if (order.type != null && order.tariff != null && order.type.driverCanEditOrderExtras > 0 && order.status == Order.Status.ON_ROUTE) {
            rlEditExtras.setVisibility(View.VISIBLE);
            if (order.type.driverCanEditOrderExtras == 1) {
                itemEditOrderExtras.setText(R.string.add_order_extras);
            } else if (order.type.driverCanEditOrderExtras == 2) {
                itemEditOrderExtras.setText(R.string.edit_order_extras);
            }
        }
        LinearLayout rlCallToClient = view.findViewById(
                R.id.order_sheet_item_call_to_client);
        // callToClient selects the call mode: 1 asks the server to call, 2 dials from this phone,
        // and 0 or less hides the item.
        rlCallToClient.setVisibility(order.type != null &&
                order.type.callToClient > 0 ? View.VISIBLE : View.GONE);

        rlChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendMessageDialogFragment.show(OrderActivity.this);
                dialog.dismiss();
            }
        });

        rlSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(OrderActivity.this,
                        SettingsActivity.class), 1);
                dialog.dismiss();
            }
        });

        rlReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the return request straight away, without a confirmation dialog.
                app.getClient().send(new CancelOrderPacket(order.orderId,
                        (byte) -3));
                dialog.dismiss();
            }
        });

        rlCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CancelOrderDialogFragment.show(getSupportFragmentManager(),
                        order.orderId);
                dialog.dismiss();
            }
        });

        rlEditExtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only requests the available extras; the editor itself is opened by
                // onEventMainThread when a GetExtrasEvent arrives.
                app.getClient().send(new GetAvailableExtrasPacket(order
                        .orderId));
                dialog.dismiss();
            }
        });

        rlCallToClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (order.type.callToClient) {
                    case 1:
                        // the server places the call
                        app.getClient().send(new CallToClientPacket(order.orderId));
                        Utils.makeToast(app, getString(R.string.call_to_client_soon));
                        dialog.dismiss();
                        break;
                    case 2:
                        // the driver calls from this phone
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) &&
                                !TextUtils.isEmpty(order.phoneNumber)) {
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse(String.format("tel:%s", order.phoneNumber)));
                            if (ActivityCompat.checkSelfPermission(app, Manifest.permission.CALL_PHONE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(OrderActivity.this,
                                        new String[]{Manifest.permission.CALL_PHONE},
                                        REQUEST_CALL_PHONE);
                            } else {
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        } else {
                            Utils.makeToast(app, getString(R.string.phone_number_not_set));
                        }
                        break;
                }

            }
        });

        // Web-app rows are added last, so they appear under the fixed menu items.
        initWebAppsMenuItems(view);

        dialog.show();
    }

    /**
     * Opens the order stored as current in preferences.
     */
    public static void start(Context context) {
        start(context, ((App) context.getApplicationContext()).getPreferences()
                .getCurrentOrderId());
    }

    public static void start(Context context, long orderId) {
        Intent intent = new Intent(context, OrderActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        context.startActivity(intent);
    }

    /**
     * Rebuilds the web-app rows in the sheet, replacing the rows and ids from any earlier build.
     */
    private void initWebAppsMenuItems(View view) {
        if (webAppsMenu != null) {
            LinearLayout menuLayout = view.findViewById(R.id.hiddenWebAppLayout);
            menuLayout.removeAllViews();
            // Removing the list from itself empties it, so ids from an earlier sheet do not stay
            // in webAppsMenuIds.
            webAppsMenuIds.removeAll(webAppsMenuIds);
            for (int i = 0; i < webAppsMenu.size(); i++) {
                View menuItem = getLayoutInflater().inflate(R.layout.list_main_menu_item,
                        menuLayout, false);
                TextView name = menuItem.findViewById(R.id.menu_item_text_view);
                name.setText(webAppsMenu.get(i).name);
                // Ids are a fixed base plus the row index, so the k-th id in webAppsMenuIds
                // belongs to webAppsMenu entry k.
                menuItem.setId(2131296587 + i);
                webAppsMenuIds.add(menuItem.getId());
                menuLayout.addView(menuItem);
            }
        }
    }

    /**
     * Finds the clicked view's id among the ids assigned in initWebAppsMenuItems and opens the web
     * app at the same index.
     */
    public void onClickWebApp(final View v) {
        for (int i = 0; i < webAppsMenuIds.size(); i++) {
            if (v.getId() == webAppsMenuIds.get(i)) {
                WebAppActivity.start(OrderActivity.this, webAppsMenu.get(i).url);
            }
        }
    }
}
