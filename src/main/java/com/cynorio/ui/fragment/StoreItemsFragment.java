/*
 * Lists store items fetched from the server and lets the user buy one after confirming in a
 * dialog. Each resume starts a request that shows the progress bar, then either fills the adapter
 * or shows the empty text. When a request fails, `updateServerIndex` supplies the next server
 * index and the request is retried; `-1` ends the retries. A purchase sends a separate request
 * that only shows a toast with the server message. The fragment then leaves the screen right away,
 * without waiting for that reply.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.StoreItemBuyRequest;
import com.cynorio.http.request.StoreItemsRequest;
import com.cynorio.json.Response;
import com.cynorio.json.StoreItem;
import com.cynorio.json.StoreItemBuy;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.adapter.StoreItemsAdapter;
import com.cynorio.ui.fragment.dialog.AlertDialogFragment;
import com.cynorio.utils.Utils;

import java.util.ArrayList;

public class StoreItemsFragment extends BaseFragment implements HttpRequest.OnResponseListener<Response<StoreItem>> {
    /**
     * Server index passed to each items request. A failure moves it on, and it goes back to 0 once
     * every index has failed.
     */
    private int index = 0;

    private RecyclerView recyclerView;
    private TextView emptyTextView;
    private ProgressBar progressBar;

    private StoreItemsAdapter adapter;

    /**
     * Latest items request, kept so `onStop` can detach this fragment from it and `onException`
     * can ask it for the next index.
     */
    private StoreItemsRequest request;

    @Override
    public void onStop() {
        super.onStop();

        // Dropping the list here means the resume reload starts from an empty adapter rather than
        // showing stale items under the progress bar.
        if (adapter != null) {
            adapter.clearData();
        }

        // Detaching the listener stops a reply that arrives after the fragment stops from touching
        // its views.
        if (request != null) {
            request.setOnResponseListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_listview, container, false);
        progressBar = rootView.findViewById(android.R.id.progress);
        emptyTextView = rootView.findViewById(android.R.id.empty);
        emptyTextView.setText(R.string.no_data_to_display);

        recyclerView = rootView.findViewById(R.id.fragment_listview_recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(app.getApplicationContext());
        recyclerView.setLayoutManager(llm);
        // Starts empty; data arrives only through `setupAdapters`.
        adapter = new StoreItemsAdapter(app, new ArrayList<>());
        adapter.setOnStoreItemClickListener(this::buyItem);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    /**
     * Hides the progress bar and shows either the empty text or the filled list. The loading state
     * has already hidden both of these. `response.objects` is read without a null check, so it
     * must be non-null.
     */
    private void setupAdapters(final Response<StoreItem> response) {

        progressBar.setVisibility(View.GONE);

        if (response.objects.isEmpty()) {
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            adapter.setData(response.objects);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the screen into its loading state, then sends an items request for the current server
     * index with this fragment as listener.
     */
    private void requestItems() {
        progressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        request = new StoreItemsRequest(app, index, 0);
        request.setOnResponseListener(this);
        app.getRequestManager().execute(request);
    }

    @Override
    public void onResponse(final Response<StoreItem> response) {
        // A null response leaves the progress bar showing, because nothing here hides it.
        if (response != null) {
            setupAdapters(response);
        }
    }

    @Override
    public void onException(final Exception exception) {
        // If index 0 fails and `updateServerIndex` returns 1, items are requested again from index
        // 1. If it returns `-1`, the index resets to 0 and the empty text is shown.
        index = request.updateServerIndex(index);
        if (index != -1) {
            requestItems();
        } else {
            index = 0;
            progressBar.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the adapter's item click. A null item does nothing.
     */
    private void buyItem(final StoreItem item) {
        if (item != null) {
            AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance();
            dialogFragment.setMessage(getString(R.string.store_confirm_dialog));
            dialogFragment.setPositiveButtonClickListener((dialog, which) -> {
                // The purchase runs only from the positive button. This local request is not
                // stored in the field, so `onStop` never detaches it.
                final StoreItemBuyRequest request = new StoreItemBuyRequest(app, 0, item.itemId);
                request.setOnResponseListener(new HttpRequest.OnResponseListener<StoreItemBuy>() {
                    @Override
                    public void onResponse(StoreItemBuy response) {
                        if (response != null) {
                            Utils.makeToast(app, response.message);
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                    }
                });
                app.getRequestManager().execute(request);

                // Runs as soon as the purchase is queued, so the toast is the only feedback the
                // user gets.
                requireActivity().onBackPressed();
            });
            dialogFragment.setNegativeButtonClickListener((dialog, which) -> {

            });
            dialogFragment.show((BaseActivity) requireContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        requestItems();
    }
}
