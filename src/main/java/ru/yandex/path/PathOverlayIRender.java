/*
 * Draws a PathOverlay's route as one connected stroke, converting each geo point to screen
 * coordinates on every draw.
 */
package ru.yandex.path;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import ru.yandex.yandexmapkit.overlay.OverlayIRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class PathOverlayIRender extends OverlayIRender{
	private PathOverlay mOverlay;
	
	public PathOverlayIRender(PathOverlay overlay) {
		mOverlay = overlay;
	}
	
	@Override
	public void draw(Canvas canvas, OverlayItem nextOI) {
		List<GeoPoint> geoPoints = mOverlay.getGeoPointsPoints();
		// An anti-aliased stroke 6 pixels wide in opaque blue, given as ARGB 0xff0000ff.
		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(6);
        mPaint.setColor(0xff0000ff);
        
        Path mPath = new Path();
        
        // Each step joins point i to point i+1, so for three points the path moves to p0, then
        // lines to p1 and p2, and fewer than two points leave the path empty.
        for(int i = 0; i < geoPoints.size() - 1; i++){
        	ScreenPoint p1 = mOverlay.getMapController().getScreenPoint(geoPoints.get(i));
        	ScreenPoint p2 = mOverlay.getMapController().getScreenPoint(geoPoints.get(i+1));
        	
        	if(i == 0){
        		mPath.moveTo(p1.getX(), p1.getY());
        	}
        	mPath.lineTo(p2.getX(), p2.getY());
        }
       canvas.drawPath(mPath, mPaint);
	}

}
