/*
 * Shows a paged list of newsletters grouped under date headers and opens one in the host activity
 * when it is clicked. The first page is fetched with server failover, kept in the response field
 * and saved to the state bundle, so recreation rebuilds the list without a network call. Scrolling
 * to the bottom of the NestedScrollView loads further pages off the main thread, and fetchMoreData
 * appends them. Paging state in offset, loading and index is shared between the scroll listener
 * and the callbacks. Only the first page is kept in response, so a restored screen shows that page
 * again and paging restarts after it.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.NewslettersRequest;
import com.cynorio.json.Newsletter;
import com.cynorio.json.Response;
import com.cynorio.ui.activity.NewslettersActivity;
import com.cynorio.ui.adapter.NewslettersAdapter;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.listItemTemplate.ListItem;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class NewslettersFragment extends BaseFragment implements HttpRequest.OnResponseListener<Response<Newsletter>> {

    public static final String TAG = "NewslettersFragment";
    /**
     * Bundle key for the first-page response.
     */
    private static final String RESPONSE_STATE = "response_state";
    private final DateFormat dateFormat = TimeUtils.getDateFormat();
    private int index = 0;
    private final List<ListItem> listItems = new ArrayList<>();
    private NewslettersAdapter newslettersAdapter;
    private ProgressBar progressBar;
    private NewslettersRequest newslettersRequest;
    private LinearLayoutManager layoutManager;
    private TextView emptyTextView;
    /**
     * First-page response only, since setupAdapters is the only place that assigns it; appended
     * pages are not stored here.
     */
    private Response<Newsletter> response;
    private int offset;
    /**
     * Total from response.meta; paging stops once offset exceeds it.
     */
    private int totalMayLoadItemsCount;
    private int lastVisibleItem;
    /**
     * Size of the first page, added to offset for every later page.
     */
    private int dataPortion;
    /**
     * True when a next-page request may start; it is cleared while a page is loading.
     */
    private boolean loading = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            response = savedInstanceState.getParcelable(RESPONSE_STATE);
        }
        // The response survives either from the saved bundle or, when the view is recreated while
        // the fragment instance is kept, from the field itself.
        if (response != null) {
            dataPortion = response.objects.size();
            totalMayLoadItemsCount = response.meta.totalCount;
            setupAdapters(response);
        } else {
            requestNewsletters();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the first page arrives, so recreation in that case requests it
        // again.
        if (response != null) outState.putParcelable(RESPONSE_STATE, response);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        progressBar = rootView.findViewById(android.R.id.progress);
        emptyTextView = rootView.findViewById(android.R.id.empty);
        emptyTextView.setText(R.string.no_newsletters);

        RecyclerView recyclerView = rootView.findViewById(R.id.fragment_recyclerView);

        layoutManager = new LinearLayoutManager(app.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        newslettersAdapter = new NewslettersAdapter(app, listItems);
        newslettersAdapter.setOnNewsLetterClickListener(newsletter -> {
            // Assumes the host activity is a NewslettersActivity; any other host makes this cast
            // throw on click.
            NewslettersActivity activity = (NewslettersActivity) requireActivity();
            activity.openNewsletter(newsletter);
        });
        recyclerView.setAdapter(newslettersAdapter);

        // Load the next page when scrolling down to the end of the list. The list sits in the
        // layout's NestedScrollView, so it is that view which scrolls.
        NestedScrollView scrollView = rootView.findViewById(R.id.fragment_nested_scroll_view);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(@NonNull NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Only downward scrolls that reach the bottom count, e.g. a 3000-pixel child in a
                // 1000-pixel view triggers at scrollY 2000 or more.
                if (scrollY > oldScrollY && scrollY >= v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Also requires one of the last five rows to be visible, e.g. position 25 or
                    // later with 30 rows.
                    if (loading && lastVisibleItem >= listItems.size() - 5 && offset <= totalMayLoadItemsCount) {
                        loading = false;
                        progressBar.setVisibility(View.VISIBLE);
                        // Each page gets a new single-thread executor and is passed a snapshot of
                        // offset.
                        Executors.newSingleThreadExecutor().execute(() -> requestMoreData(offset));
                    }
                }
            }
        });
        return rootView;
    }

    private void setupAdapters(@NonNull Response<Newsletter> response) {
        // Stored so onSaveInstanceState can save it.
        this.response = response;
        progressBar.setVisibility(View.GONE);
        if (response.objects.isEmpty()) emptyTextView.setVisibility(View.VISIBLE);
        fetchResponse(response);
    }

    private void requestNewsletters() {
        progressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        newslettersRequest = new NewslettersRequest(app, index);
        newslettersRequest.setOnResponseListener(this);
        app.getRequestManager().execute(newslettersRequest);
    }

    @Override
    public void onResponse(Response<Newsletter> response) {
        if (response != null) {
            dataPortion = response.objects.size();
            totalMayLoadItemsCount = response.meta.totalCount;
            setupAdapters(response);
        }
    }

    @Override
    public void onException(Exception e) {
        // Tries the next server for the first page; when none is left, only the empty text is
        // shown, with no toast.
        index = newslettersRequest.updateServerIndex(index);
        if (index != -1) {
            requestNewsletters();
        } else {
            progressBar.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    private void requestMoreData(int offset) {
        // A value of -1 is sent as offset 0.
        newslettersRequest = new NewslettersRequest(app, index, offset != -1 ? offset : 0);
        newslettersRequest.setOnResponseListener(new HttpRequest.OnResponseListener<Response<Newsletter>>() {
            @Override
            public void onResponse(Response<Newsletter> response) {
                progressBar.setVisibility(View.GONE);
                // A null or empty page leaves loading false, so scrolling starts no further
                // requests.
                if (response != null && !response.objects.isEmpty()) fetchMoreData(response);
            }

            @Override
            public void onException(Exception e) {
                index = newslettersRequest.updateServerIndex(index);
                if (index != -1) {
                    // Retries the same offset against the next server index.
                    requestMoreData(offset);
                } else {
                    progressBar.setVisibility(View.GONE);
                    // After every server has failed, paging returns to the first server and
                    // loading is restored, so the next scroll can retry.
                    index = 0;
                    loading = true;
                }
            }
        });
        app.getRequestManager().execute(newslettersRequest);
    }

    private void fetchResponse(@NonNull Response<Newsletter> response) {
        if (!response.objects.isEmpty()) {
            // The list is rebuilt from scratch, so restoring from the bundle does not duplicate
            // rows.
            listItems.clear();
            listItems.add(new Header(dateFormat.format(response.objects.get(0).date)));
            listItems.add(response.objects.get(0));

            // Insert a date header whenever the date changes between neighbouring newsletters
            for (int i = 1; i < response.objects.size(); i++) {
                // A Header for the current date is added whenever TimeUtils.isFirstDateAfter
                // returns true for the previous and current dates.
                if (TimeUtils.isFirstDateAfter(response.objects.get(i - 1).date, response.objects.get(i).date)) {
                    listItems.add(new Header(dateFormat.format(response.objects.get(i).date)));
                }
                listItems.add(response.objects.get(i));
            }
            // offset is set to the size of the first page; later pages grow it, e.g. pages of 10
            // give offsets 10, 20, 30.
            offset = dataPortion;
            loading = true;
            newslettersAdapter.notifyDataSetChanged();
        }
    }

    private void fetchMoreData(@NonNull Response<Newsletter> response) {
        // The last row can be cast to Newsletter because every append ends with a newsletter; a
        // header is added when the date changes across the page boundary.
        if (TimeUtils.isFirstDateAfter(((Newsletter) listItems.get(listItems.size() - 1)).date, response.objects.get(0).date)) {
            listItems.add(new Header(dateFormat.format(response.objects.get(0).date)));
        }
        listItems.add(response.objects.get(0));

        for (int i = 1; i < response.objects.size(); i++) {
            if (TimeUtils.isFirstDateAfter(response.objects.get(i - 1).date, response.objects.get(i).date)) {
                listItems.add(new Header(dateFormat.format(response.objects.get(i).date)));
            }
            listItems.add(response.objects.get(i));
        }
        // Grows by the first page's size, not this page's, e.g. 10, then 20, then 30.
        offset += dataPortion;
        loading = true;
        newslettersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the most recent request is detached, so a late reply to it does not touch destroyed
        // views.
        if (newslettersRequest != null) newslettersRequest.setOnResponseListener(null);
    }
}
