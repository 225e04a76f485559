/*
 * Shows a non-cancelable dialog for one stored order, found by its database id. A loader fetches
 * the row. The first row it returns fills the inherited order view, starts a route request from
 * the driver's last location to the order, and relabels the negative button. The positive button
 * sends an accept packet whose class depends on the order's source. A failed route request moves
 * to the next server index and sends a new request, detaching the old one so that only the newest
 * request reports back. An empty load result dismisses the dialog.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.http.request.RoadToClientRequest;
import com.cynorio.socket.packet.AbstractAcceptOrderPacket;
import com.cynorio.socket.packet.AcceptExchangeOrderPacket;
import com.cynorio.socket.packet.AcceptMultiTaxiOrderPacket;
import com.cynorio.socket.packet.AcceptOrderPacket;
import com.cynorio.socket.packet.AcceptRbtOrderPacket;
import com.cynorio.socket.packet.AcceptUpUpOrderPacket;
import com.cynorio.ui.loader.OrdersLoader;
import com.cynorio.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.bonuspack.routing.Road;

public class AcceptOrderDialogFragment extends BaseOrderDialogFragment implements LoaderManager.LoaderCallbacks<List<Order>>, HttpRequest.OnResponseListener<Road> {
	private static final String ID_ARG = "id_arg";
	/**
	 * Loader id for the single-order query; it only has to be unique within this fragment's
	 * LoaderManager.
	 */
	private static final int LOADER_ORDER = 202;

	private AlertDialog mDialog;

	private long mOrderId;
	private Order mOrder;
	/**
	 * Server index handed to each route request; onException replaces it with the value from
	 * endlessUpdateServerIndex before retrying.
	 */
	private int index = 0;
	private RoadToClientRequest roadToClientRequest;
	/**
	 * Maps each order source to the packet class sent on accept. The class is built by reflection,
	 * so every class listed here needs a public (Integer, Integer) constructor: the order id and
	 * the delivery time, -1 here since the dialog offers no delivery times.
	 */
	private final Map<Order.Source, Class<? extends AbstractAcceptOrderPacket>> acceptPackets = new HashMap<>();

	/**
	 * Builds the dialog and shows it with cancel disabled, so Back or an outside tap cannot close
	 * it; only its buttons can.
	 */
	public static DialogFragment show(long id, FragmentActivity activity){
		DialogFragment d = newInstance(id);
		d.setCancelable(false);
		Utils.showDialog(d, activity.getSupportFragmentManager());
		return d;
	}

	public static AcceptOrderDialogFragment newInstance(long orderId) {
		AcceptOrderDialogFragment dialog = new AcceptOrderDialogFragment();
		Bundle args = new Bundle();
		args.putLong(ID_ARG, orderId);
		dialog.setArguments(args);
		return dialog;
	}

	public AcceptOrderDialogFragment() {
		acceptPackets.put(Order.Source.OWN, AcceptOrderPacket.class);
        acceptPackets.put(Order.Source.UPUP, AcceptUpUpOrderPacket.class);
        acceptPackets.put(Order.Source.MULTI_TAXI, AcceptMultiTaxiOrderPacket.class);
        acceptPackets.put(Order.Source.RBT, AcceptRbtOrderPacket.class);
        acceptPackets.put(Order.Source.EXCHANGE, AcceptExchangeOrderPacket.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id comes from the arguments bundle that newInstance filled, so it is available again
		// when the fragment is recreated.
		mOrderId = getArguments().getLong(ID_ARG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// mOrder stays null until the loader delivers a row, so pressing Accept before
				// then only shows a toast and sends nothing.
				if (mOrder != null) {
					acceptOrder(mOrder);
				} else {
					Utils.makeToast(getActivity(), getString(R.string.order_not_found));
				}
			}
		};

		// contentView is the layout the base class inflated in onCreate. The negative button has
		// no listener and just closes the dialog.
		mDialog = new AlertDialog.Builder(getActivity())
			.setCancelable(false).setView(contentView)
			.setPositiveButton(R.string.accept, clickListener)
			.setNegativeButton(R.string.reject, null)
			.create();
		return mDialog;
	}

	public void acceptOrder(Order order) {
        try {
            // A source with no entry in the map gives null here. The resulting exception, like any
            // reflection failure, is caught below and printed, so no packet is sent.
            AbstractAcceptOrderPacket packet = acceptPackets.get(order.source).getConstructor(Integer.class, Integer.class).newInstance(order.orderId, -1);
            app.getClient().send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts the loader, or reattaches to it after recreation; onLoadFinished then receives
		// the order rows.
		getLoaderManager().initLoader(LOADER_ORDER, null, this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Detaching the listener keeps a response that arrives after stop from calling back into
		// this fragment.
		if (roadToClientRequest != null)
			roadToClientRequest.setOnResponseListener(null);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onResponse(Road response) {
		// Drops responses that arrive when no order is loaded or the fragment is no longer
		// attached.
		if (mOrder == null || response == null || !isAdded())
			return;

		final double length = response.mLength;
	}

	@Override
	public void onException(Exception ex) {
		// Each failure asks the current request for the next server index, then sends a new
		// request with that index. The new request replaces roadToClientRequest.
		index = roadToClientRequest.endlessUpdateServerIndex(index);
		requestDriverOrderDistance();
	}

	@Override
	public Loader<List<Order>> onCreateLoader(int i, Bundle bundle) {
		// Filters on the primary id, so the result holds at most one row.
		final From query = new Select().from(Order.class).where("id = ?", mOrderId);
		return new OrdersLoader(getActivity(), query);
	}

	@Override
	public void onLoadFinished(Loader<List<Order>> loader, List<Order> data) {
		// A null or empty result means the order is gone from the database, so the dialog closes.
		// The mOrder null check lets only the first delivered row fill the view; later reloads
		// leave the shown order and the route request untouched.
		if (data == null || data.isEmpty()) {
			dismissDialog();
		} else if (mOrder == null) {
			mOrder = data.get(0);
			showOrder(mOrder);
			requestDriverOrderDistance();
			setupDialog();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Order>> loader) {

	}

	private void requestDriverOrderDistance() {
		final Location location = app.getLocationManager().getLastLocation();

		if (roadToClientRequest != null) { // detach the previous request
			roadToClientRequest.setOnResponseListener(null);
		}

		roadToClientRequest = new RoadToClientRequest(app, index, location, mOrder);
		roadToClientRequest.setOnResponseListener(this);
		app.getRequestManager().execute(roadToClientRequest);
	}

	private void setupDialog() {
		final String cancelText = getString(android.R.string.cancel);
		// Only the label changes to the platform's Cancel text; the button still just closes the
		// dialog.
		mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(cancelText);
	}

	private void dismissDialog() {
		// mDialog is null until onCreateDialog has run, and isAdded skips the dismiss once the
		// fragment is detached.
		if (isAdded() && mDialog != null)
			mDialog.dismiss();
	}


}
