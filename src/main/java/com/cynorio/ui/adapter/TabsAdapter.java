package com.cynorio.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the activity's ActionBar tabs with a ViewPager: each tab owns one page, a fragment of the
 * given class built with the given arguments. Selecting a tab shows its page and swiping to a page
 * selects its tab. Tabs can be added and removed at any time.
 */
public class TabsAdapter extends FragmentPagerAdapter
        implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

    private final Context mContext;
    private final ActionBar mActionBar;
    private final ViewPager mViewPager;
    /**
     * The order of this list is the pager's page order and the bar's tab order.
     */
    private final List<TabInfo> mTabs = new ArrayList<>();
    /**
     * Number of tabs added so far per fragment class; gives each page a stable item id.
     */
    private final Map<String, Integer> mClassCounts = new HashMap<>();

    /**
     * One page: what to build, and the fragment built for it once the pager asked for it.
     */
    static final class TabInfo {
        private final Class<?> clss;
        private final Bundle args;
        private final long id;
        /**
         * Null until the pager instantiates the page. getItemPosition finds pages by this
         * reference.
         */
        private Fragment fragment;

        TabInfo(Class<?> clss, Bundle args, long id) {
            this.clss = clss;
            this.args = args;
            this.id = id;
        }
    }

    /**
     * The pages use the activity's fragment manager. Fragments get setUserVisibleHint calls as
     * their page becomes current or not.
     */
    @SuppressWarnings("deprecation")
    public TabsAdapter(AppCompatActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mContext = activity;
        mActionBar = activity.getSupportActionBar();
        mViewPager = pager;
        // The pager shows each page as soon as its tab is added.
        mViewPager.setAdapter(this);
        mViewPager.addOnPageChangeListener(this);
    }

    /**
     * Adds the tab at the end, with a page showing a fragment of class clss with arguments args.
     */
    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
        addTab(tab, clss, args, mTabs.size());
    }

    /**
     * Adds the tab and its page at this position; the tabs from there on move one place on.
     */
    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, int position) {
        // The item id is the class's hash in the high half and the class's own tab count in the
        // low half, so a page keeps its id (and its fragment) when the activity is recreated even
        // if tabs of other classes were added in another order.
        final String name = clss.getName();
        final Integer count = mClassCounts.get(name);
        final int index = count != null ? count : 0;
        // Counts never go down on removeTab, so a re-added tab of the same class gets a new index
        // and a new id.
        mClassCounts.put(name, index + 1);
        // Example: a class hash of 0x12345678 with index 2 gives 0x0000000200000000 shifted form
        // 0x1234567800000002. The mask keeps the index in the low 32 bits.
        final long id = ((long) name.hashCode() << 32) | (index & 0xffffffffL);

        final TabInfo info = new TabInfo(clss, args, id);
        tab.setTag(info);
        tab.setTabListener(this);
        // The position must be from 0 to the current size, or ArrayList.add throws
        // IndexOutOfBoundsException.
        mTabs.add(position, info);
        // The bar holds the tab, unselected, before the pager moves the pages after it and
        // selects the moved current page's tab. The first tab is selected once the pager holds
        // its page.
        final boolean first = mActionBar.getTabCount() == 0;
        mActionBar.addTab(tab, position, false);
        notifyDataSetChanged();
        if (first) {
            mActionBar.selectTab(tab);
        }
    }

    /**
     * Removes the tab and its page. If it was selected, the bar selects a neighbouring tab.
     */
    public void removeTab(ActionBar.Tab tab) {
        // The bar goes first: if the tab was selected, the bar selects another tab while the pager
        // still holds every page, then the pager drops the removed page.
        mActionBar.removeTab(tab);
        // The tag is the TabInfo set in addTab and is matched by identity. A tab not added through
        // this adapter leaves the pager unchanged.
        if (mTabs.remove(tab.getTag())) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Fragment getItem(int position) {
        final TabInfo info = mTabs.get(position);
        // Needs a public no-argument constructor on clss. args become the fragment's arguments.
        return Fragment.instantiate(mContext, info.clss.getName(), info.args);
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags each fragment with this id, so after recreation the manager
        // finds the old fragment instead of calling getItem.
        return mTabs.get(position).id;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Object fragment = super.instantiateItem(container, position);
        // Also records a fragment found again by its tag, so getItemPosition keeps finding it
        // after recreation.
        mTabs.get(position).fragment = (Fragment) fragment;
        return fragment;
    }

    /**
     * Pages whose tab was removed are reported gone, so the pager drops them; the others report
     * their current position.
     */
    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i).fragment == object) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        for (int i = 0; i < mActionBar.getTabCount(); i++) {
            final ActionBar.Tab tab = mActionBar.getTabAt(i);
            // Matched through the tag rather than by index. Returns null when no bar tab carries
            // this page.
            if (tab.getTag() == mTabs.get(position)) {
                return tab.getText();
            }
        }
        return null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The bar's positions match the pager's. The resulting onTabSelected only sets the page
        // already shown.
        mActionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        final Object tag = tab.getTag();
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i) == tag) {
                mViewPager.setCurrentItem(i);
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
