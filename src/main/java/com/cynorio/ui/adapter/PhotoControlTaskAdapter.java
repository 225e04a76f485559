/*
 * Lists photo-control tasks in a RecyclerView; each row shows time left, date left, name and
 * description, computed or read from the task at that position. Taps go two ways. A tap on the row
 * goes to an optional OnTaskClickListener set after construction. The view and proceed buttons go
 * to the TasksButtonOnClickListener given to the constructor, which is passed on to each holder.
 * Both report the holder's adapter position at tap time.
 */
package com.cynorio.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.json.PhotoControlTask;

import java.lang.ref.WeakReference;
import java.util.List;

public class PhotoControlTaskAdapter extends RecyclerView.Adapter<PhotoControlTaskAdapter.PhotoControlTaskViewHolder> {

    /**
     * Held by reference; changes to this list need a notify call on the adapter before rows
     * reflect them.
     */
    private List<PhotoControlTask> tasks;

    private OnTaskClickListener onTaskClickListener;

    /**
     * This strong reference keeps the listener reachable for as long as the adapter is, which the
     * holders' weak references depend on.
     */
    private TasksButtonOnClickListener tasksButtonOnClickListener;

    public PhotoControlTaskAdapter(List<PhotoControlTask> taskList, TasksButtonOnClickListener tasksButtonOnClickListener) {
        this.tasks = taskList;
        this.tasksButtonOnClickListener = tasksButtonOnClickListener;
    }

    @Override
    public PhotoControlTaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_photo_control_task, parent, false);

        return new PhotoControlTaskViewHolder(itemView, tasksButtonOnClickListener);
    }

    @Override
    public void onBindViewHolder(PhotoControlTaskViewHolder holder, int position) {
        PhotoControlTask task = tasks.get(position);

        // Time left and date left both come from the task's creation date and time-to-complete,
        // computed when the row is bound.
        holder.timeLeftTextView.setText(task.getTaskTimeToLeft(tasks.get(position).photoControlTaskCreateDate, tasks.get(position).photoControlTaskTimeToComplete));
        holder.dateLeftTextView.setText(task.getTaskDateToLeft(tasks.get(position).photoControlTaskCreateDate, tasks.get(position).photoControlTaskTimeToComplete));
        holder.taskNameTextView.setText(task.photoControlTaskName);
        holder.taskDescriptionTextView.setText(task.photoControlTaskDescription);
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    public void setOnTaskClickListener(OnTaskClickListener onClickListener) {
        onTaskClickListener = onClickListener;
    }

    public class PhotoControlTaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView timeLeftTextView;

        private TextView dateLeftTextView;

        private TextView taskNameTextView;

        private TextView taskDescriptionTextView;

        /**
         * Weak, so a holder alone does not keep the listener alive; the adapter's field holds the
         * strong reference.
         */
        private WeakReference<TasksButtonOnClickListener> listenerRef;


        public PhotoControlTaskViewHolder(View itemView, TasksButtonOnClickListener listener) {
            super(itemView);
            listenerRef = new WeakReference<>(listener);

            timeLeftTextView = itemView.findViewById(R.id.textView_time_left);
            dateLeftTextView = itemView.findViewById(R.id.textView_date_left);
            taskNameTextView = itemView.findViewById(R.id.text_view_task_name);
            taskDescriptionTextView = itemView.findViewById(R.id.textView_task_description);
            final ImageButton viewTaskButton = itemView.findViewById(R.id.button_view_task);
            final ImageButton proceedTaskButton = itemView.findViewById(R.id.button_proceed_task);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while the row's adapter position is being updated (NO_POSITION) is
                    // ignored.
                    if (onTaskClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        onTaskClickListener.onTaskClick(getAdapterPosition());
                    }
                }
            });
            // Both buttons share the holder's onClick, which passes along the tapped view so the
            // listener can tell them apart.
            viewTaskButton.setOnClickListener(this);
            proceedTaskButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Skips taps while the position is NO_POSITION. The listener is called without a null
            // check, so the constructor must be given one.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                listenerRef.get().onButtonClick(getAdapterPosition(), v);
            }
        }
    }

    /**
     * Receives the position of a row tapped outside its buttons.
     */
    public interface OnTaskClickListener {
        void onTaskClick(int position);
    }

    public interface TasksButtonOnClickListener {
        void onButtonClick(int position, View v);
    }
}
