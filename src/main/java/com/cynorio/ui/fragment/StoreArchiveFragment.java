/*
 * Loads store archive items from the server page by page and lists them, with a date header before
 * the first item and before each item whose operation date the previous item's date is after. The
 * first page is requested in onActivityCreated, and a downward scroll near the end requests the
 * next page on a background executor. A failed request moves to the next server through
 * updateServerIndex and retries; if every server fails on the first page a connection-error toast
 * is shown. The fields offset, dataPortion, totalMayLoadItemsCount, index and loading are shared
 * by the scroll listener and the response listeners.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.StoreArchiveRequest;
import com.cynorio.json.Response;
import com.cynorio.json.StoreItem;
import com.cynorio.ui.adapter.StoreArchiveAdapter;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.listItemTemplate.ListItem;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class StoreArchiveFragment extends BaseFragment implements HttpRequest.OnResponseListener<Response<StoreItem>> {

	private final DateFormat dateFormat = TimeUtils.getDateFormat();
	private ProgressBar progressBar;
	private StoreArchiveRequest request;
	private StoreArchiveAdapter adapter;
	private TextView emptyTextView;
	private LinearLayoutManager layoutManager;
	/**
	 * offset counts the items already requested and grows by dataPortion, the size of the first
	 * page; index picks the server; totalMayLoadItemsCount caps paging.
	 */
	private int lastVisibleItem, totalMayLoadItemsCount, offset, dataPortion, index = 0;
	private final List<ListItem> listItems = new ArrayList<>();
	private boolean loading = true;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView has set progressBar and emptyTextView, which requestItems uses.
		requestItems();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_listview, container, false);
		progressBar = v.findViewById(android.R.id.progress);
		emptyTextView = v.findViewById(android.R.id.empty);
		emptyTextView.setText(R.string.no_data_to_display);
		adapter = new StoreArchiveAdapter(listItems);
		RecyclerView recyclerView = v.findViewById(R.id.fragment_listview_recyclerView);
		layoutManager = new LinearLayoutManager(app.getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				if (dy > 0) {
					lastVisibleItem = layoutManager.findLastVisibleItemPosition();
					// With 25 list items, a page is requested once position 20 is visible and
					// offset is still within the total count.
					if (loading &&
							lastVisibleItem >= listItems.size() - 5 &&
							offset <= totalMayLoadItemsCount) {
						// Cleared here and restored when a page is appended or every server has
						// failed, so an empty page stops further paging.
						loading = false;
						progressBar.setVisibility(View.VISIBLE);
						Executors.newSingleThreadExecutor().execute(() -> requestMoreData(offset));
					}
				}
			}
		});

		return v;
	}

	private void setupRecyclerView(Response<StoreItem> response) {
		progressBar.setVisibility(View.GONE);
		// An empty first page shows the empty text, and fetchResponse then leaves the list
		// unchanged.
		if (response.objects.isEmpty()) {
			emptyTextView.setVisibility(View.VISIBLE);
		}

		fetchResponse(response);
	}

	private void requestItems() {
		progressBar.setVisibility(View.VISIBLE);
		emptyTextView.setVisibility(View.GONE);
		// An index of -1, left behind after every server has failed, is sent as 0.
		request = new StoreArchiveRequest(app, index != -1 ? index : 0);
		request.setOnResponseListener(this);
		app.getRequestManager().execute(request);
	}

	@Override
	public void onResponse(Response<StoreItem> response) {
		if (response != null) {
			// Set only from the first page, so later pages move offset by this same amount.
			dataPortion = response.objects.size();
			// If reading the total count throws, it becomes 0, and after a first page of 20 items
			// offset 20 is past 0, so scrolling requests no more pages.
			try {
				totalMayLoadItemsCount = response.meta.totalCount;
			} catch (Exception e) {
				totalMayLoadItemsCount = 0;
			}
			setupRecyclerView(response);
		}
	}

	@Override
	public void onException(Exception e) {
		if ((index = request.updateServerIndex(index)) != -1) {
			requestItems();
		} else {
			// The empty text stays hidden here, so the screen shows only the toast.
			Toast.makeText(app, getText(R.string.error_connection_failed), Toast.LENGTH_LONG).show();
		}
	}

	private void requestMoreData(int offset) {
		// The offset is sent as given, unlike the -1 mapping used for index in requestItems.
		request = new StoreArchiveRequest(app, index, offset);
		request.setOnResponseListener(new HttpRequest.OnResponseListener<Response<StoreItem>>() {
			@Override
			public void onResponse(Response<StoreItem> response) {
				progressBar.setVisibility(View.GONE);

				// A null or empty page leaves loading false, so no further page is requested.
				if (response != null && !response.objects.isEmpty()) {
					fetchMoreData(response);
				}
			}

			@Override
			public void onException(Exception e) {
				// Retries the same offset after switching server; once none remain, paging starts
				// again from the first server on the next scroll.
				index = request.updateServerIndex(index);
				if (index != -1) {
					requestMoreData(offset);
				} else {
					index = 0;
					loading = true;
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		app.getRequestManager().execute(request);
	}

	private void fetchResponse(Response<StoreItem> response) {
		if (!response.objects.isEmpty()) {
			// The first page replaces whatever the list held before.
			listItems.clear();
			listItems.add(new Header(dateFormat.format(response.objects.get(0).operationDatetime)));
			listItems.add(response.objects.get(0));
			for (int i = 1; i < response.objects.size(); i++) {
				if (TimeUtils.isFirstDateAfter(response.objects.get(i - 1).operationDatetime, response.objects.get(i).operationDatetime)) {
					listItems.add(new Header(dateFormat.format(response.objects.get(i).operationDatetime)));
				}
				listItems.add(response.objects.get(i));
			}
			// offset starts at 0, so a first page of 20 items sets it to 20, the offset of the
			// next page.
			offset = offset + dataPortion;
			loading = true;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Appends a later page and keeps the header rule across the page boundary by comparing with
	 * the last item already shown.
	 */
	private void fetchMoreData(Response<StoreItem> response) {
		// the last list item is always a store item, headers only precede items
		if (TimeUtils.isFirstDateAfter(((StoreItem) listItems.get(listItems.size() - 1)).operationDatetime,
				response.objects.get(0).operationDatetime)) {
			listItems.add(new Header(dateFormat.format(response.objects.get(0).operationDatetime)));
		}
		listItems.add(response.objects.get(0));
		for (int i = 1; i < response.objects.size(); i++) {
			if (TimeUtils.isFirstDateAfter(response.objects.get(i - 1).operationDatetime, response.objects.get(i).operationDatetime)) {
				listItems.add(new Header(dateFormat.format(response.objects.get(i).operationDatetime)));
			}
			listItems.add(response.objects.get(i));
		}

		offset = offset + dataPortion;
		loading = true;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (request != null) {
			// Detaching the listener stops any later response or failure from reaching this
			// destroyed fragment.
			request.setOnResponseListener(null);
		}
	}
}
