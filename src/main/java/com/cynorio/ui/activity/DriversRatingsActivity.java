/*
 * Shows DriversRatingsFragment over the whole content view under the drivers' ratings title, with
 * the theme and event bus handling of BaseActivity.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynorio.R;
import com.cynorio.ui.fragment.DriversRatingsFragment;

/**
 * The ratings of all drivers, opened from the driver's own rating tab.
 */
public class DriversRatingsActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, DriversRatingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.drivers_ratings);
        // A saved state means the fragment manager has already restored the ratings fragment, so
        // adding it only here keeps a single copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new DriversRatingsFragment())
                    .commit();
        }
    }
}
