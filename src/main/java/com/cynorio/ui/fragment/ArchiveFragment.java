/*
 * Shows the driver's archived orders as a date-grouped list that grows page by page as the user
 * scrolls. requestArchive fetches the first page, and onResponse, setupAdapters and fetchResponse
 * rebuild listItems from it. The scroll listener then calls requestMoreData, and fetchMoreData
 * appends each later page. listItems is the same list the adapter renders, so each fetch method
 * mutates it and then calls notifyDataSetChanged. When a request fails, the next server index is
 * tried until updateServerIndex returns -1.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.http.request.ArchiveRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.ArchiveOrder;
import com.cynorio.json.Response;
import com.cynorio.ui.adapter.ArchiveAdapter;
import com.cynorio.ui.fragment.dialog.ArchiveOrderDetailsDialogFragment;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.listItemTemplate.ListItem;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ArchiveFragment extends BaseFragment implements HttpRequest.OnResponseListener<Response<ArchiveOrder>> {

    private ProgressBar progressBar;
    private TextView emptyTextView;

    private ArchiveAdapter archiveAdapter;
    private LinearLayoutManager layoutManager;

    private ArchiveRequest archiveRequest;

    private final DateFormat dateFormat = TimeUtils.getDateFormat();

    /**
     * Server index passed to every ArchiveRequest; it advances on failure and is reset to 0 only
     * when paging has tried every server.
     */
    private int index = 0;

    /**
     * Shared by reference with archiveAdapter. Headers and orders alternate so that each header is
     * directly followed by an order, so the last entry is always an ArchiveOrder.
     */
    private final List<ListItem> listItems = new ArrayList<>();

    /**
     * Set only from the first page, so every later page advances offset by this same count: with
     * 20 it goes 20, 40, 60.
     */
    private int dataPortion;
    private int offset;
    /**
     * Total count reported by the server for the first page; paging stops once offset passes it.
     */
    private int totalMayLoadItemsCount;
    private int lastVisibleItem;

    /**
     * Acts as a gate: false while a page request is in flight, so repeated scroll events do not
     * issue duplicate requests. It is set back to true after a non-empty page has been appended
     * or every server has failed.
     */
    private boolean loading = true;

    /**
     * Handles only the first page; later pages go to the anonymous listener in requestMoreData. A
     * null response changes nothing here.
     */
    @Override
    public void onResponse(Response<ArchiveOrder> response) {
        if (response != null) {
            this.totalMayLoadItemsCount = response.meta.totalCount;
            this.dataPortion = response.objects.size();
            setupAdapters(response);
        }
    }

    private void setupAdapters(Response<ArchiveOrder> response) {
        progressBar.setVisibility(View.GONE);
        // The empty text is shown only here, but fetchResponse still runs, and it leaves the list
        // untouched when there are no objects.
        if (response.objects.isEmpty()) {
            emptyTextView.setVisibility(View.VISIBLE);
        }
        fetchResponse(response);
    }

    @Override
    public void onException(Exception e) {
        // A result of -1 ends the retries; any other value becomes the server index for a new
        // first-page request.
        index = archiveRequest.updateServerIndex(index);
        if (index != -1) {
            requestArchive();
        } else {
            Toast.makeText(requireContext(), getText(R.string.error_connection_failed), Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestArchive();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_list, container, false);
        progressBar = fragmentView.findViewById(android.R.id.progress);
        emptyTextView = fragmentView.findViewById(android.R.id.empty);
        emptyTextView.setText(R.string.archive_empty);

        RecyclerView recyclerView = fragmentView.findViewById(R.id.fragment_recyclerView);
        NestedScrollView nestedScrollView = fragmentView.findViewById(R.id.fragment_nested_scroll_view);

        layoutManager = new LinearLayoutManager(app.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        archiveAdapter = new ArchiveAdapter(app, listItems);
        // Rows call back with their ArchiveOrder, and showArchiveOrderDetails opens the dialog.
        archiveAdapter.setOnArchiveOrderClickListener(this::showArchiveOrderDetails);

        recyclerView.setAdapter(archiveAdapter);

        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (v.getChildAt(v.getChildCount() - 1) != null) {
                // Fires only while scrolling down at the bottom of the content: with a child 2000
                // px tall and a viewport of 800 px, scrollY must reach 1200.
                if (scrollY >= (v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight()) && scrollY > oldScrollY) {
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    if (loading) {
                        // Prefetches once the last visible position is within five of the end, for
                        // example position 25 of 30 items, while offset has not passed the server
                        // total.
                        if (lastVisibleItem >= listItems.size() - 5 && offset <= totalMayLoadItemsCount) {
                            // Cleared before the request so further scroll events at the bottom do
                            // not queue duplicate pages.
                            loading = false;
                            progressBar.setVisibility(View.VISIBLE);

                            ExecutorService executorService = Executors.newSingleThreadExecutor();
                            executorService.execute(() -> requestMoreData(offset));
                        }
                    }
                }
            }
        });

        return fragmentView;
    }

    /**
     * Replaces archiveRequest, so onDestroy detaches the newest request and earlier ones keep
     * their listener.
     */
    private void requestArchive() {
        progressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        
        archiveRequest = new ArchiveRequest(app, index);
        archiveRequest.setOnResponseListener(this);
        app.getRequestManager().execute(archiveRequest);
    }

    /**
     * The parameter shadows the field, so a retry on another server repeats the same offset even
     * if the field changes meanwhile.
     */
    private void requestMoreData(final int offset) {
        archiveRequest = new ArchiveRequest(app, index, offset);
        archiveRequest.setOnResponseListener(new HttpRequest.OnResponseListener<Response<ArchiveOrder>>() {
            @Override
            public void onResponse(Response<ArchiveOrder> response) {
                progressBar.setVisibility(View.GONE);
                // An empty or null page skips fetchMoreData, so loading stays false and scrolling
                // issues no further requests.
                if (response != null && !response.objects.isEmpty()) {
                    fetchMoreData(response);
                }
            }

            @Override
            public void onException(Exception e) {
                index = archiveRequest.updateServerIndex(index);
                if (index != -1) {
                    requestMoreData(offset);
                } else {
                    // After every server has failed, paging restarts from server 0 and reopens the
                    // gate, so a later scroll can try again.
                    index = 0;
                    loading = true;
                    Toast.makeText(requireContext(), getText(R.string.error_connection_failed), Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        app.getRequestManager().execute(archiveRequest);
    }

    private void fetchResponse(Response<ArchiveOrder> response) {
        if (!response.objects.isEmpty()) {
            // The first page replaces anything already in the list rather than appending to it.
            listItems.clear();
            listItems.add(new Header(dateFormat.format(response.objects.get(0).date)));
            listItems.add(response.objects.get(0));
            for (int i = 1; i < response.objects.size(); i++) {
                // A header goes before the current order whenever TimeUtils.isFirstDateAfter
                // returns true for the previous and current dates.
                if (TimeUtils.isFirstDateAfter(response.objects.get(i - 1).date, response.objects.get(i).date)) {
                    listItems.add(new Header(dateFormat.format(response.objects.get(i).date)));
                }
                listItems.add(response.objects.get(i));
            }
            offset += dataPortion;
            loading = true;
            archiveAdapter.notifyDataSetChanged();
        }
    }

    private void fetchMoreData(Response<ArchiveOrder> response) {
        // Needs at least one order already in listItems. It compares the last shown order with the
        // first order of the new page, so a header is added at the page boundary only if the date
        // changes there.
        if (TimeUtils.isFirstDateAfter(((ArchiveOrder) listItems.get(listItems.size() - 1)).date, response.objects.get(0).date)) {
            listItems.add(new Header(dateFormat.format(response.objects.get(0).date)));
        }

        listItems.add(response.objects.get(0));
        for (int i = 1; i < response.objects.size(); i++) {
            if (TimeUtils.isFirstDateAfter(response.objects.get(i - 1).date, response.objects.get(i).date)) {
                listItems.add(new Header(dateFormat.format(response.objects.get(i).date)));
            }
            listItems.add(response.objects.get(i));
        }
        offset += dataPortion;
        loading = true;
        archiveAdapter.notifyDataSetChanged();
    }

    private void showArchiveOrderDetails(ArchiveOrder archiveOrder) {
        // getActivity is null once the fragment is detached, and a click arriving then is ignored.
        if (archiveOrder != null && getActivity() != null) {
            ArchiveOrderDetailsDialogFragment.show(archiveOrder, getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the listener on the latest request so that request no longer holds this fragment
        // as its callback.
        if (archiveRequest != null) {
            archiveRequest.setOnResponseListener(null);
        }
    }
}
