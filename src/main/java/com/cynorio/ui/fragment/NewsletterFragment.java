/*
 * Displays a single newsletter passed in as a Parcelable argument and reports it as read.
 * newInstance packs the newsletter into the arguments, and onCreate unpacks it. onCreateView fills
 * the title and body and sends the read request, so the request repeats each time the view is
 * recreated.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cynorio.R;
import com.cynorio.http.request.NewsletterReadRequest;
import com.cynorio.json.Newsletter;

public class NewsletterFragment extends BaseFragment {

    public static final String TAG = "NewsletterFragment";

    public static final String ARG_NEWSLETTER = "arg_newsletter";

    private Newsletter newsletter;

    /**
     * Use this factory so the newsletter survives recreation through the fragment arguments.
     */
    public static NewsletterFragment newInstance(Newsletter newsletter) {
        NewsletterFragment fragment = new NewsletterFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_NEWSLETTER, newsletter);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            newsletter = getArguments().getParcelable(ARG_NEWSLETTER);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_newsletter, container, false);

        TextView titleView = rootView.findViewById(R.id.newsletter_textView_title);
        TextView textView = rootView.findViewById(R.id.newsletter_textView_text);

        // A null or empty title falls back to the generic newsletter string.
        String title = TextUtils.isEmpty(newsletter.title) ? getString(R.string.newsletter) : newsletter.title;
        titleView.setText(title);

        // Zero passed as a drawable id means no icon; a newsletter with readRequired gets the
        // important icon at the right of the title.
        int mostImportant = newsletter.readRequired ? R.drawable.ic_important : 0;
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, mostImportant, 0);
        textView.setText(newsletter.text);
        readNewsletter();

        return rootView;
    }

    private void readNewsletter() {
        // This request is executed directly, with no response listener, so its result and failures
        // are not handled here.
        NewsletterReadRequest newsletterReadRequest = new NewsletterReadRequest(app, 0, newsletter.id);
        newsletterReadRequest.execute();
    }
}
