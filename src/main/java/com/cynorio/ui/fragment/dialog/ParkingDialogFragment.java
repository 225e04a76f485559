/*
 * Asks the logged-in driver to confirm taking or leaving a parking, then sends a
 * TakeParkingPacket. onCreate loads the parking, the driver's current parkings and their allowed
 * limit. onCreateDialog then offers a leave prompt, a take prompt, or only a cancel button. The
 * packet carries the parking id negated for leaving and unchanged for taking.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cynorio.R;
import com.cynorio.db.Parking;
import com.cynorio.socket.packet.TakeParkingPacket;
import com.cynorio.ui.view.DialogOnClickListener;
import com.cynorio.utils.Utils;

import java.util.List;

public class ParkingDialogFragment extends BaseDialogFragment {

    private static final String ID_ARG = "id_arg";

    private Parking mParking;
    private List<Parking> mParkings;
    private int mDriverId;
    private int mMaxParks, mNumParked;

    public static void show(FragmentActivity activity, long id) {
        Utils.showDialog(newInstance(id), activity.getSupportFragmentManager());
    }

    public static ParkingDialogFragment newInstance(long id) {
        ParkingDialogFragment fragment = new ParkingDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ID_ARG, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Driver data is loaded only when the parking exists. Otherwise the dialog has no title
        // and only a cancel button.
        mParking = Parking.getById(getArguments().getLong(ID_ARG));

        if (mParking != null) {
            // The login preference is parsed as the numeric driver id.
            mDriverId = Integer.parseInt(app.getPreferences().getLogin());
            mMaxParks = app.getPreferences().getMaxAllowedParks();
            mParkings = Parking.getParkings(mDriverId);
            mNumParked = mParkings.size();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (mParking != null) {
            builder.setTitle(mParking.name);
        }

        builder.setNegativeButton(android.R.string.cancel, null);

        if (mParking != null) {
            // The driver is already in this parking, so leaving is offered.
            if (mParking.getDriver(mDriverId) != null) {
                builder.setMessage(R.string.leave_parking);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        updateDriverParks(mParking.parkingId * -1);
                    }
                });
            } else if (mNumParked <= mMaxParks) {
                // This branch is reached when the driver is not in this parking and the count is
                // within the limit. Above the limit, no positive button is added.
                builder.setMessage(R.string.take_parking);
                builder.setPositiveButton(android.R.string.yes, new DialogOnClickListener() {
                    public void onDebouncedClick(DialogInterface dlg, int w) {
                        // At the limit the take prompt still appears, but clicking only shows a
                        // warning. For example, with a limit of 2, two current parkings give the
                        // toast, while one sends the packet.
                        if (mNumParked == mMaxParks)
                            Utils.makeToast(getContext(), getString(R.string.exceeded_max_parking_limit));
                        else
                            updateDriverParks(mParking.parkingId);
                    }
                });
            }
        }

        return builder.create();
    }

    private void updateDriverParks(int parkingId) {
        app.getClient()
            .send(new TakeParkingPacket(parkingId));
    }
}
