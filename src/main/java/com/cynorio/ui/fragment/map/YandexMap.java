/*
 * Implements Map on a Yandex MapKit MapView. createView builds the view and stores its controller,
 * its overlay manager and a pin height; addOverlays then adds one overlay for items and one for
 * the route, and the later methods use these. Each item gets a balloon showing its title, and this
 * class listens to those balloons. A balloon click rebuilds an Item from the balloon's text,
 * position and drawable and passes it to the listener stored in Map. addPolygon and the other
 * balloon callbacks do nothing.
 */
package com.cynorio.ui.fragment.map;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.overlay.Polygon;

import ru.yandex.path.PathOverlay;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class YandexMap extends Map implements OnBalloonListener {

    private MapView mMapView;
    private MapController mMapController;
    private OverlayManager mOverlayManager;
    /**
     * The one overlay that holds every item; clearOverlayItems empties it and
     * setZoomToSpanAllItems reads from it.
     */
    private Overlay mOverlay;
    private PathOverlay mPathOverlay;
    /**
     * The pixel value Utils.dipToPixels gives for 48 dp, computed in createView and used to shift
     * items vertically.
     */
    private float mPinHeight;

    public YandexMap(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return mMapView;
    }

    @Override
    public void addOverlays() {
        mOverlay = new Overlay(mMapController);
        mOverlayManager.addOverlay(mOverlay);

        mPathOverlay = new PathOverlay(mMapController);
        mOverlayManager.addOverlay(mPathOverlay);
    }

    @Override
    public void addOverlayItem(Item item) {
        GeoPoint geoPoint = new GeoPoint(item.getPoint().getLat(), item.getPoint().getLng());
        // Each call creates a new OverlayItem and BalloonItem, so adding the same Item twice shows
        // it twice.
        OverlayItem overlayItem = new OverlayItem(geoPoint, item.getDrawable());
        BalloonItem balloonItem = new BalloonItem(getContext(), overlayItem.getGeoPoint());
        balloonItem.setText(item.getTitle());
        balloonItem.setVisible(true);
        overlayItem.setBalloonItem(balloonItem);
        // The offset is one third of the pin height; for a 96 px pin that is 32 px.
        overlayItem.setOffsetY((int) (mPinHeight / 3f));
        // Registers this object as the listener, so clicks on the balloon reach
        // onBalloonViewClick.
        balloonItem.setOnBalloonListener(this);
        mOverlay.addOverlayItem(overlayItem);
    }

    @Override
    public void scrollToLocation(Location location) {
        if (location != null)
            mMapController.setPositionNoAnimationTo(new GeoPoint(location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void clearOverlayItems() {
        // Only the items are removed; the route in mPathOverlay stays.
        mOverlay.clearOverlayItems();
    }

    @Override
    public View createView() {
        mMapView = new MapView(getContext(), "YOUR_YANDEX_MAPKIT_API_KEY");
        mMapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMapController = mMapView.getMapController();
        mOverlayManager = mMapController.getOverlayManager();
        mPinHeight = Utils.dipToPixels(getContext().getResources(), 48f);
        // Starts at zoom 16, the same level findMe animates to.
        setZoomLevel(16);
        return mMapView;
    }

    @Override
    public void setZoomToSpanAllItems() {
        List<OverlayItem> overlayItems = mOverlay.getOverlayItems();
        if (overlayItems.size() > 0) {
            // ±Float.MAX_VALUE act as sentinels far outside any coordinate, so the first item
            // always replaces them.
            double minLatitude = Float.MAX_VALUE;
            double maxLatitude = -Float.MAX_VALUE;
            double minLongitude = Float.MAX_VALUE;
            double maxLongitude = -Float.MAX_VALUE;

            for (OverlayItem overlayItem : overlayItems) {
                GeoPoint point = overlayItem.getGeoPoint();
                double lat = point.getLat();
                double lng = point.getLon();

                maxLatitude = Math.max(lat, maxLatitude);
                minLatitude = Math.min(lat, minLatitude);
                maxLongitude = Math.max(lng, maxLongitude);
                minLongitude = Math.min(lng, minLongitude);
            }

            // The user's position is included only when both the location overlay and its current
            // item exist.
            MyLocationOverlay locationOverlay = mOverlayManager.getMyLocation();
            if (locationOverlay != null) {
                OverlayItem myItem = locationOverlay.getMyLocationItem();
                if (myItem != null) {
                    GeoPoint point = myItem.getGeoPoint();
                    double lat = point.getLat();
                    double lng = point.getLon();

                    maxLatitude = Math.max(lat, maxLatitude);
                    minLatitude = Math.min(lat, minLatitude);
                    maxLongitude = Math.max(lng, maxLongitude);
                    minLongitude = Math.min(lng, minLongitude);
                }
            }

            final double latSpan = maxLatitude - minLatitude;
            final double lonSpan = maxLongitude - minLongitude;
            // The centre is the midpoint, e.g. latitudes 55.70 and 55.80 give 55.75.
            final double fLat = (maxLatitude + minLatitude) / 2;
            final double fLon = (maxLongitude + minLongitude) / 2;
            // Run later on the view's queue rather than immediately, the same deferral OsmMap
            // uses.
            mMapView.post(new Runnable() {
                @Override
                public void run() {
                    mMapController.setZoomToSpan(latSpan, lonSpan);
                    mMapController.setPositionAnimationTo(new GeoPoint(fLat, fLon));
                }
            });
        }
    }

    @Override
    public int getZoomLevel() {
        // The current zoom is truncated to an int, so 16.7 is reported as 16.
        return (int) mMapController.getZoomCurrent();
    }

    @Override
    public void setZoomLevel(int zoomLevel) {
        mMapController.setZoomCurrent(zoomLevel);
    }

    @Override
    public Point getCenter() {
        return new Point(mMapController.getMapCenter().getLat(), mMapController.getMapCenter().getLon());
    }

    @Override
    public void setCenter(Point point) {
        mMapController.setPositionNoAnimationTo(new GeoPoint(point.getLat(), point.getLng()));
    }

    @Override
    public void setEnabledMyLocation(boolean enabled) {
        if (mOverlayManager != null) {
            // The null check only covers calls made before createView; this toggles the location
            // overlay's enabled flag.
            mOverlayManager.getMyLocation().setEnabled(enabled);
        }
    }

    @Override
    public void buildRoute(List<Point> list) {
        List<GeoPoint> points = new ArrayList<>();
        for (Point point : list) {
            points.add(new GeoPoint(point.getLat(), point.getLng()));
        }
        // Replaces the whole path; an empty list leaves the path with no points.
        mPathOverlay.setPoints(points);
    }

    @Override
    public void zoomIn() {
        mMapController.zoomIn();
    }

    @Override
    public void zoomOut() {
        mMapController.zoomOut();
    }

    @Override
    public void findMe() {
        MyLocationOverlay locationOverlay = mOverlayManager.getMyLocation();
        if (locationOverlay != null) {
            OverlayItem myItem = locationOverlay.getMyLocationItem();
            if (myItem != null) {
                GeoPoint geoPoint = myItem.getGeoPoint();
                // Animates to the user's position at zoom 16; if there is no fix yet, nothing
                // happens.
                mMapController.setPositionAnimationTo(geoPoint, 16f);
            }
        }
    }

    @Override
    public void addPolygon(Polygon polygon) {
    }

    @Override
    public void onBalloonShow(BalloonItem balloonItem) {
    }

    @Override
    public void onBalloonHide(BalloonItem balloonItem) {
    }

    @Override
    public void onBalloonViewClick(BalloonItem balloonItem, View view) {
        GeoPoint geoPoint = balloonItem.getOverlayItem().getGeoPoint();
        // The Item passed on is a new instance built from the balloon, not the object that was
        // given to addOverlayItem.
        onBalloonItemClick(new Item(balloonItem.getText().toString(), new Point(geoPoint.getLat(), geoPoint.getLon()), balloonItem.getOverlayItem().getDrawable()));
    }

    @Override
    public void onBalloonAnimationStart(BalloonItem balloonItem) {
    }

    @Override
    public void onBalloonAnimationEnd(BalloonItem balloonItem) {
    }
}
