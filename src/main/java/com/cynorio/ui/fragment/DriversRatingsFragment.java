/*
 * Lists driver ratings from a single DriversRatingsRequest at offset 0 and puts a header above all
 * rows that gives the logged-in driver's place. The request is sent once in onActivityCreated, and
 * a failure retries on the next server until updateServerIndex returns -1. Answers refill the
 * listItems list that the adapter was built with. The progress bar shows while waiting, and the
 * empty text shows for an empty answer or when every server has failed.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.http.request.DriversRatingsRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.DriverRating;
import com.cynorio.json.Response;
import com.cynorio.ui.adapter.DriverRatingAdapter;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.listItemTemplate.ListItem;

import java.util.ArrayList;
import java.util.List;

public class DriversRatingsFragment extends BaseFragment implements HttpRequest.OnResponseListener<Response<DriverRating>> {

    private DriverRatingAdapter adapter;
    /**
     * The same list instance is handed to the adapter; it is cleared and refilled in place, then
     * notifyDataSetChanged redraws it.
     */
    private final List<ListItem> listItems = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView emptyTextView;
    private DriversRatingsRequest request;
    /**
     * Server of the next attempt; advanced by updateServerIndex, -1 once none is left.
     */
    private int index = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_list, container, false);
        progressBar = v.findViewById(android.R.id.progress);
        emptyTextView = v.findViewById(android.R.id.empty);
        emptyTextView.setText(R.string.no_data_to_display);
        RecyclerView recyclerView = v.findViewById(R.id.fragment_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(app.getApplicationContext()));
        adapter = new DriverRatingAdapter(app, listItems);
        recyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        requestRatings();
    }

    private void setupAdapters(Response<DriverRating> response) {
        progressBar.setVisibility(View.GONE);
        // An empty answer shows the empty text, and fetchResponse then leaves the list as it was.
        if (response.objects.isEmpty()) {
            emptyTextView.setVisibility(View.VISIBLE);
        }
        fetchResponse(response);
    }

    private void requestRatings() {
        progressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        // Offset 0 means only the first page of ratings is asked for.
        request = new DriversRatingsRequest(app, index, 0);
        request.setOnResponseListener(this);
        app.getRequestManager().execute(request);
    }

    @Override
    public void onResponse(Response<DriverRating> response) {
        if (response != null) {
            setupAdapters(response);
        }
    }

    @Override
    public void onException(Exception e) {
        // The failed request gives the next server index, and the request is sent again there
        // until none is left.
        index = request.updateServerIndex(index);
        if (index != -1) {
            requestRatings();
        } else {
            Toast.makeText(requireContext(), getText(R.string.error_connection_failed), Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    private void fetchResponse(Response<DriverRating> response) {
        if (!response.objects.isEmpty()) {
            listItems.clear();
            for (int i = 0; i < response.objects.size(); i ++) {
                // The place is i + 1 in the answer's order, e.g. the third entry gives 3; the
                // header goes in at index 0, so it sits above all rows, and each matching entry
                // adds its own header.
                if (response.objects.get(i).callSign.equals(app.getPreferences().getLogin())) {
                    listItems.add(0, new Header(String.format(app.getString(R.string.your_rating_position), (i + 1))));
                }
                listItems.add(response.objects.get(i));
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (request != null) {
            // The listener is detached on destroy so a late answer does not touch the views.
            request.setOnResponseListener(null);
        }
    }
}
