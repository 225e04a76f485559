/*
 * Supplies ViewPager2 with fragments held in an ordered list, with tab titles and optional numeric
 * ids kept in parallel public lists. Item ids come from each fragment's hashCode, and containsItem
 * searches the same list, so the pager treats a fragment that replaces another as a new page.
 * addFragment and resetTabs only change the lists and do not notify the adapter.
 */
package com.cynorio.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class NewTabsAdapter extends FragmentStateAdapter {
    private final List<Fragment> fragmentList = new ArrayList<>();
    public final List<String> fragmentTitleList = new ArrayList<>();
    /**
     * Filled only by the three-argument addFragment, so it lines up with fragmentList by position
     * only when every tab was added with an id.
     */
    public final List<Integer> fragmentIdList = new ArrayList<>();

    public NewTabsAdapter(FragmentActivity fa) {
        super(fa);
    }

    @Override
    public Fragment createFragment(int position) {
        // Returns the stored instance itself, not a new fragment, so each fragment should be added
        // only once.
        return fragmentList.get(position);
    }

    @Override
    public int getItemCount() {
        return fragmentList.size();
    }

    /**
     * Each stored fragment is its own item, so a replaced tab shows its new fragment.
     */
    @Override
    public long getItemId(int position) {
        return fragmentList.get(position).hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        // Linear search by the same hashCode that getItemId returns, so the pager can tell whether
        // a stored fragment still belongs to a current page.
        for (Fragment fragment : fragmentList) {
            if (fragment.hashCode() == itemId) return true;
        }
        return false;
    }

    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        fragmentTitleList.add(title);
    }
    public void addFragment(Fragment fragment, String title, int id) {
        fragmentList.add(fragment);
        fragmentTitleList.add(title);
        fragmentIdList.add(id);
    }
    public void resetTabs() {
        fragmentList.clear();
        fragmentTitleList.clear();
        fragmentIdList.clear();
    }

    public List<Fragment> getFragmentList() {
        return fragmentList;
    }
    /**
     * Returns -1 when no tab has been added.
     */
    public int getLastPosition() { return fragmentList.size() - 1;}
}
