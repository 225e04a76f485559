/*
 * Shows a question as the dialog title with its answers as a list, and sends an AnswerPacket for
 * the answer the user taps. The question is loaded in onCreate, and the list adapter starts empty.
 * A loader started in onActivityCreated queries the question's answers and fills the adapter when
 * they arrive, so the list can fill in after the dialog opens.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.activeandroid.widget.ModelAdapter;
import com.cynorio.db.Answer;
import com.cynorio.db.Question;
import com.cynorio.service.MainService;
import com.cynorio.socket.packet.AnswerPacket;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.utils.Utils;

import java.util.List;

public class QuestionDialogFragment extends BaseDialogFragment
        implements LoaderManager.LoaderCallbacks<List<Answer>> {

    private static final String ID_ARG = "id_arg";

    private Question mQuestion;
    private ModelAdapter<Answer> mAnswerModelAdapter;
    private MainService mMainService;

    /**
     * The fragment is returned so the caller can keep a reference to it.
     */
    public static DialogFragment show(BaseActivity activity, long id) {
        QuestionDialogFragment fragment = newInstance(id);
        Utils.showDialog(fragment, activity.getSupportFragmentManager());
        return fragment;
    }

    public static QuestionDialogFragment newInstance(long id) {
        QuestionDialogFragment fragment = new QuestionDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ID_ARG, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mQuestion = Question.load(Question.class, getArguments().getLong(ID_ARG));
        // The adapter starts empty and is filled in onLoadFinished.
        mAnswerModelAdapter = new ModelAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(mQuestion.text)
                .setAdapter(mAnswerModelAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Answer answer = mAnswerModelAdapter.getItem(which);

                        if (answer != null) {
                            app.getClient()
                                .send(new AnswerPacket(mQuestion, answer));
                        }
                    }
                })
                .create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader here. initLoader reuses an existing loader across
        // configuration changes instead of starting a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<Answer>> onCreateLoader(int id, Bundle args) {
        // Selects the answers whose Question column equals this question's id.
        return new ModelLoader<>(getActivity(), new Select().from(Answer.class)
                .where("Question = ?", mQuestion.getId()));
    }

    @Override
    public void onLoadFinished(Loader<List<Answer>> loader, List<Answer> data) {
        // The loaded list replaces the adapter's data, and the list view is then refreshed.
        mAnswerModelAdapter.setData(data);
        mAnswerModelAdapter.notifyDataSetChanged();
    }

    /**
     * Nothing is released here, so the adapter keeps the last data it received.
     */
    @Override
    public void onLoaderReset(Loader<List<Answer>> loader) {
    }
}
