/*
 * Binds Parking records into list rows through ActiveAndroid's ModelAdapter, showing each
 * parking's name plus queue, driver count and position from a Parking.Info. The Info is looked up
 * by parkingId in a map that callers supply with setParkingDriversMap; rows pick up a new map the
 * next time getView runs.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.widget.ModelAdapter;
import com.cynorio.R;
import com.cynorio.db.Parking;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ParkingsAdapter extends ModelAdapter<Parking> {

    private final Context mContext;
    private final int mResourceId;

    /**
     * The same list passed to super; getView and getItemId read this reference rather than the
     * base adapter's storage.
     */
    private List<Parking> mParkings;

    Map<Integer, Parking.Info> mParkingDriversMap;

    public ParkingsAdapter(Context context, List<Parking> parkings) {
        super(context, R.layout.list_item_parking, parkings);
        mContext = context;
        mResourceId = R.layout.list_item_parking;
        mParkings = parkings;
    }

    public void setParkingDriversMap(Map<Integer, Parking.Info> map) {
        mParkingDriversMap = map;
    }

    @Override
    public long getItemId(int position) {
        // Uses the model's database id, so ids follow records rather than positions.
        return mParkings.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout params on the row's root element are not
            // applied.
            convertView = inflater.inflate(mResourceId, null);

            holder = new ViewHolder();
            holder.nameTextView = convertView.findViewById(R.id.parking_textView_name);
            holder.queueTextView = convertView.findViewById(R.id.parking_textView_queue);
            holder.positionTextView = convertView.findViewById(R.id.parking_textView_position);
            holder.countTextView = convertView.findViewById(R.id.parking_textView_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Parking parking = mParkings.get(position);
        holder.nameTextView.setText(parking.name);

        // Without a map, an Info built from the context is used; with a map that lacks this
        // parkingId, an empty Info is used instead.
        Parking.Info info = mParkingDriversMap != null
                ? mParkingDriversMap.get(parking.parkingId)
                : new Parking.Info(getContext());
        if (info == null) {
            info = new Parking.Info();
        }
        holder.queueTextView.setText(Html.fromHtml(info.getDriversString()));
        int count = info.getCount();
        // The count is followed by a colon only when positive: 3 shows as 3: and 0 as 0. Locale.US
        // keeps the digits ASCII.
        holder.countTextView.setText(String.format(Locale.US, "%d%s", count, count > 0 ? ": " : ""));
        // The position shows only when isParked is true; otherwise the field is blanked for the
        // recycled row.
        holder.positionTextView.setText(info.isParked() ? String.valueOf(info.getPosition()) : "");

        return convertView;
    }

    static class ViewHolder {
        TextView nameTextView;
        TextView queueTextView;
        TextView countTextView;
        TextView positionTextView;
    }
}
