/*
 * Hosts the photo-control task list. The activity has no layout of its own and places a single
 * PhotoControlTaskListFragment directly into the window's content view.
 */
package com.cynorio.ui.activity.photocontrol;

import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.fragment.PhotoControlTaskListFragment;

public class PhotoControlTasksListActivity extends BaseActivity {
    public static final String ACTION_PHOTO_CONTROL_TASKS_LIST_OPEN = "action_photo_control_tasks_list_open";
    private static final String TAG = "PhotoControlTaskListFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation such as a rotation, the fragment manager restores the fragment under
        // this tag, so adding another would stack a second list on top of the first.
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment != null)
            return;

        fragment = new PhotoControlTaskListFragment();
        fragmentManager.beginTransaction()
                .add(android.R.id.content, fragment, TAG)
                .commit();
    }
}
