package com.cynorio.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.packet.SosPacket;

/**
 * Base of the app's screens. It holds the App as {@link #app}, applies the theme chosen in the
 * settings, reports every lifecycle step to the App's ActivityLifecycleObserver (so handlers can
 * tell which screen is in front) and keeps the screen subscribed to the app's event bus while it
 * is started, which is how the onEvent methods of the subclasses are reached.
 */
public abstract class BaseActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * ConnectionStateEvent state posted while the client is connecting to the dispatch server.
     */
    private static final int CONNECTION_STATE_CONNECTING = 3;

    /**
     * Set at the start of onCreate. It is null before that.
     */
    protected App app;

    /**
     * Theme preference value the screen was created with; a different value on return from the
     * settings recreates the screen.
     */
    private int createdTheme;

    private View progressLayout;
    private TextView progressTextView;

    /**
     * SOS button of the toolbars: sends the opposite of the stored danger flag. The flag itself
     * changes only when the server answers with its SOS packet.
     */
    protected final View.OnClickListener dangerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            app.getClient().send(new SosPacket(!app.getPreferences().isInDanger()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (App) getApplication();
        // Stored to compare with the current preference in onResume.
        createdTheme = app.getPreferences().getCurrentTheme();
        // Set before super.onCreate so the window and the action bar are built with it.
        setTheme(getThemeResId(createdTheme));
        super.onCreate(savedInstanceState);
        app.getActivityLifecycleObserver().onActivityCreated(this);
    }

    /**
     * The style the screen uses for the given theme preference value.
     */
    protected int getThemeResId(int theme) {
        // Here the preference value is itself the style resource. Dialog screens map it to a
        // dialog style instead.
        return theme;
    }

    @Override
    protected void onStart() {
        super.onStart();
        app.getActivityLifecycleObserver().onActivityStarted(this);
        // Registered in onStart and unregistered in onStop, so a hidden screen receives no events.
        app.getEventBus().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.getActivityLifecycleObserver().onActivityResumed(this);
        // A theme picked in the settings while this screen was hidden applies on return.
        if (createdTheme != app.getPreferences().getCurrentTheme()) {
            // recreate runs onCreate again, which reads the new theme.
            recreate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getActivityLifecycleObserver().onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.getEventBus().unregister(this);
        app.getActivityLifecycleObserver().onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.getActivityLifecycleObserver().onActivityDestroyed(this);
    }

    /**
     * Connection state of the dispatch server: the screen shows it is connecting while the client
     * connects, and stops showing it once connected or disconnected.
     */
    public void onEventMainThread(SocketEvents.ConnectionStateEvent event) {
        showConnecting(event.state == CONNECTION_STATE_CONNECTING);
    }

    public void showConnecting(boolean connecting) {
        showProgressLayout(connecting, R.string.connecting);
    }

    /**
     * Shows or hides the wait for a request whose answer the screen needs.
     */
    public void showPending(boolean pending) {
        showProgressLayout(pending, R.string.processing_request);
    }

    /**
     * Covers the screen with a progress indicator and the given text, or removes it. The layer
     * is added over the content on first use and is brought to the front each time it is shown,
     * so fragments added later do not hide it.
     */
    public void showProgressLayout(boolean show, int textResId) {
        // A hide before the layer exists needs no work, so the layer is created only on the first
        // show.
        if (progressLayout == null) {
            if (!show) {
                return;
            }
            ViewGroup content = findViewById(android.R.id.content);
            // The content is passed only for layout params. The layer is attached by addView
            // below.
            progressLayout = getLayoutInflater().inflate(R.layout.view_progress, content, false);
            progressTextView = progressLayout.findViewById(R.id.progress_textView);
            content.addView(progressLayout);
        }
        // Connecting and pending share this one layer, so the last call sets the text.
        progressTextView.setText(textResId);
        // GONE, so the hidden layer takes no space in the layout.
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            progressLayout.bringToFront();
        }
    }

    /**
     * Menu items the screen does not handle itself are left unhandled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }
}
