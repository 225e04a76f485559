/*
 * Shows one photo-control task received through the launching intent and lets the user fill its
 * image slots with the camera. initCameraPreviews reads the task from the intent extras, fills the
 * header text views and binds the task's image array to a three-column grid. Tapping a cell opens
 * a camera fragment on top of the activity, passing it the same array and the tapped index. The
 * fragment reports the captured file path back through setNewImageToImageView, which writes it
 * into that image of activeTask and refreshes the grid, so activeTask and adapter must be set
 * before any result arrives.
 */
package com.cynorio.ui.activity.photocontrol;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.util.Log;
import com.cynorio.R;
import com.cynorio.json.PhotoControlImage;
import com.cynorio.json.PhotoControlTask;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.adapter.PhotoControlTaskImageAdapter;
import com.cynorio.ui.fragment.PhotoControlTaskCameraViewFragment;

public class PhotoControlProceedTaskActivity extends BaseActivity implements PhotoControlTaskCameraViewFragment.SetImageResult {

    private TextView taskNameTextView;
    private TextView taskDateToCompleteTextView;
    private TextView taskTimeToCompleteTextView;
    private TextView taskDescriptionTextView;

    private RecyclerView taskImagesRecyclerView;
    /**
     * Set only by initCameraPreviews. If the intent extra is missing it stays null and the
     * activity finishes.
     */
    private PhotoControlTask activeTask;
    private PhotoControlTaskImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to run before setContentView, because Android rejects window features
        // requested after content has been added.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_active_photo_control_task);

        taskNameTextView = findViewById(R.id.text_view_active_task_name);

        taskDateToCompleteTextView = findViewById(R.id.textView_active_task_date_to_complete);

        taskTimeToCompleteTextView = findViewById(R.id.textView_active_task_time_to_complete);

        taskDescriptionTextView = findViewById(R.id.textView_task_description_in_proceed_task);

        taskImagesRecyclerView = findViewById(R.id.recyclerview_active_task_images);

        Button backToTaskListButton = findViewById(R.id.button_go_back_to_task_list);
        backToTaskListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Must come after the findViewById calls, because it writes into the text views and the
        // recycler view found above.
        initCameraPreviews();
    }

    private void initCameraPreviews() {
        // The task arrives as a Parcelable under the key from R.string.task_tag. Without it there
        // is nothing to show, so the user gets an error toast and the activity closes; the return
        // skips the rest of the setup, which would otherwise dereference the null task.
        if (getIntent().getExtras().getParcelable(getString(R.string.task_tag)) != null) {
            activeTask = getIntent().getExtras().getParcelable(getString(R.string.task_tag));
        } else {
            Toast.makeText(this, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        taskNameTextView.setText(activeTask.photoControlTaskName);
        // The task derives both the remaining-date string and the remaining-time string from its
        // creation date and its time to complete.
        taskDateToCompleteTextView.setText(activeTask.getTaskDateToLeft(activeTask.photoControlTaskCreateDate, activeTask.photoControlTaskTimeToComplete));
        taskTimeToCompleteTextView.setText(activeTask.getTaskTimeToLeft(activeTask.photoControlTaskCreateDate, activeTask.photoControlTaskTimeToComplete));
        taskDescriptionTextView.setText(activeTask.photoControlTaskDescription);
        adapter = new PhotoControlTaskImageAdapter(activeTask.photoControlImages, true, this);
        adapter.setOnImageClickListener(new PhotoControlTaskImageAdapter.OnImageClickListener() {
            @Override
            public void onImageClick(final int position) {
                // The adapter position is handed to the fragment, which later passes it back
                // unchanged as the index into photoControlImages.
                startCamera(activeTask.photoControlImages, position);
                Log.d("PHOTO_POSITION", "" + position);
            }
        });

        taskImagesRecyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
        taskImagesRecyclerView.setAdapter(adapter);
    }

    /**
     * Using add rather than replace keeps the activity's views beneath the fragment.
     * addToBackStack lets the back button remove the fragment and return to the grid. The fragment
     * reads its arguments under the keys "taskImages" and "image_position".
     */
    private void startCamera(PhotoControlImage[] taskToProcess, final int position) {
        PhotoControlTaskCameraViewFragment photoControlTaskCameraViewFragment = new PhotoControlTaskCameraViewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArray("taskImages", taskToProcess);
        bundle.putInt("image_position", position);
        photoControlTaskCameraViewFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, photoControlTaskCameraViewFragment, photoControlTaskCameraViewFragment.getClass().getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void setNewImageToImageView(int position, String path) {
        // Called by the camera fragment, so position must be a valid index of photoControlImages.
        // notifyDataSetChanged redraws every cell, not only the one that changed.
        activeTask.photoControlImages[position].setSentByDriverImageUrl(path);
        adapter.notifyDataSetChanged();
    }
}
