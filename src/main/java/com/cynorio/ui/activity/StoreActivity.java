/*
 * Builds the store screen as a ViewPager2 with tabs, adding the items page and the archive page
 * each only when its preference flag is set. The fragments and their titles go into one
 * NewTabsAdapter in a fixed order, and TabLayoutMediator labels each tab from that adapter's title
 * list by position.
 */
package com.cynorio.ui.activity;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.cynorio.R;
import com.cynorio.ui.adapter.NewTabsAdapter;
import com.cynorio.ui.fragment.StoreArchiveFragment;
import com.cynorio.ui.fragment.StoreItemsFragment;

/**
 * The driver store: a tab with the items on sale and a tab with the driver's purchases, each shown
 * only when the company's configuration enables it.
 */
public class StoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        setTitle(R.string.store);

        ViewPager2 viewPager = findViewById(R.id.store_viewPager);
        TabLayout tabLayout = findViewById(R.id.store_tabLayout);

        // Final so the tab strategy below can read its title list.
        final NewTabsAdapter tabsAdapter = new NewTabsAdapter(this);
        // Pages are added in this order, so the items tab comes first when both are on; with only
        // the archive enabled, it is position 0; with neither, the pager has no pages.
        if (app.getPreferences().isDriverStore()) {
            tabsAdapter.addFragment(new StoreItemsFragment(), app.getString(R.string.store_items));
        }
        if (app.getPreferences().isDriverStoreArchive()) {
            tabsAdapter.addFragment(new StoreArchiveFragment(), app.getString(R.string.store_archive));
        }
        viewPager.setAdapter(tabsAdapter);
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                // The title list index matches the page position because titles were added
                // together with their fragments.
                tab.setText(tabsAdapter.fragmentTitleList.get(position));
            }
        }).attach();
    }
}
