/*
 * Shows cooking history from the SQLite tables historys and historys_details in three parts: a
 * month calendar, a list of one day's records, and a detail view with a temperature chart. On
 * creation, the distinct record dates are read to mark the calendar. The list is then filled with
 * the current day's records. Tapping a calendar cell reloads the list for that date. Tapping a
 * list row hides the list and calendar, shows the detail view, draws the chart and turns on the
 * share menu. mSelectedHistoryId and mSelectedTimeStamp link these steps: memo edits go to the
 * selected record, and returning to the list reloads the last chosen day.
 */
package com.dravelor.bbq.ui.fragment;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravelor.bbq.Common;
import com.dravelor.bbq.R;
import com.dravelor.bbq.database.DonenessInitialSetting;
import com.dravelor.bbq.database.HistoryDbHelper;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.ui.activity.ShareActivity;
import com.dravelor.bbq.ui.adapter.HistoryRecordAdapter;
import com.dravelor.bbq.ui.view.CalendarAdapter;
import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.DataAdapter;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.LineSeriesStyle;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.NumberRange;
import com.shinobicontrols.charts.ShinobiChart;
import com.shinobicontrols.charts.SimpleDataAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class HistoryFragment extends GeneralFragment {
	/**
	 * Only value getOutputMediaFile accepts; any other type yields no file.
	 */
	private static final int MEDIA_TYPE_IMAGE = 1;
	private HistoryRecordAdapter mHistoryRecordAdapter = null;
	/**
	 * Rows shown in the list, one map per record with keys id, time, timestamp, memo, imageId and
	 * details; it is replaced on every query, and list clicks index into it by position.
	 */
	private ArrayList<HashMap<String, Object>> mHistoryRecordList;
	private HistoryDbHelper mDbHelper = null;
	private ListView mHistoryListView;
	private Bitmap mCapturedBitmap;
	
	private LinearLayout mShareLinearLayout;
	private LinearLayout mHistoryDetailsLinearLayout;
	private ImageView mChartImageView;

	private TextView mSelectedDateTextView;
	private ChartView mHistoryChart;
	private ImageView mModeImageView;
	private TextView mHistoryDetailsTextView;
	private TextView mHistoryTimeTextView;
	private EditText mMemoEditText;
	private LinearLayout mCalendarLinearLayout;

	private PreferenceHelper mPreferenceHelper;
	/**
	 * Primary key of the record open in the detail view; saveMemo updates the row with this id,
	 * and it stays 0 until a list row is clicked.
	 */
	private int mSelectedHistoryId = 0;
	/**
	 * Local midnight of the day the list shows: today's at first, then the last calendar date
	 * tapped; hideHistoryDetailsView reloads it.
	 */
	private long mSelectedTimeStamp = 0;
	/**
	 * True while the detail view is showing; set by a list click and cleared by
	 * hideHistoryDetailsView.
	 */
	private boolean isChartShowing = false;

	/**
	 * mMonth is the month the grid shows and is moved by setNextMonth and setPreviousMonth;
	 * mItemMonth starts as a clone of it and is advanced seven days on each calendarUpdater run.
	 */
	private GregorianCalendar mMonth, mItemMonth;// calendar instances.

	private CalendarAdapter mCalendarAdapter;// adapter instance
	private Handler mHandler;// for grabbing some event values for showing the
									// dot marker.
	private ArrayList<String> mCalendarItems; // container to store calendar items which
						// needs showing the event marker
	private ArrayList<String> mCalendarDateList;
	private GridView mGridview;
	private TextView mTitle;
	private RelativeLayout mPrevious;
	private RelativeLayout mNext;

	/**
	 * Start time of the record opened from the list, used for the date heading in the detail view.
	 */
	private long mSelectedDate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_history, container, false);
		mShareLinearLayout = (LinearLayout) rootView.findViewById(R.id.shareLinearLayout);
		mChartImageView = (ImageView) rootView.findViewById(R.id.chartImageView);
		mPreferenceHelper = PreferenceHelper.getInstance();
		mGridview = (GridView) rootView.findViewById(R.id.gridview);
		mTitle = (TextView) rootView.findViewById(R.id.title);
		mPrevious = (RelativeLayout) rootView.findViewById(R.id.previous);
		mNext = (RelativeLayout) rootView.findViewById(R.id.next);
		mCalendarLinearLayout = (LinearLayout) rootView.findViewById(R.id.calendarLinearLayout);

		mHistoryListView = (ListView) rootView.findViewById(R.id.hisoryListView);
		mHistoryDetailsLinearLayout = (LinearLayout) rootView.findViewById(R.id.historyDetailsLinearLayout);
		mSelectedDateTextView = (TextView) rootView.findViewById(R.id.selectedDateTextView);
		mHistoryChart = (ChartView) rootView.findViewById(R.id.historyChart);
		mModeImageView = (ImageView) rootView.findViewById(R.id.modeImageView);
		mHistoryDetailsTextView = (TextView) rootView.findViewById(R.id.historyDetailsTextView);
		mHistoryTimeTextView = (TextView) rootView.findViewById(R.id.historyTimeTextView);
		mMemoEditText = (EditText) rootView.findViewById(R.id.memoEditText);
		// Leaving the memo field writes its text to the selected record, so edits are kept without
		// any save action.
		mMemoEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus){
					saveMemo();
				}
			}
		});
		mDbHelper = new HistoryDbHelper(getActivity());
		
		// The helper and the date list must exist before setCalendar, because it reads record
		// dates from the database into mCalendarDateList.
		mCalendarDateList = new ArrayList<String>();
		// calendarUpdater is posted inside setCalendar, so markers are applied after this method
		// returns. The list then loads the current day from its local midnight, as a tapped day.
		setCalendar();

		// Start of the current local day
		mSelectedTimeStamp = new GregorianCalendar(mMonth.get(Calendar.YEAR), mMonth.get(Calendar.MONTH), mMonth.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
		getHistoryFromDB(mSelectedTimeStamp);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The share action appears only while setHasOptionsMenu(true) is in effect, which a list
		// click turns on and hideHistoryDetailsView turns off.
		inflater.inflate(R.menu.share_history_action, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		// Sharing is handled here; every other item goes to the superclass.
		case R.id.action_share:
			share();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Renders the share layout through its drawing cache, writes it as a PNG file on external
	 * storage and offers that file through a system chooser.
	 */
	private void share() {
		mShareLinearLayout.setDrawingCacheEnabled(true);
		// The cache bitmap is copied before the cache is turned off, because disabling the cache
		// releases the cached bitmap.
		Bitmap capturedBitmap = Bitmap.createBitmap(mShareLinearLayout.getDrawingCache());
		mShareLinearLayout.setDrawingCacheEnabled(false);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect on the output.
		capturedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();

		// Save the captured image
		File file = getOutputMediaFile(MEDIA_TYPE_IMAGE);
		// A null file means the storage folder could not be created, so nothing is shared.
		if (file == null) {
			return;
		}
		
		// Delete captured image if existing
		if (file.exists()) {
			// File names have one-second resolution, so a second share within the same second
			// overwrites the same path.
			file.delete();
		}

		// A write failure is printed and nothing is shared.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(byteArray);
			out.flush();

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Let the user pick an app to share the image with
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		// The image is passed as a file URI built from the path.
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		startActivity(Intent.createChooser(shareIntent, getActivity().getString(R.string.share_to)));
	}

	/** Create a File for saving an image */
	private static File getOutputMediaFile(int type) {
		// Builds a path in the GrillRight folder of external storage named IMG_ plus the local
		// time as yyyyMMdd_HHmmss with a .png ending; the file itself is not created here.
		File mediaFile = null;
		Boolean isSDPresent = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		// An unmounted card is only logged; the method still goes on and tries the folder.
		if (!isSDPresent) {
			Log.d("ERROR", "Card not mounted");
		}
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/GrillRight/");
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				// Failure to create the folder is the only path that returns null for type 1.
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		// Any type other than MEDIA_TYPE_IMAGE leaves mediaFile null.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".png");
		}
		return mediaFile;
	}

	/**
	 * Offers a list of share targets. The tapped index becomes the type extra for ShareActivity,
	 * sent together with the layout capture as PNG bytes under captureImage.
	 */
	private void showOptionDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				getActivity());
		builder.setTitle(getActivity().getString(R.string.share_to));
		builder.setItems(getActivity().getResources().getStringArray(
				R.array.share_dialog_text_array), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mShareLinearLayout.setDrawingCacheEnabled(true);
				Bitmap capturedBitmap = Bitmap.createBitmap(mShareLinearLayout.getDrawingCache());
				mShareLinearLayout.setDrawingCacheEnabled(false);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				capturedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();

				if (capturedBitmap != null) {
					Intent intent = new Intent(getActivity(), ShareActivity.class);
					intent.putExtra("captureImage", byteArray);
					// Only indices 0 and 1 set a type; any further entry in the string array
					// starts ShareActivity without one.
					switch (which) {
					case 0: {
						intent.putExtra("type", 0);
						break;
					}
					case 1: {
						intent.putExtra("type", 1);
						break;
					}
					}
					startActivity(intent);
				}
			}
		});

		builder.setNegativeButton(
				getActivity().getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		Dialog d = builder.show();

		// Change title divider color
		int dividerId = d.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		View divider = d.findViewById(dividerId);
		divider.setBackgroundColor(getResources().getColor(R.color.orange));

		// Change title text color
		int textViewId = d.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
		TextView tv = (TextView) d.findViewById(textViewId);
		tv.setTextColor(getResources().getColor(R.color.orange));

	}

	/**
	 * Builds the grid for the current month with Sunday as the first column, and wires month
	 * navigation and date taps. getDateFromDatabase runs first so the markers have dates to show.
	 */
	private void setCalendar() {
		
		getDateFromDatabase();

		// Setting the default to the current default leaves the locale unchanged.
		Locale.setDefault(Locale.getDefault());
		mMonth = (GregorianCalendar) GregorianCalendar.getInstance(Locale.getDefault());
		
		// set weekday first to Sunday
		mMonth.setFirstDayOfWeek(Calendar.SUNDAY);
		// mItemMonth is a separate copy, so advancing it in calendarUpdater does not move the
		// shown month.
		mItemMonth = (GregorianCalendar) mMonth.clone();

		mCalendarItems = new ArrayList<String>();

		mCalendarAdapter = new CalendarAdapter(getActivity(), mMonth);

		mGridview.setAdapter(mCalendarAdapter);

		mHandler = new Handler();
		// Posting rather than running directly defers the marker update until the current message
		// has finished.
		mHandler.post(calendarUpdater);

		mTitle.setText(DateFormat.format("MMMM yyyy", mMonth));

		mPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPreviousMonth();
				refreshCalendar();
			}
		});

		mNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNextMonth();
				refreshCalendar();

			}
		});
		// Each cell matches the yyyy-MM-dd string at the same position in
		// CalendarAdapter.dayString; tapping a cell reloads the list for that day.
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				((CalendarAdapter) parent.getAdapter()).setSelected(v);
				String selectedGridDate = CalendarAdapter.dayString.get(position);
				// Leading zeros are removed so that "02" parses as 2.
				String gridvalueString = selectedGridDate.split("-")[2].replaceFirst("^0*", "");// taking
																								// last
																								// part
																								// of
																								// date.
																								// ie;
																								// 2
																								// from
																								// 2012-12-02.
				int gridvalue = Integer.parseInt(gridvalueString);
				// navigate to next or previous month on clicking offdays.
				if ((gridvalue > 10) && (position < 8)) {
					// A day above 10 in the first eight cells belongs to the previous month, e.g.
					// 29 at position 2. A day below 7 after cell 28 belongs to the next month,
					// e.g. 3 at position 33. In either case the grid changes month before the date
					// is loaded.
					setPreviousMonth();
					refreshCalendar();
				} else if ((gridvalue < 7) && (position > 28)) {
					setNextMonth();
					refreshCalendar();
				}
				((CalendarAdapter) parent.getAdapter()).setSelected(v);

				// The date is parsed as local midnight; if parsing fails, the current time is used
				// instead.
				java.text.DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				Date date = new Date();
				try {
					date = formatter.parse(selectedGridDate);
				} catch (ParseException e) {
					e.printStackTrace();

				}
				mSelectedTimeStamp = date.getTime();
				// This also sets the timestamp that hideHistoryDetailsView later reloads.
				getHistoryFromDB(mSelectedTimeStamp);

			}

		});
	}

	/**
	 * In the calendar's last month it moves to day 1 of the first month of the next year;
	 * otherwise to day 1 of the next month.
	 */
	protected void setNextMonth() {
		if (mMonth.get(GregorianCalendar.MONTH) == mMonth.getActualMaximum(GregorianCalendar.MONTH)) {
			mMonth.set((mMonth.get(GregorianCalendar.YEAR) + 1), mMonth.getActualMinimum(GregorianCalendar.MONTH), 1);
		} else {
			mMonth.set(mMonth.get(GregorianCalendar.YEAR), mMonth.get(GregorianCalendar.MONTH) + 1, 1);
		}

	}

	/**
	 * In the first month it moves to day 1 of the last month of the previous year; otherwise to
	 * day 1 of the previous month.
	 */
	protected void setPreviousMonth() {
		if (mMonth.get(GregorianCalendar.MONTH) == mMonth.getActualMinimum(GregorianCalendar.MONTH)) {
			mMonth.set((mMonth.get(GregorianCalendar.YEAR) - 1), mMonth.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			mMonth.set(mMonth.get(GregorianCalendar.YEAR), mMonth.get(GregorianCalendar.MONTH) - 1, 1);
		}

	}

	/**
	 * Run after mMonth has been moved: rebuilds the adapter's days, reposts the marker update and
	 * sets the header to the month name and year.
	 */
	public void refreshCalendar() {
		mCalendarAdapter.refreshDays();
		mCalendarAdapter.notifyDataSetChanged();
		mHandler.post(calendarUpdater);

		mTitle.setText(DateFormat.format("MMMM yyyy", mMonth));

	}

	/**
	 * Refills mCalendarItems from mCalendarDateList and gives it to the adapter to mark days that
	 * have records. Each of the seven passes moves mItemMonth one day forward and appends every
	 * stored date, so with three dates the adapter receives 21 entries, each date seven times.
	 */
	public Runnable calendarUpdater = new Runnable() {
		@Override
		public void run() {
			mCalendarItems.clear();

			for (int i = 0; i < 7; i++) {
				mItemMonth.add(GregorianCalendar.DATE, 1);
				// list item
				for (int j = 0; j < mCalendarDateList.size(); j++) {
					mCalendarItems.add(mCalendarDateList.get(j));
				}
			}

			mCalendarAdapter.setItems(mCalendarItems);
			mCalendarAdapter.notifyDataSetChanged();

		}
	};
	
	/**
	 * Reads every record's start time in ascending order and collects each distinct local day as
	 * yyyy-MM-dd into mCalendarDateList. Because rows arrive sorted, comparing with the last entry
	 * is enough to skip repeats; e.g. three records on one day add that date once.
	 * mHistoryRecordList gets time-only maps here, and the next getHistoryFromDB call replaces
	 * them.
	 */
	private void getDateFromDatabase() {
		// Match Historys table
		SQLiteQueryBuilder qbTable = new SQLiteQueryBuilder();
		qbTable.setTables("historys");

		// Declare Historys
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String[] projection = { "start_time" };

		String sortOrder = "historys.start_time ASC";

		Cursor cursor = qbTable.query(db, projection, null, null, null, null, sortOrder);
		mHistoryRecordList = new ArrayList<HashMap<String, Object>>();
		// An empty table leaves the list empty and adds no dates.
		if (cursor.moveToFirst()) {
			do {
				long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("time", formatTime(startTime));

				// Get record
				mHistoryRecordList.add(map);
				
				String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(startTime));
				if (mCalendarDateList.size() == 0 || !mCalendarDateList.get(mCalendarDateList.size() - 1).equals(date))
					mCalendarDateList.add(date);
				
				Log.w("DB", "date: " + date);
			} while (cursor.moveToNext());
		}
		cursor.close();
		Log.w("DB", "mCalendarDateList: " + mCalendarDateList);
	}

	/**
	 * Loads the records that started within one day from dateTimeStamp, builds one display map per
	 * row, and installs a new adapter and click handler on the list.
	 */
	private void getHistoryFromDB(long dateTimeStamp) {
		// Match Historys table
		SQLiteQueryBuilder qbTable = new SQLiteQueryBuilder();
		qbTable.setTables("historys");
		// BETWEEN includes both ends; e.g. 86,400,000 covers 86,400,000 to 172,800,000 inclusive,
		// so a record starting exactly at the next day's start appears in both days' lists.
		qbTable.appendWhere("start_time BETWEEN " + dateTimeStamp + " AND " + (dateTimeStamp + DateUtils.DAY_IN_MILLIS));

		// Declare Historys
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String[] projection = { "historys_id",
								"mode",
								"channel",
								"target_meat_type",
								"target_doneness", 
								"target_temperature", 
								"target_hour",
								"target_minute", 
								"target_second", 
								"start_time", 
								"memo" };

		String sortOrder = "historys.historys_id ASC";

		Cursor cursor = qbTable.query(db, projection, null, null, null, null, sortOrder);
		mHistoryRecordList = new ArrayList<HashMap<String, Object>>();
		if (cursor.moveToFirst()) {
			do {
				String id = cursor.getString(cursor.getColumnIndex("historys_id"));
				String mode = cursor.getString(cursor.getColumnIndex("mode"));
				String meatType = cursor.getString(cursor.getColumnIndex("target_meat_type"));
				String doneness = cursor.getString(cursor.getColumnIndex("target_doneness"));
				String temperature = cursor.getString(cursor.getColumnIndex("target_temperature"));
				String hour = cursor.getString(cursor.getColumnIndex("target_hour"));
				String minute = cursor.getString(cursor.getColumnIndex("target_minute"));
				String second = cursor.getString(cursor.getColumnIndex("target_second"));
				long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
				String memo = cursor.getString(cursor.getColumnIndex("memo"));

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				map.put("time", formatTime(startTime));
				map.put("timestamp", startTime);
				map.put("memo", memo);
				// Mode, meat type, doneness and the target values are read as text and parsed with
				// Integer.parseInt, which throws on null or non-numeric text.
				map.put("imageId", getImageId(Integer.parseInt(mode), Integer.parseInt(meatType)));
				map.put("details", getDetails(Integer.parseInt(mode), 
										   Integer.parseInt(doneness), 
										   Integer.parseInt(temperature), 
										   Integer.parseInt(hour), 
										   Integer.parseInt(minute),
										   Integer.parseInt(second)));			
				
				// Get record
				mHistoryRecordList.add(map);
				
				String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(startTime));
				// Rows come in id order here, so a date is skipped only when it equals the last
				// entry added.
				if (mCalendarDateList.size() == 0 || !mCalendarDateList.get(mCalendarDateList.size() - 1).equals(date))
					mCalendarDateList.add(date);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// A new adapter over the new list is built on each call, so the click handler below always
		// indexes the list being shown.
		mHistoryRecordAdapter = new HistoryRecordAdapter(getActivity(),
				R.layout.history_list_item, mHistoryRecordList);
		mHistoryListView.setAdapter(mHistoryRecordAdapter);
		mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mHistoryRecordList directly, matching the adapter's order.
				HashMap<String, Object> item = mHistoryRecordList.get(position);
				Log.i("Click", "history id:" + item.get("id") + " time: " + item.get("timestamp"));
				
				mSelectedDate = (Long) item.get("timestamp");
				
				java.text.DateFormat sdf;
				sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
				mSelectedDateTextView.setText(sdf.format(new java.sql.Date(mSelectedDate)));
				
				mModeImageView.setImageResource((Integer) item.get("imageId"));
				mHistoryDetailsTextView.setText((String) item.get("details"));
				
				// The list and calendar are hidden and the detail pane is shown; the options menu
				// is turned on here, so sharing is offered only in this view.
				mHistoryListView.setVisibility(View.GONE);
				mCalendarLinearLayout.setVisibility(View.GONE);
				mHistoryDetailsLinearLayout.setVisibility(View.VISIBLE);
				HistoryFragment.this.setHasOptionsMenu(true);
				mMemoEditText.setText((String) item.get("memo"));
				mSelectedHistoryId = Integer.parseInt((String) item.get("id"));
				// The id string comes from historys_id; storing it parsed in mSelectedHistoryId
				// lets saveMemo target this record.
				showChart(Integer.parseInt((String) item.get("id")));
				isChartShowing = true;
			}
		});

	}

	/**
	 * Writes the memo field's text into the memo column of the selected record. If no record has
	 * been opened, mSelectedHistoryId is 0 and the update matches only a row whose id is 0.
	 */
	private void saveMemo() {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("memo", mMemoEditText.getText().toString());
		String selection = "historys_id = " + mSelectedHistoryId;
		db.update("historys", values, selection, null);
	}

	/**
	 * Formats a timestamp as 12-hour hours and minutes followed by the AM/PM marker, e.g. a start
	 * at 14:05 gives 02:05 PM; if formatting throws, the fallback text Error is returned.
	 */
	private String formatTime(long timeStamp) {
		String s = "Error";
		try {
			java.text.DateFormat sdf;
			sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
			s = sdf.format(new java.sql.Date(timeStamp));
		} catch (Exception ex) {
		}
		return s;
	}

	/**
	 * Picks the list icon: mode 0 chooses by meat type 0 to 7, and modes 1 and 2 use fixed icons.
	 * Any other mode or meat type returns 0, which is not a valid resource id.
	 */
	private int getImageId(int mode, int meatType) {
		int imageId = 0;
		switch (mode) {
		case Common.MODE_PROFILE: {
			switch (meatType) {
			case DonenessInitialSetting.INDEX_BEEF: {
				imageId = R.drawable.icon_beef_home;
				break;
			}
			case DonenessInitialSetting.INDEX_VEAL: {
				imageId = R.drawable.icon_veal_home;
				break;
			}
			case DonenessInitialSetting.INDEX_LAMB: {
				imageId = R.drawable.icon_lamb_home;
				break;
			}
			case DonenessInitialSetting.INDEX_PORK: {
				imageId = R.drawable.icon_pork_home;
				break;
			}
			case DonenessInitialSetting.INDEX_CHICKEN: {
				imageId = R.drawable.icon_chicken_home;
				break;
			}
			case DonenessInitialSetting.INDEX_TURKEY: {
				imageId = R.drawable.icon_turkey_home;
				break;
			}
			case DonenessInitialSetting.INDEX_FISH: {
				imageId = R.drawable.icon_fish_home;
				break;
			}
			case DonenessInitialSetting.INDEX_HAMBURGER: {
				imageId = R.drawable.icon_hamburger_home;
				break;
			}
			}
			break;
		}
		case Common.MODE_TEMPERATURE: {
			imageId = R.drawable.icon_temperature;
			break;
		}
		case Common.MODE_TIMER:{
			imageId = R.drawable.icon_timer;
			break;
		}
		}
		return imageId;
	}

	/**
	 * Builds a record's detail text by mode: mode 0 gives the doneness label for values 0 to 4,
	 * mode 1 gives the target temperature in the user's unit, and mode 2 gives a duration.
	 * Unmatched values return an empty string.
	 */
	private String getDetails(int mode, int doneness, int temperature, int hour, int minute, int second) {
		String details = "";
		switch (mode) {
		case Common.MODE_PROFILE: {
			switch (doneness) {
			case 0: {
				details = getActivity().getString(R.string.rare);
				break;
			}
			case 1: {
				details = getActivity().getString(R.string.medium_rare);
				break;
			}
			case 2: {
				details = getActivity().getString(R.string.medium);
				break;
			}
			case 3: {
				details = getActivity().getString(R.string.medium_well);
				break;
			}
			case 4: {
				details = getActivity().getString(R.string.well_done);
				break;
			}
			}
			break;
		}
		case Common.MODE_TEMPERATURE: {
			// The stored value goes through Common.generateDisplayTemperatureValue with the unit
			// preference before the unit text is appended.
			int displayTemperatureValue = Common.generateDisplayTemperatureValue(temperature, mPreferenceHelper.isFahrenheitUnit());
			String displayTemperatureUnit = mPreferenceHelper.getDisplayTemperatureUnit();
			details = displayTemperatureValue + " " + displayTemperatureUnit;
			break;
		}
		case Common.MODE_TIMER:{
			// With hours present, seconds are dropped; e.g. 1 h 5 min 30 s shows as 1 with
			// hour_short and 5 with minute_short. Without hours, minutes and seconds are shown.
			if (hour > 0) {
				details = String.valueOf(hour) + getActivity().getString(R.string.hour_short) + " " + String.valueOf(minute)	+ getActivity().getString(R.string.minute_short);
			} else {
				details = String.valueOf(minute) + getActivity().getString(R.string.minute_short) + " " + String.valueOf(second) + getActivity().getString(R.string.second_short);
			}
			break;
		}
		}
		return details;
	}

	/**
	 * Reads one record's temperature samples in id order, shows the cooking duration, and plots
	 * temperature against sample index. With at least two samples, the chart is drawn and then
	 * replaced by its snapshot bitmap; otherwise both the chart and the image are hidden.
	 */
	private void showChart(int historyId) {
		Log.w("DB","historyId: " + historyId);
		
		// Match Historys details table
		SQLiteQueryBuilder qbTable = new SQLiteQueryBuilder();
		qbTable.setTables("historys_details");
		qbTable.appendWhere("historys_id = " + historyId);

		// Declare Historys
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String[] projection = { "historys_details_id", "temperature", "timeStamp" };

		String sortOrder = "historys_details.historys_details_id ASC";

		Cursor cursor = qbTable.query(db, projection, null, null, null, null, sortOrder);
		DataAdapter<Integer, Double> historyRecordDataAdapter = new SimpleDataAdapter<Integer, Double>();
		// The bounds start at 0 and 99999 and are narrowed by each sample.
		double maxY = 0.0f;
		double minY = 99999.0f;
		int recordCount = 0;
		ArrayList<Long> timestamp = new ArrayList<Long>();
		if (cursor.moveToFirst()) {
			do {
				String id = cursor.getString(cursor.getColumnIndex("historys_details_id"));
				String temperatureString = cursor.getString(cursor.getColumnIndex("temperature"));
				double temperature = Double.parseDouble(temperatureString);
				if (!mPreferenceHelper.isFahrenheitUnit()){
					// Samples go through Common.f2c when the Fahrenheit preference is off, so the
					// plotted points and the axis bounds use the converted values.
					temperature = Common.f2c((float)temperature);
				}
				timestamp.add(cursor.getLong(cursor.getColumnIndex("timeStamp")));
				
				// The x value is the sample index, not the sample's time.
				historyRecordDataAdapter.add(new DataPoint<Integer, Double>(recordCount, temperature));
				if (temperature > maxY){
					maxY = temperature;
				}
				if (temperature < minY){
					minY = temperature;
				}
				
				java.text.DateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss",Locale.getDefault());
				Log.w("DB","id: " + id + " temperature: " + temperature + "timestamp: " + sdf.format(timestamp.get(recordCount)));
				
				
				recordCount++;
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		long cookingTime = 0;
		// The duration is the last timestamp minus the first; with fewer than two samples it stays
		// 0 and shows as 00 minutes 00 seconds.
		if (timestamp.size() > 1){
			cookingTime = timestamp.get(timestamp.size() - 1) - timestamp.get(0);
		}
		// Example: 5,430,000 ms is 1 h 30 min 30 s and shows as 01 hours 30 minutes; 754,000 ms is
		// under an hour and shows as 12 minutes 34 seconds.
		if ((cookingTime / 1000 / 60 /60) > 0){
			mHistoryTimeTextView.setText(String.format("%02d", cookingTime / 1000 / 60 / 60) + getActivity().getString(R.string.hour_short) + " " + String.format("%02d", cookingTime / 1000 / 60 % 60) + getActivity().getString(R.string.minute_short));
		} else {
			mHistoryTimeTextView.setText(String.format("%02d", (cookingTime / 1000 / 60)) + getActivity().getString(R.string.minute_short) + " " + String.format("%02d", (cookingTime / 1000 % 60)) + getActivity().getString(R.string.second_short));
		}
		// Show recorded history in chart
		if (historyRecordDataAdapter.size() > 1) {
			mHistoryChart.setVisibility(View.VISIBLE);
			mChartImageView.setVisibility(View.GONE);
			// The same chart view is reused for every record, so existing series are removed
			// before the new one is added.
			ShinobiChart shinobiChart = mHistoryChart.getShinobiChart();
			
			// Make sure old series are removed (to avoid duplicates etc)
            while(shinobiChart.getSeries().size() > 0) {
                  shinobiChart.removeSeries(shinobiChart.getSeries().get(0));
            }

			// Setup chart style
			shinobiChart.getStyle().setBackgroundColor(Color.WHITE);
			shinobiChart.getStyle().setPlotAreaBackgroundColor(Color.WHITE);
			
			// Setup x Axis
			NumberAxis xaxis = new NumberAxis();
			// With recordCount 12, the default x range is 0 to 13.2 with major ticks every 5; at 5
			// or fewer, ticks fall every 1.
			xaxis.setDefaultRange(new NumberRange(0.0, recordCount * 1.1));
			if (recordCount > 5){
				xaxis.setMajorTickFrequency(5);
			} else {
				xaxis.setMajorTickFrequency(1);
			}
			// Labels carry a literal m after the number, e.g. 5m.
			DecimalFormat formatX = new DecimalFormat("0m");
			formatX.setDecimalSeparatorAlwaysShown(false);
			xaxis.setLabelFormat(formatX);
			shinobiChart.setXAxis(xaxis);
			shinobiChart.getXAxis().getStyle().setLineColor(getActivity().getResources().getColor(R.color.gray_line));
			shinobiChart.getXAxis().getStyle().getGridlineStyle().setGridlinesShown(true);

			// Setup y Axis
			NumberAxis yaxis = new NumberAxis();
			// A flat series would give a zero span, so the top is raised one degree above the
			// minimum.
			if ((maxY - minY) == 0){
				maxY = minY + 1;
			}
			// The range runs from the minimum to 10% past the span; e.g. samples from 100 to 200
			// give 100 to 210. Spans up to 5 tick every 1; wider spans use a quarter of the span
			// floored to tens, e.g. a span of 100 gives 25, floored to 20, or below 40 floored to
			// ones, e.g. a span of 30 gives 7.
			yaxis.setDefaultRange(new NumberRange(minY, (maxY - minY) * 1.1 + minY));
			if ((maxY - minY) <= 5){
				yaxis.setMajorTickFrequency(1);
			} else if ((maxY - minY) < 40){
				yaxis.setMajorTickFrequency((int)((maxY - minY) / 4));
			} else {
				yaxis.setMajorTickFrequency((int)(((maxY - minY) / 4) / 10) * 10);
			}
			String temperatureUnit = mPreferenceHelper.getDisplayTemperatureUnit();
			// The unit text becomes the label suffix.
			DecimalFormat formatY = new DecimalFormat("0" + temperatureUnit);
			formatY.setDecimalSeparatorAlwaysShown(false);
			yaxis.setLabelFormat(formatY);
			shinobiChart.setYAxis(yaxis);
			shinobiChart.getYAxis().getStyle().getGridlineStyle().setGridlinesShown(true);
			shinobiChart.getYAxis().getStyle().getGridlineStyle().setGridlinesDashed(true);

			// Setup line series
			LineSeries series = new LineSeries();           
			series.setDataAdapter(historyRecordDataAdapter);
			
			// Setup series style
			LineSeriesStyle style = new LineSeriesStyle();
			style.setLineColor(getActivity().getResources().getColor(R.color.orange));
			style.setLineWidth(8);

			series.setStyle(style);
			
			shinobiChart.addSeries(series);
			
			
			mHistoryChart.setBackgroundColor(Color.TRANSPARENT);
			shinobiChart.redrawChart();
			// A snapshot is requested after the redraw; its listener keeps the bitmap in
			// mCapturedBitmap and shows it in mChartImageView in place of the live chart.
			shinobiChart.requestSnapshot();
			shinobiChart.setOnSnapshotDoneListener(new ShinobiChart.OnSnapshotDoneListener(){

				@Override
				public void onSnapshotDone(Bitmap bitmap) {
					mCapturedBitmap = bitmap;
					mChartImageView.setImageBitmap(mCapturedBitmap);
					mChartImageView.setVisibility(View.VISIBLE);
					mHistoryChart.setVisibility(View.GONE);
				}});
			
		} else {
			// With fewer than two samples, INVISIBLE keeps the chart's space in the layout but
			// draws nothing.
			mHistoryChart.setVisibility(View.INVISIBLE);
			mChartImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Leaves the detail view: restores the list and calendar, reloads the list for
	 * mSelectedTimeStamp, removes the share menu and clears isChartShowing.
	 */
	public void hideHistoryDetailsView() {
		mHistoryListView.setVisibility(View.VISIBLE);
		mCalendarLinearLayout.setVisibility(View.VISIBLE);
		mHistoryDetailsLinearLayout.setVisibility(View.GONE);
		getHistoryFromDB(mSelectedTimeStamp);
		setHasOptionsMenu(false);
		isChartShowing = false;
	}
	
	/**
	 * Reports whether the detail view is open; it is true from a list click until
	 * hideHistoryDetailsView runs.
	 */
	public boolean isChartShowing(){
		return isChartShowing;
	}

}
