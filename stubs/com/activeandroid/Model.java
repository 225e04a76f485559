/*
 * Stand-in for ActiveAndroid's Model (no registry serves ActiveAndroid): base class of the app's
 * db rows, stored in SQLite through the @Table/@Column annotations, with the per-class change
 * notices the app's loaders listen to. Written for this app from its call sites.
 */
package com.activeandroid;

import android.database.DataSetObserver;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table row. Subclasses keep a public no-argument constructor, through which rows are built
 * when loaded.
 */
public abstract class Model {
    private static final Map<Class<? extends Model>, List<DataSetObserver>> sObservers = new HashMap<>();

    /**
     * Row id; null until the model is first saved.
     */
    Long mId;

    public Model() {
    }

    /**
     * Forgets every observer: a newly initialized app starts with none.
     */
    static void clearObservers() {
        synchronized (sObservers) {
            sObservers.clear();
        }
    }

    public final Long getId() {
        return mId;
    }

    /**
     * Saves and tells the observers of this class.
     */
    public final Long save() {
        return save(true);
    }

    /**
     * Inserts a new model or updates the row of a loaded/saved one, and returns its Id. A new
     * model whose unique REPLACE column matches a stored row replaces that row. With notify false
     * no change notice goes out.
     */
    public final Long save(boolean notify) {
        final TableInfo info = Cache.getTableInfo(getClass());
        if (mId == null) {
            // In this stub a failed insert throws. ActiveAndroid calls insert instead, which
            // returns -1 and leaves that as the Id.
            mId = Cache.openDatabase().insertOrThrow(info.getTableName(), null, info.toValues(this));
        } else {
            Cache.openDatabase().update(info.getTableName(), info.toValues(this),
                    TableInfo.ID + " = ?", new String[]{mId.toString()});
        }
        if (notify) {
            notifyChanged(getClass());
        }
        return mId;
    }

    /**
     * Deletes the row (rows referencing it with ON DELETE CASCADE go too) and tells the observers.
     */
    public final void delete() {
        delete(true);
    }

    /**
     * Deletes the row; with notify false no change notice goes out.
     */
    public final void delete(boolean notify) {
        final TableInfo info = Cache.getTableInfo(getClass());
        if (mId != null) {
            Cache.openDatabase().delete(info.getTableName(), TableInfo.ID + " = ?", new String[]{mId.toString()});
        }
        if (notify) {
            notifyChanged(getClass());
        }
    }

    /**
     * The row with this Id, or null.
     */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(TableInfo.ID + " = ?", id).executeSingle();
    }

    /**
     * Tells every observer registered for the class that its table changed. Observers are called
     * on the calling thread.
     */
    public static void notifyChanged(Class<? extends Model> type) {
        final List<DataSetObserver> observers;
        synchronized (sObservers) {
            final List<DataSetObserver> registered = sObservers.get(type);
            if (registered == null) {
                return;
            }
            observers = new ArrayList<>(registered);
        }
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    public static void registerDataSetObserver(Class<? extends Model> type, DataSetObserver observer) {
        synchronized (sObservers) {
            List<DataSetObserver> observers = sObservers.get(type);
            if (observers == null) {
                observers = new ArrayList<>();
                sObservers.put(type, observers);
            }
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public static void unregisterDataSetObserver(Class<? extends Model> type, DataSetObserver observer) {
        synchronized (sObservers) {
            final List<DataSetObserver> observers = sObservers.get(type);
            if (observers != null) {
                observers.remove(observer);
            }
        }
    }

    /**
     * Two saved models are equal when they are rows of the same table with the same Id; an
     * unsaved model equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (mId == null || obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return mId.equals(((Model) obj).mId);
    }

    @Override
    public int hashCode() {
        return mId == null ? System.identityHashCode(this) : 31 * getClass().getName().hashCode() + mId.hashCode();
    }
}
