package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynorio.R;
import com.cynorio.ui.fragment.TaximeterFragment;

/**
 * The taximeter on its own screen, opened from the main menu while a session is open (a ride
 * without an order from the dispatcher). During an order it is a tab of OrderActivity instead.
 */
public class TaximeterActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TaximeterActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.taximeter);
        // On recreation the fragment manager restores the fragment itself. Adding another one
        // would stack a second taximeter.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new TaximeterFragment())
                    .commit();
        }
    }
}
