/*
 * Implements Map on an osmdroid MapView. createView builds the view, picks the tile source from
 * the map preference and sets zoom 17. addOverlays then adds a my-location overlay and a blue
 * route polyline, which setZoomToSpanAllItems, findMe, setEnabledMyLocation and buildRoute depend
 * on. Markers added through addOverlayItem are also kept in a list, so they can be removed as a
 * group and used to fit the view. Clicking the title in a marker's bubble passes its Item to the
 * balloon click listener.
 */
package com.cynorio.ui.fragment.map;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.App;
import com.cynorio.R;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class OsmMap extends Map {

    /**
     * Only the markers added by addOverlayItem go here, so clearOverlayItems removes just those
     * and leaves the location overlay, the polyline and any polygons on the map.
     */
    final List<Marker> markers = new ArrayList<>();
    private final App app;
    private MapView mapView;
    private MyLocationNewOverlay myLocationOverlay;
    /**
     * Created once in addOverlays; buildRoute only replaces its points, so it needs addOverlays to
     * have run first.
     */
    private Polyline polyline;

    public OsmMap(Context context) {
        super(context);
        app = (App) context.getApplicationContext();
    }

    @Override
    public View getView() {
        return mapView;
    }

    @Override
    public void addOverlays() {
        myLocationOverlay = new MyLocationNewOverlay(mapView);
        mapView.getOverlays().add(myLocationOverlay);

        polyline = new Polyline();
        polyline.setColor(Color.BLUE);
        polyline.setWidth(6.0f);
        mapView.getOverlays().add(polyline);
    }

    @Override
    public void addOverlayItem(final Item item) {
        Marker marker = new Marker(mapView);
        marker.setPosition(new GeoPoint(item.getPoint().getLat(), item.getPoint().getLng()));
        marker.setTitle(item.getTitle());
        marker.setIcon(item.getDrawable());
        // The anchor puts the icon's horizontal centre, 80% of the way down its height, on the
        // coordinate; the info window sits at 30% from the top.
        marker.setAnchor(0.5f, 0.8f);
        marker.setInfoWindowAnchor(0.5f, 0.3f);
        marker.setInfoWindow(new MarkerInfoWindow(R.layout.bonuspack_bubble, mapView) {
            @Override
            public void onOpen(final Object o) {
                super.onOpen(o);
                ((View) mView.findViewById(R.id.bubble_title)).setOnClickListener(view -> onBalloonItemClick(item));
            }
        });
        mapView.getOverlays().add(marker);
        markers.add(marker);
    }

    @Override
    public void scrollToLocation(Location location) {
        if (location != null)
            mapView.getController().setCenter(new GeoPoint(location));
    }

    @Override
    public void clearOverlayItems() {
        for (Marker marker : markers) {
            marker.remove(mapView);
        }
        markers.clear();
    }

    @Override
    public View createView() {
        mapView = new MapView(getContext());
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Any preference value other than exactly "OpenStreetMap" selects GoogleTileSource.
        if (app.getPreferences().getMap().equals("OpenStreetMap")) {
            mapView.setTileSource(new MapnikTileSource(app));
        } else {
            mapView.setTileSource(new GoogleTileSource());
        }

        mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mapView.setMultiTouchControls(true);
        // Starts at zoom 17, the same level findMe uses.
        setZoomLevel(17);
        return mapView;
    }

    @Override
    public void setZoomToSpanAllItems() {
        // With no markers nothing happens, even if the user's own location is known.
        if (markers.size() > 0) {
            int minLatitude = Integer.MAX_VALUE;
            int maxLatitude = Integer.MIN_VALUE;
            int minLongitude = Integer.MAX_VALUE;
            int maxLongitude = Integer.MIN_VALUE;

            for (Marker marker : markers) {
                IGeoPoint position = marker.getPosition();
                // E6 values are degrees times one million, e.g. 55.75 degrees becomes 55,750,000,
                // so the bounds are tracked as whole micro-degrees.
                int lat = position.getLatitudeE6();
                int lng = position.getLongitudeE6();

                maxLatitude = Math.max(lat, maxLatitude);
                minLatitude = Math.min(lat, minLatitude);
                maxLongitude = Math.max(lng, maxLongitude);
                minLongitude = Math.min(lng, minLongitude);
            }

            // The user's own position, when there is a fix, widens the box so it stays in view as
            // well; this relies on addOverlays having set the overlay.
            GeoPoint myPos = myLocationOverlay.getMyLocation();
            if (myPos != null) {
                int lat = myPos.getLatitudeE6();
                int lng = myPos.getLongitudeE6();

                maxLatitude = Math.max(lat, maxLatitude);
                minLatitude = Math.min(lat, minLatitude);
                maxLongitude = Math.max(lng, maxLongitude);
                minLongitude = Math.min(lng, minLongitude);
            }

            final int latitudeSpan = maxLatitude - minLatitude;
            final int longitudeSpan = maxLongitude - minLongitude;
            // The centre is the midpoint, e.g. latitudes 55,700,000 and 55,800,000 give
            // 55,750,000; a sum of two longitudes is at most 360,000,000, well within int range.
            final int fLatitude = (maxLatitude + minLatitude) / 2;
            final int fLongitude = (maxLongitude + minLongitude) / 2;

            // Deferred to the view's message queue, so it runs on the UI thread after work already
            // queued, such as a pending layout.
            mapView.post(() -> {
                mapView.getController().zoomToSpan(latitudeSpan, longitudeSpan);
                mapView.getController().animateTo(new GeoPoint(fLatitude, fLongitude));
            });
        }
    }

    @Override
    public int getZoomLevel() {
        return mapView.getZoomLevel();
    }

    @Override
    public void setZoomLevel(int zoomLevel) {
        mapView.getController().setZoom(zoomLevel);
    }

    @Override
    public Point getCenter() {
        return new Point(mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude());
    }

    @Override
    public void setCenter(Point point) {
        mapView.getController().setCenter(new GeoPoint(point.getLat(), point.getLng()));
    }

    @Override
    public void setEnabledMyLocation(boolean enabled) {
        // Before addOverlays this does nothing; enabling also turns on follow mode, so the map
        // keeps recentring on the user.
        if (myLocationOverlay != null) {
            if (enabled) {
                myLocationOverlay.enableMyLocation();
                myLocationOverlay.enableFollowLocation();
            } else {
                myLocationOverlay.disableMyLocation();
                myLocationOverlay.disableFollowLocation();
            }
        }
    }

    @Override
    public void buildRoute(List<Point> list) {
        List<GeoPoint> points = new ArrayList<>();
        for (Point point : list) {
            points.add(new GeoPoint(point.getLat(), point.getLng()));
        }
        // Replaces the whole route; an empty list leaves the line with no points.
        polyline.setPoints(points);
    }

    @Override
    public void clearCache() {
        // The null check lets this be called before createView.
        if (mapView != null)
            mapView.getTileProvider().clearTileCache();
    }

    @Override
    public void zoomIn() {
        mapView.getController().zoomIn();
    }

    @Override
    public void zoomOut() {
        mapView.getController().zoomOut();
    }

    @Override
    public void findMe() {
        // Without a location fix the map stays where it is; otherwise it recentres and resets the
        // zoom to 17.
        final GeoPoint myPos = myLocationOverlay.getMyLocation();
        if (myPos != null) {
            mapView.getController().setCenter(myPos);
            setZoomLevel(17);
        }
    }

    @Override
    public void addPolygon(Polygon polygon) {
        // Added through the overlay manager and not tracked in markers, so clearOverlayItems
        // leaves polygons in place.
        mapView.getOverlayManager().add(polygon);
    }
}
