/*
 * Shows a paged list of financial operations grouped under date headers, fetching pages from a
 * failover list of servers. After the activity is created the first page is requested; onResponse
 * stores the reported total and the page size, and fetchResponse rebuilds listItems with a header
 * wherever the date changes. Scrolling near the end of the list calls requestMoreData on a
 * background executor, and fetchMoreData appends to the same list. The fields offset, loading and
 * index are shared by the scroll listener and every response callback. On a failure,
 * updateServerIndex moves the request to the next server until it returns -1.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.http.request.FinOperationsRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.FinOperation;
import com.cynorio.json.Response;
import com.cynorio.ui.adapter.FinOperationAdapter;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.listItemTemplate.ListItem;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class FinOperationsFragment extends BaseFragment implements HttpRequest.OnResponseListener<Response<FinOperation>> {

    /**
     * Formats each operation date into the text of its Header row.
     */
    private final DateFormat dateFormat = TimeUtils.getDateFormat();
    /**
     * Server index passed to every request; on failure it is replaced by updateServerIndex, where
     * -1 means no server is left.
     */
    private int index = 0;
    private final List<ListItem> listItems = new ArrayList<>();
    private FinOperationAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager;
    private TextView emptyTextView;
    /**
     * Count of objects already requested, sent as the start of the next page.
     */
    private int offset;
    /**
     * Total reported by the server in response.meta, used to stop paging once offset passes it.
     */
    private int totalMayLoadItemsCount;
    private int lastVisibleItem;
    /**
     * Size of the first page only; each later page adds this same number to offset.
     */
    private int dataPortion;
    /**
     * True when a next-page request may start; the scroll listener clears it while a page is
     * loading.
     */
    private boolean loading = true;
    /**
     * Latest request built; only this one has its listener cleared in onDestroy.
     */
    private FinOperationsRequest request;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so progressBar and emptyTextView already exist when
        // requestFinOperations touches them.
        requestFinOperations();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        progressBar = rootView.findViewById(android.R.id.progress);
        emptyTextView = rootView.findViewById(android.R.id.empty);
        emptyTextView.setText(R.string.no_data_to_display);
        RecyclerView recyclerView = rootView.findViewById(R.id.fragment_recyclerView);
        androidx.core.widget.NestedScrollView nestedScrollView = rootView.findViewById(R.id.fragment_nested_scroll_view);
        layoutManager = new LinearLayoutManager(app.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FinOperationAdapter(app, listItems);
        recyclerView.setAdapter(adapter);

        // Load the next page when scrolling down close to the end of the list
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (scrollY > 0) {
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Fires when one of the last five rows is visible, e.g. with 30 rows once position
                // 25 shows, and while offset is at most the total; with a total of 45 and pages of
                // 20, pages load at offsets 20 and 40 but not at 60.
                if (loading && lastVisibleItem >= listItems.size() - 5 && offset <= totalMayLoadItemsCount) {
                    // Cleared here and set back to true after a page is appended or every
                    // server has failed, so scrolling while a page is in flight starts no second
                    // request.
                    loading = false;
                    progressBar.setVisibility(View.VISIBLE);
                    // A new single-thread executor is created for each page, and the current
                    // offset is passed as a value, so later changes to the field do not affect
                    // this request.
                    Executors.newSingleThreadExecutor().execute(() -> requestMoreData(offset));
                }
            }
        });
        return rootView;
    }

    private void setupAdapters(@NonNull Response<FinOperation> response) {
        progressBar.setVisibility(View.GONE);
        // An empty first page only shows the empty text, because fetchResponse changes nothing
        // when there are no objects.
        if (response.objects.isEmpty()) emptyTextView.setVisibility(View.VISIBLE);
        fetchResponse(response);
    }

    private void requestFinOperations() {
        progressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);

        // The first page is built without an offset argument, unlike the calls made by
        // requestMoreData.
        request = new FinOperationsRequest(app, index);
        request.setOnResponseListener(this);
        app.getRequestManager().execute(request);
    }

    @Override
    public void onResponse(Response<FinOperation> response) {
        if (response != null) {
            // Both values are set before setupAdapters, because fetchResponse adds dataPortion to
            // offset.
            totalMayLoadItemsCount = response.meta.totalCount;
            dataPortion = response.objects.size();
            setupAdapters(response);
        }
    }

    @Override
    public void onException(Exception e) {
        // Retries the first page on the next server; once every server has failed, the error toast
        // and the empty text are shown.
        index = request.updateServerIndex(index);
        if (index != -1) {
            requestFinOperations();
        }
        else {
            Toast.makeText(requireContext(), getText(R.string.error_connection_failed), Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    private void requestMoreData(int offset) {
        request = new FinOperationsRequest(app, index, offset);
        request.setOnResponseListener(new HttpRequest.OnResponseListener<Response<FinOperation>>() {
            @Override
            public void onResponse(Response<FinOperation> response) {
                progressBar.setVisibility(View.GONE);
                // An empty or null page leaves loading false, so further scrolling starts no more
                // requests.
                if (response != null && !response.objects.isEmpty()) fetchMoreData(response);
            }

            @Override
            public void onException(Exception e) {
                index = request.updateServerIndex(index);
                if (index != -1) {
                    // Repeats the same offset against the next server index.
                    requestMoreData(offset);
                }
                else {
                    // After the last server fails, the index goes back to the first server and
                    // loading is restored, so a later scroll can retry the same page.
                    index = 0;
                    loading = true;
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(requireContext(), getText(R.string.error_connection_failed), Toast.LENGTH_LONG).show();
                }
            }
        });
        app.getRequestManager().execute(request);
    }

    private void fetchResponse(@NonNull Response<FinOperation> response) {
        if (!response.objects.isEmpty()) {
            // Replaces any earlier rows, so a repeated first-page response does not duplicate the
            // list.
            listItems.clear();
            listItems.add(new Header(dateFormat.format(response.objects.get(0).operationDate)));
            listItems.add(response.objects.get(0));

            // Insert a date header whenever the date changes between neighbouring operations
            for (int i = 1; i < response.objects.size(); i++) {
                // A Header for the current operation's date is added whenever
                // TimeUtils.isFirstDateAfter returns true for the previous and current dates.
                if (TimeUtils.isFirstDateAfter(response.objects.get(i - 1).operationDate, response.objects.get(i).operationDate)) {
                    listItems.add(new Header(dateFormat.format(response.objects.get(i).operationDate)));
                }
                listItems.add(response.objects.get(i));
            }
            // With a first page of 20 objects, offset goes from 0 to 20 here.
            offset += dataPortion;
            loading = true;
            adapter.notifyDataSetChanged();
        }
    }

    private void fetchMoreData(@NonNull Response<FinOperation> response) {
        // The last row is cast to FinOperation because every append ends with an operation, never
        // a Header; a header is added only when the date changes across the page boundary.
        if (TimeUtils.isFirstDateAfter(((FinOperation) listItems.get(listItems.size() - 1)).operationDate, response.objects.get(0).operationDate)) {
            listItems.add(new Header(dateFormat.format(response.objects.get(0).operationDate)));
        }
        listItems.add(response.objects.get(0));

        for (int i = 1; i < response.objects.size(); i++) {
            if (TimeUtils.isFirstDateAfter(response.objects.get(i - 1).operationDate, response.objects.get(i).operationDate)) {
                listItems.add(new Header(dateFormat.format(response.objects.get(i).operationDate)));
            }
            listItems.add(response.objects.get(i));
        }
        offset += dataPortion;
        loading = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the fragment from a response that arrives after destruction, so no callback
        // touches the destroyed views.
        if (request != null) request.setOnResponseListener(null);
    }
}
