/*
 * Shows a read-only preview of one photo-control task taken from the fragment arguments under the
 * key "task": its name, description, time and date left, and its images in a three-column grid.
 * The back button pops the fragment back stack, and the start button opens the task-proceeding
 * activity with the same task as an extra. The view fields are looked up in onCreateView before
 * initViews fills them, so that order has to hold.
 */
package com.cynorio.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.json.PhotoControlImage;
import com.cynorio.json.PhotoControlTask;
import com.cynorio.ui.activity.photocontrol.PhotoControlProceedTaskActivity;
import com.cynorio.ui.adapter.PhotoControlTaskImageAdapter;

public class PhotoControlTaskPreviewFragment extends BaseFragment {

    private RecyclerView recyclerViewImages;
    private TextView timeLeftTextView, dateLeftTextView, taskNameTextView, taskDescriptionTextView;
    /**
     * Set from the task's image array in initViews and handed to the grid adapter.
     */
    private PhotoControlImage[] images;
    private PhotoControlTask photoControlTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_control_task_preview, container, false);
        recyclerViewImages = view.findViewById(R.id.recyclerview_task_images);
        timeLeftTextView = view.findViewById(R.id.textView_preview_task_time_to_complete);
        dateLeftTextView = view.findViewById(R.id.textView_preview_task_date_to_complete);
        taskNameTextView = view.findViewById(R.id.text_view_preview_task_name);
        taskDescriptionTextView = view.findViewById(R.id.textView_task_preview_description);
        Button buttonBackToTasks = view.findViewById(R.id.button_back_to_tasks_list);
        Button buttonStartTask = view.findViewById(R.id.button_start_task);
        buttonBackToTasks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops synchronously, so the previous fragment is back in place before the click
                // handler returns.
                getFragmentManager().popBackStackImmediate();
            }
        });
        buttonStartTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhotoControlProceedTaskActivity.class);
                // The extra key comes from the task_tag string resource, not the literal "task"
                // used for the arguments, so the receiving activity has to read it by the same
                // resource.
                intent.putExtra(getString(R.string.task_tag), photoControlTask);
                startActivity(intent);
            }
        });
        // Runs only after every view field above is assigned, because initViews writes into them.
        initViews();
        return view;
    }

    private void initViews() {
        // The task is read from the arguments under the literal key "task"; getParcelable is
        // called once to check for null and again to store the value.
        if (getArguments().containsKey("task") && getArguments().getParcelable("task") != null) {
            photoControlTask = getArguments().getParcelable("task");
            images = photoControlTask.photoControlImages;
        }
        // Both the time-left and the date-left texts are worked out by the task itself from its
        // creation date and its time to complete.
        timeLeftTextView.setText(photoControlTask.getTaskTimeToLeft(photoControlTask.photoControlTaskCreateDate,
                photoControlTask.photoControlTaskTimeToComplete));
        dateLeftTextView.setText(photoControlTask.getTaskDateToLeft(photoControlTask.photoControlTaskCreateDate,
                photoControlTask.photoControlTaskTimeToComplete));
        taskNameTextView.setText(photoControlTask.photoControlTaskName);
        taskDescriptionTextView.setText(photoControlTask.photoControlTaskDescription);
        PhotoControlTaskImageAdapter adapter = new PhotoControlTaskImageAdapter(images, false, getActivity());
        // Three columns with vertical scrolling and no reversed layout.
        recyclerViewImages.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));
        recyclerViewImages.setAdapter(adapter);
    }
}
