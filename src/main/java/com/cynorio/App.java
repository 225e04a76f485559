/*
 * Builds the app-wide service objects once in onCreate and hands them out through getters, so
 * activities and services reach shared instances through the Application object. Setup runs in a
 * fixed order. Network properties and the database come first. Preferences with their defaults
 * follow, then the event bus, the socket client, the location manager and the managers built on
 * them. Map tile configuration, event logging and a download run come last. Each field is set only
 * from onCreate, so its getter returns null if called before its create step has run.
 */
package com.cynorio;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.cynorio.driver.DriversStatesManager;
import com.cynorio.filter.OrderAcceptManager;
import com.cynorio.helpers.DownloadHelper;
import com.cynorio.http.RequestManager;
import com.cynorio.location.LocationManager;
import com.cynorio.location.LocationSender;
import com.cynorio.news.NewsletterManager;
import com.cynorio.news.PCTasksNotificationManager;
import com.cynorio.notification.SoundManager;
import com.cynorio.preferences.Preferences;
import com.cynorio.reminder.OrderReminder;
import com.cynorio.socket.Client;
import com.cynorio.socket.SocketFrameDecoder;
import com.cynorio.socket.SocketHandler;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.utils.EventLogger;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.osmdroid.config.Configuration;

public class App extends Application {

    private OrderReminder orderReminder;
    private Taximeter taximeter;
    private EventBus eventBus;
    private Client client;
    private LocationManager locationManager;
    private Preferences preferences;
    private SoundManager soundManager;
    private RequestManager requestManager;
    private ActivityLifecycleObserver activityLifecycleObserver;
    private PCTasksNotificationManager pcTasksNotificationManager;
    private NewsletterManager newsletterManager;
    private DriversStatesManager driversStatesManager;
    private OrderAcceptManager orderAcceptManager;

    public ActivityLifecycleObserver getActivityLifecycleObserver() { return activityLifecycleObserver; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any socket or HTTP object is created below, so later network lookups prefer
        // IPv4 addresses.
        System.setProperty("java.net.preferIPv4Stack" , "true");
        System.setProperty("java.net.preferIPv6Addresses" , "false");

        // The database is initialised ahead of every manager constructed after it.
        ActiveAndroid.initialize(this, true);

        // Preferences come first so their defaults are stored before any later step runs.
        createPrefecences();
        createEventBus();
        createSocketClient();
        // Must run before createTaximeter, which reads the location manager through
        // getLocationManager() and would receive null otherwise.
        createLocationManager();
        createTaximeter();
        createOrderReminder();
        createSoundManager();
        createNewsletterManager();
        createPCTasksNotificationManager();
        createRequestManager();
        createActivityLifecycleObserver();
        createOrderAcceptManager();
        createdriversStatesManager();

        configMaps();
        EventLogger.create(this);
        new DownloadHelper(this).run();
    }

    private void createPrefecences() {
        preferences = new Preferences(this);
        preferences.setDefaults();
    }

    private void createEventBus() {
        // Logging of events nobody subscribes to, and posting of NoSubscriberEvent, are switched
        // on only in debug builds. BuildConfig.DEBUG is false in this build.
        eventBus = EventBus.builder()
                .logNoSubscriberMessages(BuildConfig.DEBUG)
                .sendNoSubscriberEvent(BuildConfig.DEBUG)
                .build();
    }

    private void createSocketClient() {
        SocketHandler socketHandler = new SocketHandler(this);
        client = new Client(socketHandler, new SocketFrameDecoder());
    }

    private void createLocationManager() {
        locationManager = new LocationManager(this);
        // A LocationSender is registered on the location manager, so each location change is also
        // passed to it.
        locationManager.addLocationChangeListener(new LocationSender(this));
    }

    private void createTaximeter() {
        taximeter = new Taximeter(this, getLocationManager());
        // restore() is called right after construction, before the remaining managers are built.
        taximeter.restore();
    }

    private void createOrderReminder() {
        orderReminder = new OrderReminder(this);
    }

    private void createSoundManager() {
        soundManager = new SoundManager(this);
    }

    private void createNewsletterManager() { newsletterManager = new NewsletterManager(this); }

    private void createPCTasksNotificationManager(){ pcTasksNotificationManager = new PCTasksNotificationManager(this); }

    private void createRequestManager(){ requestManager = new RequestManager(); }

    private void createActivityLifecycleObserver(){ activityLifecycleObserver = new ActivityLifecycleObserver(); }

    private void createOrderAcceptManager() { orderAcceptManager = new OrderAcceptManager(this); }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    private void createdriversStatesManager(){
        driversStatesManager = new DriversStatesManager(this);
    }

    public Client getClient() {
        return client;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Taximeter getTaximeter() {
        return taximeter;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public OrderReminder getOrderReminder() {
        return orderReminder;
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    public NewsletterManager getNewsletterManager() {
        return newsletterManager;
    }

    public PCTasksNotificationManager getPcTasksNotificationManager() { return pcTasksNotificationManager; }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public DriversStatesManager getDriversStatesManager(){
        return this.driversStatesManager;
    }

    public OrderAcceptManager getOrderAcceptManager() { return orderAcceptManager; }

    private void configMaps() {
        // getExternalFilesDir returns null when shared storage is unavailable, and the osmdroid
        // configuration is then left at its defaults.
        File baseDir = getExternalFilesDir(null);
        if (baseDir != null) {
            // Tiles are cached in a MapTiles folder under the app's external files directory. The
            // package name serves as the HTTP user agent for tile requests.
            File internalFile = new File(baseDir.getAbsolutePath() + "/MapTiles");
            Configuration.getInstance().setOsmdroidTileCache(internalFile);
            Configuration.getInstance().setUserAgentValue(getPackageName());
        }
    }
}
