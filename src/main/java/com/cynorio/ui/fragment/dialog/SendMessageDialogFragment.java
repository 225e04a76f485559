/*
 * Lists the dispatcher messages stored in the ActiveAndroid database and offers three actions.
 * Picking a message opens the input dialog with that message's id, "new message" opens it with 0,
 * and the neutral button starts the chat screen. The adapter is created in onCreate and handed to
 * the AlertDialog in onCreateDialog. It starts empty and is filled asynchronously by the loader
 * that onActivityCreated starts, whose onLoadFinished swaps the rows in.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.activeandroid.widget.ModelAdapter;
import com.cynorio.R;
import com.cynorio.db.Message;
import com.cynorio.service.MainService;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.activity.ChatActivity;
import com.cynorio.ui.view.DialogOnClickListener;
import com.cynorio.utils.Utils;

import java.util.List;

public class SendMessageDialogFragment extends BaseDialogFragment
        implements LoaderManager.LoaderCallbacks<List<Message>> {

    private MainService mMainService;
    private ModelAdapter<Message> mMessageModelAdapter;
    /**
     * Passes the adapter's item id for the tapped position to the input dialog.
     */
    private DialogInterface.OnClickListener mItemClickListener
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            MessageInputDialogFragment.show(getActivity(), mMessageModelAdapter.getItemId(which));
        }
    };

    public static void show(BaseActivity activity){
        BaseDialogFragment dialogFrafment = newInstance();
        Utils.showDialog(dialogFrafment, activity.getSupportFragmentManager());
    }

    public static SendMessageDialogFragment newInstance(){
        return new SendMessageDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it already exists when onCreateDialog hands it to the builder; it
        // stays empty until the loader delivers rows.
        mMessageModelAdapter = new ModelAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.message_to_dispatcher))
                .setAdapter(mMessageModelAdapter, mItemClickListener)
                .setNeutralButton(getString(R.string.chat), new DialogOnClickListener() {
                    @Override
                    public void onDebouncedClick(DialogInterface dialogInterface, int i) {
                        ChatActivity.start(getContext());
                    }
                })
                .setPositiveButton(R.string.new_message, new DialogOnClickListener() {
                    @Override
                    public void onDebouncedClick(DialogInterface dialogInterface, int i) {
                        // Passes 0 in place of a stored message's id.
                        MessageInputDialogFragment.show(getActivity(), 0);
                    }
                })
                .create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader with id 0 reuses an existing loader, for example after a configuration
        // change, and delivers its last result again instead of querying anew.
        getLoaderManager().initLoader(0, null, this);
    }
    @Override
    public Loader<List<Message>> onCreateLoader(int id, Bundle args) {
        // Selects every Message row, with no filter or ordering clause.
        return new ModelLoader<>(getActivity(), new Select().from(Message.class));
    }

    @Override
    public void onLoadFinished(Loader<List<Message>> loader, List<Message> data) {
        mMessageModelAdapter.setData(data);
        // Notifying tells the dialog's list to redraw with the loaded rows.
        mMessageModelAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<Message>> loader) {
    }
}
