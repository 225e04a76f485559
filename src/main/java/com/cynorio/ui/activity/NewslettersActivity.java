/*
 * Shows newsletters in android.R.id.content. Opening the screen clears the unread-news counter,
 * both in preferences and as an EventBus event, marks a passed newsletter read, and shows either
 * that newsletter or the list. openNewsletter pushes a single newsletter over the current fragment
 * with a back-stack entry.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynorio.json.Newsletter;
import com.cynorio.news.NewsEvents;
import com.cynorio.ui.fragment.BaseFragment;
import com.cynorio.ui.fragment.NewsletterFragment;
import com.cynorio.ui.fragment.NewslettersFragment;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public class NewslettersActivity extends BaseActivity {

    /**
     * Parcelable Newsletter extra; together with ACTION_NEWSLETTER_OPEN it opens the screen
     * straight on that newsletter.
     */
    public static final String EXTRA_NEWSLETTER = "extra_newsletter";
    public static final String ACTION_NEWSLETTER_OPEN = "action_newsletter_open";

    public static void start(Context context) {
        context.startActivity(new Intent(context, NewslettersActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding another would
        // stack a duplicate. The counter reset and the read marking are skipped then too.
        if (savedInstanceState != null) {
            return;
        }
        app.getPreferences().setNotificationsNewsCounter(0);
        EventBus.getDefault().post(new NewsEvents.NewsEventCounter(0));
        Newsletter newsletter = getIntent().getParcelableExtra(EXTRA_NEWSLETTER);
        if (newsletter != null) {
            app.getNewsletterManager().newsletterRead(newsletter);
        }
        BaseFragment fragment;
        String tag;
        // If either condition is missing, the list is shown. A newsletter passed without the
        // action is still marked read.
        if (!ACTION_NEWSLETTER_OPEN.equals(getIntent().getAction()) || newsletter == null) {
            fragment = new NewslettersFragment();
            tag = NewslettersFragment.TAG;
        } else {
            fragment = NewsletterFragment.newInstance(newsletter);
            // The tag joins TAG and the id, e.g. id 42 gives TAG followed by 42; Locale.ENGLISH
            // keeps the digits ASCII.
            tag = String.format(Locale.ENGLISH, "%s%d", NewsletterFragment.TAG, newsletter.id);
        }
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, tag).commit();
    }

    /**
     * Replaces the current fragment and records the transaction, so Back returns to the previous
     * fragment. This tag is the plain TAG, without the id.
     */
    public void openNewsletter(Newsletter newsletter) {
        NewsletterFragment fragment = NewsletterFragment.newInstance(newsletter);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment, NewsletterFragment.TAG)
                .addToBackStack(null)
                .commit();
    }
}
