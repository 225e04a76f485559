/*
 * Requests the driver's photo control tasks from the server and lists them, or shows a message
 * when the list is empty. A row's view button or a tap on the row opens a preview fragment for
 * that task, and the proceed button starts a separate activity with the task. Showing the list
 * resets the stored and broadcast task counter to zero. onStop detaches the response listener from
 * the pending request.
 */
package com.cynorio.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.PhotoControlTasksListRequest;
import com.cynorio.json.PhotoControlTask;
import com.cynorio.news.NewsEvents;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.ui.activity.photocontrol.PhotoControlProceedTaskActivity;
import com.cynorio.ui.adapter.PhotoControlTaskAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays tasks to give a photo report.
 */
public class PhotoControlTaskListFragment extends BaseFragment {

    private RecyclerView photoControlTasksRecyclerView;
    private TextView noActiveTasksTextView;
    /**
     * Replaced by the server response. replaceFragment indexes it with adapter positions, so it
     * must match the list the adapter shows.
     */
    private List<PhotoControlTask> tasks = new ArrayList<>();
    private PhotoControlTasksListRequest photoControlTasksListRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_control_task_list, container, false);

        photoControlTasksRecyclerView = rootView.findViewById(R.id.recyclerview_photo_control_tasks);
        photoControlTasksRecyclerView.setLayoutManager(new LinearLayoutManager
                (getActivity(), LinearLayoutManager.VERTICAL, false));

        noActiveTasksTextView = rootView.findViewById(R.id.no_active_task_message_text_view);
        requestPhotoControlTasks();

        return rootView;
    }

    private void requestPhotoControlTasks() {
        String driverUuid = app.getPreferences().getPrefDriverUuid();

        photoControlTasksListRequest = new PhotoControlTasksListRequest(app, 0, driverUuid);
        photoControlTasksListRequest.setOnResponseListener(new HttpRequest.OnResponseListener<ArrayList<PhotoControlTask>>() {
            @Override
            public void onResponse(ArrayList<PhotoControlTask> object) {
                // A non-empty response fills the list, and an empty one hides the list and shows
                // the no-tasks message.
                if (!object.isEmpty()) {
                    tasks = object;
                    initViews(tasks);
                } else {
                    photoControlTasksRecyclerView.setVisibility(View.GONE);
                    noActiveTasksTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onException(Exception ex) {
                // On a failed request, a toast is shown and MainActivity is started.
                Toast.makeText(app, R.string.request_execution_exeption, Toast.LENGTH_LONG).show();

                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
            }
        });
        app.getRequestManager().execute(photoControlTasksListRequest);
    }

    //Fill the list with the received tasks.
    private void initViews(List<PhotoControlTask> tasks) {


        // The adapter reports which row and which button was clicked, and the switch picks the
        // action by view id.
        PhotoControlTaskAdapter adapter = new PhotoControlTaskAdapter(tasks, (position, view) -> {
            switch(view.getId()){
                case R.id.button_view_task:
                    replaceFragment(position);
                    break;
                case R.id.button_proceed_task:

                    PhotoControlTask task = tasks.get(position);
                    Intent intent = new Intent(getActivity(), PhotoControlProceedTaskActivity.class);
                    intent.putExtra(getString(R.string.task_tag), task);
                    startActivity(intent);
                    break;
            }
        });
        // Replaces the vertical manager set in onCreateView; the default orientation is also
        // vertical.
        photoControlTasksRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        photoControlTasksRecyclerView.setAdapter(adapter);

        // A tap on the row itself opens the same preview as the view button.
        adapter.setOnTaskClickListener(position -> {
            replaceFragment(position);
        });

        // The counter is reset in preferences and broadcast on EventBus, so subscribers see zero
        // once the list is shown.
        app.getPreferences().setNotificationsPcTasksCounter(0);
        EventBus.getDefault().post(new NewsEvents.PCTasksEventCounter(0));
    }

    public void replaceFragment(int position) {

        PhotoControlTaskPreviewFragment pictureFragment = new PhotoControlTaskPreviewFragment();

        PhotoControlTask task = tasks.get(position);
        Bundle args = new Bundle();
        args.putParcelable("task", task);
        pictureFragment.setArguments(args);

        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces the activity's whole content area and adds the change to the back stack, so
        // Back returns to the list. commitAllowingStateLoss lets the commit go through even after
        // state was saved.
        fragmentTransaction.replace(android.R.id.content, pictureFragment, null);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the listener set in requestPhotoControlTasks when the fragment stops.
        if (photoControlTasksListRequest != null) photoControlTasksListRequest.setOnResponseListener(null);
    }
}
