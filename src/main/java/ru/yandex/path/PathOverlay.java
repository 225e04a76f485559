/*
 * Map overlay that holds a route as a list of geo points and hands drawing to PathOverlayIRender,
 * which reads the list back through getGeoPointsPoints.
 */
package ru.yandex.path;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class PathOverlay extends Overlay {
	
	private List<GeoPoint> mGeoPoints = new ArrayList<GeoPoint>();
	private OverlayItem mOverlayItem;
	private Drawable mDrawable;
	
	public PathOverlay(MapController mapController) {
		super(mapController);
        
        setIRender(new PathOverlayIRender(this));
	}
	
	public List<GeoPoint> getGeoPointsPoints(){
		return mGeoPoints;
	}

	public void setPoints(List<GeoPoint> geoPoints) {
		
		// The caller's list is kept by reference, so later changes to it appear on the next draw;
		// an item is built at the first point.
		mGeoPoints = geoPoints;
		this.clearOverlayItems();
			
		if(mGeoPoints.size() > 0){
			mOverlayItem = new OverlayItem(mGeoPoints.get(0), mDrawable);
		}
	}
	
	@Override
	public List<OverlayItem> prepareDraw() {
		ArrayList<OverlayItem> dOL = new ArrayList<OverlayItem>();
		// The item is returned only for two or more points, the fewest that form a segment.
		if(mGeoPoints.size() > 1){
			dOL.add(mOverlayItem);
		}
		return dOL;
	}
	
	@Override
	public int compareTo(Object another) {
		return 0;
	}
}
