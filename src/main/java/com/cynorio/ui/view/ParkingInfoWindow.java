package com.cynorio.ui.view;

import android.view.View;
import android.widget.TextView;

import com.cynorio.R;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Bubble opened on a tapped parking zone of the map. It shows the zone's title (the parking name)
 * in the layout's bubble_title view; a tap on the bubble closes it.
 */
public class ParkingInfoWindow extends InfoWindow {

    public ParkingInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
        // mView is the layout InfoWindow inflated, and a tap anywhere on the bubble closes it.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    /**
     * The item is the overlay that opened the window (the parking's polygon).
     */
    @Override
    public void onOpen(Object item) {
        final TextView titleTextView = mView.findViewById(R.id.bubble_title);
        // A layout without bubble_title, or an item that is not an overlay, leaves the title
        // unchanged.
        if (titleTextView != null && item instanceof OverlayWithIW) {
            titleTextView.setText(((OverlayWithIW) item).getTitle());
        }
    }

    /**
     * InfoWindow requires this method, and this window keeps no state to clear.
     */
    @Override
    public void onClose() {
    }
}
