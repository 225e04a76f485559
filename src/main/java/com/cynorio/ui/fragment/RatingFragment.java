/*
 * Loads rating records from the server page by page and lists them, putting a date header before
 * the first record and before each record whose charge date the previous record's date is after.
 * The first page is requested in onActivityCreated, and later pages are requested when a downward
 * scroll nears the end of the list. A failed request moves to the next server through
 * updateServerIndex and retries until it returns -1. The fields offset, dataPortion,
 * totalMayLoadItemsCount, index and loading are shared by the scroll listener and both response
 * listeners.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.RatingRequest;
import com.cynorio.json.Rating;
import com.cynorio.json.Response;
import com.cynorio.ui.activity.DriversRatingsActivity;
import com.cynorio.ui.adapter.RatingAdapter;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.listItemTemplate.ListItem;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class RatingFragment extends BaseFragment implements HttpRequest.OnResponseListener<Response<Rating>> {

	/**
	 * Formats the charge dates shown as header text.
	 */
	private final DateFormat dateFormat = TimeUtils.getDateFormat();
	private ProgressBar progressBar;
	private RatingRequest request;
	private TextView emptyTextView;
	private LinearLayoutManager layoutManager;
	private RatingAdapter adapter;
	/**
	 * index picks the server and is moved on by updateServerIndex after a failure; offset counts
	 * the records already requested; dataPortion is the page size that offset grows by.
	 */
	private int lastVisibleItem, totalMayLoadItemsCount, offset, dataPortion, index = 0;
	private final List<ListItem> listItems = new ArrayList<>();
	/**
	 * True when another page may be requested; it starts true so the first scroll near the end can
	 * page.
	 */
	private boolean loading = true;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rating, container, false);
		progressBar = view.findViewById(android.R.id.progress);
		emptyTextView = view.findViewById(android.R.id.empty);
		RecyclerView recyclerView = view.findViewById(R.id.rating_recyclerView);
		// Kept as a field so the scroll listener can ask for the last visible position.
		layoutManager = new LinearLayoutManager(app.getApplicationContext());
		adapter = new RatingAdapter(listItems);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				// Only downward scrolling can trigger a page request.
				if (dy > 0) {
					lastVisibleItem = layoutManager.findLastVisibleItemPosition();
					// With 30 list items (records plus headers), a page is requested once position
					// 25 is visible, and only while offset has not gone past the server's total
					// count.
					if (loading &&
							lastVisibleItem >= listItems.size() - 5 &&
							offset <= totalMayLoadItemsCount) {
						// Cleared before dispatch so further scroll events cannot queue duplicate
						// page requests; it is set true again when a page is appended or all servers fail.
						loading = false;
						progressBar.setVisibility(View.VISIBLE);
						// Each page request runs on its own new single-thread executor, away from
						// the scroll callback.
						Executors.newSingleThreadExecutor().execute(() -> requestMoreData(offset));
					}
				}
			}
		});
		Button driversRatingsButton = view.findViewById(R.id.rating_button_drivers_ratings);
		driversRatingsButton.setOnClickListener(new ViewOnClickListener() {
			@Override
			public void onViewClick(View view) {
				DriversRatingsActivity.start(getActivity());
			}
		});
		emptyTextView.setText(R.string.no_data_to_display);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so progressBar and emptyTextView are already set when
		// requestRating uses them.
		requestRating();
	}

	private void setupAdapters(Response<Rating> response) {
		progressBar.setVisibility(View.GONE);

		// An empty first page shows the empty text; fetchResponse then leaves the list as it was.
		if (response.objects.isEmpty()) {
			emptyTextView.setVisibility(View.VISIBLE);
		}

		fetchResponse(response);
	}

	private void requestRating() {
		progressBar.setVisibility(View.VISIBLE);
		emptyTextView.setVisibility(View.GONE);
		// This constructor takes no offset and asks for the first page from the current server.
		request = new RatingRequest(app, index);
		request.setOnResponseListener(this);
		app.getRequestManager().execute(request);
	}

	@Override
	public void onResponse(Response<Rating> response) {
		if (response != null) {
			// dataPortion is set only here, from the first page, so every later page moves offset
			// by that same amount: a first page of 20 gives offsets 20, 40, 60.
			totalMayLoadItemsCount = response.meta.totalCount;
			dataPortion = response.objects.size();
			setupAdapters(response);
		}
	}

	@Override
	public void onException(Exception e) {
		// updateServerIndex returns the next server index, or -1 when none is left, and then the
		// empty text is shown instead of a retry.
		if ((index = request.updateServerIndex(index)) != -1) {
			requestRating();
		} else {
			progressBar.setVisibility(View.GONE);
			emptyTextView.setVisibility(View.VISIBLE);
		}
	}

	private void requestMoreData(int offset) {
		// An offset of -1 is sent as 0.
		request = new RatingRequest(app, index, offset != -1 ? offset : 0);
		request.setOnResponseListener(new HttpRequest.OnResponseListener<Response<Rating>>() {
			@Override
			public void onResponse(Response<Rating> response) {
				progressBar.setVisibility(View.GONE);

				// A null or empty page leaves loading false, so scrolling asks for no further
				// page.
				if (response != null && !response.objects.isEmpty()) {
					fetchMoreData(response);
				}
			}

			@Override
			public void onException(Exception e) {
				// Retries the same offset on the next server; if none remain, paging starts again
				// from the first server on the next scroll.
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

	private void fetchResponse(Response<Rating> response) {
		if (!response.objects.isEmpty()) {
			// The first page replaces whatever the list held before.
			listItems.clear();
			listItems.add(new Header(dateFormat.format(response.objects.get(0).chargeDate)));
			listItems.add(response.objects.get(0));
			for (int i = 1; i < response.objects.size(); i++) {
				// A header is added only when isFirstDateAfter reports that the previous record's
				// charge date is after this record's.
				if (TimeUtils.isFirstDateAfter(response.objects.get(i - 1).chargeDate, response.objects.get(i).chargeDate)) {
					listItems.add(new Header(dateFormat.format(response.objects.get(i).chargeDate)));
				}
				listItems.add(response.objects.get(i));
			}
			// offset starts at 0, so after a first page of 20 records it is 20, the offset of the
			// next page.
			offset = offset + dataPortion;
			loading = true;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Appends a later page and carries the header rule across the page boundary by comparing with
	 * the last rating already shown.
	 */
	private void fetchMoreData(Response<Rating> response) {
		// the last list item is always a rating, headers only precede ratings
		if (TimeUtils.isFirstDateAfter(((Rating) listItems.get(listItems.size() - 1)).chargeDate,
				response.objects.get(0).chargeDate)) {
			listItems.add(new Header(dateFormat.format(response.objects.get(0).chargeDate)));
		}
		listItems.add(response.objects.get(0));
		for (int i = 1; i < response.objects.size(); i++) {
			if (TimeUtils.isFirstDateAfter(response.objects.get(i - 1).chargeDate, response.objects.get(i).chargeDate)) {
				listItems.add(new Header(dateFormat.format(response.objects.get(i).chargeDate)));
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
			// The listener is detached before cancelling, so no callback can reach this fragment
			// after it is destroyed.
			request.setOnResponseListener(null);
			request.cancel(true);
		}
	}
}
