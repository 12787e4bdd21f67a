/*
 * Drives channel editing under Robolectric. start brings MainActivity up, with the Bluetooth
 * service and a connected Thermometer when one is given. page picks a channel tab on home, opens
 * Edit and switches EditChannelActivity to a mode tab. save presses Up and hands the result back
 * to MainActivity so home redraws. The static service and home controllers are shared by the
 * helpers and tearDown, which destroys the service after each test. Assertions read back both the
 * home channel's text and the values the Thermometer recorded.
 */
package com.dravelor.bbq.ui.fragment;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dravelor.bbq.R;
import com.dravelor.bbq.ble.api.BbqtBluetoothLeService;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.stub.Thermometer;
import com.dravelor.bbq.ui.activity.EditChannelActivity;
import com.dravelor.bbq.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class EditChannelTest {
	static ServiceController<BbqtBluetoothLeService> service;
	static ActivityController<MainActivity> home;

	/** Fresh preferences (°F). */
	static PreferenceHelper fresh() throws Exception {
		// Nulls the private static mUserPrefs by reflection before initialize, so preferences from
		// an earlier test are not reused; set(null, null) works only because the field is static.
		Field f = PreferenceHelper.class.getDeclaredField("mUserPrefs");
		f.setAccessible(true);
		f.set(null, null);
		PreferenceHelper.initialize(RuntimeEnvironment.getApplication());
		return PreferenceHelper.getInstance();
	}

	/** Home up and, with t, the thermometer connected. */
	static MainActivity start(Thermometer t) throws Exception {
		// An empty address means no paired device; with a thermometer the default address is
		// stored before setup, so it is in place when MainActivity is created.
		fresh().setDeviceAddress(t == null ? "" : Thermometer.DEFAULT_ADDRESS);
		home = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = home.get();
		// The service is created only when a thermometer is given, and tearDown destroys it;
		// idling the main looper afterwards runs the work posted so far before the test continues.
		if (t != null) service = Robolectric.buildService(BbqtBluetoothLeService.class).create();
		ShadowLooper.idleMainLooper();
		return main;
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		service = null;
	}

	static HomeFragment home(MainActivity main) {
		return (HomeFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Clicks child i of the indicator's first child, that is tab i of the tab strip, then idles so
	 * the page change is processed.
	 */
	static void tab(Activity a, int i) {
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(i).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Home's Edit on channel ch, then the tab of mode. */
	static ActivityController<EditChannelActivity> page(MainActivity main, int ch, int mode) {
		// Channel tabs are zero based: page(main, 1, ...) edits the second channel, which the
		// Thermometer calls channel 2.
		tab(main, ch);
		main.onMenuItemSelected(0, shadowOf(main).getOptionsMenu().findItem(R.id.action_edit));
		// Edit is started for a result, which Robolectric only records; its Intent is taken from
		// the shadow to build EditChannelActivity by hand.
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		var c = Robolectric.buildActivity(EditChannelActivity.class, i).setup();
		tab(c.get(), mode);
		return c;
	}

	static void save(MainActivity main, ActivityController<EditChannelActivity> c) {
		// Up is the save path here; receiveResult delivers the result code and intent to
		// MainActivity, matched by the original request intent.
		shadowOf(c.get()).clickMenuItem(android.R.id.home);
		shadowOf(main).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		// The edit activity is torn down before idling, so work posted during its teardown runs
		// before the next assertion.
		c.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
	}

	/** The text that channel ch shows in view id ("" while it is hidden). */
	static String text(MainActivity main, int ch, int id) {
		// mChannelFragments is indexed like the tabs; a hidden view yields "", so an absent value
		// compares equal to the empty string.
		TextView v = home(main).mChannelFragments.get(ch).getView().findViewById(id);
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
	}

	static void pick(ActivityController<EditChannelActivity> c, int... idValue) {
		// Arguments come as id, value pairs: pick(c, R.id.minNumberPicker, 2,
		// R.id.secNumberPicker, 30) sets 2 minutes and 30 seconds.
		for (int i = 0; i < idValue.length; i += 2) ((NumberPicker) v(c, idValue[i])).setValue(idValue[i + 1]);
	}

	static View v(ActivityController<EditChannelActivity> c, int id) {
		return c.get().findViewById(id);
	}

	@Test
	public void editsChannelTwoFromHome() throws Exception {
		Thermometer t = Thermometer.install(RuntimeEnvironment.getApplication());
		MainActivity main = start(t);
		Thermometer.Channel ch2 = t.channel(2);

		// Mode tab 1 is the target temperature page, 2 the timer and 0 the meat and doneness page,
		// as the assertions after each save show.
		var c = page(main, 1, 1);
		digits(c, "165");
		save(main, c);
		assertEquals("165 °F", text(main, 1, R.id.upperTextView));
		assertEquals(165, ch2.target);

		c = page(main, 1, 2);
		pick(c, R.id.minNumberPicker, 2, R.id.secNumberPicker, 30);
		save(main, c);
		assertEquals("02m  30s", text(main, 1, R.id.upperTextView));
		// 2m 30s is checked as 150 seconds in total across the Thermometer's reload fields.
		assertEquals(2 * 60 + 30, ch2.reloadMinute * 60 + ch2.reloadSecond);

		c = page(main, 1, 0);
		v(c, R.id.porkLinearLayout).performClick();
		// Pork leaves Rare disabled, matching the first digit of pork's "01101" in
		// donenessButtonsFollowMeatAndCustomSetting.
		assertFalse(v(c, R.id.rareButton).isEnabled());
		v(c, R.id.mediumButton).performClick();
		save(main, c);
		assertEquals("Medium", text(main, 1, R.id.upperTextView));
		assertEquals(4, ch2.meatType);
		assertEquals(3, ch2.doneness);

		c = page(main, 1, 0);
		ShadowLooper.idleMainLooper(1, SECONDS);
		// A meat type change made on the device while the page is open must select the chicken
		// row; the idles around it give the page time to pick it up.
		t.setMeatTypeOnDevice(2, 5);
		ShadowLooper.idleMainLooper(1, SECONDS);
		assertTrue(v(c, R.id.chickenLinearLayout).isSelected());
	}

	@Test
	public void pagesFollowOnlyTheirOwnChannelAndOkSaves() throws Exception {
		Thermometer t = Thermometer.install(RuntimeEnvironment.getApplication());
		MainActivity main = start(t);
		var c = page(main, 0, 2);
		// Channel tab 0 is the Thermometer's channel 1, so reload time 1h 2m 3s set on channel 2
		// must leave all three pickers at 0.
		t.setReloadTimeOnDevice(2, 1, 2, 3);
		ShadowLooper.idleMainLooper(2, SECONDS);
		for (int id : new int[] { R.id.hrNumberPicker, R.id.minNumberPicker, R.id.secNumberPicker })
			assertEquals(0, ((NumberPicker) v(c, id)).getValue());
		// no target stored yet: the app's default
		tab(c.get(), 1);
		assertEquals("100", digits(c));
		// A target of 222 on channel 2 must not reach this page; 187 on channel 1 must.
		t.setTargetOnDevice(2, 222);
		ShadowLooper.idleMainLooper(2, SECONDS);
		assertEquals("100", digits(c));
		t.setTargetOnDevice(1, 187);
		ShadowLooper.idleMainLooper(2, SECONDS);
		assertEquals("187", digits(c));

		// Saves through the menu item instead of Up and leaves the controller alive; the result
		// still reaches home through receiveResult.
		c.get().onMenuItemSelected(0, shadowOf(c.get()).getOptionsMenu().findItem(R.id.action_save));
		shadowOf(main).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals("187 °F", text(main, 0, R.id.upperTextView));
	}

	/**
	 * Builds the edit page directly, without home, for channel position 0 and the given mode.
	 */
	static ActivityController<EditChannelActivity> open(int mode) {
		return Robolectric.buildActivity(EditChannelActivity.class, new Intent().putExtra("child_position", 0)
				.putExtra("mode", mode)).setup();
	}

	@Test
	public void donenessButtonsFollowMeatAndCustomSetting() throws Exception {
		PreferenceHelper p = fresh();
		var c = open(0);
		int[] rows = { R.id.porkLinearLayout, R.id.chickenLinearLayout, R.id.beefLinearLayout };
		int[] buttons = { R.id.rareButton, R.id.mediumRareButton, R.id.mediumButton, R.id.mediumWellButton,
				R.id.wellDoneButton };
		// rare .. well done enabled, for pork, chicken, beef; without and with custom doneness
		String[][] enabled = { { "01101", "00001", "11101" }, { "01111", "00001", "11111" } };
		// Each string holds one digit per button in buttons order: pork's "01101" without custom
		// doneness means medium rare, medium and well done are enabled.
		for (int custom = 0; custom < 2; custom++) {
			// The setting is changed on the page that is already open, so the buttons must be
			// recomputed on each meat click.
			p.setCustomDoneness(custom == 1);
			for (int m = 0; m < rows.length; m++) {
				v(c, rows[m]).performClick();
				String seen = "";
				for (int b : buttons) seen += v(c, b).isEnabled() ? "1" : "0";
				assertEquals(enabled[custom][m], seen);
				// After every meat click, Well done is the selected button in both settings.
				assertTrue(v(c, R.id.wellDoneButton).isSelected());
			}
		}
	}

	/**
	 * Hundreds, tens and ones pickers, in the order digits reads and writes them.
	 */
	static final int[] DIGITS = { R.id.hundredthDigitNumberPicker, R.id.tenthDigitNumberPicker, R.id.singleDigitNumberPicker };

	/** The temperature pickers' digits; set first to digits, if given. */
	static String digits(ActivityController<EditChannelActivity> c, String... set) {
		String d = "";
		for (int i = 0; i < 3; i++) {
			NumberPicker p = (NumberPicker) v(c, DIGITS[i]);
			// charAt(i) - '0' turns a character into its digit: "165" sets 1, 6 and 5, so the
			// string needs three digits.
			if (set.length > 0) p.setValue(set[0].charAt(i) - '0');
			d += p.getValue();
		}
		return d;
	}

	@Test
	public void temperaturePickersSplitDigitsAndStoreFahrenheit() throws Exception {
		PreferenceHelper p = fresh();
		// Targets are stored in Fahrenheit whatever unit is shown.
		p.setTargetTemperature(0, 165);
		var c = open(1);
		assertEquals("165", digits(c));

		p.setTemperatureUnit(PreferenceHelper.TEMPERATURE_UNIT_CELSIUS);
		c = open(1);
		// 165 °F is 73.9 °C, shown rounded as 074.
		assertEquals("074", digits(c));
		assertEquals("°C", ((TextView) v(c, R.id.temperatureUnitTextView)).getText());
		digits(c, "050");
		shadowOf(c.get()).clickMenuItem(android.R.id.home);
		// 050 entered in Celsius is stored as 122 °F (50 × 9 / 5 + 32).
		assertEquals(122, p.getTargetTemperature(0));

		p.setTargetTemperature(0, 41);
		// 41 °F is exactly 5 °C, shown as 005 with leading zeros.
		assertEquals("005", digits(open(1)));

		// turned: the page shown is the one that saves
		c = open(1).recreate();
		assertEquals("005", digits(c));
		digits(c, "060");
		shadowOf(c.get()).clickMenuItem(R.id.action_save);
		// 60 °C is stored as 140 °F, and the result carries the mode of the page that saved, 1 for
		// temperature.
		assertEquals(140, p.getTargetTemperature(0));
		assertEquals(1, shadowOf(c.get()).getResultIntent().getIntExtra("mode", -1));
	}
}
