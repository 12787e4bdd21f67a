/*
 * Shows history records in a list, one row per record, each record being a map from string keys to
 * values. Rows are inflated from the layout resource given to the constructor. For each position,
 * getView finds an image view and two text views in the new row and fills them from that
 * position's map. refresh only tells the list to redraw after the caller has changed the backing
 * list.
 */
package com.dravelor.bbq.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravelor.bbq.R;

import java.util.HashMap;
import java.util.List;

public class HistoryRecordAdapter extends ArrayAdapter<HashMap<String, Object>> {
    private final static String TAG = "HistoryRecordAdapter";
    private int mResourceId = 0;
    private LayoutInflater mInflater;
    private Context mContext;

    public HistoryRecordAdapter(Context context, int resourceId,
            List<HashMap<String, Object>> items) {
        // The base class gets resource 0 because getView is overridden and inflates mResourceId
        // itself, so the base class never builds a row.
        super(context, 0, items);
        mResourceId = resourceId;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused; passing false
        // attaches nothing, so parent only supplies layout parameters.
        View view = mInflater.inflate(mResourceId, parent, false);

        ImageView historyTypeImageView = null;
        TextView detailsTextView = null;
        TextView timeTextView = null;

        // If the layout gives one of these IDs to a view of another type, the cast throws; the
        // error is logged and then rethrown, so the list still fails.
        try {
            historyTypeImageView = (ImageView) view
                    .findViewById(R.id.historyTypeImageView);
            detailsTextView = (TextView) view.findViewById(R.id.detailsTextView);
            timeTextView = (TextView) view.findViewById(R.id.timeTextView);
        } catch (ClassCastException e) {
            Log.e(TAG,
                    "Your layout must provide an image and a text view with ID's icon and text.",
                    e);
            throw e;
        }

        // Each map must hold an Integer under "imageId" and Strings under "details" and "time"; a
        // missing "imageId" unboxes null and throws.
        HashMap<String, Object> item = getItem(position);
        historyTypeImageView.setImageResource((Integer) item.get("imageId"));
        detailsTextView.setText((String) item.get("details"));
        timeTextView.setText((String) item.get("time"));

        return view;
    }
}
