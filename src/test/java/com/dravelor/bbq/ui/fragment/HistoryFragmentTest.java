/*
 * Checks the history screen end to end. Cooks are either written by cook straight into the
 * historys and historys_details tables through HistoryDbHelper, or recorded by the Bluetooth
 * service from the Thermometer. openHistory then starts MainActivity and picks History in the
 * drawer. Helpers read the calendar grid's marked dates, tap days and cooks, and render each list
 * row through the adapter as "details|time". The tests cover day markers, per-mode details text,
 * the chart bitmap and when it is absent, memos, sharing, month arrows, time zones and
 * CalendarAdapter's week padding.
 */
package com.dravelor.bbq.ui.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.*;

import com.dravelor.bbq.R;
import com.dravelor.bbq.ble.api.BbqtBluetoothLeService;
import com.dravelor.bbq.database.HistoryDbHelper;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.ui.activity.MainActivity;
import com.dravelor.bbq.stub.Thermometer;
import com.dravelor.bbq.ui.view.CalendarAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;

/**
 * Native graphics give the chart bitmap real pixels, which the time zone test scans for the line
 * colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryFragmentTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private MainActivity act;

	/** A historys row and one historys_details row a minute per reading, as the service writes them. */
	private void cook(long start, int mode, int meat, int doneness, int temp, int h, int m, int s, int... readings) {
		// Every cook goes on channel 1 with an empty memo; readings are one minute apart from
		// start, so three readings span two minutes, and a call without readings writes only the
		// historys row.
		SQLiteDatabase db = new HistoryDbHelper(app).getWritableDatabase();
		String[] columns = { "mode", "channel", "target_meat_type", "target_doneness", "target_temperature",
				"target_hour", "target_minute", "target_second" };
		int[] values = { mode, 1, meat, doneness, temp, h, m, s };
		ContentValues v = new ContentValues();
		for (int i = 0; i < columns.length; i++) {
			v.put(columns[i], values[i]);
		}
		v.put("start_time", start);
		v.put("memo", "");
		long id = db.insert("historys", null, v);
		for (int i = 0; i < readings.length; i++) {
			ContentValues d = new ContentValues();
			// The long literal keeps i * 60000 in long arithmetic before it is added to start.
			d.put("timeStamp", start + i * 60000L);
			d.put("temperature", readings[i]);
			d.put("historys_id", id);
			db.insert("historys_details", null, d);
		}
	}

	private static void idle() {
		// Runs main-looper tasks due within the next 100 ms, letting drawer, grid and list clicks
		// take effect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Starts the app and chooses History in the drawer. */
	private void openHistory() {
		// The activity is built once per test; a test that already started it for the service
		// reuses it.
		if (act == null) {
			act = Robolectric.buildActivity(MainActivity.class).setup().get();
		}
		// Fahrenheit is forced on each call so the expected °F strings hold even if a test
		// switched units.
		PreferenceHelper.getInstance().setTemperatureUnit(PreferenceHelper.TEMPERATURE_UNIT_FAHRENHEIT);
		shadowOf(act).clickMenuItem(android.R.id.home);
		idle();
		ExpandableListView drawer = act.findViewById(R.id.left_drawer);
		int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
		// getChildAt counts only laid-out rows, so the flat position of group 1 is shifted by the
		// first visible position to find its view.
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
				// CalendarAdapter.dayString is static and lists every grid cell's date; a child
				// index plus the first visible position gives its place in that list.
				dates.add(CalendarAdapter.dayString.get(grid.getFirstVisiblePosition() + i));
			}
		}
		return dates;
	}

	private void tapDay(String date) {
		GridView grid = view(R.id.gridview);
		// The date's index in dayString is the cell position, turned into a child index the same
		// way as in marked().
		int pos = CalendarAdapter.dayString.lastIndexOf(date);
		grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, pos);
		idle();
	}

	/** Each listed cook as "details|time". */
	private List<String> listed() {
		ListView list = view(R.id.hisoryListView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built from the adapter, not from the list's children, so rows off screen
			// are listed too.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.detailsTextView)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.timeTextView)).getText());
		}
		return rows;
	}

	private void tapCook(int position) {
		ListView list = view(R.id.hisoryListView);
		// getChildAt(position) takes the list as unscrolled, so the position equals the child
		// index.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	private String s(int id) {
		return app.getString(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void historyShowsMarkedDaysCooksChartMemoAndShares() throws Exception {
		Calendar today = Calendar.getInstance();
		Calendar other = Calendar.getInstance();
		// The other day is the 1st of this month, or the 2nd when today is the 1st, at noon, so it
		// is always a different day of the same month.
		other.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
		other.set(Calendar.HOUR_OF_DAY, 12);
		// A temperature cook with a 200 target and a single reading of 140.
		cook(other.getTimeInMillis(), 1, 0, 0, 200, 0, 0, 0, 140);
		// two cooks started on the paired thermometer and recorded by the app's service
		Thermometer thermometer = Thermometer.install(app);
		PreferenceHelper.initialize(app);
		PreferenceHelper.getInstance().setDeviceAddress(Thermometer.DEFAULT_ADDRESS);
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServiceController<BbqtBluetoothLeService> service = Robolectric.buildService(BbqtBluetoothLeService.class).create();
		try {
			idle();
			thermometer.setDonenessOnDevice(1, 3);
			thermometer.startOnDevice(1, 1);
			// 65 seconds gives the first cook more than a minute and so a chart; the second runs
			// about 3 seconds and ends with one reading.
			ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
			thermometer.stopOnDevice(1);
			thermometer.setTargetOnDevice(2, 150);
			thermometer.startOnDevice(2, 2);
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			thermometer.stopOnDevice(2);
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		} finally {
			// Destroying the service and clearing the address in finally keeps later tests
			// unpaired even when a step fails.
			service.destroy();
			PreferenceHelper.getInstance().setDeviceAddress("");
		}
		openHistory();

		String month = DateFormat.format("MMMM yyyy", today).toString();
		assertEquals(month, text(R.id.title));
		assertEquals(new HashSet<String>(Arrays.asList(date(today), date(other))), marked());
		// Matches a row's time part: the pipe, hh:mm and an AM or PM word.
		String at = "\\|\\d\\d:\\d\\d \\w+";
		List<String> cooks = listed();
		assertEquals(2, cooks.size());
		// Both service cooks are today's; the first shows its doneness as Medium, the second its
		// 150 °F target.
		assertTrue(cooks.get(0), cooks.get(0).matches(s(R.string.medium) + at));
		assertTrue(cooks.get(1), cooks.get(1).matches("150 " + s(R.string.temperature_f) + at));

		tapDay(date(other));
		// The other day's cook is listed with its start time in 12-hour form.
		assertEquals(Collections.singletonList("200 " + s(R.string.temperature_f) + "|" + new SimpleDateFormat("hh:mm a").format(other.getTime())), listed());
		// a cook with a single reading has no chart
		tapCook(0);
		// With a single reading neither the chart view nor the chart image is shown.
		assertEquals(View.INVISIBLE, view(R.id.historyChart).getVisibility());
		assertEquals(View.GONE, view(R.id.chartImageView).getVisibility());
		act.onBackPressed();
		idle();
		assertEquals(1, listed().size());

		// The arrows move one month back and then forward to the current month again.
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
		// Opening a cook hides the list and shows its date, doneness and a duration under a minute
		// as 00m and two-digit seconds.
		assertEquals(View.GONE, view(R.id.hisoryListView).getVisibility());
		assertTrue(text(R.id.selectedDateTextView).startsWith(new SimpleDateFormat("dd MMM yyyy").format(today.getTime())));
		assertEquals(s(R.string.medium), text(R.id.historyDetailsTextView));
		assertTrue(text(R.id.historyTimeTextView).matches("00" + s(R.string.minute_short) + " \\d\\d"
				+ s(R.string.second_short)));
		// A cook with two readings is drawn into a bitmap on the image view, while the chart view
		// stays gone.
		ImageView chart = view(R.id.chartImageView);
		assertEquals(View.VISIBLE, chart.getVisibility());
		assertEquals(View.GONE, view(R.id.historyChart).getVisibility());
		assertTrue(((BitmapDrawable) chart.getDrawable()).getBitmap().getWidth() > 0);

		// The memo is typed with focus and then loses it; reopening the cook later shows the text
		// was kept.
		EditText memo = view(R.id.memoEditText);
		memo.requestFocus();
		memo.setText("juicy");
		memo.clearFocus();

		// Share opens a chooser whose wrapped intent streams a file; bytes 1 to 3 of any PNG file
		// are the ASCII letters PNG.
		shadowOf(act).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		byte[] png = Files.readAllBytes(new File(image.getPath()).toPath());
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

		act.onBackPressed();
		idle();
		// Position 1 is the 3-second cook from channel 2.
		tapCook(1);
		// a cook shorter than a minute has one reading and no chart
		assertEquals(View.GONE, view(R.id.chartImageView).getVisibility());
		// Its memo is empty while position 0 still reads juicy, so each memo stays with its own
		// cook.
		assertEquals("", text(R.id.memoEditText));
		act.onBackPressed();
		idle();
		tapCook(0);
		assertEquals("juicy", text(R.id.memoEditText));
	}

	@Test
	public void listsTheLocalDayWithTwelveHourTimesAndChartsEveryReading() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// At GMT+14:00 local midnight is far from UTC midnight, so grouping cooks by UTC date
		// would put them on the wrong day.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
		try {
			Calendar midnight = Calendar.getInstance();
			midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			// Starts a minute before local midnight, so it belongs to yesterday and must not be
			// listed today.
			cook(midnight.getTimeInMillis() - 60000, 1, 0, 0, 150, 0, 0, 0);
			int[] readings = new int[21];
			for (int i = 0; i < readings.length; i++) {
				// 21 readings from 72 up to 112 in steps of 2, one per minute.
				readings[i] = 72 + 2 * i;
			}
			cook(midnight.getTimeInMillis() + 60000, 1, 0, 0, 160, 0, 0, 0, readings);
			openHistory();
			// The cook starting one minute after midnight is listed at 12:01 AM.
			List<String> today = Collections.singletonList("160 " + s(R.string.temperature_f) + "|12:01 AM");
			assertEquals(today, listed());
			tapCook(0);
			// the line climbs to the last reading, in the plot's top part
			Bitmap chart = ((BitmapDrawable) ((ImageView) view(R.id.chartImageView)).getDrawable()).getBitmap();
			int orange = app.getResources().getColor(R.color.orange), top = chart.getHeight();
			// Finds the highest orange pixel: top shrinks to the smallest y in any column holding
			// the line colour.
			for (int x = 0; x < chart.getWidth(); x++)
				for (int y = 0; y < top; y++)
					if (chart.getPixel(x, y) == orange) top = y;
			// The last reading is the highest, so the line must reach the top quarter of the
			// bitmap.
			assertTrue(top < chart.getHeight() / 4);
			act.onBackPressed();
			idle();
			assertEquals(today, listed());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void monthArrowsFromA31stMoveOneMonth() {
		openHistory();
		// mMonth is read by reflection from the fragment in content_frame and set directly, so the
		// arrows start from a chosen day.
		GregorianCalendar month = ReflectionHelpers.getField(act.getFragmentManager().findFragmentById(R.id.content_frame), "mMonth");
		// From 31 January one month on must show February, not March as an overflowing day would
		// give.
		month.set(2027, Calendar.JANUARY, 31);
		view(R.id.next).performClick();
		assertEquals("February 2027", text(R.id.title));
		month.set(2027, Calendar.MARCH, 31);
		view(R.id.previous).performClick();
		assertEquals("February 2027", text(R.id.title));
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
		// Covers every month of 2026 and 2027: m / 12 picks the year and m % 12 the month.
		for (int m = 0; m < 24; m++) {
			month.set(2026 + m / 12, m % 12, 1);
			grid.refreshDays();
			List<String> days = CalendarAdapter.dayString;
			String ym = f.format(month.getTime()).substring(0, 7);
			Calendar day = Calendar.getInstance();
			day.setTime(f.parse(days.get(0)));
			assertEquals(Calendar.SUNDAY, day.get(Calendar.DAY_OF_WEEK));
			assertEquals(0, days.size() % 7);
			// The first week ends in this month or later and the last week starts in this month or
			// earlier; ym + "-99" sorts after any day of the month.
			assertTrue(days.get(6).compareTo(ym) > 0 && days.get(days.size() - 7).compareTo(ym + "-99") < 0);
			for (int p = 0; p < days.size(); p++) {
				assertEquals(f.format(day.getTime()), days.get(p));
				day.add(Calendar.DAY_OF_MONTH, 1);
				// the fragment's tap rule tells the neighbouring months' days by these bounds
				int d = Integer.parseInt(days.get(p).substring(8));
				int side = days.get(p).substring(0, 7).compareTo(ym);
				// Previous-month days appear only before position 8 with a day above 10;
				// next-month days only after position 28 with a day below 7.
				assertEquals(days.get(p), side < 0, d > 10 && p < 8);
				assertEquals(days.get(p), side > 0, d < 7 && p > 28);
			}
		}
		month.set(2026, Calendar.DECEMBER, 18);
		grid.refreshDays();
		// December 2026 starts on a Tuesday, so cell 4 is the 3rd and carries the marker, while
		// cell 5, the 4th, does not.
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
		// Mode 0 cooks with doneness 0 to 4 list as Rare through Well done in that order.
		for (int doneness = 0; doneness < 5; doneness++) {
			cook(now, 0, doneness, doneness, 0, 0, 0, 0);
		}
		cook(now, 1, 0, 0, 212, 0, 0, 0);
		// Timer cooks: 1h 5m 30s lists as 1h 5m, and 0h 5m 30s as 5m 30s.
		cook(now, 2, 0, 0, 0, 1, 5, 30);
		cook(now, 2, 0, 0, 0, 0, 5, 30);
		openHistory();
		String time = "|" + new SimpleDateFormat("hh:mm a").format(new Date(now));
		String h = s(R.string.hour_short), m = s(R.string.minute_short);
		assertEquals(Arrays.asList(s(R.string.rare) + time, s(R.string.medium_rare) + time,
				s(R.string.medium) + time, s(R.string.medium_well) + time,
				s(R.string.well_done) + time, "212 " + s(R.string.temperature_f) + time,
				"1" + h + " 5" + m + time, "5" + m + " 30" + s(R.string.second_short) + time), listed());
		try {
			PreferenceHelper.getInstance().setTemperatureUnit(PreferenceHelper.TEMPERATURE_UNIT_CELSIUS);
			tapDay(date(Calendar.getInstance()));
			// The stored 212 °F lists as 100 °C after the unit change; tapping today reloads the
			// list.
			assertEquals("100 " + s(R.string.temperature_c) + time, listed().get(5));
		} finally {
			PreferenceHelper.getInstance().setTemperatureUnit(PreferenceHelper.TEMPERATURE_UNIT_FAHRENHEIT);
		}
	}
}
