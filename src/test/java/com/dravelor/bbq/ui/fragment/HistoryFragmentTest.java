package com.dravelor.bbq.ui.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.*;

import com.dravelor.bbq.R;
import com.dravelor.bbq.database.HistoryDbHelper;
import com.dravelor.bbq.database.HistoryRecord.HistoryRecords;
import com.dravelor.bbq.database.HistoryRecord.HistoryRecordsDetails;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.ui.activity.MainActivity;
import com.dravelor.bbq.ui.view.CalendarAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryFragmentTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private MainActivity act;

	/** A historys row and one historys_details row a minute per reading, as the service writes them. */
	private long cook(long start, int mode, int meat, int doneness, int temp, int h, int m, int s, int... readings) {
		SQLiteDatabase db = new HistoryDbHelper(app).getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put(HistoryRecords.COLUMN_NAME_MODE, mode);
		v.put(HistoryRecords.COLUMN_NAME_CHANNEL, 1);
		v.put(HistoryRecords.COLUMN_NAME_TARGET_MEAT_TYPE, meat);
		v.put(HistoryRecords.COLUMN_NAME_TARGET_DONENESS, doneness);
		v.put(HistoryRecords.COLUMN_NAME_TARGET_TEMPERATURE, temp);
		v.put(HistoryRecords.COLUMN_NAME_TARGET_TIMER_HOUR, h);
		v.put(HistoryRecords.COLUMN_NAME_TARGET_TIMER_MINUTE, m);
		v.put(HistoryRecords.COLUMN_NAME_TARGET_TIMER_SECOND, s);
		v.put(HistoryRecords.COLUMN_NAME_START_TIME, start);
		v.put(HistoryRecords.COLUMN_NAME_MEMO, "");
		long id = db.insert(HistoryRecords.TABLE_NAME, null, v);
		for (int i = 0; i < readings.length; i++) {
			ContentValues d = new ContentValues();
			d.put(HistoryRecordsDetails.COLUMN_NAME_TIMESTAMP, start + i * 60000L);
			d.put(HistoryRecordsDetails.COLUMN_NAME_TEMPERATURE, readings[i]);
			d.put(HistoryRecordsDetails.COLUMN_NAME_HISTORY_RECORDS_ID, id);
			db.insert(HistoryRecordsDetails.TABLE_NAME, null, d);
		}
		return id;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Starts the app and chooses History in the drawer. */
	private void openHistory() {
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		PreferenceHelper.getInstance().setTemperatureUnit(PreferenceHelper.TEMPERATURE_UNIT_FAHRENHEIT);
		shadowOf(act).clickMenuItem(android.R.id.home);
		idle();
		ExpandableListView drawer = act.findViewById(R.id.left_drawer);
		int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
		drawer.performItemClick(drawer.getChildAt(flat - drawer.getFirstVisiblePosition()), flat, 1);
		idle();
	}

	private <T extends View> T view(int id) {
		return act.findViewById(id);
	}

	private static String date(Calendar c) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
	}

	/** The dates whose grid cells show the marker. */
	private Set<String> marked() {
		GridView grid = view(R.id.gridview);
		Set<String> dates = new HashSet<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i).findViewById(R.id.date_icon).getVisibility() == View.VISIBLE) {
				dates.add(CalendarAdapter.dayString.get(grid.getFirstVisiblePosition() + i));
			}
		}
		return dates;
	}

	private void tapDay(String date) {
		GridView grid = view(R.id.gridview);
		int pos = CalendarAdapter.dayString.lastIndexOf(date);
		grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, pos);
		idle();
	}

	/** Each listed cook as "details|time". */
	private List<String> listed() {
		ListView list = view(R.id.hisoryListView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.detailsTextView)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.timeTextView)).getText());
		}
		return rows;
	}

	private void tapCook(int position) {
		ListView list = view(R.id.hisoryListView);
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void historyShowsMarkedDaysCooksChartMemoAndShares() throws Exception {
		long now = System.currentTimeMillis();
		Calendar today = Calendar.getInstance();
		Calendar other = Calendar.getInstance();
		other.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
		other.set(Calendar.HOUR_OF_DAY, 12);
		long beef = cook(now - 1, 0, 0, 2, 0, 0, 0, 0, 100, 120, 140, 160, 180, 200);
		long timer = cook(now, 2, 0, 0, 0, 0, 10, 30, 90, 95);
		cook(other.getTimeInMillis(), 1, 0, 0, 150, 0, 0, 0, 140);
		openHistory();

		String month = DateFormat.format("MMMM yyyy", today).toString();
		assertEquals(month, text(R.id.title));
		assertEquals(new HashSet<String>(Arrays.asList(date(today), date(other))), marked());
		assertEquals(Arrays.asList(app.getString(R.string.medium) + "|" + new SimpleDateFormat("HH:mm a").format(new Date(now - 1)),
				"10" + app.getString(R.string.minute_short) + " 30" + app.getString(R.string.second_short) + "|"
						+ new SimpleDateFormat("HH:mm a").format(new Date(now))), listed());

		tapDay(date(other));
		assertEquals(Collections.singletonList("150 " + app.getString(R.string.temperature_f) + "|" + new SimpleDateFormat("HH:mm a").format(other.getTime())), listed());
		// a cook with a single reading has no chart
		tapCook(0);
		assertEquals(View.INVISIBLE, view(R.id.historyChart).getVisibility());
		assertEquals(View.GONE, view(R.id.chartImageView).getVisibility());
		act.onBackPressed();
		idle();
		assertEquals(1, listed().size());

		view(R.id.previous).performClick();
		Calendar previous = (Calendar) today.clone();
		previous.add(Calendar.MONTH, -1);
		assertEquals(DateFormat.format("MMMM yyyy", previous).toString(), text(R.id.title));
		view(R.id.next).performClick();
		idle();
		assertEquals(month, text(R.id.title));

		tapDay(date(today));
		assertEquals(2, listed().size());
		tapCook(0);
		assertEquals(View.GONE, view(R.id.hisoryListView).getVisibility());
		assertEquals(new SimpleDateFormat("dd MMM yyyy HH:mm").format(new Date(now - 1)), text(R.id.selectedDateTextView));
		assertEquals(app.getString(R.string.medium), text(R.id.historyDetailsTextView));
		assertEquals("05" + app.getString(R.string.minute_short) + " 00" + app.getString(R.string.second_short),
				text(R.id.historyTimeTextView));
		ImageView chart = view(R.id.chartImageView);
		assertEquals(View.VISIBLE, chart.getVisibility());
		assertEquals(View.GONE, view(R.id.historyChart).getVisibility());
		assertTrue(((BitmapDrawable) chart.getDrawable()).getBitmap().getWidth() > 0);

		EditText memo = view(R.id.memoEditText);
		memo.requestFocus();
		memo.setText("juicy");
		memo.clearFocus();

		shadowOf(act).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		byte[] png = Files.readAllBytes(new File(image.getPath()).toPath());
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

		act.onBackPressed();
		idle();
		tapCook(1);
		assertEquals("", text(R.id.memoEditText));
		act.onBackPressed();
		idle();
		tapCook(0);
		assertEquals("juicy", text(R.id.memoEditText));
	}

	@Test
	public void gridPadsWholeWeeksFromSundayAndMarksDays() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		GregorianCalendar month = new GregorianCalendar(2015, Calendar.AUGUST, 10);
		CalendarAdapter grid = new CalendarAdapter(app, month);
		// August 2015 begins on a Saturday
		assertEquals(42, grid.getCount());
		assertEquals(Arrays.asList("2015-07-26", "2015-08-01", "2015-09-05"), Arrays.asList(
				CalendarAdapter.dayString.get(0), CalendarAdapter.dayString.get(6), CalendarAdapter.dayString.get(41)));
		for (int m = 0; m < 24; m++) {
			month.set(2026 + m / 12, m % 12, 1);
			grid.refreshDays();
			List<String> days = CalendarAdapter.dayString;
			String ym = f.format(month.getTime()).substring(0, 7);
			Calendar day = Calendar.getInstance();
			day.setTime(f.parse(days.get(0)));
			assertEquals(Calendar.SUNDAY, day.get(Calendar.DAY_OF_WEEK));
			assertEquals(0, days.size() % 7);
			assertTrue(days.get(6).compareTo(ym) > 0 && days.get(days.size() - 7).compareTo(ym + "-99") < 0);
			for (int p = 0; p < days.size(); p++) {
				assertEquals(f.format(day.getTime()), days.get(p));
				day.add(Calendar.DAY_OF_MONTH, 1);
				// the fragment's tap rule tells the neighbouring months' days by these bounds
				int d = Integer.parseInt(days.get(p).substring(8));
				int side = days.get(p).substring(0, 7).compareTo(ym);
				assertEquals(days.get(p), side < 0, d > 10 && p < 8);
				assertEquals(days.get(p), side > 0, d < 7 && p > 28);
			}
		}
		month.set(2026, Calendar.DECEMBER, 18);
		grid.refreshDays();
		grid.setItems(new ArrayList<String>(Arrays.asList("2026-12-03", "2026-12-03")));
		FrameLayout parent = new FrameLayout(app);
		View marked = grid.getView(4, null, parent);
		assertEquals("3", ((TextView) marked.findViewById(R.id.dateTextView)).getText().toString());
		assertEquals(View.VISIBLE, marked.findViewById(R.id.date_icon).getVisibility());
		assertEquals(View.INVISIBLE, grid.getView(5, null, parent).findViewById(R.id.date_icon).getVisibility());
	}

	@Test
	public void detailsTextFollowsMode() {
		long now = System.currentTimeMillis();
		for (int doneness = 0; doneness < 5; doneness++) {
			cook(now, 0, doneness, doneness, 0, 0, 0, 0);
		}
		cook(now, 1, 0, 0, 212, 0, 0, 0);
		cook(now, 2, 0, 0, 0, 1, 5, 30);
		cook(now, 2, 0, 0, 0, 0, 5, 30);
		openHistory();
		String time = "|" + new SimpleDateFormat("HH:mm a").format(new Date(now));
		String h = app.getString(R.string.hour_short), m = app.getString(R.string.minute_short);
		assertEquals(Arrays.asList(app.getString(R.string.rare) + time, app.getString(R.string.medium_rare) + time,
				app.getString(R.string.medium) + time, app.getString(R.string.medium_well) + time,
				app.getString(R.string.well_done) + time, "212 " + app.getString(R.string.temperature_f) + time,
				"1" + h + " 5" + m + time, "5" + m + " 30" + app.getString(R.string.second_short) + time), listed());
		try {
			PreferenceHelper.getInstance().setTemperatureUnit(PreferenceHelper.TEMPERATURE_UNIT_CELSIUS);
			tapDay(date(Calendar.getInstance()));
			assertEquals("100 " + app.getString(R.string.temperature_c) + time, listed().get(5));
		} finally {
			PreferenceHelper.getInstance().setTemperatureUnit(PreferenceHelper.TEMPERATURE_UNIT_FAHRENHEIT);
		}
	}
}
