/*
 * Overlay with one fixed logo item whose screen point is recomputed in prepareDraw, placing it in
 * the bottom-left corner of the map view.
 */
package ru.yandex;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class YaLogoOverlay extends Overlay {
	
	YaLogoItem logoItem;

	public YaLogoOverlay(MapController mapController) {
		super(mapController);
		// -128 is the smallest value a byte can hold.
		setPriority((byte) - 128);
		
		Context context = mapController.getContext();
		Drawable drawableLogo = context.getResources().getDrawable(R.drawable.ymk_ya_logo);
		logoItem = new YaLogoItem(new GeoPoint(0d, 0d), drawableLogo);
		addOverlayItem(logoItem);
		fixedItems.add(logoItem);
	}
	
	@Override
	public List prepareDraw() {
		float x = 0 + logoItem.getOffsetCenterX() + 10;
		// The item sits 10 units in from the left and bottom edges, adjusted by its centre
		// offsets; with a view height of 800 and a Y offset of 20, y = 800 - 20 - 10 = 770.
		float y = getMapController().getMapView().getMeasuredHeight() - logoItem.getOffsetCenterY() - 10;
		logoItem.setScreenPoint(new ScreenPoint(x, y));
		return getPrepareDrawList();
	}

}
