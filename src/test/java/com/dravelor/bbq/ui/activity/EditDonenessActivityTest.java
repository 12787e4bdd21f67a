package com.dravelor.bbq.ui.activity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dravelor.bbq.R;
import com.dravelor.bbq.helper.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class EditDonenessActivityTest {
	static final int[] ROWS = {R.id.view_welldone, R.id.view_mediumwell, R.id.view_medium, R.id.view_mediumrare, R.id.view_rare};
	PreferenceHelper prefs;

	@Before
	public void setUp() throws Exception {
		Field f = PreferenceHelper.class.getDeclaredField("mUserPrefs");
		f.setAccessible(true);
		f.set(null, null);
		PreferenceHelper.initialize(RuntimeEnvironment.getApplication());
		prefs = PreferenceHelper.getInstance();
	}

	static EditDonenessActivity open(int meat) {
		Bundle b = new Bundle();
		b.putInt("doneness_type", meat);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EditDonenessActivity.class).putExtra("extras", b);
		return Robolectric.buildActivity(EditDonenessActivity.class, i).setup().get();
	}

	/** The shown temperatures, "-" for a hidden level. */
	static String shown(EditDonenessActivity a) {
		StringBuilder s = new StringBuilder();
		for (int id : ROWS) {
			TextView t = (TextView) a.findViewById(id).findViewById(R.id.temperature);
			s.append(t.getVisibility() == View.VISIBLE ? t.getText() : "-").append(' ');
		}
		return s.toString().trim();
	}

	static void press(EditDonenessActivity a, int row, int button) {
		a.findViewById(row).findViewById(button).performClick();
	}

	@Test
	public void stepMovesAllLevelsOrNoneAtALimit() {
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
		assertEquals(211, prefs.getDonenessTemperature(0, 0));
	}

	@Test
	public void levelsTheMeatLacksAreHiddenAndKept() {
		EditDonenessActivity a = open(4);
		assertEquals("Chicken", a.getTitle().toString());
		assertEquals("180 - - - -", shown(a));
		assertEquals("Well done", ((TextView) a.findViewById(R.id.view_welldone).findViewById(R.id.title)).getText().toString());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.view_medium).findViewById(R.id.plus).getVisibility());
		press(a, R.id.view_welldone, R.id.plus);
		assertEquals("181 - - - -", shown(a));
		assertEquals(181, prefs.getDonenessTemperature(4, 0));
		assertEquals(32767, prefs.getDonenessTemperature(4, 1));
	}

	@Test
	public void celsiusStepsOneCelsiusDegree() {
		prefs.setTemperatureUnit("C");
		EditDonenessActivity a = open(0);
		assertEquals("°C", ((TextView) a.findViewById(R.id.temperatureUnitTextView)).getText().toString());
		assertEquals("77 71 63 60 57", shown(a));
		press(a, R.id.view_welldone, R.id.plus);
		assertEquals("78 72 64 61 58", shown(a));
		assertEquals(172, prefs.getDonenessTemperature(0, 0));
	}
}
