/*
 * Shows the logged-in driver's account: balance, rating, name, phone, car, and order counts and
 * earnings for several periods, all fetched from the server with a DriverInfoRequest. The fetched
 * DriverInfo is kept in a field and saved to and restored from the instance-state bundle, so a
 * recreated fragment can redraw without a new request. onActivityCreated and onStart send a
 * request only while no info is held, and onStop clears the pending request so the next start asks
 * again. On failure onException retries on the next server index, and once none is left it opens
 * MainActivity and closes the current activity. initView is where the held info is copied into the
 * views; it runs after inflation, after a restore and after each answer.
 */
package com.cynorio.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.cynorio.R;
import com.cynorio.http.request.DriverInfoRequest;
import com.cynorio.http.request.HttpRequest;
import com.cynorio.json.DriverInfo;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.ui.activity.MainActivity;
import com.cynorio.utils.Format;

import java.util.Locale;

public class DriverInfoFragment extends BaseFragment implements HttpRequest.OnResponseListener<DriverInfo> {

    /**
     * Bundle key under which the parcelable DriverInfo survives recreation of the fragment.
     */
    private static final String DRIVER_INFO_STATE = "driver_info_state";

    private TextView mCallSignTextView, mBalanceTextView, mRatingTextView,
            mRatingPositionTextView, mSessionStatisticTextView, mWeekStatisticTextView,
            mMonthStatisticTextView, mLastMonthStatisticTextView, mLast30DaysStatisticTextView,
            mDriverNameTextView, mPhoneNumberTextView, mCarTextView, mSessionEarningsTextView,
            mWeekEarningsTextView, mMonthEarningsTextView, mLastMonthEarningsTextView,
            mLast30DaysEarningsTextView;
    private TableRow mRatingLayout, mRatingPositionLayout;

    private DriverInfo driverInfo;
    /**
     * Server to use for the next attempt; onException advances it through updateServerIndex, and
     * -1 means no server is left. It is not reset after a success.
     */
    private int index = 0;

    /**
     * Request in flight, or null; onStart sends a new one only when this is null, and onStop sets
     * it back to null.
     */
    private DriverInfoRequest driverInfoRequest;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view is inflated without being attached; the container only supplies layout
        // parameters.
        final View v = inflater.inflate(R.layout.fragment_driver_info, container, false);
        mCallSignTextView = v.findViewById(R.id.driver_info_textView_callSign);
        mBalanceTextView = v.findViewById(R.id.driver_info_textView_balance);
        mRatingLayout = v.findViewById(R.id.driver_info_tableRow_rating);
        mRatingTextView = v.findViewById(R.id.driver_info_textView_rating);
        mRatingPositionLayout = v.findViewById(R.id.driver_info_tableRow_rating_position);
        mRatingPositionTextView = v.findViewById(R.id.driver_info_textView_rating_position);
        mSessionStatisticTextView = v.findViewById(R.id.driver_info_textView_session_statistic);
        mWeekStatisticTextView = v.findViewById(R.id.driver_info_textView_week_statistic);
        mMonthStatisticTextView = v.findViewById(R.id.driver_info_textView_month_statistic);
        mLastMonthStatisticTextView = v.findViewById(R.id.driver_info_textView_last_month_statistic);
        mLast30DaysStatisticTextView = v.findViewById(R.id.driver_info_textView_last_30_days_statistic);

        TextView sectionHeaderText = v.findViewById(R.id.earnings_section_header_view);
        // The earnings header and table are hidden together when the preference is off, but
        // initView still fills their text views.
        sectionHeaderText.setVisibility(app.getPreferences().showDriverEarnings() ? View.VISIBLE : View.GONE);
        TableLayout earningsLayout = v.findViewById(R.id.earnings_section_body_view);
        earningsLayout.setVisibility(app.getPreferences().showDriverEarnings() ? View.VISIBLE : View.GONE);
        mSessionEarningsTextView = v.findViewById(R.id.driver_info_textView_session_earnings);
        mWeekEarningsTextView = v.findViewById(R.id.driver_info_textView_week_earnings);
        mMonthEarningsTextView = v.findViewById(R.id.driver_info_textView_month_earnings);
        mLastMonthEarningsTextView = v.findViewById(R.id.driver_info_textView_last_month_earnings);
        mLast30DaysEarningsTextView = v.findViewById(R.id.driver_info_textView_last_30_days_earnings);

        mDriverNameTextView = v.findViewById(R.id.driver_info_textView_name);
        mPhoneNumberTextView = v.findViewById(R.id.driver_info_textView_phone_number);
        mCarTextView = v.findViewById(R.id.driver_info_textView_car);

        // On a first creation driverInfo is still null here, so only the call sign and the rating
        // rows' visibility are set; a kept instance whose view is rebuilt fills everything at
        // once.
        initView();
        return v;
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        // A copy from the saved state is taken before deciding whether to ask the server, so a
        // restore costs no request.
        if (bundle != null) {
            driverInfo = bundle.getParcelable(DRIVER_INFO_STATE);
        }
        // This runs before onStart, and requestDriverInfo sets driverInfoRequest, so the null
        // check in onStart does not send a second request.
        if (driverInfo == null) {
            requestDriverInfo();
        } else {
            initView();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only when info is held; a bundle without it gives null on restore,
        // which leads to a fresh request.
        if (driverInfo != null) {
            outState.putParcelable(DRIVER_INFO_STATE, driverInfo);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A request cleared by onStop before its answer came is sent again here.
        if (driverInfo == null && driverInfoRequest == null) {
            requestDriverInfo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (driverInfoRequest != null) {
            // With the listener removed, an answer to the dropped request no longer reaches this
            // fragment.
            driverInfoRequest.setOnResponseListener(null);
            driverInfoRequest = null;
        }
    }

    private void requestDriverInfo() {
        // The current index is used, so a retry goes to the server that onException picked.
        driverInfoRequest = new DriverInfoRequest(app, index);
        driverInfoRequest.setOnResponseListener(this);
        app.getRequestManager().execute(driverInfoRequest);
        // The pending indicator is shown only while the fragment is attached; the cast requires
        // the host activity to be a BaseActivity.
        if (isAdded() && getActivity() != null) {
            ((BaseActivity) getActivity()).showPending(true);
        }
    }

    private void initView() {
        String currency = app.getPreferences().getCurrency();
        // The rows are only ever hidden here; with rating enabled they keep the visibility from
        // the layout.
        if (!app.getPreferences().isRatingEnabled()) {
            mRatingLayout.setVisibility(View.GONE);
            mRatingPositionLayout.setVisibility(View.GONE);
        }
        mCallSignTextView.setText(app.getPreferences().getLogin());
        if (driverInfo != null) {
            // The US locale and two decimals give a dot separator whatever the device language,
            // e.g. 12.5 becomes "12.50".
            mBalanceTextView.setText(
                    String.format(
                            Locale.US,
                            "%1$.2f",
                            driverInfo.balance
                    )
            );
            mRatingTextView.setText(String.format("%s", driverInfo.rating));
            mRatingPositionTextView.setText(String.format("%s", driverInfo.ratingPosition));
            mDriverNameTextView.setText(driverInfo.name);
            mPhoneNumberTextView.setText(driverInfo.phone);
            mCarTextView.setText(driverInfo.car);
            // Stats and earnings are optional blocks; when either is null its views keep their
            // previous text.
            if (driverInfo.stats != null) {
                mSessionStatisticTextView.setText(String.valueOf(driverInfo.stats.session));
                mWeekStatisticTextView.setText(String.valueOf(driverInfo.stats.week));
                mMonthStatisticTextView.setText(String.valueOf(driverInfo.stats.month));
                mLastMonthStatisticTextView.setText(String.valueOf(driverInfo.stats.lastMonth));
                mLast30DaysStatisticTextView.setText(String.valueOf(driverInfo.stats.last30Days));
            }
            if (driverInfo.earnings != null) {
                // Each amount is formatted with the currency from preferences through
                // Format.formatDouble.
                mSessionEarningsTextView.setText(Format.formatDouble(driverInfo.earnings.session, currency));
                mWeekEarningsTextView.setText(Format.formatDouble(driverInfo.earnings.week, currency));
                mMonthEarningsTextView.setText(Format.formatDouble(driverInfo.earnings.month, currency));
                mLastMonthEarningsTextView.setText(Format.formatDouble(driverInfo.earnings.lastMonth, currency));
                mLast30DaysEarningsTextView.setText(Format.formatDouble(driverInfo.earnings.last30Days, currency));
            }
        }
    }

    @Override
    public void onResponse(DriverInfo response) {
        if (isAdded() && getActivity() != null) {
            ((BaseActivity) getActivity()).showPending(false);
        }
        // A null answer clears the held info but leaves the views unchanged, so after the next
        // stop and start the fragment asks again.
        driverInfo = response;
        if (driverInfo != null) {
            // The company id is stored in preferences, where DriversMapFragment reads it to pick
            // which parking zones to draw.
            app.getPreferences().setVirtualCompanyId(driverInfo.virtualCompanyId);
            initView();
        }
    }

    @Override
    public void onException(Exception e) {
        // The failed request gives the next server index; -1 ends the retries.
        index = driverInfoRequest.updateServerIndex(index);
        if (index != -1) {
            requestDriverInfo();
        } else {
            // With every server tried, the user is told, MainActivity is opened and the current
            // activity is finished.
            Toast.makeText(requireContext(), getText(R.string.error_connection_failed), Toast.LENGTH_LONG).show();
            startActivity(new Intent(requireActivity(), MainActivity.class));
            requireActivity().finish();
        }
    }

}
