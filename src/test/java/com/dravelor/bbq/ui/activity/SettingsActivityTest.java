/*
 * Exercises the settings screen: the pairing row's states, the unit toggle, switching doneness
 * between default and custom levels, and the sectioned adapter behind the list. Its static helpers
 * are shared with other test classes: fresh() resets the PreferenceHelper singleton and the
 * service's connected flag, list() lays the list out so every row has a child view, and row(),
 * text() and icon() read those rows. settingsJob runs the whole flow against the stub thermometer
 * and the real service, counting the doneness commands sent to it.
 */
package com.dravelor.bbq.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.dravelor.bbq.R;
import com.dravelor.bbq.ble.api.BbqtBluetoothLeService;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.stub.Thermometer;
import com.dravelor.bbq.ui.adapter.SectionSettingAdapter;
import com.dravelor.bbq.ui.bean.SettingBoolean;
import com.dravelor.bbq.ui.bean.SettingData;
import com.dravelor.bbq.ui.view.SettingItemView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	PreferenceHelper prefs;

	@Before
	public void setUp() throws Exception {
		prefs = fresh();
	}

	/** PreferenceHelper keeps the first test's preferences in a static: start each test afresh. */
	static PreferenceHelper fresh() throws Exception {
		// Clearing the static by reflection makes initialize() build a new instance; the connected
		// flag is static too and is reset so no test inherits a connection.
		Field f = PreferenceHelper.class.getDeclaredField("mUserPrefs");
		f.setAccessible(true);
		f.set(null, null);
		PreferenceHelper.initialize(app());
		BbqtBluetoothLeService.mIsConnected = false;
		return PreferenceHelper.getInstance();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	/** The settings list, laid out tall enough to hold every row. */
	static ListView list(android.app.Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) a.findViewById(R.id.lsSetting);
		// A ListView creates child views only for rows that fit its laid-out height, so an exact
		// 480x4000 layout lets getChildAt reach every row, up to the 12 of the custom list.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	static SettingItemView row(android.app.Activity a, int position) {
		// The list is laid out again on each call, so callers fetch the row anew after any change
		// that rebuilds it, as settingsJob does after pairing.
		return (SettingItemView) list(a).getChildAt(position).findViewById(R.id.settingItemView);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int icon(View r) {
		// Returns the drawable resource the icon was created from, which tells the Bluetooth on
		// and off icons apart.
		return shadowOf(((ImageView) r.findViewById(R.id.connectedImageView)).getDrawable()).getCreatedFromResId();
	}

	/** Doneness commands written to the thermometer (clear or set). */
	static long donenessWrites(Thermometer t) {
		// Counts every clear or set doneness write the stub has received, so a test compares
		// counts taken before and after an action.
		return t.writes().stream().filter(w -> w[0] == BbqtBluetoothLeService.COMMAND_CLEAR_CUSTOM_DONENESS
				|| w[0] == BbqtBluetoothLeService.COMMAND_SET_CUSTOM_DONENESS).count();
	}

	@Test
	public void settingsJob() {
		Thermometer t = Thermometer.install(app());
		ServiceController<BbqtBluetoothLeService> svc = Robolectric.buildService(BbqtBluetoothLeService.class).create();
		org.robolectric.android.controller.ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity m = home.get();
		shadowOf(m).getOptionsMenu().performIdentifierAction(R.id.action_settings, 0);
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		SettingItemView r = row(a, 0);
		// Pair shows the searching view at once; two seconds of idle time let pairing with the
		// stub finish.
		r.getButton().performClick();
		assertEquals(View.VISIBLE, r.getSearchingView().getVisibility());
		idle(2);
		r = row(a, 0);
		assertEquals(Thermometer.DEFAULT_ADDRESS, text(r, R.id.serial_number));
		assertEquals(R.drawable.settings_bluetooth_on, icon(r));
		assertEquals("Unpair", r.getButton().getText().toString());
		assertEquals("1.0 build 9", row(a, 3).getValueTextView().getText().toString());

		// The toggle starts on Fahrenheit, so this click switches to Celsius, which Home shows
		// after its pause and resume below.
		row(a, 1).getToggleButton().performClick();
		r = row(a, 2);
		idle(1);
		long sent = donenessWrites(t);
		r.getButton().performClick(); // Customize
		ListView list = list(a);
		idle(1);
		// Turning custom levels on writes nothing to the thermometer, so the count is unchanged.
		assertEquals(sent, donenessWrites(t));
		home.pause().resume();
		assertEquals("°C", text(m.getWindow().getDecorView(), R.id.temperatureUnitTextView));
		// With custom levels on, the list grows from 4 rows to 12, and position 6 opens the Pork
		// editor.
		assertEquals(12, list.getCount());
		list.performItemClick(list.getChildAt(6), 6, 6);
		EditDonenessActivity e = Robolectric.buildActivity(EditDonenessActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("Pork", e.getTitle().toString());
		assertEquals("°C", text(e.getWindow().getDecorView(), R.id.temperatureUnitTextView));

		row(a, 2).getButton().performClick(); // Default
		// Going back to default levels shrinks the list to its 4 rows again.
		assertEquals(4, list(a).getCount());
		idle(1);
		assertTrue(donenessWrites(t) > sent); // ACTION_ID 8 reached the thermometer
		row(a, 1).getToggleButton().performClick();
		assertTrue(prefs.isFahrenheitUnit());

		row(a, 0).getButton().performClick(); // Unpair
		idle(1);
		assertEquals(View.GONE, row(a, 0).getConnectedView().getVisibility());
		assertNull(t.connectedAddress());
		svc.destroy();
	}

	@Test
	public void flatPositionMapsToSectionsAndHeaders() {
		prefs.setCustomDoneness(true);
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = list(a);
		SectionSettingAdapter adapter = (SectionSettingAdapter) list.getAdapter();
		// The 12 rows map to sections 0 to 3, with section 2 holding nine rows (positions 2 to
		// 10); position 12 lies past the end and gives -1.
		int[] sections = {0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, -1};
		for (int p = 0; p < sections.length; p++) {
			assertEquals("position " + p, sections[p], adapter.getSectionForPosition(p));
		}
		// Section numbers are clamped: -1 gives the first position and 9, past the last section,
		// gives 11, where section 3 starts.
		assertEquals(11, adapter.getPositionForSection(3));
		assertEquals(0, adapter.getPositionForSection(-1));
		assertEquals(11, adapter.getPositionForSection(9));
		assertNull(adapter.getItem(12));
		assertEquals("Pork", adapter.getItem(6).name);
		for (int p = 0; p < 12; p++) {
			// A header shows only on the first row of each section.
			boolean first = p == 0 || p == 1 || p == 2 || p == 11;
			assertEquals("header at " + p, first ? View.VISIBLE : View.GONE,
					list.getChildAt(p).findViewById(R.id.header_layout).getVisibility());
		}
		assertEquals("Doneness levels", text(list.getChildAt(2), R.id.header));
		assertTrue(((SettingBoolean) adapter.getItem(2)).booleanValue);

		// the first page of rows holds what there is: four settings without custom levels
		prefs.setCustomDoneness(false);
		SettingData.initAllData(a);
		// getRows(1) pairs a flag with the rows; with custom levels off the flag is false and four
		// rows remain.
		assertEquals(4, SettingData.getRows(1).second.size());
		assertFalse(SettingData.getRows(1).first);
	}

	@Test
	public void pairingRowShowsItsThreeStates() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingItemView r = row(a, 0);
		assertEquals(View.GONE, r.getConnectedView().getVisibility());
		assertEquals(View.GONE, r.getSearchingView().getVisibility());
		assertEquals("Pair", r.getButton().getText().toString());

		prefs.setDeviceAddress("AA:BB:CC:DD:EE:FF");
		// ACTION_ID 13 on this action refreshes the pairing row from the stored address and the
		// connected flag; the row is fetched again after each broadcast.
		a.sendBroadcast(new Intent("com.dravelor.bbq.ui").putExtra("ACTION_ID", 13));
		r = row(a, 0);
		assertEquals(View.VISIBLE, r.getConnectedView().getVisibility());
		assertEquals("AA:BB:CC:DD:EE:FF", text(r, R.id.serial_number));
		assertEquals(R.drawable.settings_bluetooth_off, icon(r));
		assertEquals("Unpair", r.getButton().getText().toString());

		// Setting the static flag by hand is enough to show the connected icon; no thermometer is
		// installed in this test.
		BbqtBluetoothLeService.mIsConnected = true;
		a.sendBroadcast(new Intent("com.dravelor.bbq.ui").putExtra("ACTION_ID", 13));
		r = row(a, 0);
		assertEquals(R.drawable.settings_bluetooth_on, icon(r));
		// Broadcasts are cleared first so that get(0) is the first one the Unpair click sends,
		// expected with ACTION_ID 2.
		shadowOf(app()).clearBroadcastIntents();
		r.getButton().performClick();
		assertEquals(View.GONE, r.getConnectedView().getVisibility());
		assertEquals("", prefs.getDeviceAddress());
		assertFalse(BbqtBluetoothLeService.mIsConnected);
		assertEquals(2, shadowOf(app()).getBroadcastIntents().get(0).getIntExtra("ACTION_ID", -1));
	}

	@Test
	public void unitToggleShowsTheStoredUnitAndStoresFahrenheitWhenOn() {
		prefs.setTemperatureUnit("C");
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// A stored "C" leaves the toggle unchecked, and checked stands for Fahrenheit.
		assertFalse(row(a, 1).getToggleButton().isChecked());
		assertEquals("C", prefs.getTemperatureUnit());
		row(a, 1).getToggleButton().performClick();
		assertTrue(prefs.isFahrenheitUnit());
		assertTrue(row(a, 1).getToggleButton().isChecked());
	}
}
