package com.dravelor.bbq.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravelor.bbq.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Month grid of HistoryFragment. The grid holds whole weeks from Sunday to Saturday: the cells
 * before the month's first day show the previous month's last days and the cells after its last
 * day show the next month's first days, so a month takes four to six rows. dayString holds the
 * yyyy-MM-dd date of every cell by position. A day listed in the items given to setItems shows
 * its marker; the cell last passed to setSelected (at first, today) is highlighted.
 */
public class CalendarAdapter extends BaseAdapter {
	/**
	 * One yyyy-MM-dd string per cell of the grid, rebuilt by refreshDays.
	 */
	public static ArrayList<String> dayString = new ArrayList<String>();

	private Context mContext;
	/**
	 * The month shown; the caller's own calendar, so refreshDays follows the caller's changes.
	 */
	private GregorianCalendar mMonth;
	private ArrayList<String> mItems = new ArrayList<String>();
	private String mSelectedDate;
	private View mSelectedView;
	private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

	public CalendarAdapter(Context context, GregorianCalendar month) {
		mContext = context;
		mMonth = month;
		mSelectedDate = mFormat.format(month.getTime());
		refreshDays();
	}

	/**
	 * Rebuilds dayString for the month the calendar now shows.
	 */
	public void refreshDays() {
		dayString = new ArrayList<String>();
		GregorianCalendar day = (GregorianCalendar) mMonth.clone();
		day.set(Calendar.DAY_OF_MONTH, 1);
		// Back to the Sunday on or before the first day of the month.
		day.add(Calendar.DAY_OF_MONTH, -(day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		int cells = ((mMonth.getActualMaximum(Calendar.DAY_OF_MONTH) + dayOfWeekOfFirst() + 6) / 7) * 7;
		for (int i = 0; i < cells; i++) {
			dayString.add(mFormat.format(day.getTime()));
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/**
	 * Number of the month's first day in the week, 0 for Sunday to 6 for Saturday.
	 */
	private int dayOfWeekOfFirst() {
		GregorianCalendar first = (GregorianCalendar) mMonth.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		return first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	/**
	 * Days to mark, as yyyy-MM-dd strings.
	 */
	public void setItems(ArrayList<String> items) {
		mItems = items;
	}

	/**
	 * Highlights the given cell of this grid and takes the highlight off the one before.
	 */
	public void setSelected(View view) {
		if (mSelectedView != null) {
			mSelectedView.setBackgroundResource(0);
		}
		mSelectedView = view;
		mSelectedDate = (String) view.getTag();
		view.setBackgroundResource(R.color.light_orange);
	}

	@Override
	public int getCount() {
		return dayString.size();
	}

	@Override
	public Object getItem(int position) {
		return dayString.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.calendar_item, parent, false);
		}
		String date = dayString.get(position);
		view.setTag(date);
		TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);
		ImageView dateIcon = (ImageView) view.findViewById(R.id.date_icon);
		dateTextView.setText(String.valueOf(Integer.parseInt(date.substring(date.lastIndexOf('-') + 1))));
		// Days of the neighbouring months are greyed.
		boolean inMonth = date.startsWith(new SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(mMonth.getTime()));
		dateTextView.setTextColor(mContext.getResources().getColor(inMonth ? R.color.black : R.color.gray));
		if (date.equals(mSelectedDate)) {
			view.setBackgroundResource(R.color.light_orange);
			mSelectedView = view;
		} else {
			view.setBackgroundResource(0);
			if (mSelectedView == view) {
				mSelectedView = null;
			}
		}
		dateIcon.setVisibility(mItems.contains(date) ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
