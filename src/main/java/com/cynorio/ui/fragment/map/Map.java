/*
 * Gives one map API that callers use whether the map is drawn by osmdroid or by Yandex MapKit. It
 * keeps the context and an optional balloon click listener, and subclasses report balloon clicks
 * to that listener through onBalloonItemClick. clearCache, setZoomToSpanAllItems, buildRoute and
 * setEnabledMyLocation are no-ops here, so subclasses override only what they support.
 */
package com.cynorio.ui.fragment.map;

import android.content.Context;
import android.location.Location;
import android.view.View;

import java.util.List;

import org.osmdroid.views.overlay.Polygon;

public abstract class Map {

    private final Context mContext;
    /**
     * May stay null, in which case onBalloonItemClick drops the click.
     */
    private BalloonItemClickListener mBalloonItemClickListener;

    public Map(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setEnabledMyLocation(boolean enabled) {

    }

    public void setBalloonItemClickListener(BalloonItemClickListener balloonItemClickListener) {
        mBalloonItemClickListener = balloonItemClickListener;
    }

    public void onBalloonItemClick(Item item) {
        if (mBalloonItemClickListener != null) {
            mBalloonItemClickListener.onBalloonClick(item);
        }
    }

    public void clearCache() {}

    public void setZoomToSpanAllItems() {}

    public void buildRoute(List<Point> list) {}

    /**
     * In OsmMap and YandexMap this sets the fields every other method uses, so it has to be called
     * first.
     */
    public abstract View createView();

    public abstract View getView();

    public abstract void addOverlayItem(Item item);

    /**
     * In both subclasses this creates the overlays that addOverlayItem (Yandex), buildRoute and
     * location lookups use, so it must follow createView and come before them.
     */
    public abstract void addOverlays();

    public abstract void scrollToLocation(Location location);

    public abstract void clearOverlayItems();

    public abstract int getZoomLevel();

    public abstract void setZoomLevel(int zoomLevel);

    public abstract Point getCenter();

    public abstract void setCenter(Point point);

    public abstract void zoomIn();

    public abstract void zoomOut();

    public abstract void findMe();

    public abstract void addPolygon(Polygon polygon);
}
