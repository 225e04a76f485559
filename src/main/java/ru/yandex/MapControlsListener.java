/*
 * Routes clicks from the map controller's four buttons to zoom in, zoom out, locating the user,
 * and switching the traffic jams layer.
 */
package ru.yandex;

import android.view.View;

import ru.yandex.yandexmapkit.MapController;

public class MapControlsListener implements View.OnClickListener {

	final private MapController controller;
	
	public MapControlsListener(MapController crtl) {
		controller = crtl;
	}
	
	@Override
	public void onClick(View v) {
		// The jams button toggles the layer by passing the opposite of its current visibility.
		if (v.equals(controller.zoomInButton)) {
			controller.zoomIn();
		} else if (v.equals(controller.zoomOutButton)) {
			controller.zoomOut();
		} else if (v.equals(controller.findMeButton)) {
			// do find me!
			controller.mOverlayManager.getMyLocation().findMe();
		} else if (v.equals(controller.semaphoreButton)) {
			// set jams visible
			controller.setJamsVisible(!controller.jams.isVisible());
		}
	}
}
