/*
 * Shows DriverFollowFragment for one driver reported in danger, with a title made from that
 * driver's id. The driver data comes from saved state after recreation, or otherwise from the
 * intent that start builds. While the activity exists, an in-app ACTION_RECEIVED_DRIVER_STATUS
 * broadcast that carries the same driver id shows a toast and closes the screen.
 */
package com.cynorio.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.cynorio.R;
import com.cynorio.socket.data.DriverInDangerData;
import com.cynorio.ui.fragment.DriverFollowFragment;
import com.cynorio.utils.Utils;

public class DriverFollowActivity extends BaseActivity {
    public static final String DRIVER_IN_DANGER_EXTRA = "driver_in_danger_extra";
    private DriverInDangerData mDriverInDangerData;

    public static final String EXTRA_DRIVER_ID = "extra_driver_id";
    /**
     * The action and extra key are shared with DriverInDangerActivity and its runner, which listen
     * for the same status broadcast.
     */
    public static final String ACTION_RECEIVED_DRIVER_STATUS = "action_received_driver_status";

    private BroadcastReceiver mDriverStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra gets -1, and only a broadcast for the driver shown
            // here closes the screen.
            int driverId = intent.getIntExtra(EXTRA_DRIVER_ID, -1);

            if (driverId == mDriverInDangerData.driverId) {
                Utils.makeToast(DriverFollowActivity.this, mDriverInDangerData.driverId + getString(R.string.driver_out_of_danger));
                finish();
            }
        }
    };
    public static void start(Context context, DriverInDangerData data) {
        Intent intent = new Intent(context, DriverFollowActivity.class);
        intent.putExtra(DRIVER_IN_DANGER_EXTRA, data);
        context.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(DRIVER_IN_DANGER_EXTRA, mDriverInDangerData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state comes first, so the data written in onSaveInstanceState survives recreation
        // even though it also sits in the intent.
        if (savedInstanceState != null) {
            mDriverInDangerData = savedInstanceState.getParcelable(DRIVER_IN_DANGER_EXTRA);
        } else {
            mDriverInDangerData = getIntent().getParcelableExtra(DRIVER_IN_DANGER_EXTRA);
        }

        setTitle(mDriverInDangerData.driverId + " " + getString(R.string.call_sign_in_danger));

        // replace, rather than add, means a fragment the system restores after recreation is
        // swapped out instead of stacked under a new one.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, DriverFollowFragment.newInstance(mDriverInDangerData))
                .commit();

        registerDriverStatusBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made at the end of onCreate.
        unregisterReceiver(mDriverStatusBroadcastReceiver);
    }

    private void registerDriverStatusBroadcastReceiver() {
        IntentFilter driverStatusBroadcastFilter = new IntentFilter();
        driverStatusBroadcastFilter.addAction(ACTION_RECEIVED_DRIVER_STATUS);
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
        ContextCompat.registerReceiver(this, mDriverStatusBroadcastReceiver, driverStatusBroadcastFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
