/*
 * Abstract base for map screens: it embeds a map implementation chosen from the app preferences
 * and wires the zoom, find-me and span-all buttons to it. The map is created in onCreateView, so
 * every later callback relies on that having run first. Zoom level and center are saved into the
 * state bundle and restored in onActivityCreated before overlays are added. My-location tracking
 * is turned on in onResume and off in onPause, and the map cache is cleared in onDestroy.
 */
package com.cynorio.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynorio.R;
import com.cynorio.ui.fragment.map.Map;
import com.cynorio.ui.fragment.map.OsmMap;
import com.cynorio.ui.fragment.map.Point;
import com.cynorio.ui.fragment.map.YandexMap;

public abstract class MapFragment extends BaseFragment {

    private static final String ZOOM_LEVEL_STATE = "zoom_level_state";
    private static final String MAP_CENTER_STATE = "map_center_state";

    /**
     * Zoom level used when a restored bundle has no saved zoom.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 16;

    private Map mMap;

    /**
     * Lets subclasses reach the map created in onCreateView; it is null before that.
     */
    public Map getMap() {
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        LinearLayout mapcontentLayout = rootView.findViewById(R.id.map_content);
        // The click listeners read mMap at click time, so it can be assigned below, after they are
        // registered.
        rootView.findViewById(R.id.map_zoom_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMap.zoomIn();
            }
        });
        rootView.findViewById(R.id.map_zoom_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMap.zoomOut();
            }
        });
        rootView.findViewById(R.id.map_find_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMap.findMe();
            }
        });
        rootView.findViewById(R.id.map_zoom_to_span_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMap.setZoomToSpanAllItems();
            }
        });
        mMap = createMap(app);
        mapcontentLayout.addView(mMap.createView());
        return rootView;
    }

    private Map createMap(Context context) {
        // Only the exact preference value "Yandex" selects YandexMap; any other value gives
        // OsmMap.
        if (app.getPreferences().getMap().equals("Yandex")) {
            return new YandexMap(context);
        } else {
            return new OsmMap(context);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // The saved zoom and center are applied before addOverlays runs; a missing center
            // leaves the map's own default.
            mMap.setZoomLevel(savedInstanceState.getInt(ZOOM_LEVEL_STATE, DEFAULT_ZOOM_LEVEL));
            Point center = savedInstanceState.getParcelable(MAP_CENTER_STATE);
            if (center != null) mMap.setCenter(center);
        }
        mMap.addOverlays();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so location updates run only while the fragment is resumed.
        mMap.setEnabledMyLocation(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(ZOOM_LEVEL_STATE, mMap.getZoomLevel());
        outState.putParcelable(MAP_CENTER_STATE, mMap.getCenter());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mMap.setEnabledMyLocation(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before onCreateView created the map.
        if (mMap != null) mMap.clearCache();
    }
}
