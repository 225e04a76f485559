/*
 * Tracks a taxi trip as an ordered list of Statement segments, each tied to a tariff and tariff
 * zone, and sums time, distance, charges and prices across them. start() resets everything,
 * assigns a tariff (which opens or relabels a segment), subscribes to location updates and starts
 * a 500 ms timer; stop() unsubscribes, cancels the timer and ends the current segment. Timer ticks
 * add wall-clock seconds to the current segment, while accepted GPS fixes feed time and distance
 * to the calculation strategy chosen by the tariff's algorithm. Tariff or zone changes either
 * relabel the current segment or open a new one, then fold it into the previous segment when both
 * match. Listener callbacks are posted to the UI thread, and state is saved and restored through
 * TaximeterHelper.
 */
package com.cynorio.taximeter;

import android.location.Location;
import android.util.Log;

import com.activeandroid.Model;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.db.TariffZone;
import com.cynorio.location.GPSLocation;
import com.cynorio.location.LocationManager;
import com.cynorio.location.LocationUtils;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("unused")
public class Taximeter implements LocationManager.LocationChangeListener {

    /**
     * Fields marked transient are runtime-only: the listener subscription, timer, current-segment
     * pointer and location buffer are skipped by any serializer that honours the modifier, unlike
     * statements, tariff, zone and status.
     */
    private transient LocationManager locationManager;
    private transient List<TaximeterUpdateListener> taximeterUpdateListeners = new ArrayList<>();
    /**
     * Segments in trip order; after addStatement or mergeStatements the last element is the
     * current segment held in statement.
     */
    private List<Statement> statements = new ArrayList<>();
    private transient Timer timer;
    /**
     * Current segment; every time and distance path returns early while it is null.
     */
    private transient Statement statement;
    private Tariff tariff;
    private TariffZone tariffZone;
    private transient LocationBuffer locationBuffer = new LocationBuffer();
    private boolean idle;
    /**
     * Anchor fix that distance is measured from; null means the next accepted fix becomes the
     * anchor, which is why starting, stopping, resuming and resetting clear it.
     */
    private Location lastLocation;
    /**
     * Zero means unset; getLastUpdateTime then returns the current time, so the first timer tick
     * adds about zero seconds.
     */
    private long lastUpdateTime;
    private App app;
    private int status = Status.NONE;
    private transient boolean updatesRequested;
    private int totalFreeWaitTime = 0;

    /**
     * A fix must be at least 30 m from the anchor before its distance is charged.
     */
    private static final float MIN_DISTANCE = 30;
    private static final float MAX_DISTANCE = 300;
    /**
     * Fixes whose speed against the anchor exceeds 150 km/h are dropped as position jumps.
     */
    private static final float MAX_SPEED = 150; // kmh
    /**
     * Used as an upper bound: fixes whose accuracy radius exceeds 100 m are rejected.
     */
    private static final float MIN_ACCURACY = 100; // m

    /**
     * Keyed by Tariff.Algorithm; a tariff's algorithm must be one of the three keys registered
     * below for the strategy lookups to find an entry.
     */
    private Map<Tariff.Algorithm, TaximeterCalcStrategy> calcStrategies = new HashMap<>();

    private static final String TAG = "Taximeter";

    /**
     * Below this distance a tariff or zone change relabels the current segment instead of opening
     * a new one; setTariff compares the whole trip distance, setTariffZone only the current
     * segment's.
     */
    private static final int MIN_STATEMENT_DISTANCE = 200; // m

    {
        calcStrategies.put(Tariff.Algorithm.TIME_AND_DISTANCE, new TimeAndDistanceCalcStrategy());
        calcStrategies.put(Tariff.Algorithm.TIME_OR_DISTANCE, new TimeOrDistanceCalcStrategy());
        calcStrategies.put(Tariff.Algorithm.DISTANCE_OR_MANUAL_TIME, new DistanceOrManualTimeCalcStrategy());
    }

    /**
     * Does not subscribe to locations; startUpdates does that.
     */
    public Taximeter(App app, LocationManager locationManager) {
        this.app = app;
        this.locationManager = locationManager;
    }

    public synchronized void restore() {
        TaximeterHelper.restoreTaximeterState(app, this);
    }

    /**
     * The anchor is cleared on every call, but updatesRequested keeps the listener from being
     * registered twice.
     */
    public void startUpdates() {
        lastLocation = null;
        if (updatesRequested)
            return;
        updatesRequested = true;
        locationManager.addLocationChangeListener(this);
    }

    public App getApp() {
        return app;
    }

    /**
     * A new Timer is created per call, so callers cancel the old one first, as start does through
     * stopAndReset. The task fires at once and then every 500 ms: it notifies listeners, then
     * under the object lock adds the seconds since the previous tick and restamps the tick time.
     * State is saved whenever the summed whole seconds reach a new multiple of 10; lastTime stops
     * a second save when two ticks both see, say, 20.
     */
    void startTimer() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            int lastTime = 0;
            @Override
            public void run() {
                onTaximeterUpdate();
                synchronized (Taximeter.this) {
                    addTime(getSecondsFromLastUpdate());
                    setLastUpdateTime();
                    int time = getTime();
                    if (time > lastTime && time % 10 == 0) {
                        TaximeterHelper.saveTaximeterState(app, Taximeter.this);
                        lastTime = time;
                    }
                }
            }
        }, 0, 500);
    }

    private void onTaximeterUpdate() {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TaximeterUpdateListener taximeterUpdateListener : taximeterUpdateListeners)
                    taximeterUpdateListener.onTaximeterUpdate(Taximeter.this);
            }
        });
    }

    /**
     * Timer path. Time always goes to the segment while running, but reaches the tariff strategy
     * (with speed 0) only while there is no anchor fix; once GPS fixes arrive, onLocationChanged
     * charges time instead.
     */
    private void addTime(double seconds) {
        if (isPause() || !isStatement())
            return;
        statement.addTime(seconds);
        if (lastLocation == null && isTariff(tariff)) {
            calcStrategies.get(tariff.algorithm).addTime(this, statement, seconds, 0);
        }
    }

    public double getSecondsFromLastUpdate() {
        return TimeUtils.millisecondsToSecconds(System.currentTimeMillis() - getLastUpdateTime());
    }

    public void setLastUpdateTime() {
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Sum of each segment's time as an int, so fractional seconds held in segments are not visible
     * here.
     */
    public int getTime() {
        int time = 0;
        for (Statement statement : statements) {
            time += statement.getTime();
        }
        return time;
    }

    public long getLastUpdateTime() {
        if (lastUpdateTime == 0)
            return System.currentTimeMillis();
        return lastUpdateTime;
    }

    /**
     * True for both started and paused; stopped and NONE count as not running.
     */
    public boolean isRunning() {
        return isPause() || isStarted();
    }

    public boolean isPause() {
        return getStatus() == Status.PAUSED;
    }

    public boolean isStarted() {
        return getStatus() == Status.STARTED;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Listeners are notified even when the status does not change.
     */
    public void setStatus(int status) {
        this.status = status;
        onTaximeterStatusChanged(status);
    }

    public boolean isIdle() {
        return idle;
    }

    public void setIdle(boolean idleBySpeed) {
        this.idle = idleBySpeed;
        onTaximeterIdleChanged(idleBySpeed);
    }

    public TariffZone getTariffZone() {
        return tariffZone;
    }

    /**
     * The zone is stored unconditionally, but segments change only when a tariff and a current
     * segment exist and the zone differs from the segment's. If the segment has covered under 200
     * m (for example 150 m) it is relabelled, otherwise a new segment starts; either way a merge
     * is attempted and listeners hear of the new zone, or of the tariff when the zone was cleared.
     */
    public void setTariffZone(TariffZone tariffZone, Order order) {
        this.tariffZone = tariffZone;
        if (!isTariff(tariff)) {
            return;
        }
        if (!isStatement() || !isTariffZoneChanged())
            return;

        if (isChangeStatementTariffZone()) {
            statement.setTariffZone(getTariffZone());
        } else {
            addStatement(order);
        }
        mergeStatements();

        if (this.tariffZone != null) {
            onTariffZoneChanged(this.tariffZone);
        } else {
            onTariffChanged(tariff);
        }
    }

    private void onTariffChanged(final Tariff tariff) {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TaximeterUpdateListener taximeterUpdateListener : taximeterUpdateListeners)
                    taximeterUpdateListener.onTariffChanged(tariff);
            }
        });
    }

    private void onTariffZoneChanged(final TariffZone tariffZone) {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TaximeterUpdateListener taximeterUpdateListener : taximeterUpdateListeners)
                    taximeterUpdateListener.onTariffZoneChanged(tariffZone);
            }
        });
    }

    /**
     * Replaces both values without creating a segment or notifying listeners; only a merge with
     * the previous segment is attempted.
     */
    public void setTariffAndZone(Tariff tariff, TariffZone tariffZone) {
        this.tariff = tariff;
        this.tariffZone = tariffZone;
        mergeStatements();
    }

    /**
     * Folds the current segment into the one before it when tariffs and zones match on both sides;
     * the paired checks make null match only null. Distance, time, paid distance and paid time are
     * added into the predecessor, the current segment is removed and the predecessor becomes
     * current.
     */
    private void mergeStatements() {
        int n = statements.size();
        if (!isStatement() || n == 1)
            return;
        Statement prevStatement = statements.get(n - 2);
        if (isTariff(prevStatement.getTariff()) && !prevStatement.getTariff().equals(statement.getTariff()))
            return;
        if (isTariff(statement.getTariff()) && !statement.getTariff().equals(prevStatement.getTariff()))
            return;
        if (prevStatement.getTariffZone() != null && !prevStatement.getTariffZone().equals(statement.getTariffZone()))
            return;
        if (statement.getTariffZone() != null && !statement.getTariffZone().equals(prevStatement.getTariffZone()))
            return;
        prevStatement.setDistance(prevStatement.getDistance() + statement.getDistance());
        prevStatement.setTime(prevStatement.getTime() + statement.getTime());
        prevStatement.setPaidDistance(prevStatement.getPaidDistance() + statement.getPaidDistance());
        prevStatement.setPaidTime(prevStatement.getPaidTime() + statement.getPaidTime());
        statements.remove(statement);
        statement = prevStatement;
    }

    private boolean isStatement() {
        return statement != null;
    }

    private void setEndTime() {
        if (isStatement())
            statement.end();
    }

    private void setStartTime() {
        if (isStatement())
            statement.start();
    }

    /**
     * With the count_tariff_charge_once resource set, each distinct zone's charge is counted once
     * (deduplicated through a HashSet, so by TariffZone equality) and null zones are skipped;
     * zones A, B, A charging 10, 5, 10 give 15. Otherwise each segment's own zone charge is
     * summed.
     */
    public float getZonesCharge() {
        float result = 0;
        boolean countOne = app.getResources().getBoolean(R.bool.count_tariff_charge_once);

        if (countOne) {
            List<TariffZone> tariffZones = new ArrayList<>();
            for (Statement statement : statements) {
                tariffZones.add(statement.tariffZone);
            }
            tariffZones = new ArrayList<>(new HashSet<>(tariffZones));
            for (TariffZone tariffZone : tariffZones) {
                if (tariffZone != null)
                    result += tariffZone.charge;
            }
        } else {
            for (Statement statement : statements) {
                result += statement.getZoneCharge();
            }
        }

        return result;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Statement> getStatements() {
        return statements;
    }

    public void setStatements(List<Statement> statements) {
        this.statements = statements;
    }

    public void addTaximeterUpdateListener(TaximeterUpdateListener taximeterUpdateListener) {
        taximeterUpdateListeners.add(taximeterUpdateListener);
    }

    public void removeTaximeterUpdateListener(TaximeterUpdateListener taximeterUpdateListener) {
        taximeterUpdateListeners.remove(taximeterUpdateListener);
    }

    /**
     * stopAndReset leaves exactly one empty segment, so setTariff then relabels or extends it;
     * updates, the timer, status and the segment's start time follow in that order.
     */
    public synchronized void start(Tariff tariff, Order order) {
        stopAndReset();
        setTariff(tariff, order);
        if (!isStatement())
            return;
        startUpdates();
        startTimer();
        setStatus(Status.STARTED);
        setStartTime();
        onTaximeterUpdate();
    }

    /**
     * Segments are kept after stopping so totals and prices can still be read; only reset clears
     * them.
     */
    public synchronized void stop() {
        stopUpdates();
        stopTimer();
        setEndTime();
        setStatus(Status.STOPPED);
        onTaximeterUpdate();
    }

    public void stopAndReset() {
        stop();
        reset();
    }

    /**
     * Resuming clears the anchor so ground covered while paused is not charged; the state is saved
     * right away.
     */
    public synchronized void pause(boolean pause) {
        if (pause) {
            setStatus(Status.PAUSED);
        } else {
            lastLocation = null;
            setStatus(Status.STARTED);
        }
        onTaximeterUpdate();
        TaximeterHelper.saveTaximeterState(app, this);
    }

    private void onTaximeterStatusChanged(final int status) {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TaximeterUpdateListener taximeterUpdateListener : taximeterUpdateListeners)
                    taximeterUpdateListener.onStatusChanged(status);
            }
        });
    }

    private void onTaximeterIdleChanged(final boolean idle) {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TaximeterUpdateListener taximeterUpdateListener : taximeterUpdateListeners)
                    taximeterUpdateListener.onIdleChanged(idle);
            }
        });
    }

    /**
     * The zone and tariff are cleared while the old segments still exist, then resetStatements
     * discards them and leaves one fresh segment with no tariff or zone; the saved state in
     * preferences is cleared too.
     */
    public synchronized void reset() {
        setStatus(Status.NONE);
        locationBuffer.clear();
        lastLocation = null;
        lastUpdateTime = 0;
        setIdle(false);
        setTariffZone(null, null);
        setTariff(null, null);
        resetStatements();
        app.getPreferences().saveTaximeterState(null);
    }

    /**
     * Leaves exactly one segment, carrying whatever tariff and zone are set at the time.
     */
    public void resetStatements() {
        statements.clear();
        addStatement(null);
        onTaximeterUpdate();
    }
    /**
     * Each fix is wrapped, rejected when inaccurate, and compared with the anchor for distance,
     * time and speed (converted to km/h with ×3.6). Fixes faster than 150 km/h are dropped. Time
     * goes to the strategy on every accepted fix, but distance only when there is no anchor or the
     * fix is at least 30 m away: fixes at 10 m, 20 m and 35 m from the anchor charge only the
     * third, as 35 m.
     */
    @Override
    public void onLocationChanged(Location newLocation) {
        Location location = new GPSLocation(newLocation);

        if (!isLocation(location))
            return;

        float distance = LocationUtils.getDistance(location, lastLocation);
        float time = LocationUtils.getTime(location, lastLocation);
        float speed = LocationUtils.getSpeed(location, lastLocation) * 3.6f;

        Log.d(TAG, String.format("%s distance: %f time: %f speed: %f",
                location.toString(), distance, time, speed));

        if (speed > MAX_SPEED)
            return;

        // Fall back to the computed speed when the fix carries none
        if (!location.hasSpeed())
            location.setSpeed(speed / 3.6f);
        speed = location.getSpeed() * 3.6f;

        addTime(time, speed);
        // The first fix after the anchor is cleared becomes the anchor and is passed to
        // onDistanceChanged at once.
        if (lastLocation == null || distance >= MIN_DISTANCE) {

            lastLocation = location;

            onDistanceChanged(distance, speed);
        }
        // The anchor keeps its position but takes the new fix's time, so the next time delta
        // covers only the interval since this fix while distance still accumulates from the
        // anchor.
        if (lastLocation != null)
            lastLocation.setTime(location.getTime());

        // The buffer feeds getSpeed and is independent of the anchor.
        locationBuffer.add(location);
    }

    public boolean isLocation(Location location) {
        return location.getAccuracy() <= MIN_ACCURACY;
    }

    /**
     * Totals are snapshotted as the new segment's previous values before it is appended, so they
     * exclude the new segment itself; the old segment is ended first and the new one started last.
     */
    public synchronized void addStatement(Order order) {
        setEndTime();
        statement = new Statement();
        statement.setOrder(order);
        statement.setTariff(getTariff());
        statement.setTariffZone(getTariffZone());
        statement.setPreviousDistance(getDistance());
        statement.setPreviousPaidDistance(getPaidDistance());
        statement.setPreviousTime(getTime());
        statement.setPreviousPaidTime(getPaidTime());
        statements.add(statement);
        setStartTime();
    }

    /**
     * Idle speed comes from the tariff, or 5 km/h without one. While paused with a tariff, moving
     * faster than that resumes the meter and clears idle before distance is charged.
     */
    private void onDistanceChanged(float distance, float speed) {
        float idleSpeed = isTariff(tariff) ? tariff.getIdleSpeed() : 5;

        if (isPause() && isTariff(tariff) && speed > idleSpeed) {
            pause(false);
            setIdle(false);
        }

        if (isPause() || !isStatement())
            return;

        if (isTariff(tariff)) {
            calcStrategies.get(tariff.algorithm).addDistance(this, statement, distance, speed);
        }
    }

    private boolean isChangeStatementTariffZone() {
        return statement.getDistance() < MIN_STATEMENT_DISTANCE;
    }

    /**
     * Treats a switch between a zone and no zone as a change, in either direction.
     */
    private boolean isTariffZoneChanged() {
        return (getTariffZone() != null && !getTariffZone().equals(statement.getTariffZone()))
                || (getTariffZone() == null && statement.getTariffZone() != null);
    }

    /**
     * GPS time path: a fix interval longer than the whole trip's counted seconds (say 120 s when
     * the trip has 60 s) is ignored.
     */
    private synchronized void addTime(double time, double speed) {
        if (time > getTime())
            return;
        if (isPause() || !isStatement())
            return;
        if (isTariff(tariff))
            calcStrategies.get(tariff.algorithm).addTime(this, statement, time, speed);
    }

    public double getDistance() {
        double result = 0;
        for (Statement statement : statements) {
            result += statement.getDistance();
        }
        return result;
    }

    public double getMinPrice() {
        return isTariff(getTariff()) ? getTariff().minPrice : 0;
    }

    public Tariff getTariff() {
        return tariff;
    }

    /**
     * The zone is cleared first, which may itself relabel or add a segment. Then a new segment
     * starts if the whole trip exceeds 200 m or none exists, otherwise the current one is
     * relabelled, followed by a merge attempt and Model.notifyChanged for Tariff.
     */
    public void setTariff(Tariff tariff, Order order) {
        this.tariff = tariff;
        setTariffZone(null, order);
        if (getDistance() > MIN_STATEMENT_DISTANCE || !isStatement()) {
            addStatement(order);
        } else {
            statement.setTariff(this.tariff);
        }
        mergeStatements();
        Model.notifyChanged(Tariff.class);
    }

    /**
     * Writes the given order into every segment before summing, so this mutates segments.
     */
    public double getStatementsPrice(Order order) {
        double result = 0d;
        for (Statement statement : statements) {
            statement.setOrder(order);
            result += statement.getSum();
        }
        return result;
    }

    /**
     * Start charge comes from the first segment's zone, the end charge below from the last
     * segment's zone.
     */
    public float getStartCharge() {
        if (statements.size() > 0) {
            TariffZone tz = statements.get(0).getTariffZone();
            if (tz != null)
                return tz.startCharge;
        }
        return 0;
    }

    public float getEndCharge() {
        if (statements.size() > 0) {
            TariffZone tz = statements.get(statements.size() - 1).getTariffZone();
            if (tz != null)
                return tz.endCharge;
        }
        return 0;
    }

    /**
     * Plain int constants; they are what setStatus stores and what listeners receive.
     */
    public interface Status {
        int NONE = 0;
        int STARTED = 1;
        int STOPPED = 2;
        int PAUSED = 3;
    }

    public int getPaidTime() {
        int result = 0;
        for (Statement statement : statements) {
            result += statement.getPaidTime();
        }
        return result;
    }

    public double getPaidDistance() {
        double result = 0;
        for (Statement statement : statements) {
            result += statement.getPaidDistance();
        }
        return result;
    }

    public void stopUpdates() {
        lastLocation = null;
        if (!updatesRequested)
            return;
        locationManager.removeLocationChangeListener(this);
        updatesRequested = false;
    }

    private void stopTimer() {
        if (timer != null)
            timer.cancel();
    }

    /**
     * Buffer speed converted to km/h and truncated, for example 4.9 m/s gives 17.
     */
    public int getSpeed() {
        return (int) (locationBuffer.speed() * 3.6f);
    }

    public synchronized void setCurrentStatement(Statement statement) {
        this.statement = statement;
    }

    public double getTimePrice() {
        double result = 0d;
        for (Statement statement : statements) {
            result += statement.getTimePrice();
        }
        return result;
    }

    public double getDistancePrice() {
        double result = 0d;
        for (Statement statement : statements) {
            result += statement.getDistancePrice();
        }
        return result;
    }

    public long getStartTime() {
        if (statements.size() > 0)
            return statements.get(0).getStartTime();
        return 0;
    }

    public long getEndTime() {
        if (statements.size() > 0)
            return statements.get(statements.size() - 1).getEndTime();
        return 0;
    }

    public static boolean isTariff(Tariff tariff) {
        return tariff != null;
    }
}
