/*
 * Shows a web app full screen: start puts the URL into the intent, and onCreate hands it to a
 * WebAppFragment placed over the whole content area.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynorio.ui.fragment.WebAppFragment;

/**
 * A web app from a menu of the main or the order screen, shown full screen.
 */
public class WebAppActivity extends BaseActivity {

    public static final String EXTRA_URL = "extra_url";

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start adds the fragment; after recreation the fragment manager restores the
        // existing one, so adding again would stack a second page.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, WebAppFragment.newInstance(getIntent().getStringExtra(EXTRA_URL)))
                    .commit();
        }
    }
}
