/*
 * Shows the driver's information as swipeable tabs in a ViewPager2, with titles supplied by
 * TabLayoutMediator from the adapter's title list. The driver tab always comes first, and the
 * archive, financial operations and rating tabs are added when the app preferences enable them. A
 * loader then queries WebApp rows of type DRIVER_TAB and adds a WebAppFragment tab for each one
 * after the fixed tabs. webAppsTabs remembers which fragments came from the loader, so a later
 * load can remove exactly those tabs before adding the new set.
 */
package com.cynorio.ui.activity;

import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager2.widget.ViewPager2;

import com.activeandroid.ModelLoader;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.cynorio.R;
import com.cynorio.db.WebApp;
import com.cynorio.ui.adapter.NewTabsAdapter;
import com.cynorio.ui.fragment.ArchiveFragment;
import com.cynorio.ui.fragment.DriverInfoFragment;
import com.cynorio.ui.fragment.FinOperationsFragment;
import com.cynorio.ui.fragment.RatingFragment;
import com.cynorio.ui.fragment.WebAppFragment;
import com.cynorio.utils.UiUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DriverInfoActivity extends BaseActivity {
    /**
     * The id names this loader in the activity's LoaderManager; initLoader reuses an existing
     * loader with the same id.
     */
    private static final int LOADER_WEB_APP_TABS = 300;
    private TabLayout tabLayout;
    private LinkedHashMap<Fragment, String> webAppsTabs = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, or the window rejects it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_driver_info);

        ViewPager2 viewPager = findViewById(R.id.driver_info_viewPager);
        tabLayout = findViewById(R.id.driver_info_tabLayout);

        NewTabsAdapter tabsAdapter = new NewTabsAdapter(DriverInfoActivity.this);
        DriverInfoFragment driverInfoFragment = new DriverInfoFragment();
        tabsAdapter.addFragment(driverInfoFragment, app.getString(R.string.driver));

        if (app.getPreferences().isArchiveEnabled()) {
            ArchiveFragment ordersArchiveFragment = new ArchiveFragment();
            tabsAdapter.addFragment(ordersArchiveFragment, app.getString(R.string.orders_archive));
        }

        if (app.getPreferences().isFinOperationsEnabled()) {
            FinOperationsFragment finOperationsFragment = new FinOperationsFragment();
            tabsAdapter.addFragment(finOperationsFragment, app.getString(R.string.fin_operations));
        }
        if (app.getPreferences().isRatingEnabled()) {
            RatingFragment ratingFragment = new RatingFragment();
            tabsAdapter.addFragment(ratingFragment, app.getString(R.string.rating));
        }

        viewPager.setAdapter(tabsAdapter);
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                // Titles are read by position, so fragmentTitleList must stay in step with the
                // fragment list; the removals below take the same index from both.
                tab.setText(tabsAdapter.fragmentTitleList.get(position));
            }
        }).attach();

        addWebAppsTabs(tabsAdapter);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void addWebAppsTabs(NewTabsAdapter tabsAdapter) {
        // If a loader with this id already exists, as after a configuration change, initLoader
        // keeps it and delivers its data to these callbacks.
        LoaderManager.getInstance(this).initLoader(LOADER_WEB_APP_TABS, null, new LoaderManager.LoaderCallbacks<List<WebApp>>() {
            @Override
            public Loader<List<WebApp>> onCreateLoader(int id, Bundle args) {
                return new ModelLoader<WebApp>(DriverInfoActivity.this, WebApp.getByTypeQuery(WebApp.Type.DRIVER_TAB));
            }

            @Override
            public void onLoadFinished(Loader<List<WebApp>> loader, List<WebApp> data) {
                // The tabs of the last load are removed first, so a repeated load replaces them.
                // The LinkedHashMap keeps the database order of the tabs.
                for (Fragment fragment : webAppsTabs.keySet()) {
                    // Looks up each earlier web-app fragment by identity in the adapter's list and
                    // removes the fragment and its title at that position.
                    int position = tabsAdapter.getFragmentList().indexOf(fragment);
                    tabsAdapter.getFragmentList().remove(position);
                    tabsAdapter.fragmentTitleList.remove(position);
                    tabsAdapter.notifyDataSetChanged();
                }
                webAppsTabs.clear();
                // Inside this loop `app` is the WebApp row, which hides the activity's field. Each
                // row becomes a new fragment made from its url, with its name as the tab title.
                for (WebApp app : data) {
                    webAppsTabs.put(WebAppFragment.newInstance(app.url), app.name);
                }
                for (Map.Entry<Fragment, String> tabWebApp : webAppsTabs.entrySet()) {
                    tabsAdapter.addFragment(tabWebApp.getKey(), tabWebApp.getValue());
                    tabsAdapter.notifyDataSetChanged();
                }

                // Outside the loop `app` is the activity's field again; the tab mode is adjusted
                // only after all web-app tabs are in place.
                UiUtils.dynamicSetTabLayoutMode(tabLayout, app );
            }

            @Override
            public void onLoaderReset(Loader<List<WebApp>> loader) {
                // Only the record is cleared; the web-app tabs already in the adapter stay.
                webAppsTabs.clear();
            }
        });
    }
}
