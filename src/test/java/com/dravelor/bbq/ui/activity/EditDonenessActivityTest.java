/*
 * Checks the doneness editor, whose five rows from well done to rare show a meat's target
 * temperatures, with a plus or minus on any row moving every shown level by one degree. Tests open
 * the editor with a meat type packed in an "extras" bundle, read the rows through shown(), and
 * check stored values through PreferenceHelper, which fresh() resets before each test. donenessJob
 * also follows an edit through the running service to the stub thermometer.
 */
package com.dravelor.bbq.ui.activity;

import static com.dravelor.bbq.ui.activity.SettingsActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.*;

import com.dravelor.bbq.R;
import com.dravelor.bbq.ble.api.BbqtBluetoothLeService;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.stub.Thermometer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class EditDonenessActivityTest {
	PreferenceHelper prefs;

	@Before
	public void setUp() throws Exception {
		prefs = fresh();
	}

	/**
	 * Row ids in display order, well done first; shown() reads the rows in this order.
	 */
	static final int[] ROWS = {R.id.view_welldone, R.id.view_mediumwell, R.id.view_medium, R.id.view_mediumrare, R.id.view_rare};

	static EditDonenessActivity open(Intent i) {
		return Robolectric.buildActivity(EditDonenessActivity.class, i).setup().get();
	}

	static EditDonenessActivity open(int meat) {
		Bundle b = new Bundle();
		b.putInt("doneness_type", meat);
		// The meat type travels as "doneness_type" inside a Bundle stored under the "extras" key.
		return open(new Intent(app(), EditDonenessActivity.class).putExtra("extras", b));
	}

	/** The shown temperatures, "-" for a hidden level. */
	static String shown(EditDonenessActivity a) {
		String s = "";
		for (int id : ROWS) {
			TextView t = (TextView) a.findViewById(id).findViewById(R.id.temperature);
			// The trailing space is trimmed after the loop, so five visible levels give a string
			// like "170 160 145 140 135".
			s += (t.getVisibility() == View.VISIBLE ? t.getText() : "-") + " ";
		}
		return s.trim();
	}

	static void press(EditDonenessActivity a, int row, int button) {
		a.findViewById(row).findViewById(button).performClick();
	}

	@Test
	public void donenessJob() {
		Thermometer t = Thermometer.install(app());
		ServiceController<BbqtBluetoothLeService> svc = Robolectric.buildService(BbqtBluetoothLeService.class).create();
		prefs.setCustomDoneness(true);
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		row(s, 0).getButton().performClick(); // Pair
		idle(2);
		ListView list = list(s);
		// With custom doneness on, flat position 3 in the settings list is Beef.
		list.performItemClick(list.getChildAt(3), 3, 3); // Beef
		Intent beef = shadowOf(s).getNextStartedActivity();
		EditDonenessActivity e = open(beef);
		assertEquals("°F", text(e.getWindow().getDecorView(), R.id.temperatureUnitTextView));
		assertEquals("170 160 145 140 135", shown(e));
		// Three steps on the medium row raise all five levels by 3.
		for (int i = 0; i < 3; i++) press(e, R.id.view_medium, R.id.plus);
		assertEquals("173 163 148 143 138", shown(e));
		shadowOf(e).clickMenuItem(android.R.id.home);
		idle(1);
		// The thermometer holds the levels in reverse order, rare first: 138 up to 173 for meat
		// type 1.
		assertArrayEquals(new int[] {138, 143, 148, 163, 173}, t.heldDoneness(1));
		assertEquals("173 163 148 143 138", shown(open(beef)));
		svc.destroy();
	}

	@Test
	public void stepMovesAllLevelsOrNoneAtALimit() {
		// Well done at 212 and rare at 101 put both ends at their limits: a step that would push
		// any level above 212 or below 100 moves nothing.
		prefs.setDonenessTemperature(0, 0, 212);
		prefs.setDonenessTemperature(0, 4, 101);
		EditDonenessActivity a = open(0);
		press(a, R.id.view_rare, R.id.plus);
		assertEquals("212 160 145 140 101", shown(a));
		press(a, R.id.view_medium, R.id.minus);
		assertEquals("211 159 144 139 100", shown(a));
		press(a, R.id.view_welldone, R.id.minus);
		assertEquals("211 159 144 139 100", shown(a));
		assertEquals(100, prefs.getDonenessTemperature(0, 4));
	}

	@Test
	public void levelsTheMeatLacksAreHiddenAndKept() {
		EditDonenessActivity a = open(4);
		assertEquals("Chicken", a.getTitle().toString());
		assertEquals("180 - - - -", shown(a));
		assertEquals("Well done", text(a.findViewById(R.id.view_welldone), R.id.title));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.view_medium).findViewById(R.id.plus).getVisibility());
		press(a, R.id.view_welldone, R.id.plus);
		assertEquals("181 - - - -", shown(a));
		// Level 1, hidden for chicken, keeps its stored value while well done changes.
		assertEquals(32767, prefs.getDonenessTemperature(4, 1));
	}

	@Test
	public void celsiusStepsOneCelsiusDegree() {
		prefs.setTemperatureUnit("C");
		EditDonenessActivity a = open(0);
		// Celsius shows the stored Fahrenheit values converted and rounded, so 170 °F (76.7 °C)
		// shows as 77; one step to 78 °C is stored as 172, since 78 °C is 172.4 °F.
		assertEquals("77 71 63 60 57", shown(a));
		press(a, R.id.view_welldone, R.id.plus);
		assertEquals("78 72 64 61 58", shown(a));
		assertEquals(172, prefs.getDonenessTemperature(0, 0));
	}
}
