/*
 * Tracks the latest lifecycle state of one BaseActivity, held weakly so a finished screen can
 * still be garbage-collected. Created, started and resumed calls always take over the tracked
 * activity. Paused, stopped and destroyed calls change the state only when they come from the
 * activity already tracked, so late callbacks from a closing screen do not overwrite the state of
 * the screen that replaced it.
 */
package com.cynorio;

import com.cynorio.ui.activity.BaseActivity;

import java.lang.ref.WeakReference;

public class ActivityLifecycleObserver {

    private WeakReference<BaseActivity> activity;
    private ActivityState activityState;

    public void onActivityCreated(BaseActivity activity) {
        this.activity = new WeakReference<>(activity);
        activityState = ActivityState.CREATED;
    }

    public void onActivityDestroyed(BaseActivity activity) {
        // Events from any activity other than the tracked one are ignored here and in the paused
        // and stopped handlers.
        if (activity != this.activity.get()) return;
        this.activity = new WeakReference<>(activity);
        activityState = ActivityState.DESTROYED;
    }

    public void onActivityPaused(BaseActivity activity) {
        if (activity != this.activity.get()) return;
        this.activity = new WeakReference<>(activity);
        activityState = ActivityState.PAUSED;
    }

    public void onActivityResumed(BaseActivity activity) {
        this.activity = new WeakReference<>(activity);
        activityState = ActivityState.RESUMED;
    }

    public void onActivityStarted(BaseActivity activity) {
        this.activity = new WeakReference<>(activity);
        activityState = ActivityState.STARTED;
    }

    public void onActivityStopped(BaseActivity activity) {
        if (activity != this.activity.get()) return;
        this.activity = new WeakReference<>(activity);
        activityState = ActivityState.STOPPED;
    }

    public BaseActivity getActivity() {
        // Null before the first created, started or resumed call, or once the activity has been
        // collected.
        return activity == null ? null : activity.get();
    }

    public boolean isActivityInForeground() {
        // A null state before any event counts as background, and so does PAUSED.
        return ActivityState.STARTED.equals(activityState)
                || ActivityState.RESUMED.equals(activityState);
    }

    public ActivityState getActivityState() {
        return activityState;
    }

    public enum ActivityState {
        CREATED,
        DESTROYED,
        PAUSED,
        RESUMED,
        STARTED,
        STOPPED
    }
}
