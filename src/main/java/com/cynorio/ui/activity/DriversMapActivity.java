/*
 * Shows DriversMapFragment over the whole content view under the map title, taking its theme,
 * lifecycle reporting and event bus subscription from BaseActivity.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynorio.R;
import com.cynorio.ui.fragment.DriversMapFragment;

/**
 * Map of the other drivers and of the parking zones, opened from the main menu.
 */
public class DriversMapActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, DriversMapActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.map);
        // Added only on first creation; after recreation the fragment manager restores it, so
        // adding it again would put a second map on screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new DriversMapFragment())
                    .commit();
        }
    }
}
