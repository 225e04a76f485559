/*
 * Wraps the app's default SharedPreferences in typed getters and setters for driver, order, map,
 * sound and notification settings, with an in-memory map in front of storage. Each read goes
 * through a private typed getter. That getter returns a cached value of the matching type, or
 * reads storage with a default and caches the result. Each write updates the cache, stages the
 * value on one shared editor and commits it synchronously. The class listens for preference
 * changes and drops the changed key from the cache, so the next read reloads it from storage. Many
 * public flags combine the stored value with a build-time resource value, and setDefaults seeds
 * sound URIs on the first run and resets version-tied state when the app's version code grows.
 */
package com.cynorio.preferences;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.cynorio.R;
import com.cynorio.json.City;
import com.cynorio.json.Company;
import com.cynorio.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.iharder.Base64;

import org.msgpack.MessagePack;

/**
 * Implements the change listener only to keep the cache in step with storage; the constructor does
 * the registration.
 */
public class Preferences implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Key strings under which values live in the preferences file; changing any value orphans data
     * already saved under the old key, and the public ones are visible outside this class.
     */
    public static final String PREF_MAX_ALLOWED_PARKS = "pref_max_allowed_parks";
    public static final String PREF_APPLY_TIMEOUT = "pref_apply_timeout";
    private static final String PREF_CITY_ID = "pref_city_id";
    private static final String PREF_CITY_NAME = "pref_city_name";
    public static final String PREF_TIME_ZONE = "pref_timezone";
    public static final String PREF_THEME = "pref_theme";
    public static final String PREF_PERSONAL_ORDER_SOUND = "pref_personal_order_sound";
    public static final String PREF_LIVE_NOW_SOUND = "pref_live_now_sound";
    public static final String PREF_ORDER_CHANGE_SOUND = "pref_order_change_sound";
    public static final String PREF_VIBRATE = "pref_vibrate";
    public static final String PREF_SAVE_PASSWORD = "save_password_pref";
    public static final String PREF_TAKE_A_BREAK = "pref_take_a_break";
    public static final String PREF_LOGIN = "login_pref";
    public static final String PREF_PASSWORD = "password_pref";
    public static final String PREF_NAVIGATOR = "pref_navigator";
    public static final String PREF_MAP = "pref_map";
    public static final String PREF_ALLOW_TAKE_BREAK = "pref_allow_take_break";
    public static final String PREF_SHOW_PARKINGS = "pref_show_parkings";
    public static final String PREF_VERSION = "pref_version";
    public static final String PREF_CURRENT_VERSION = "pref_current_version";
    public static final String PREF_CURRENT_ORDER_ID = "pref_current_order_id";

    public static final String PREF_TAXIMETER_STATE = "pref_taximeter_state";
    public static final String PREF_ARRIVED_STATE_DISTANCE = "pref_arrived_state_distance";
    public static final String PREF_DONE_STATE_DISTANCE = "pref_done_state_distance";
    public static final String PREF_TRAVEL_MIN_TIME = "pref_travel_min_time";
    public static final String PREF_IDLE_TIMEOUT = "pref_idle_timeout";
    public static final String PREF_AUTO_TYPE = "pref_auto_type";
    public static final String PREF_COMPANY_ID = "pref_company_id";
    private static final String PREF_COMPANY_NAME = "pref_company_name";
    public static final String PREF_UNBAN_DATE = "pref_unban_date";
    public static final String PREF_BANNED = "pref_banned";
    public static final String PREF_TAXIMETER_ENABLED = "pref_taximeter_enabled";
    public static final String PREF_TAXIMETER_ENABLED_CONFIG = "pref_taximeter_enabled_config";
    public static final String PREF_IS_FIRST_RUN = "pref_is_first_run";
    public static final String PREF_IS_SESSION_OPENED = "pref_is_session_opened";
    public static final String PREF_IS_IN_DANGER = "pref_in_danger";
    public static final String PREF_PARKING_MOVING_NOTIFY = "pref_parking_moving_notify";
    public static final String PREF_ORDER_NOTIFICATION_IS_ACTIVE = "pref_order_notification_is_active";
    public static final String PREF_MAX_NOTIFICATIONS_FOR_BROADCAST_ORDER = "pref_max_notifications_for_broadcast_order";
    public static final String PREF_TYPE_NOTIFICATIONS_FOR_BROADCAST_ORDER = "pref_type_notifications_for_broadcast_order";
    public static final String PREF_PAUSE_NOTIFICATIONS_FOR_BROADCAST_ORDER = "pref_pause_notifications_for_broadcast_order";
    public static final String PREF_LIFETIME_NOTIFICATIONS_FOR_BROADCAST_ORDER = "pref_lifetime_notifications_for_broadcast_order";

    private static final String PREF_CURRENCY = "pref_currency";
    private static final String PREF_DRIVER_ID = "pref_driver_id";
    private static final String PREF_ARCHIVED_ENABLED = "pref_archived_enabled";
    private static final String PREF_RATING_ENABLED = "pref_rating_enabled";
    private static final String PREF_ILLEGITIMATE_ORDER = "pref_illegitimate_order";
    private static final String PREF_ASK_QUESTION_FOR_ORDER_ACCEPT = "pref_ask_question_for_order_accept";
    private static final String PREF_ASK_QUESTION_FOR_DECLINE_ORDER = "pref_ask_question_for_decline_order";

    private static final String PREF_PRICE_ROUND = "pref_price_round";
    private static final String PREF_PRICE_ROUND_UP = "pref_price_round_up";
    private static final String PREF_DRIVERS_ON_MAP = "pref_drivers_on_map";

    private static final String PREF_ACTION_CONFIRM = "pref_action_confirm";
    private static final String PREF_ACCEPT_ORDER_MAP_VISIBILITY = "pref_accept_order_map_visibility";
    private static final String PREF_DEV_MODE = "pref_dev_mode";
    private static final String PREF_CHECK_DISTANCE_ON_ROUTE = "pref_check_distance_on_route";
    private static final String PREF_DRIVER_STORE = "pref_driver_store";
    private static final String PREF_DRIVER_STORE_ARCHIVE = "pref_driver_store_archive";
    private static final String PREF_HIDE_DRIVER_INFO_ON_MAP = "pref_hide_driver_info_on_map";
    private static final String PREF_HERE_MAPS_API_KEY = "pref_here_maps_api_key";
    private static final String PREF_DRIVER_UUID = "pref_driver_uuid";
    private static final String PREF_DRIVER_REGISTRATION = "pref_driver_registration";
    private static final String PREF_PHOTO_CONTROL = "pref_photo_control";

    private static final String PREF_NOTIFICATIONS_COUNTER_NEWS = "pref_notifications_counter_news";
    private static final String PREF_NOTIFICATIONS_COUNTER_PC_TASKS = "pref_notifications_counter_pc_tasks";
    private static final String PREF_PHONE_MASK = "pref_phone_mask";
    private static final String PREF_PHONE_MASK_PREFIX = "pref_phone_mask_prefix";
    private static final String PREF_REG_COMPANY_ID = "pref_reg_companyId";
    private static final String PREF_REG_COMPANY_LOGO = "pref_reg_companyLogo";
    private static final String PREF_REG_PHONE_MASK = "pref_reg_phoneMask";
    private static final String PREF_REG_NEW_DRIVERS_PHONE = "pref_reg_new_drivers_phone";
    private static final String PREF_SHOW_PARKINGS_IN_ORDER = "pref_show_parkings_in_order";

    private static final String PREF_TAXIMETER_ROUND_PRICE = "pref_taximeter_round_price";
    private static final String PREF_ALLOW_CANCEL_ORDER = "pref_allow_cancel_order";
    private static final String PREF_PUSH_LOG_ALLOWED = "pref_push_log_allowed";
    private static final String PREF_PLAY_SOUND_IN_BROADCAST = "pref_play_sound_in_broadcast";
    private static final String PREF_SHOW_SOS_BUTTON = "pref_show_sos_button";
    private static final String PREF_SHOW_PICKUP_TIME = "pref_show_pickup_time";
    private static final String PREF_SHOW_MARKUP = "pref_show_markup";
    private static final String PREF_DRIVER_CAN_CLOSE_SESSION = "pref_driver_can_close_session";
    private static final String PREF_SHOW_DRIVER_EARNINGS = "pref_show_driver_earnings";
    private static final String PREF_SHOW_DISCOUNT_IN_BROADCAST = "pref_show_discount_in_broadcast";
    private static final String PREF_SHOW_CLIENT_BONUS_BALANCE = "pref_show_client_bonus_balance";
    private static final String PREF_SHOW_DISTANCE_WITHOUT_DESTINATION = "pref_show_distance_without_destination";
    private static final String PREF_SHOW_ORDER_IN_RADIUS = "pref_show_order_in_radius";
    private static final String PREF_SHOW_ORDER_ID_IN_ARCHIVE = "pref_show_order_id_in_archive";
    private static final String PREF_VIRTUAL_COMPANY_ID = "pref_virtual_company_id";

    private static final String PREF_SHOW_BUSY_DRIVERS_ON_MAP = "pref_show_busy_drivers_on_map";
    private static final String PREF_WAIT_TIME_CALCULATION_STRATEGY = "pref_wait_time_calculation_strategy";
    private static final String PREF_DRIVER_PARKINGS = "pref_driver_parkings";
    private static final String PREF_DRIVER_CAN_CHECKIN_PARKINGS = "pref_driver_can_checkin_parkings";
    private static final String PREF_FIN_OPERATIONS_ENABLED = "pref_finoperations_enabled";

    /**
     * Default preferences of the application, shared with any other code that opens the same
     * default file.
     */
    private final SharedPreferences sharedPreferences;
    /**
     * One editor created in the constructor and reused for every write; each put method stages a
     * single value and commits it right away, so no batch is ever left pending.
     */
    private final SharedPreferences.Editor editor;
    private final Application app;
    /**
     * Per-key cache of boxed values already read or written; reads check the type with instanceof,
     * so a null entry or an entry of another type counts as a miss and falls through to storage.
     */
    private final Map<String, Object> cache = new HashMap<>();

    /**
     * The editor is created after registration; the listener must be in place before any write so
     * that every commit can clear its cache entry. Android keeps only a weak reference to
     * registered listeners, so change notifications depend on this object being held elsewhere.
     */
    public Preferences(Application app) {
        this.app = app;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        editor = sharedPreferences.edit();
    }

    /**
     * Returns the cached Boolean when present; otherwise reads storage with defaultValue and
     * caches whatever came back, including the default when the key is absent, so a different
     * default passed later for the same key has no effect while the entry stays cached.
     */
    private boolean getBoolean(String name, boolean defaultValue) {
        Object val = cache.get(name);
        if (val instanceof Boolean) {
            return (Boolean) val;
        } else {
            Boolean b = sharedPreferences.getBoolean(name, defaultValue);
            cache.put(name, b);
            return b;
        }
    }


    /**
     * Caches first, then stages and commits on the shared editor; when the stored value actually
     * changes, the change listener removes this same cache entry, so the next read goes back to
     * storage.
     */
    private void putBoolean(String s, boolean b) {
        cache.put(s, b);
        editor.putBoolean(s, b);
        editor.commit();
    }

    /**
     * Passing null removes the key from storage, as SharedPreferences defines; the cache then
     * holds null, which reads treat as a miss.
     */
    private void putString(String s, String b) {
        cache.put(s, b);
        editor.putString(s, b);
        editor.commit();
    }

    /**
     * Same write path as the other put methods: cache, stage, synchronous commit.
     */
    private void putFloat(String s, float b) {
        cache.put(s, b);
        editor.putFloat(s, b);
        editor.commit();
    }

    private void putInt(String s, int b) {
        cache.put(s, b);
        editor.putInt(s, b);
        editor.commit();
    }

    private void putLong(String s, long b) {
        cache.put(s, b);
        editor.putLong(s, b);
        editor.commit();
    }

    /**
     * Same cache-then-storage lookup as getBoolean, for Integer values.
     */
    private int getInt(String name, int defaultValue) {
        Object val = cache.get(name);
        if (val instanceof Integer) {
            return (Integer) val;
        } else
        {
            Integer res = sharedPreferences.getInt(name, defaultValue);
            cache.put(name, res);
            return res;
        }
    }

    /**
     * Unlike the other getters this one takes no default and always uses 1.0f, so an absent key
     * reads as 1.0 and that 1.0 is cached.
     */
    private float getFloat(String name) {
        Object val = cache.get(name);
        if (val instanceof Float) {
            return (Float) val;
        } else
        {
            Float res = sharedPreferences.getFloat(name, 1.0f);
            cache.put(name, res);
            return res;
        }
    }

    /**
     * Same cache-then-storage lookup as getBoolean, for Long values.
     */
    private long getLong(String name, long defaultValue) {
        Object val = cache.get(name);
        if (val instanceof Long) {
            return (Long) val;
        } else
        {
            Long res = sharedPreferences.getLong(name, defaultValue);
            cache.put(name, res);
            return res;
        }
    }

    /**
     * A null default is cached as null, which the instanceof check treats as a miss, so each later
     * read of an absent key goes to storage again.
     */
    private String getString(String name, String defaultValue) {
        Object val = cache.get(name);
        if (val instanceof String) {
            return (String) val;
        } else
        {
            String res = sharedPreferences.getString(name, defaultValue);
            cache.put(name, res);
            return res;
        }
    }

    /**
     * Exposes the underlying store; writes made through it skip this cache, but the change
     * listener still removes the stale entry.
     */
    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * -1 is both the default and the value setDefaults writes when the app version code has grown.
     */
    public long getCurrentOrderId() {
        return getLong(PREF_CURRENT_ORDER_ID, -1);
    }

    public void setCurrentOrderId(long orderId) {
       putLong(PREF_CURRENT_ORDER_ID, orderId);
    }

    public boolean isSessionOpened() {
        return getBoolean(PREF_IS_SESSION_OPENED, false);
    }

    public void setSessionOpened(boolean isSessionOpened) {
        putBoolean(PREF_IS_SESSION_OPENED, isSessionOpened);
    }

    public boolean isInDanger() {
        return getBoolean(PREF_IS_IN_DANGER, false);
    }

    public void setInDanger(boolean isInDanger) {
        putBoolean(PREF_IS_IN_DANGER, isInDanger);
    }

    /**
     * Kept only in the cache and never written to storage, so it reads false for every new
     * instance; a present entry is unboxed as a boolean.
     */
    public boolean broadcastOrderNotificationIsActive() {
        Object val =  cache.get(PREF_ORDER_NOTIFICATION_IS_ACTIVE);
        return val != null? (boolean)val: false;
    }

    /**
     * Writes the cache only; no commit happens, so no listener runs and nothing clears this entry.
     */
    public void setBroadcastOrderNotificationIsActive(boolean isActive) {
        cache.put(PREF_ORDER_NOTIFICATION_IS_ACTIVE, isActive);
    }

    /**
     * Defaults to 0, the same value setDefaults writes after an upgrade.
     */
    public int getVersion() {
        return getInt(PREF_VERSION, 0);
    }

    /**
     * Defaults to 2 when nothing is stored.
     */
    public int getMaxAllowedParks() {
        return getInt(PREF_MAX_ALLOWED_PARKS, 2);
    }

    public void setMaxAllowedParks(int maxAllowedParks) {
       putInt(PREF_MAX_ALLOWED_PARKS, maxAllowedParks);
    }

    /**
     * Defaults to 30 when nothing is stored.
     */
    public int getApplyOrderTimeout() {
        return getInt(PREF_APPLY_TIMEOUT, 30);
    }

    public void setApplyOrderTimeout(int timeout) {
        putInt(PREF_APPLY_TIMEOUT, timeout);
    }

    public void setVersion(int version) {
        putInt(PREF_VERSION, version);
    }

    /**
     * The default is a fixed zone ID string; whatever is stored is returned as text without
     * checking.
     */
    public String getTimeZone() {
        return getString(PREF_TIME_ZONE, "GMT+2");
    }

    public void setTimeZone(String timeZone) {
        putString(PREF_TIME_ZONE, timeZone);
    }

    /**
     * Maps the stored theme name to a style resource: only a value equal to the dark string
     * resource selects the dark style, and the default (the light string) or any other text
     * selects the light one.
     */
    public int getCurrentTheme() {
        return getString(PREF_THEME, app.getString(R.string.light)).equals(app.getString(R.string.dark))
                ? R.style.Theme_MobileDriver_Dark
                : R.style.Theme_MobileDriver_Light;
    }

    /**
     * With nothing stored, falls back to the string form of the system default ringtone URI.
     */
    public Uri getPersonalOrderSoundUri() {
        String defaultValue = Settings.System.DEFAULT_RINGTONE_URI.toString();
        return Uri.parse(getString(PREF_PERSONAL_ORDER_SOUND, defaultValue));
    }

    public void setPersonalOrderSoundUri(String personalOrderSoundUri) {
        putString(PREF_PERSONAL_ORDER_SOUND, personalOrderSoundUri);
    }

    /**
     * The empty default makes Uri.parse return an empty URI rather than null, so callers get a
     * non-null Uri even when nothing is stored.
     */
    public Uri getLiveNowSoundUri() {
        return Uri.parse(getString(PREF_LIVE_NOW_SOUND, ""));
    }

    public void setLiveNowSoundUri(String liveNowSoundUri) {
        putString(PREF_LIVE_NOW_SOUND, liveNowSoundUri);
    }

    /**
     * Same empty-URI fallback as getLiveNowSoundUri.
     */
    public Uri getOrderChangeSoundUri() {
        return Uri.parse(getString(PREF_ORDER_CHANGE_SOUND, ""));
    }

    public void setOrderChangeSoundUri(String orderChangeSoundUri) {
        putString(PREF_ORDER_CHANGE_SOUND, orderChangeSoundUri);
    }

    /**
     * Defaults to true; the save-password and take-a-break flags below default to false.
     */
    public boolean isVibrate() {
        return getBoolean(PREF_VIBRATE, true);
    }

    public boolean isSavePassword() {
        return getBoolean(PREF_SAVE_PASSWORD, false);
    }

    public boolean isTakeBreak() {
        return getBoolean(PREF_TAKE_A_BREAK, false);
    }

    public void setTakeBreak(boolean takeBreak) {
        putBoolean(PREF_TAKE_A_BREAK, takeBreak);
    }

    public String getLogin() {
        return getString(PREF_LOGIN, "");
    }

    public void setLogin(String login) {
        putString(PREF_LOGIN, login);
    }

    /**
     * Returns the stored password text as written, or an empty string.
     */
    public String getPassword() {
        return getString(PREF_PASSWORD, "");
    }

    public void setPassword(String password) {
        putString(PREF_PASSWORD, password);
    }

    /**
     * Defaults to true when nothing is stored.
     */
    public boolean isNotifyParkingMoving() {
        return getBoolean(PREF_PARKING_MOVING_NOTIFY, true);
    }

    public boolean isAllowTakeBreak() {
        return getBoolean(PREF_ALLOW_TAKE_BREAK, true);
    }

    public void setAllowTakeBreak(boolean allowTakeBreak) {
        putBoolean(PREF_ALLOW_TAKE_BREAK, allowTakeBreak);
    }

    /**
     * Both gates must allow it: the stored flag (default true) and the show_parkings boolean
     * resource; a false resource hides parkings whatever the stored value.
     */
    public boolean isShowParkings() {
        return getBoolean(PREF_SHOW_PARKINGS, true) && app.getResources().getBoolean(R.bool.show_parkings);
    }

    public void setShowParkings(boolean isShowParkings) {
        putBoolean(PREF_SHOW_PARKINGS, isShowParkings);
    }

    /**
     * Called once per start: isFirsRun clears its flag as a side effect, so only the first call
     * ever seeds sounds. Trace for a fresh install: the first-run flag is absent so it reads true,
     * and the three sound URIs get the system ringtone, notification and alarm defaults; the
     * current version reads -1, lower than any real version code, so the version is set to 0 and
     * the order id to -1; then the app's version code is stored. A later start with the same
     * version code skips both branches.
     */
    public void setDefaults() {
        if (isFirsRun()) {
            setPersonalOrderSoundUri(Settings.System.DEFAULT_RINGTONE_URI.toString());
            setLiveNowSoundUri(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            setOrderChangeSoundUri(Settings.System.DEFAULT_ALARM_ALERT_URI.toString());
        }

        // Compares the stored version code with the installed one; this must run before
        // setCurrentVersion below, which overwrites the stored value.
        if (getCurrentVersion() < Utils.getApplicationVersion(app)) {
            setVersion(0);
            setCurrentOrderId(-1);
        }

        setCurrentVersion();
    }

    /**
     * Read-and-clear: returns true exactly once, writing false on that call, and false on every
     * call after it.
     */
    private boolean isFirsRun() {
        boolean res = getBoolean(PREF_IS_FIRST_RUN, true);
        if (res) {
            putBoolean(PREF_IS_FIRST_RUN, false);
        }
        return res;
    }

    /**
     * -1 when no version has been stored, which makes the comparison in setDefaults true on the
     * first start.
     */
    public long getCurrentVersion() {
        return getLong(PREF_CURRENT_VERSION, -1);
    }

    public void setCurrentVersion() {
        putLong(PREF_CURRENT_VERSION, Utils.getApplicationVersion(app));
    }

    /**
     * An absent value yields Date(0), the start of the epoch, never null.
     */
    public Date getUnbanDate() {
        long unbanDate = getLong(PREF_UNBAN_DATE, 0);
        return new Date(unbanDate);
    }

    /**
     * Stores milliseconds since the epoch; a null argument throws a NullPointerException.
     */
    public void setUnbanDate(Date unbanDate) {
        putLong(PREF_UNBAN_DATE, unbanDate.getTime());
    }

    public boolean isBanned() {
        return getBoolean(PREF_BANNED, false);
    }

    public void setBanned(boolean isBanned) {
        putBoolean(PREF_BANNED, isBanned);
    }

    public boolean isTaximeterEnabled() {
        return getBoolean(PREF_TAXIMETER_ENABLED, false);
    }

    public void setTaximeterEnabled(boolean isTaximeterEnabled) {
        putBoolean(PREF_TAXIMETER_ENABLED, isTaximeterEnabled);
    }

    /**
     * Writes a separate key from the one isTaximeterEnabled reads.
     */
    public void setPrefTaximeterEnabledConfig(boolean isEnabledFromConfig) {
        putBoolean(PREF_TAXIMETER_ENABLED_CONFIG, isEnabledFromConfig);
    }

    /**
     * Defaults to 10 when nothing is stored.
     */
    public int getIdleTimeout() {
        return getInt(PREF_IDLE_TIMEOUT, 10);
    }

    public void setIdleTimeout(int timeout) {
        putInt(PREF_IDLE_TIMEOUT, timeout);
    }

    /**
     * Both defaults come from string resources, so they can differ per build.
     */
    public String getMap() {
        return getString(PREF_MAP, app.getString(R.string.default_map));
    }

    public String getNavigator() {
        return getString(PREF_NAVIGATOR, app.getString(R.string.default_navigator));
    }

    /**
     * Stores the state as Base64 text of its serialized bytes. When serialization or encoding
     * throws, the error is only printed and the previously stored state stays in place. A null
     * state removes the stored value.
     */
    public void saveTaximeterState(com.cynorio.taximeter.state.TaximeterState state) {
        if (state != null) {
            try {
                putString(PREF_TAXIMETER_STATE, Base64.encodeBytes(state.serialize()));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            putString(PREF_TAXIMETER_STATE, null);
        }
    }

    /**
     * Reverses saveTaximeterState: the stored text is Base64, decoded to bytes and read with
     * MessagePack into a TaximeterState. Returns null when nothing is stored, when the text is
     * empty, or when decoding or reading throws.
     */
    public com.cynorio.taximeter.state.TaximeterState getTaximeterState() {
        com.cynorio.taximeter.state.TaximeterState state = null;
        try {
            String json = getString(PREF_TAXIMETER_STATE, null);
            if (!TextUtils.isEmpty(json)) {
                byte[] bytes = Base64.decode(json);
                MessagePack msgpack = new MessagePack();
                state = msgpack.read(bytes, com.cynorio.taximeter.state.TaximeterState.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Both distance getters and getTravelMinTime default to -1 when nothing is stored.
     */
    public int getArrivedStateDistance() {
        return getInt(PREF_ARRIVED_STATE_DISTANCE, -1);
    }

    public void setArrivedStateDistance(int distance) {
        putInt(PREF_ARRIVED_STATE_DISTANCE, distance);
    }

    public int getDoneStateDistance() {
        return getInt(PREF_DONE_STATE_DISTANCE, -1);
    }

    public void setDoneStateDistance(int distance) {
        putInt(PREF_DONE_STATE_DISTANCE, distance);
    }

    public int getTravelMinTime() {
        return getInt(PREF_TRAVEL_MIN_TIME, -1);
    }

    public void setTravelMinTime(int time) {
        putInt(PREF_TRAVEL_MIN_TIME, time);
    }

    /**
     * Uses the auto-type key and defaults to -1.
     */
    public long getCarType() {
        return getLong(PREF_AUTO_TYPE, -1);
    }

    public void setCarType(long carType) {
        putLong(PREF_AUTO_TYPE, carType);
    }

    /**
     * The id falls back to the company_id integer resource; an id of 0 yields null instead of a
     * Company. Otherwise it builds a new Company from the stored id and name each call.
     */
    public Company getCompany() {
        int companyId = getCompanyId();
        if (companyId == 0) {
            return null;
        } else {
            Company company = new Company();
            company.id = companyId;
            company.name = getCompanyName();
            return company;
        }
    }

    /**
     * Default comes from a resource, so a build can preset the company without anything stored.
     */
    private int getCompanyId() {
        return getInt(PREF_COMPANY_ID, app.getResources().getInteger(R.integer.company_id));
    }

    private void setCompanyId(int companyId) {
        putInt(PREF_COMPANY_ID, companyId);
    }

    private String getCompanyName() {
        return getString(PREF_COMPANY_NAME, app.getResources().getString(R.string.company_name));
    }

    private void setCompanyName(String companyName) {
        putString(PREF_COMPANY_NAME, companyName);
    }

    /**
     * The argument must be non-null; id and name are committed as two separate writes.
     */
    public void setCompany(Company company) {
        setCompanyId(company.id);
        setCompanyName(company.name);
    }

    /**
     * Same pattern as getCompany, with city_id and city_name resources as defaults; an id of 0
     * gives null.
     */
    public City getCity() {
        int cityId = getInt(PREF_CITY_ID,  app.getResources().getInteger(R.integer.city_id));
        if (cityId == 0) {
            return null;
        } else {
            City city = new City();
            city.id = cityId;
            city.name = getString(PREF_CITY_NAME, app.getResources().getString(R.string.city_name));
            return city;
        }
    }

    /**
     * The city must be non-null; id and name are committed separately.
     */
    public void setCity(City city) {
        putInt(PREF_CITY_ID, city.id);
        putString(PREF_CITY_NAME, city.name);
    }

    public String getCurrency() {
        return getString(PREF_CURRENCY, "");
    }

    public void setCurrency(String currency) {
        putString(PREF_CURRENCY, currency);
    }

    /**
     * Defaults to 0 when no driver id is stored.
     */
    public int getDriverId() {
        return getInt(PREF_DRIVER_ID, 0);
    }

    public void setDriverId(int driverId) {
        putInt(PREF_DRIVER_ID, driverId);
    }

    /**
     * This flag and the fin-operations, rating and illegitimate-order flags below all default to
     * false.
     */
    public boolean isArchiveEnabled() {
        return getBoolean(PREF_ARCHIVED_ENABLED, false);
    }

    public void setArchiveEnabled(boolean archiveEnabled) {
        putBoolean(PREF_ARCHIVED_ENABLED, archiveEnabled);
    }

    public boolean isFinOperationsEnabled() {
        return getBoolean(PREF_FIN_OPERATIONS_ENABLED, false);
    }

    public void setFinOperationsEnabled(boolean value) {
        putBoolean(PREF_FIN_OPERATIONS_ENABLED, value);
    }

    public boolean isRatingEnabled() {
        return getBoolean(PREF_RATING_ENABLED, false);
    }

    public void setRatingEnabled(boolean ratingEnabled) {
        putBoolean(PREF_RATING_ENABLED, ratingEnabled);
    }

    /**
     * Writes the same key that isIllegitimateOrder reads.
     */
    public void setIllegitimateOrderEnabled(boolean value) {
        putBoolean(PREF_ILLEGITIMATE_ORDER, value);
    }

    public boolean isIllegitimateOrder() {
        return getBoolean(PREF_ILLEGITIMATE_ORDER, false);
    }

    // Drop the cached value so the next read goes to storage.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs for writes from this class and from any other code that uses the same default
        // preferences file.
        cache.remove(key);
    }

    /**
     * Goes through getFloat, so an absent value reads as 1.0.
     */
    public float getRoundPrice() {
        return getFloat(PREF_PRICE_ROUND);
    }

    public void setRoundPrice(float roundPrice) {
        putFloat(PREF_PRICE_ROUND, roundPrice);
    }

    /**
     * Defaults to true when nothing is stored.
     */
    public boolean getRoundPriceUp() {
        return getBoolean(PREF_PRICE_ROUND_UP, true);
    }

    public void setRoundPriceUp(boolean roundPriceUp) {
        putBoolean(PREF_PRICE_ROUND_UP, roundPriceUp);
    }

    /**
     * This flag and the driver parkings flag below default to true.
     */
    public boolean isShowDriversOnMap() {
        return getBoolean(PREF_DRIVERS_ON_MAP, true);
    }

    public void setShowDriversOnMap(boolean showDriversOnMap) {
        putBoolean(PREF_DRIVERS_ON_MAP, showDriversOnMap);
    }

    public boolean isShowDriverParkings() {
        return getBoolean(PREF_DRIVER_PARKINGS, true);
    }

    /**
     * Defaults to false when nothing is stored.
     */
    public boolean isConfirmActions() {
        return getBoolean(PREF_ACTION_CONFIRM, false);
    }

    /**
     * Either gate is enough: a build with the is_dev resource true is always in dev mode, whatever
     * is stored.
     */
    public boolean isDevMode() {
        return app.getResources().getBoolean(R.bool.is_dev) || getBoolean(PREF_DEV_MODE, false);
    }

    public void setDevMode(boolean devMode) {
        putBoolean(PREF_DEV_MODE, devMode);
    }

    /**
     * This flag and both driver store flags below default to true.
     */
    public boolean isAcceptOrderMapVisible() {
        return getBoolean(PREF_ACCEPT_ORDER_MAP_VISIBILITY, true);
    }

    public boolean isDriverStore() {
        return getBoolean(PREF_DRIVER_STORE, true);
    }

    public void setDriverStore(boolean driverStore) {
        putBoolean(PREF_DRIVER_STORE, driverStore);
    }

    public boolean isDriverStoreArchive() {
        return getBoolean(PREF_DRIVER_STORE_ARCHIVE, true);
    }

    public void setDriverStoreArchive(boolean driverStoreArchive) {
        putBoolean(PREF_DRIVER_STORE_ARCHIVE, driverStoreArchive);
    }

    /**
     * A missing value or "0" is replaced by the first entry of the
     * settings_max_notifications_for_order array. Text equal to the hide_notifications string maps
     * to 0. Any other value is parsed with Integer.parseInt, so it must be a decimal integer
     * string; for example, a stored "3" gives 3.
     */
    public int getMaxNotificationsForBroadcastOrder() {
        String value = getString(PREF_MAX_NOTIFICATIONS_FOR_BROADCAST_ORDER, null);
        if (value == null || value.equals("0")) {
            value = app.getResources().getStringArray(R.array.settings_max_notifications_for_order)[0];
        }
        return value.equals(app.getString(R.string.hide_notifications))? 0 : Integer.parseInt(value);
    }

    /**
     * Maps the stored label to seconds: the show-all label gives 0, the one-minute label 60, the
     * two-minute label 120, and any unknown text 0.
     */
    public int getPauseNotificationsForBroadcastOrder() {
        String value = getString(PREF_PAUSE_NOTIFICATIONS_FOR_BROADCAST_ORDER, app.getString(R.string.show_all_notifications));
        return (value.equals(app.getString(R.string.show_all_notifications)))? 0
                : (value.equals(app.getString(R.string.one_min))? 60
                : (value.equals(app.getString(R.string.two_min))? 120 : 0));
    }

    /**
     * Maps the stored label to seconds: 5, 10 or 15 for the matching labels, and 5 for the default
     * or any unknown text.
     */
    public int getLifetimeNotificationsForBroadcastOrder() {
        String value = getString(PREF_LIFETIME_NOTIFICATIONS_FOR_BROADCAST_ORDER, app.getString(R.string.five_seconds));
        return (value.equals(app.getString(R.string.five_seconds)))? 5
                : (value.equals(app.getString(R.string.ten_seconds))? 10
                : (value.equals(app.getString(R.string.fifteen_seconds))? 15 : 5));
    }

    /**
     * Returns 1 for the toast label or any unknown text, and 2 only for the activity label.
     */
    public int getTypeNotificationsForBroadcastOrder() {
        String value = getString(PREF_TYPE_NOTIFICATIONS_FOR_BROADCAST_ORDER, app.getString(R.string.notification_toast));
        return (value.equals(app.getString(R.string.notification_toast)))? 1
                : (value.equals(app.getString(R.string.notification_activity))? 2 : 1);
    }

    public void setPrefDriverUuid(String driverUuid) {
        putString(PREF_DRIVER_UUID, driverUuid);
    }

    /**
     * Returns the literal "no_such_value" when nothing is stored, so callers test for that string
     * rather than for null or empty.
     */
    public String getPrefDriverUuid() {
       return getString(PREF_DRIVER_UUID, "no_such_value");
    }

    public void setHereMapsApiKey(String value) {
        putString(PREF_HERE_MAPS_API_KEY, value);
    }

    public void setDriverRegistration(boolean value) {
        putBoolean(PREF_DRIVER_REGISTRATION, value);
    }

    /**
     * Defaults to false when nothing is stored.
     */
    public boolean isPhotoControlActive() {
        return getBoolean(PREF_PHOTO_CONTROL, false);
    }


    public void setPhotoControl(boolean value) {
        putBoolean(PREF_PHOTO_CONTROL, value);
    }

    public void setNotificationsNewsCounter(int value) {
        putInt(PREF_NOTIFICATIONS_COUNTER_NEWS, value);
    }

    /**
     * Both counters return -1 when nothing has been stored, which is distinct from a stored 0.
     */
    public int getNotificationsNewsCounter() {
        return getInt(PREF_NOTIFICATIONS_COUNTER_NEWS, -1);
    }

    public void setNotificationsPcTasksCounter(int value) {
        putInt(PREF_NOTIFICATIONS_COUNTER_PC_TASKS, value);
    }

    public int getNotificationsPcTasksCounter() {
        return getInt(PREF_NOTIFICATIONS_COUNTER_PC_TASKS, -1);
    }

    public void setDefaultPhoneMask(String value) {
        putString(PREF_PHONE_MASK, value);
    }

    /**
     * The phone mask and its prefix both default to an empty string.
     */
    public String getDefaultPhoneMask() {
        return getString(PREF_PHONE_MASK, "");
    }


    public void setPhoneMaskPrefix(String value) {
        putString(PREF_PHONE_MASK_PREFIX, value);
    }

    public String getPrefPhoneMaskPrefix() {
        return getString(PREF_PHONE_MASK_PREFIX, "");
    }

    /**
     * Three independent commits; a failure partway leaves the earlier values written.
     */
    public void setRegistrationValues(int companyId, String companyLogo, String phoneMask) {
        putInt(PREF_REG_COMPANY_ID, companyId);
        putString(PREF_REG_COMPANY_LOGO, companyLogo);
        putString(PREF_REG_PHONE_MASK, phoneMask);
    }

    /**
     * Defaults to 0; the logo and phone mask default to empty strings.
     */
    public int getPrefRegCompany() {
        return getInt(PREF_REG_COMPANY_ID, 0);
    }

    public String getPrefRegCompanyLogo() {
        return getString(PREF_REG_COMPANY_LOGO, "");
    }

    public String getPrefRegPhoneMask() {
        return getString(PREF_REG_PHONE_MASK, "");
    }

    public void setDriverRegPhone(String value) {
        putString(PREF_REG_NEW_DRIVERS_PHONE, value);
    }

    /**
     * Defaults to an empty string when nothing is stored.
     */
    public String getPrefDriverRegPhone() {
        return getString(PREF_REG_NEW_DRIVERS_PHONE, "");
    }

    public void setShowParkingsInOrder(boolean showParkingsInOrder) {
        putBoolean(PREF_SHOW_PARKINGS_IN_ORDER, showParkingsInOrder);
    }

    public void setDriverCanCheckinParkings(boolean value) {
        putBoolean(PREF_DRIVER_CAN_CHECKIN_PARKINGS, value);
    }

    /**
     * Both the stored flag (default true) and the driver_can_checkin_parking resource must be
     * true.
     */
    public boolean isDriverCanCheckInParkings() {
        return getBoolean(PREF_DRIVER_CAN_CHECKIN_PARKINGS, true) &&
            app.getResources().getBoolean(R.bool.driver_can_checkin_parking);
    }

    public void setTaximeterRoundPrice(boolean value) {
        putBoolean(PREF_TAXIMETER_ROUND_PRICE, value);
    }

    /**
     * Unlike most flags here this one uses OR: a true taximeter_round_price resource forces
     * rounding on even when the stored value is false.
     */
    public boolean isTaximeterRoundPrice() {
        return getBoolean(PREF_TAXIMETER_ROUND_PRICE, false) ||
            app.getResources().getBoolean(R.bool.taximeter_round_price);
    }

    public void setCancelOrderButtonEnabled(boolean enabled) {
        putBoolean(PREF_ALLOW_CANCEL_ORDER, enabled);
    }

    /**
     * Both the stored flag (default true) and the active_cancel_order_button resource must allow
     * cancelling.
     */
    public boolean isOrderCancelAllowed() {
        return getBoolean(PREF_ALLOW_CANCEL_ORDER, true) &&
            app.getResources().getBoolean(R.bool.active_cancel_order_button);
    }

    public void setPlaySoundInBroadcast(boolean enabled) {
        putBoolean(PREF_PLAY_SOUND_IN_BROADCAST, enabled);
    }

    /**
     * Both gates must allow it: stored flag, default true, and the play_broadcast_sound_on_order
     * resource.
     */
    public boolean playSoundInBroadcast() {
        return getBoolean(PREF_PLAY_SOUND_IN_BROADCAST, true) &&
            app.getResources().getBoolean(R.bool.play_broadcast_sound_on_order);
    }

    public void setShowSosButton(boolean enabled) {
        putBoolean(PREF_SHOW_SOS_BUTTON, enabled);
    }

    /**
     * Both gates must allow it: stored flag, default true, and the show_sos_button resource.
     */
    public boolean showSosButton() {
        return getBoolean(PREF_SHOW_SOS_BUTTON, true) &&
            app.getResources().getBoolean(R.bool.show_sos_button);
    }

    public void setShowPickupTime(boolean show) {
        putBoolean(PREF_SHOW_PICKUP_TIME, show);
    }

    /**
     * The resource is an integer here, and only the value 0 lets the stored flag, default true,
     * take effect; any other value hides the pickup time.
     */
    public boolean showPickupTime() {
        return getBoolean(PREF_SHOW_PICKUP_TIME, true) &&
                app.getResources().getInteger(R.integer.pickup_time_visibility) == 0;
    }

    public void setShowMarkup(boolean show) {
        putBoolean(PREF_SHOW_MARKUP, show);
    }

    /**
     * Both gates must allow it: stored flag, default true, and the show_markup resource.
     */
    public boolean showMarkup() {
        return getBoolean(PREF_SHOW_MARKUP, true) &&
                app.getResources().getBoolean(R.bool.show_markup);
    }

    public void setDriverCanCloseSession(boolean value) {
        putBoolean(PREF_DRIVER_CAN_CLOSE_SESSION, value);
    }

    /**
     * Both gates must allow it: stored flag, default true, and the driver_can_close_session
     * resource.
     */
    public boolean driverCanCloseSession() {
        return getBoolean(PREF_DRIVER_CAN_CLOSE_SESSION, true) &&
                app.getResources().getBoolean(R.bool.driver_can_close_session);
    }

    public void setPrefShowDriverEarnings(boolean show) {
        putBoolean(PREF_SHOW_DRIVER_EARNINGS, show);
    }

    /**
     * Same integer-resource rule as showPickupTime: visible only when driver_earnings_visibility
     * is 0 and the stored flag is true.
     */
    public boolean showDriverEarnings() {
        return getBoolean(PREF_SHOW_DRIVER_EARNINGS, true) &&
                app.getResources().getInteger(R.integer.driver_earnings_visibility)
                == 0;
    }

    public void setShowDiscountInBroadcast(boolean show) {
        putBoolean(PREF_SHOW_DISCOUNT_IN_BROADCAST, show);
    }

    /**
     * The stored flag defaults to false here, so the discount stays hidden until it is set, even
     * if the resource is true.
     */
    public boolean showDiscountInBroadcast() {
        return getBoolean(PREF_SHOW_DISCOUNT_IN_BROADCAST, false) &&
                app.getResources().getBoolean(R.bool.order_discount_visible_in_broadcast);
    }

    public void setShowClientBonusBalance(boolean show) {
        putBoolean(PREF_SHOW_CLIENT_BONUS_BALANCE, show);
    }

    /**
     * Both gates must allow it: stored flag, default true, and the show_client_bonus_balance
     * resource.
     */
    public boolean showClientBonusBalance() {
        return getBoolean(PREF_SHOW_CLIENT_BONUS_BALANCE, true) &&
                app.getResources().getBoolean(R.bool.show_client_bonus_balance);
    }

    public void setShowDistanceWithoutDestination(boolean show) {
        putBoolean(PREF_SHOW_DISTANCE_WITHOUT_DESTINATION, show);
    }

    /**
     * Stored flag defaults to false, and the show_distance_without_destination resource must also
     * be true.
     */
    public boolean showDistanceWithoutDestination() {
        return getBoolean(PREF_SHOW_DISTANCE_WITHOUT_DESTINATION, false) &&
                app.getResources().getBoolean(R.bool.show_distance_without_destination);
    }

    public void setAcceptOrderConfirmRequired(boolean required) {
        putBoolean(PREF_ASK_QUESTION_FOR_ORDER_ACCEPT, required);
    }

    /**
     * Confirmation is required only when the stored flag, default true, and the
     * ask_question_for_accepting_order resource are both true.
     */
    public boolean isAcceptOrderConfirmRequired() {
        return getBoolean(PREF_ASK_QUESTION_FOR_ORDER_ACCEPT, true) &&
                app.getResources().getBoolean(R.bool.ask_question_for_accepting_order);
    }

    public void setPrefShowOrderInRadius(int radius) {
        putInt(PREF_SHOW_ORDER_IN_RADIUS, radius);
    }

    /**
     * Takes the larger of the stored radius (default 0) and the resource radius; for example,
     * stored 0 and a resource value of 5 give 5, while stored 10 gives 10, so the stored value can
     * only raise the radius above the resource value.
     */
    public int showOrdersInRadius() {
        return Math.max(
                getInt(PREF_SHOW_ORDER_IN_RADIUS, 0),
                app.getResources().getInteger(R.integer.show_orders_in_radius));
    }

    public void setShowOrderIdInArchive(boolean show) {
        putBoolean(PREF_SHOW_ORDER_ID_IN_ARCHIVE, show);
    }

    /**
     * Returns only the resource flag; the stored value is not consulted here.
     */
    public boolean showOrderIdInArchive() {
        return app.getResources().getBoolean(R.bool.show_order_id_in_arhive);
    }

    public void setDeclineOrderConfirmRequired(boolean required) {
        putBoolean(PREF_ASK_QUESTION_FOR_DECLINE_ORDER, required);
    }

    /**
     * Stored flag defaults to false, and the ask_question_for_decline_order resource must also be
     * true.
     */
    public boolean isDeclineOrderConfirmRequired() {
        return getBoolean(PREF_ASK_QUESTION_FOR_DECLINE_ORDER, false) &&
                app.getResources().getBoolean(R.bool.ask_question_for_decline_order);
    }

    public void setWaitTimeCalculationStrategy(int strategy) {
        putInt(PREF_WAIT_TIME_CALCULATION_STRATEGY, strategy);
    }

    /**
     * The default comes from the calc_wait_time_from integer resource when no strategy is stored.
     */
    public int getWaitTimeCalculationStrategy() {
        return getInt(PREF_WAIT_TIME_CALCULATION_STRATEGY, app.getResources().getInteger(R.integer.calc_wait_time_from));
    }

    public void setCheckDistanceOnRoute(boolean calcServerDistance) {
        putBoolean(PREF_CHECK_DISTANCE_ON_ROUTE, calcServerDistance);
    }

    /**
     * Both gates must allow it: stored flag, default true, and the check_distance_on_route
     * resource.
     */
    public boolean checkDistanceOnRoute() {
        return getBoolean(PREF_CHECK_DISTANCE_ON_ROUTE, true) &&
                app.getResources().getBoolean(R.bool.check_distance_on_route);
    }

    public void setHideDriverInfoOnMap(boolean show) {
        putBoolean(PREF_HIDE_DRIVER_INFO_ON_MAP, show);
    }

    /**
     * Stored flag defaults to false, and the hide_drivers_info_on_map resource must also be true.
     */
    public boolean hideDriverInfoOnMap() {
        return getBoolean(PREF_HIDE_DRIVER_INFO_ON_MAP, false) &&
                app.getResources().getBoolean(R.bool.hide_drivers_info_on_map);
    }

    public void setShowBusyDriversOnMap(boolean show) {
        putBoolean(PREF_SHOW_BUSY_DRIVERS_ON_MAP, show);
    }

    /**
     * Both gates must allow it: stored flag, default true, and the show_busy_drivers_on_map
     * resource.
     */
    public boolean showBusyDriversOnMap() {
        return getBoolean(PREF_SHOW_BUSY_DRIVERS_ON_MAP, true) &&
                app.getResources().getBoolean(R.bool.show_busy_drivers_on_map);
    }

    public void setLogPushAllowed(boolean allowed) {
        putBoolean(PREF_PUSH_LOG_ALLOWED, allowed);
    }

    /**
     * Both gates must allow it: stored flag, default true, and the is_log_push_allowed resource.
     */
    public boolean pushLogAllowed() {
        return getBoolean(PREF_PUSH_LOG_ALLOWED, true) &&
                app.getResources().getBoolean(R.bool.is_log_push_allowed);
    }

    /**
     * Returns only the build resource, with no stored value involved.
     */
    public boolean showParkingsOnMap() {
        return app.getResources().getBoolean(R.bool.show_parkings_on_map);
    }

    public void setVirtualCompanyId(int id) {
        putInt(PREF_VIRTUAL_COMPANY_ID, id);
    }

    /**
     * -1 when no virtual company id has been stored.
     */
    public int getVirtualCompanyId() {
        return getInt(PREF_VIRTUAL_COMPANY_ID, -1);
    }

    /**
     * Clears the four session-related flags one at a time, each with its own commit; other stored
     * values stay as they are.
     */
    public void reset() {
        setTakeBreak(false);
        setInDanger(false);
        setSessionOpened(false);
        setBanned(false);
    }
}
