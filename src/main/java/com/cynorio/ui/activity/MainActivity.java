/*
 * Runs the main screen: a tab pager with an optional parkings tab, order tabs and web-app tabs
 * read from the database, and a final "My orders" tab, plus a toolbar and a bottom-sheet menu. Tab
 * building is a chain of loaders. The order-tab loader rebuilds the adapter and starts the web-app
 * tab loader, which appends its tabs and "My orders" and then starts the two order-count loaders.
 * The TabLayoutMediator calls setupTabs for each position, and setupTabs caches the counter text
 * views that the count loaders later write into. Preference changes, tab selection and EventBus
 * counter events refresh the toolbar buttons and the menu icon.
 */
package com.cynorio.ui.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager2.widget.ViewPager2;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.cynorio.R;
import com.cynorio.db.Driver;
import com.cynorio.db.DriverParking;
import com.cynorio.db.Order;
import com.cynorio.db.OrderTab;
import com.cynorio.db.WebApp;
import com.cynorio.news.NewsEvents;
import com.cynorio.socket.packet.BreakPacket;
import com.cynorio.socket.packet.OpenSessionPacket;
import com.cynorio.ui.activity.photocontrol.PhotoControlTasksListActivity;
import com.cynorio.ui.adapter.NewTabsAdapter;
import com.cynorio.ui.fragment.BroadcastOrdersFragment;
import com.cynorio.ui.fragment.ParkingsFragment;
import com.cynorio.ui.fragment.ReservedOrdersFragment;
import com.cynorio.ui.fragment.WebAppFragment;
import com.cynorio.ui.fragment.dialog.AlertDialogFragment;
import com.cynorio.ui.fragment.dialog.ConfirmCloseSessionDialogFragment;
import com.cynorio.ui.fragment.dialog.ConfirmExitDialogFragment;
import com.cynorio.ui.fragment.dialog.ConfirmIllegitimateOrderDialogFragment;
import com.cynorio.ui.fragment.dialog.ConfirmLeaveParkingDialogFragment;
import com.cynorio.ui.fragment.dialog.SendMessageDialogFragment;
import com.cynorio.ui.loader.WaitingLoaderCallbacks;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.UiUtils;
import com.cynorio.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One onClick serves both the toolbar buttons and the bottom-sheet items by switching on the view
 * id. The preference listener is active only between onStart and onStop.
 */
public class MainActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    /**
     * Bundle key for isNotificationReceived, so the menu-icon choice in initLayout survives
     * recreation.
     */
    private static final String NOTIFICATIONS_RECEIVED = "notifications_received";
    /**
     * Loader ids must differ within this activity, because initLoader reuses any loader that
     * already exists under the same id instead of creating a new one.
     */
    private static final int LOADER_DRIVERS = 101;
    private static final int LOADER_BROADCAST = 102;
    private static final int LOADER_RESERVED_ORDERS = 103;
    private static final int LOADER_ORDER_TABS = 105;
    private static final int LOADER_WEB_APP_TABS = 106;
    private static final int LOADER_WEB_APP_MENU = 107;
    /**
     * This is a pager position, and it holds the parkings tab only when isShowParkings is on. When
     * parkings are off, position 0 is the first order tab.
     */
    private static final int PARKINGS_TAB_INDEX = 0;
    /**
     * Used as a fragment id and a fragment argument, not as a position. setupTabs finds "My
     * orders" by the last position instead.
     */
    private static final int RESERVED_ORDERS_TAB_INDEX = 999;

    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private NewTabsAdapter tabsAdapter;
    private TextView driverParkingCount;
    /**
     * Counter view of the last tab ("My orders"), bound in setupTabs and written by the
     * reserved-orders loader.
     */
    private TextView mReservedOrdersCountTextView;
    /**
     * Stays 0 until the drivers loader finishes. That loader runs only when parkings are shown, so
     * the leave-parking button stays hidden otherwise.
     */
    private int driverParkingsCount;
    private Button sessionButton;
    /**
     * Captured before any greying so updateButtons can restore the original colors when the button
     * is enabled again.
     */
    private ColorStateList sessionButtonTextColors;
    private Button orderButton;
    private Button breakButton;
    private Button leaveParkingsButton;
    private ImageButton bannedButton;
    private ImageButton menuButton;
    private ImageButton dangerButton;
    private boolean showSosButton;
    private BottomSheetDialog dialog;
    /**
     * elapsedRealtime of the last session click that was acted on. It starts at 0, so the first
     * click after boot passes the one-second debounce.
     */
    private long lastClickTime;
    private LinearLayout mainLayout;
    /**
     * Animates 0 to 500 and drives the menu button's rotation in degrees while notification counts
     * are pending.
     */
    private ValueAnimator valueAnimator;
    /**
     * Set to true by either counter event. In initLayout it decides between the static
     * notification icon and the spinning button.
     */
    private boolean isNotificationReceived;
    /**
     * Holds the view ids of the web-app cards in the bottom sheet, in the same order as
     * webAppsMenu. Index i here maps to webAppsMenu.get(i) in onClickWebApp.
     */
    private final ArrayList<Integer> webAppsMenuIds = new ArrayList<>();
    private List<WebApp> webAppsMenu = new ArrayList<>();
    /**
     * Maps a fragment id to its tab counter view. setupTabs fills it for every position other than
     * the parkings tab and the last tab, so web-app tabs are entered under their webAppId too.
     */
    private final Map<Integer, TextView> mBroadcastCountViews = new HashMap<>();
    /**
     * Tabs before the web-app tabs: the parkings and the order tabs.
     */
    private int orderTabsCount;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(NOTIFICATIONS_RECEIVED, isNotificationReceived);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The preference listener is unregistered while the activity is stopped, so the buttons
        // are refreshed here in case state changed in the meantime.
        updateButtons();
        // The bus registration is undone only in onDestroy and stays in place across stop and
        // start. Without this guard, a second register call would fail on the already registered
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        app.getPreferences().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // The flag must be restored before initLayout, which reads it to choose the menu icon.
        if (savedInstanceState != null) {
            isNotificationReceived = savedInstanceState.getBoolean(NOTIFICATIONS_RECEIVED);
        }
        // initLayout finds the views and setupAdapters creates tabsAdapter; the loader callbacks
        // started next use both.
        initLayout();
        setupAdapters();
        setClickListeners();
        addOrderTabs();
        loadWebAppsMenu();
        // Schedules the end of the spinning menu-button animation six seconds from now, whether or
        // not an event arrives.
        stopAnimation();
        checkGpsEnabled();
    }

    /**
     * When the GPS provider is off, shows an alert that can't be cancelled. Its positive button
     * opens the system location settings and its negative button only dismisses it.
     */
    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isEnabled) {
            AlertDialogFragment gpsAlertDialog = AlertDialogFragment.newInstance();
            gpsAlertDialog.setTitle(getString(R.string.reminder));
            gpsAlertDialog.setMessage(getString(R.string.gps_is_required));
            gpsAlertDialog.setCancelable(false);
            gpsAlertDialog.setPositiveButtonClickListener((dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
            gpsAlertDialog.setNegativeButtonClickListener((dialog, which) -> gpsAlertDialog.dismiss());
            gpsAlertDialog.show(this);
        }
    }

    private void initLayout() {
        mainLayout = findViewById(R.id.activity_main_layout);
        viewPager = findViewById(R.id.main_viewPager);
        tabLayout = findViewById(R.id.activity_main_tabLayout);
        showSosButton = app.getPreferences().showSosButton();
        dangerButton = findViewById(R.id.toolbar_button_danger);
        sessionButton = findViewById(R.id.toolbar_button_session);
        sessionButtonTextColors = sessionButton.getTextColors();
        orderButton = findViewById(R.id.toolbar_button_order);
        breakButton = findViewById(R.id.toolbar_button_break);
        leaveParkingsButton = findViewById(R.id.toolbar_button_leave_parking);
        bannedButton = findViewById(R.id.toolbar_button_banned);
        menuButton = findViewById(R.id.toolbar_button_menu);
        // Created in every case but started only in the middle branch below. cancelAnimation can
        // therefore be called even when it never ran.
        valueAnimator = ValueAnimator.ofFloat(0f, 500f);

        // Example: news 2, tasks 0, no event yet gives a false first test, then news != 0 and
        // !received are both true, so the button spins. News 0, tasks 3, no event yet fails both
        // tests and shows ic_more. Any positive count after an event shows ic_new_notifications.
        if ((app.getPreferences().getNotificationsNewsCounter() > 0 || app.getPreferences().getNotificationsPcTasksCounter() > 0) && isNotificationReceived) {
            menuButton.setImageResource(R.drawable.ic_new_notifications);
        } else if (app.getPreferences().getNotificationsNewsCounter() != 0 && (app.getPreferences().getNotificationsPcTasksCounter() != 0 || !isNotificationReceived)) {
            animateDownloadNotificationsButton(menuButton);
        } else {
            menuButton.setImageResource(R.drawable.ic_more);
        }
    }

    private void setupAdapters() {
        tabsAdapter = new NewTabsAdapter(this);
        viewPager.setAdapter(tabsAdapter);
        // The mediator calls setupTabs for every position each time the adapter reports a change.
        // The counter views cached by setupTabs are therefore replaced after every rebuild.
        new TabLayoutMediator(tabLayout, viewPager, this::setupTabs).attach();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Leave-parking visibility depends on the selected position, so the buttons are
                // recomputed on every tab change.
                updateButtons();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void setClickListeners() {
        dangerButton.setOnClickListener(dangerButtonClickListener);
        sessionButton.setOnClickListener(this);
        orderButton.setOnClickListener(this);
        breakButton.setOnClickListener(this);
        leaveParkingsButton.setOnClickListener(this);
        bannedButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
    }

    /**
     * Inflates a header with a title and a counter for one position. The parkings tab needs both
     * the preference and position 0. The last position is always "My orders", because
     * addWebAppsTabs appends it last.
     */
    private void setupTabs(TabLayout.Tab tab, final int position) {
        final View pageTitle = getLayoutInflater().inflate(R.layout.tab_order_header, mainLayout, false);
        TextView tabTitle =  pageTitle.findViewById(R.id.tab_title_textView);
        if (app.getPreferences().isShowParkings() && position == PARKINGS_TAB_INDEX) {
            tabTitle.setText(getString(R.string.parkings));
            driverParkingCount = pageTitle.findViewById(R.id.tab_counter_textView);
            // The drivers loader may have finished before this header existed, so the cached count
            // is shown right away.
            driverParkingCount.setText(String.valueOf(driverParkingsCount));
            tab.setCustomView(pageTitle);
        } else if (position == tabsAdapter.getLastPosition()) {
            tabTitle.setText(tabsAdapter.fragmentTitleList.get(position));
            mReservedOrdersCountTextView = pageTitle.findViewById(R.id.tab_counter_textView);
            tab.setCustomView(pageTitle);
        } else {
            tabTitle.setText(tabsAdapter.fragmentTitleList.get(position));
            TextView textView = pageTitle.findViewById(R.id.tab_counter_textView);
            // Keyed by the tab's id rather than its position, so loadBroadcastOrdersCount can
            // match orders to tabs by orderTab.tabId.
            mBroadcastCountViews.put(tabsAdapter.fragmentIdList.get(position), textView);
            tab.setCustomView(pageTitle);
        }
    }

    private void loadDriversCount() {
        LoaderManager.getInstance(this).initLoader(LOADER_DRIVERS, null, new LoaderManager.LoaderCallbacks<List<DriverParking>>() {
            @Override
            public Loader<List<DriverParking>> onCreateLoader(int i, Bundle bundle) {
                // Queries the parkings of the driver whose id is the login parsed as a decimal
                // integer. A non-numeric login makes Integer.parseInt throw NumberFormatException.
                return new ModelLoader<>(MainActivity.this, Driver.getParkingsQuery(Integer.parseInt(app.getPreferences().getLogin())));
            }

            @Override
            public void onLoadFinished(Loader<List<DriverParking>> loader, List<DriverParking> data) {
                // A null result counts as no parkings.
                driverParkingsCount = data != null ? data.size() : 0;
                if (driverParkingCount != null) {
                    driverParkingCount.setText(String.valueOf(driverParkingsCount));
                }
                // Refreshes the buttons, because the leave-parking button appears only while this
                // count is above 0.
                updateButtons();
            }

            @Override
            public void onLoaderReset(Loader<List<DriverParking>> loader) {

            }
        });
    }

    /**
     * Rebuilds the pager from scratch each time order tabs are delivered: the optional parkings
     * tab first, then one BroadcastOrdersFragment per OrderTab, keyed by its tabId.
     */
    private void addOrderTabs() {
        LoaderManager.getInstance(this).initLoader(LOADER_ORDER_TABS, null, new LoaderManager.LoaderCallbacks<List<OrderTab>>() {
            @Override
            public Loader<List<OrderTab>> onCreateLoader(int i, Bundle bundle) {
                return new ModelLoader<>(MainActivity.this, new Select().from(OrderTab.class));
            }

            @Override
            public void onLoadFinished(Loader<List<OrderTab>> loader, List<OrderTab> data) {
                tabsAdapter.resetTabs();
                if (app.getPreferences().isShowParkings()) {
                    tabsAdapter.addFragment(new ParkingsFragment(), app.getString(R.string.parkings), PARKINGS_TAB_INDEX);
                    loadDriversCount();
                }
                for (OrderTab orderTab : data) {
                    tabsAdapter.addFragment(BroadcastOrdersFragment.newInstance(orderTab.tabId, orderTab.name), orderTab.name, orderTab.tabId);
                }
                // Marks where web-app tabs begin. Example: parkings shown and 3 order tabs give 4,
                // so web-app tabs start at position 4.
                orderTabsCount = tabsAdapter.getItemCount();
                // Runs inside this callback so web-app tabs are always appended after the order
                // tabs. On later deliveries initLoader reuses the existing web-app loader.
                addWebAppsTabs();
            }

            @Override
            public void onLoaderReset(Loader<List<OrderTab>> loader) {

            }
        });
    }

    private void addWebAppsTabs() {
        LoaderManager.getInstance(this).initLoader(LOADER_WEB_APP_TABS, null, new WaitingLoaderCallbacks<List<WebApp>>() {
            @Override
            public boolean isWait() {
                // This loader is started only after the order tabs are added, so web-app tabs are
                // never added before them and delivery is not held.
                return false;
            }

            @Override
            public Loader<List<WebApp>> onCreateLoader(int id, Bundle args) {
                return new ModelLoader<>(MainActivity.this, WebApp.getByTypeQuery(WebApp.Type.MAIN_TAB));
            }

            @Override
            public void onLoadFinished(List<WebApp> data) {
                // Each load replaces the web-app tabs and "My orders" after the order tabs.
                int count = tabsAdapter.getItemCount();
                // Clearing a subList view removes that range from the backing list. All three
                // parallel lists are trimmed by the same range, so fragments, titles and ids stay
                // aligned by index.
                tabsAdapter.getFragmentList().subList(orderTabsCount, count).clear();
                tabsAdapter.fragmentTitleList.subList(orderTabsCount, count).clear();
                tabsAdapter.fragmentIdList.subList(orderTabsCount, count).clear();
                for (WebApp webApp : data) {
                    tabsAdapter.addFragment(WebAppFragment.newInstance(webApp.url), webApp.name, webApp.webAppId);
                }
                // "My orders" goes last, matching the last-position branch in setupTabs that binds
                // mReservedOrdersCountTextView.
                tabsAdapter.addFragment(ReservedOrdersFragment.newInstance(RESERVED_ORDERS_TAB_INDEX), app.getString(R.string.my_orders), RESERVED_ORDERS_TAB_INDEX);
                // Makes the mediator rebuild the tab headers through setupTabs, which refreshes
                // the cached counter views before the count loaders below are started.
                tabsAdapter.notifyDataSetChanged();
                UiUtils.dynamicSetTabLayoutMode(tabLayout, app);
                loadBroadcastOrdersCount();
                loadReservedOrdersCount();
            }
        });
    }

    /**
     * For each tab id in mBroadcastCountViews, counts the broadcast orders whose type's orderTab
     * has that id. Example: tabs 1 and 2 with orders on tabs 1, 1 and 2 plus one order with a null
     * type gives 2 and 1; the null-type order is skipped.
     */
    private void loadBroadcastOrdersCount() {
        LoaderManager.getInstance(this).initLoader(LOADER_BROADCAST, null, new WaitingLoaderCallbacks<List<Order>>() {
            @Override
            public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
                return new ModelLoader<>(MainActivity.this, Order.getBroadcastOrdersQuery());
            }

            @Override
            public boolean isWait() {
                // Holds delivery while the adapter still has no fragments, so no counts are
                // applied before any tab exists.
                return tabsAdapter.getFragmentList().isEmpty();
            }

            @Override
            public void onLoadFinished(List<Order> orders) {
                for (int id : mBroadcastCountViews.keySet()) {
                    // Counts restart at 0 for each tab. A tab with no matching orders therefore
                    // shows "0" rather than keeping an old value.
                    int count = 0;
                    for (Order order : orders) {
                        if (order.type != null
                                && order.type.orderTab != null
                                && order.type.orderTab.tabId == id) {
                            count++;
                        }
                    }
                    TextView tv = mBroadcastCountViews.get(id);
                    if (tv != null) {
                        tv.setText(String.valueOf(count));
                    }
                }
            }
        });
    }

    private void loadReservedOrdersCount() {
        LoaderManager.getInstance(this).initLoader(LOADER_RESERVED_ORDERS, null, new WaitingLoaderCallbacks<List<Order>>() {
            @Override
            public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
                return new ModelLoader<>(MainActivity.this, Order.getReservedAndCurrentOrdersQuery());
            }

            @Override
            public boolean isWait() {
                return tabsAdapter.getFragmentList().isEmpty();
            }

            @Override
            public void onLoadFinished(List<Order> orders) {
                // The view is null until setupTabs has bound the last tab. A null order list is
                // shown as "0".
                if (mReservedOrdersCountTextView != null) {
                    mReservedOrdersCountTextView.setText(orders != null ? String.valueOf(orders.size()) : "0");
                }
            }
        });
    }

    /**
     * Loads the MAIN_MENU web apps. The result replaces webAppsMenu, which is read by
     * onMenuItemClick, initWebAppsMenuItems and onClickWebApp.
     */
    private void loadWebAppsMenu() {
        LoaderManager.getInstance(this).initLoader(LOADER_WEB_APP_MENU, null, new LoaderManager.LoaderCallbacks<List<WebApp>>() {
            @Override
            public Loader<List<WebApp>> onCreateLoader(int i, Bundle bundle) {
                return new ModelLoader<>(MainActivity.this, WebApp.getByTypeQuery(WebApp.Type.MAIN_MENU));
            }

            @Override
            public void onLoadFinished(Loader<List<WebApp>> loader, List<WebApp> data) {
                webAppsMenu = data;
            }

            @Override
            public void onLoaderReset(Loader<List<WebApp>> loader) {

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart. While stopped, preference changes are missed and
        // are caught up by updateButtons in onStart.
        app.getPreferences().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        switch (item.getItemId()) {
            case R.id.main_menu_item_driver_info:
                startActivity(new Intent(this, DriverInfoActivity.class));
                break;
            case R.id.main_menu_item_newsletters:
                NewslettersActivity.start(this);
                break;
            case R.id.main_menu_item_store:
                startActivity(new Intent(this, StoreActivity.class));
                break;
            case R.id.main_menu_item_take_a_break:
                app.getClient().send(new BreakPacket(true));
                break;
            case R.id.main_menu_item_illegitimate_order:
                ConfirmIllegitimateOrderDialogFragment.show(this);
                break;
            case R.id.main_menu_item_taximeter:
                TaximeterActivity.start(this);
                break;
            case R.id.main_menu_item_map:
                DriversMapActivity.start(this);
                break;
            default:
                for (WebApp webApp : webAppsMenu) {
                    if (webApp.webAppId == itemId) {
                        WebAppActivity.start(this, webApp.url);
                        return true;
                    }
                }
                return super.onMenuItemClick(item);
        }
        return true;
    }

    /**
     * Derives every toolbar button from preferences, the parkings count and the selected tab. A
     * current order id of 0 or more means an order is in progress.
     */
    void updateButtons() {
        boolean takeBreak = app.getPreferences().isTakeBreak();
        boolean sessionOpened = app.getPreferences().isSessionOpened();
        boolean hasCurrentOrder = app.getPreferences().getCurrentOrderId() >= 0;
        boolean isBanned = app.getPreferences().isBanned();
        // Example: 2 parkings with the parkings tab selected hides the session button. The
        // leave-parking button then shows unless a break or a current order is active.
        boolean showLeaveParking = driverParkingsCount > 0 && tabLayout.getSelectedTabPosition() == PARKINGS_TAB_INDEX;
        sessionButton.setText(!sessionOpened ? R.string.open_session : R.string.close_session);
        orderButton.setVisibility(hasCurrentOrder ? View.VISIBLE : View.GONE);
        bannedButton.setVisibility(isBanned ? View.VISIBLE : View.GONE);
        breakButton.setVisibility(takeBreak ? View.VISIBLE : View.GONE);
        // Hidden during a break, when leave-parking applies, or while there is an order. Otherwise
        // its label toggles between opening and closing a session.
        sessionButton.setVisibility(takeBreak || showLeaveParking || hasCurrentOrder ? View.GONE : View.VISIBLE);
        // An open session that the driver may not close leaves the button visible but disabled and
        // greyed out. Every other case restores the captured colors.
        if (sessionOpened && !app.getPreferences().driverCanCloseSession()) {
            sessionButton.setEnabled(false);
            sessionButton.setTextColor(Color.GRAY);
        } else {
            sessionButton.setEnabled(true);
            sessionButton.setTextColor(sessionButtonTextColors);
        }
        leaveParkingsButton.setVisibility(showLeaveParking && !takeBreak && !hasCurrentOrder ? View.VISIBLE : View.GONE);
        // showSosButton is read once in initLayout, so the SOS preference takes effect only when
        // the activity is recreated. Session state is read fresh on each call.
        dangerButton.setVisibility(!showSosButton || !sessionOpened ? View.GONE : View.VISIBLE);
        dangerButton.setImageResource(app.getPreferences().isInDanger() ? R.drawable.ic_action_danger_on : R.drawable.ic_action_danger_off);
    }

    /**
     * Builds a new bottom sheet on each open and stores it in dialog, which onClick dismisses
     * after handling a sheet item. Item visibility uses the same preference flags as
     * updateButtons.
     */
    private void showBottomSheetMenu() {
        dialog = new BottomSheetDialog(this);
        final View view = getLayoutInflater().inflate(R.layout.fragment_bottom_sheet_dialog_main, mainLayout, false);
        dialog.setContentView(view);
        BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
        // Sets the peek height in pixels, with the second argument animating the change.
        behavior.setPeekHeight(1500, true);
        boolean takeBreak = app.getPreferences().isTakeBreak();
        boolean sessionOpened = app.getPreferences().isSessionOpened();
        boolean hasCurrentOrder = app.getPreferences().getCurrentOrderId() >= 0;
        // Illegitimate-order reporting needs an open session and the feature flag, and is hidden
        // during an order or a break.
        boolean showIllegitimateOrder = sessionOpened && app.getPreferences().isIllegitimateOrder() && !hasCurrentOrder && !takeBreak;
        boolean isPhotoControlActive = app.getPreferences().isPhotoControlActive();
        ConstraintLayout driverInfo = view.findViewById(R.id.sheet_item_driver_info);
        ConstraintLayout newslettersLayout = view.findViewById(R.id.sheet_item_newsletters);

        TextView notificationsCountTextView = view.findViewById(R.id.notifications_count_of_news_text_view);
        // The news badge is touched only for a positive count. With a count of 0 its visibility
        // comes from the layout.
        if (app.getPreferences().getNotificationsNewsCounter() > 0) {
            notificationsCountTextView.setVisibility(View.VISIBLE);
            notificationsCountTextView.setText(String.valueOf(app.getPreferences().getNotificationsNewsCounter()));
        }

        ConstraintLayout settingsLayout = view.findViewById(R.id.sheet_item_settings);
        ConstraintLayout exitLayout = view.findViewById(R.id.sheet_item_exit);
        ConstraintLayout breakLayout = view.findViewById(R.id.sheet_item_take_a_break);
        breakLayout.setVisibility(app.getPreferences().isAllowTakeBreak() && sessionOpened && !takeBreak && !hasCurrentOrder ? View.VISIBLE : View.GONE);
        ConstraintLayout taximeterLayout = view.findViewById(R.id.sheet_item_taximeter);
        taximeterLayout.setVisibility(sessionOpened && app.getPreferences().isTaximeterEnabled() ? View.VISIBLE : View.GONE);
        ConstraintLayout storeLayout = view.findViewById(R.id.sheet_item_store);
        // The store shows when either the store or its archive is enabled.
        storeLayout.setVisibility(app.getPreferences().isDriverStore() || app.getPreferences().isDriverStoreArchive() ? View.VISIBLE : View.GONE);
        ConstraintLayout mapLayout = view.findViewById(R.id.sheet_item_map);
        mapLayout.setVisibility(!sessionOpened ? View.GONE : View.VISIBLE);
        ConstraintLayout illegitimateOrderLayout = view.findViewById(R.id.sheet_item_illegitimate_order);
        illegitimateOrderLayout.setVisibility(showIllegitimateOrder ? View.VISIBLE : View.GONE);
        ConstraintLayout sendMessageLayout = view.findViewById(R.id.sheet_item_send_message);
        sendMessageLayout.setVisibility(!sessionOpened ? View.GONE : View.VISIBLE);
        ConstraintLayout tasksLayout = view.findViewById(R.id.sheet_item_photo_control);
        TextView notificationsCountOfTasksTextView = view.findViewById(R.id.notifications_count_of_photo_control_tasks_text_view);
        tasksLayout.setVisibility(!isPhotoControlActive ? View.GONE : View.VISIBLE);
        if (app.getPreferences().getNotificationsPcTasksCounter() > 0) {
            notificationsCountOfTasksTextView.setVisibility(View.VISIBLE);
            notificationsCountOfTasksTextView.setText(String.valueOf(app.getPreferences().getNotificationsPcTasksCounter()));
        }
        driverInfo.setOnClickListener(this);
        newslettersLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        exitLayout.setOnClickListener(this);
        breakLayout.setOnClickListener(this);
        taximeterLayout.setOnClickListener(this);
        storeLayout.setOnClickListener(this);
        mapLayout.setOnClickListener(this);
        illegitimateOrderLayout.setOnClickListener(this);
        sendMessageLayout.setOnClickListener(this);
        tasksLayout.setOnClickListener(this);
        // Appends one card per menu web app before the sheet is shown.
        initWebAppsMenuItems(view);
        dialog.show();
    }

    private void openSession() {
        // Opening a session sends the packet at once, while closing goes through a confirmation
        // dialog.
        app.getClient().send(new OpenSessionPacket());
    }

    private void closeSession() {
        ConfirmCloseSessionDialogFragment.show(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these keys trigger a refresh; a change to any other key, including the SOS flag,
        // leaves the buttons as they are.
        String[] preferencesToWatch = {
                "pref_take_a_break",
                "pref_is_session_opened",
                "pref_current_order_id",
                "pref_banned",
                "pref_in_danger",
        };
        if (Arrays.asList(preferencesToWatch).contains(key)) {
            // runOnUiThread runs updateButtons immediately when already on the UI thread and posts
            // it otherwise, so the views are touched only there.
            runOnUiThread(this::updateButtons);
        }
    }

    public void onClickWebApp(View v) {
        // Maps the clicked id back to a position in webAppsMenuIds and opens the web app at the
        // same position in webAppsMenu. This relies on webAppsMenu keeping the order it had when
        // the cards were built.
        for (int i = 0; i < webAppsMenuIds.size(); i++) {
            if (v.getId() == webAppsMenuIds.get(i)) {
                WebAppActivity.start(this, webAppsMenu.get(i).url);
            }
        }
    }

    /**
     * Rebuilds the cards and the id list from scratch each time, so reopening the sheet does not
     * duplicate them. Example: 3 apps get ids base, base+1 and base+2, where base is
     * R.id.sheet_item_web_app.
     */
    private void initWebAppsMenuItems(View v) {
        if (webAppsMenu != null) {
            LinearLayout webAppsMenuLayout = v.findViewById(R.id.hiddenWebAppLayout);
            webAppsMenuLayout.removeAllViews();
            webAppsMenuIds.clear();
            for (int i = 0; i < webAppsMenu.size(); i++) {
                View cardView = getLayoutInflater().inflate(R.layout.list_main_menu_item, webAppsMenuLayout, false);
                TextView titleTextView = cardView.findViewById(R.id.menu_item_text_view);
                titleTextView.setText(webAppsMenu.get(i).name);
                cardView.setId(i + R.id.sheet_item_web_app);
                webAppsMenuIds.add(cardView.getId());
                webAppsMenuLayout.addView(cardView);
            }
        }
    }


    /**
     * Stores the new news count and picks the icon from both counters. It then stops the spinning
     * and marks an event as received, which affects initLayout after recreation.
     */
    public void onEvent(final NewsEvents.NewsEventCounter counter) {
        app.getPreferences().setNotificationsNewsCounter(counter.newsCounter);
        if (counter.newsCounter > 0 || app.getPreferences().getNotificationsPcTasksCounter() > 0) {
            menuButton.setImageResource(R.drawable.ic_new_notifications);
        } else {
            menuButton.setImageResource(R.drawable.ic_more);
        }
        // Resets the background and rotation of the menu button whichever icon is chosen.
        menuButton.setBackgroundResource(R.drawable.btn_grey);
        cancelAnimation();
        isNotificationReceived = true;
    }

    /**
     * Same handling as the news counter, but for photo-control tasks. Both events share one icon,
     * which shows while either count is above 0.
     */
    public void onEvent(final NewsEvents.PCTasksEventCounter counter) {
        app.getPreferences().setNotificationsPcTasksCounter(counter.pcTasksCounter);
        if (counter.pcTasksCounter > 0 || app.getPreferences().getNotificationsNewsCounter() > 0) {
            menuButton.setImageResource(R.drawable.ic_new_notifications);
        } else {
            menuButton.setImageResource(R.drawable.ic_more);
        }
        menuButton.setBackgroundResource(R.drawable.btn_grey);
        cancelAnimation();
        isNotificationReceived = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rotates the button through 0 to 500 degrees each second, restarting indefinitely until
     * cancelAnimation. Each call adds another update listener.
     */
    private void animateDownloadNotificationsButton(ImageButton imageButton) {
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setDuration(1000);
        valueAnimator.setRepeatCount(Animation.INFINITE);
        valueAnimator.setRepeatMode(Animation.RESTART);
        valueAnimator.addUpdateListener(animation -> imageButton.setRotation((float) animation.getAnimatedValue()));
        valueAnimator.start();
    }

    /**
     * Calling end after reverse stops the animator. Removing the listeners afterwards stops
     * further rotation updates and keeps listeners from stacking on the next start.
     */
    private void cancelAnimation() {
        valueAnimator.reverse();
        valueAnimator.end();
        valueAnimator.removeAllUpdateListeners();
    }

    @Override
    public void onClick(final View v) {
        // Debounce window for the session button, in milliseconds.
        long SELECTION_TIME_MS = 1000;
        switch (v.getId()) {
            // Sheet items dismiss the sheet after acting, while toolbar buttons leave it alone.
            // This is safe because dialog is set whenever the sheet is open.
            case R.id.sheet_item_newsletters:
                NewslettersActivity.start(this);
                dialog.dismiss();
                break;
            case R.id.sheet_item_taximeter:
                TaximeterActivity.start(this);
                dialog.dismiss();
                break;
            case R.id.sheet_item_illegitimate_order:
                ConfirmIllegitimateOrderDialogFragment.show(this);
                dialog.dismiss();
                break;
            case R.id.sheet_item_take_a_break:
                app.getClient().send(new BreakPacket(true));
                dialog.dismiss();
                break;
            case R.id.sheet_item_send_message:
                SendMessageDialogFragment.show(this);
                dialog.dismiss();
                break;
            case R.id.sheet_item_exit:
                // Dismisses first, then goes through onBackPressed, which asks for exit
                // confirmation instead of finishing.
                dialog.dismiss();
                onBackPressed();
                break;
            case R.id.sheet_item_store:
                startActivity(new Intent(this, StoreActivity.class));
                dialog.dismiss();
                break;
            case R.id.sheet_item_settings:
                startActivityForResult(new Intent(this, SettingsActivity.class), 1);
                dialog.dismiss();
                break;
            case R.id.sheet_item_photo_control:
                startActivity(new Intent(this, PhotoControlTasksListActivity.class));
                dialog.dismiss();
                break;
            case R.id.sheet_item_driver_info:
                startActivity(new Intent(this, DriverInfoActivity.class));
                dialog.dismiss();
                break;
            case R.id.sheet_item_map:
                DriversMapActivity.start(this);
                dialog.dismiss();
                break;
            case R.id.toolbar_button_order:
                OrderActivity.start(this);
                break;
            case R.id.toolbar_button_banned:
                // Formats the stored unban date with the app's time format into the ban message
                // shown as a toast.
                String message = String.format(
                        getString(R.string.you_banned_until),
                        TimeUtils.getTimeFormat().format(app.getPreferences().getUnbanDate())
                );
                Utils.makeToast(MainActivity.this, message);
                break;
            case R.id.toolbar_button_break:
                // false ends the break, while the sheet's take-a-break item sends true to start
                // one.
                app.getClient().send(new BreakPacket(false));
                break;
            case R.id.toolbar_button_leave_parking:
                ConfirmLeaveParkingDialogFragment.show(this);
                break;
            case R.id.toolbar_button_menu:
                showBottomSheetMenu();
                break;
            case R.id.toolbar_button_session:
                // Example: a click at 10000 ms is handled, another at 10600 ms is ignored (600 ≤
                // 1000), and one at 11200 ms is handled again. Only handled clicks move
                // lastClickTime forward.
                if (SystemClock.elapsedRealtime() - lastClickTime > SELECTION_TIME_MS) {
                    lastClickTime = SystemClock.elapsedRealtime();
                    // Session state is re-read from preferences on click rather than taken from
                    // the label.
                    if (app.getPreferences().isSessionOpened()) {
                        Log.d("InputEventReceiver", "CLICK!");
                        closeSession();
                    } else {
                        openSession();
                    }
                }
                break;
        }
    }

    /**
     * After 6 s on the main looper, stops any spinning and sets the icon from the two counters
     * alone. isNotificationReceived is not consulted here.
     */
    private void stopAnimation() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            cancelAnimation();
            if (app.getPreferences().getNotificationsNewsCounter() > 0 || app.getPreferences().getNotificationsPcTasksCounter() > 0) {
                menuButton.setImageResource(R.drawable.ic_new_notifications);
            } else {
                menuButton.setImageResource(R.drawable.ic_more);
            }
        }, 6000L);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets callers without an activity context start this screen. CLEAR_TOP brings an
        // existing instance forward and removes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        ConfirmExitDialogFragment.show(this);
    }
}
