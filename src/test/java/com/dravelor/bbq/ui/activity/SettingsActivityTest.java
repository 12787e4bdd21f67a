package com.dravelor.bbq.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dravelor.bbq.R;
import com.dravelor.bbq.ble.api.BbqtBluetoothLeService;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.ui.adapter.SectionSettingAdapter;
import com.dravelor.bbq.ui.view.SettingItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	PreferenceHelper prefs;

	@Before
	public void setUp() throws Exception {
		// PreferenceHelper keeps the first test's preferences in a static; start each test afresh.
		Field f = PreferenceHelper.class.getDeclaredField("mUserPrefs");
		f.setAccessible(true);
		f.set(null, null);
		PreferenceHelper.initialize(RuntimeEnvironment.getApplication());
		prefs = PreferenceHelper.getInstance();
		BbqtBluetoothLeService.mIsConnected = false;
		BbqtBluetoothLeService.mScanning = false;
	}

	static ListView list(SettingsActivity a) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) a.findViewById(R.id.lsSetting);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	static SettingItemView row(ListView list, int position) {
		return (SettingItemView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.settingItemView);
	}

	@Test
	public void flatPositionMapsToSectionsAndHeaders() {
		prefs.setCustomDoneness(true);
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = list(a);
		SectionSettingAdapter adapter = (SectionSettingAdapter) list.getAdapter();
		// sections: connection 1, unit 1, doneness 1 + 8 meats, version 1
		assertEquals(12, adapter.getCount());
		int[] sections = {0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, -1};
		for (int p = 0; p < sections.length; p++) {
			assertEquals("position " + p, sections[p], adapter.getSectionForPosition(p));
		}
		assertEquals(11, adapter.getPositionForSection(3));
		assertEquals(0, adapter.getPositionForSection(-1));
		assertEquals(11, adapter.getPositionForSection(9));
		assertNull(adapter.getItem(12));
		assertEquals("Pork", adapter.getItem(6).name);
		for (int p = 0; p < 12; p++) {
			View header = list.getChildAt(p).findViewById(R.id.header_layout);
			boolean first = p == 0 || p == 1 || p == 2 || p == 11;
			assertEquals("header at " + p, first ? View.VISIBLE : View.GONE, header.getVisibility());
		}
		assertEquals("Doneness levels", ((TextView) list.getChildAt(2).findViewById(R.id.header)).getText().toString());
		assertEquals("1.0 build 9", row(list, 11).getValueTextView().getText().toString());
	}

	@Test
	public void pairingRowShowsItsThreeStates() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingItemView r = row(list(a), 0);
		// no paired device
		assertEquals(View.GONE, r.getConnectedView().getVisibility());
		assertEquals(View.GONE, r.getSearchingView().getVisibility());
		assertEquals("Pair", r.getButton().getText().toString());
		r.getButton().performClick();
		assertEquals(View.VISIBLE, r.getSearchingView().getVisibility());
		Intent sent = shadowOf(a.getApplication()).getBroadcastIntents().get(0);
		assertEquals(1, sent.getIntExtra("ACTION_ID", -1));
		assertTrue(sent.getBooleanExtra("VALUE_PAIRING_MODE", false));

		// paired, not connected
		prefs.setDeviceAddress("AA:BB:CC:DD:EE:FF");
		a.sendBroadcast(new Intent("com.dravelor.bbq.ui").putExtra("ACTION_ID", 13));
		r = row(list(a), 0);
		assertEquals(View.VISIBLE, r.getConnectedView().getVisibility());
		assertEquals(View.GONE, r.getSearchingView().getVisibility());
		assertEquals("AA:BB:CC:DD:EE:FF", ((TextView) r.findViewById(R.id.serial_number)).getText().toString());
		assertEquals(R.drawable.settings_bluetooth_off, icon(r));
		assertEquals("Unpair", r.getButton().getText().toString());

		// connected
		BbqtBluetoothLeService.mIsConnected = true;
		a.sendBroadcast(new Intent("com.dravelor.bbq.ui").putExtra("ACTION_ID", 13));
		r = row(list(a), 0);
		assertEquals(R.drawable.settings_bluetooth_on, icon(r));
		shadowOf(a.getApplication()).clearBroadcastIntents();
		r.getButton().performClick();
		assertEquals(View.GONE, r.getConnectedView().getVisibility());
		assertEquals("Pair", r.getButton().getText().toString());
		assertEquals("", prefs.getDeviceAddress());
		assertFalse(BbqtBluetoothLeService.mIsConnected);
		assertEquals(2, shadowOf(a.getApplication()).getBroadcastIntents().get(0).getIntExtra("ACTION_ID", -1));
	}

	static int icon(SettingItemView r) {
		android.widget.ImageView v = (android.widget.ImageView) r.findViewById(R.id.connectedImageView);
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void unitToggleStoresFahrenheitWhenOn() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingItemView r = row(list(a), 1);
		assertTrue(r.getToggleButton().isChecked());
		r.getToggleButton().performClick();
		assertEquals("C", prefs.getTemperatureUnit());
		r = row(list(a), 1);
		assertFalse(r.getToggleButton().isChecked());
		r.getToggleButton().performClick();
		assertTrue(prefs.isFahrenheitUnit());
	}
}
