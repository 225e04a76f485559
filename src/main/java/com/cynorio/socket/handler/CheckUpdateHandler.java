package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.http.request.AppConfigRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.AppConfig;
import com.cynorio.socket.packet.ServerPacket;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.fragment.dialog.UpdateDialogFragment;
import com.cynorio.utils.Utils;

/**
 * The server asks the app to look for an update; the packet carries no payload. The config is
 * fetched again, and when it names a newer version the update dialog is shown over the screen in
 * front.
 */
public class CheckUpdateHandler extends AbstractPacketHandler {

    public CheckUpdateHandler(App app) {
        super(app);
    }

    /**
     * The packet has no payload to decode; all the work is in handle(ServerPacket).
     */
    @Override
    public void handle(Object o) {
        //do nothing
    }

    @Override
    public void handle(ServerPacket packet) {
        // The request is built and started from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppConfigRequest request = new AppConfigRequest(app, 0);
                request.setOnResponseListener(new HttpRequest.OnResponseListener<AppConfig>() {
                    @Override
                    public void onResponse(AppConfig config) {
                        // A null config or a version that is not newer shows nothing.
                        if (config != null && Utils.isUpdateAvailable(app, config.appVersion)) {
                            showUpdateDialog(config);
                        }
                    }

                    // A failed request is ignored: no dialog is shown and nothing is retried here.
                    @Override
                    public void onException(Exception e) {
                    }
                });
                app.getRequestManager().execute(request);
            }
        });
    }

    private void showUpdateDialog(AppConfig config) {
        BaseActivity activity = app.getActivityLifecycleObserver().getActivity();

        // The dialog needs a visible activity; if the app is in the background, nothing is shown.
        if (activity != null && app.getActivityLifecycleObserver().isActivityInForeground()) {
            UpdateDialogFragment.show(activity, config);
        }
    }
}
