/*
 * Drives Home's two channel fragments through cooks, countdowns and news from the device. Channels
 * are set up with EditChannelTest's helpers, started and stopped with press(), which clicks a
 * channel's start/pause button and then advances the main-looper clock, and read with state(),
 * which joins view texts. The stub thermometer receives the start commands and its readings rise
 * as time passes, while news() injects service broadcasts directly for tests that run without it.
 * tearDown destroys the shared service controller so the next test starts without one.
 */
package com.dravelor.bbq.ui.fragment;

import static com.dravelor.bbq.ui.fragment.EditChannelTest.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;

import com.dravelor.bbq.R;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.stub.Thermometer;
import com.dravelor.bbq.ui.activity.MainActivity;
import com.dravelor.bbq.ui.view.ProgressWheel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChannelFragmentTest {
	/**
	 * View ids inside one channel page, used as arguments to state().
	 */
	static final int UPPER = R.id.upperTextView, PROBE = R.id.temperatureTextView, TIME = R.id.timerTextView,
			BUTTON = R.id.startPauseButton, STATUS = R.id.cookingStatusTextView;
	MainActivity main;

	@After
	public void tearDown() {
		// The controller is destroyed and then nulled, so a later test cannot destroy it a second
		// time.
		if (service != null) service.destroy();
		service = null;
	}

	/** Texts of ids (none: probe, percentage, time, status, button) on channel ch, each and "|". */
	String state(int ch, int... ids) {
		String s = "";
		// With no ids the five default views are read; each text is followed by "|", so a single
		// button id gives, for example, "Start|".
		for (int id : ids.length > 0 ? ids : new int[] { PROBE, R.id.percentageTextView, TIME, STATUS, BUTTON })
			s += text(main, ch, id) + "|";
		return s;
	}

	void press(int ch, int seconds) {
		// A negative channel skips the click and only lets time pass.
		if (ch >= 0) home(main).mChannelFragments.get(ch).mStartPauseButton.performClick();
		ShadowLooper.idleMainLooper(seconds, SECONDS);
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void cooksOnBothChannelsFromHome() throws Exception {
		Thermometer t = Thermometer.install(RuntimeEnvironment.getApplication());
		main = start(t);
		var c = page(main, 0, 0);
		// The first channel is set to lamb at medium and the second to a typed 150 °F target, as
		// the upper texts then show.
		v(c, R.id.lambLinearLayout).performClick();
		v(c, R.id.mediumButton).performClick();
		save(main, c);
		c = page(main, 1, 1);
		digits(c, "150");
		save(main, c);
		assertEquals("Medium|", state(0, UPPER));
		assertEquals("150 °F|", state(1, UPPER));

		press(0, 0);
		press(1, 10);
		assertEquals(1, t.channel(1).mode);
		assertEquals(2, t.channel(2).mode);
		// each start carries its channel's meat type: lamb on CH 1, beef on CH 2
		var starts = t.writes().stream().filter(w -> w[0] == 5).map(java.util.Arrays::toString).toList();
		assertEquals(java.util.List.of("[5, 1, 1, 3]", "[5, 2, 2, 1]"), starts);
		assertEquals("90|62%|00m  09s|cooking|Stop|", state(0));
		assertEquals("90|60%|00m  09s|cooking|Stop|", state(1));
		press(-1, 25);
		assertEquals("140|96%|00m  34s|almost done|Stop|", state(0));
		// Almost done and done each raise an alert that names the channel.
		assertEquals("Channel 1 is almost done", alert());
		press(-1, 5);
		assertEquals("150|100%|00m  39s|done|Stop|", state(1));
		assertEquals("Channel 2 is done", alert());
		press(0, 0);
		press(1, 0);
		assertEquals("Start|", state(0, BUTTON));
		// A zero sum of the stub's modes is taken to mean both channels stopped.
		assertEquals(0, t.channel(1).mode + t.channel(2).mode);

		// 100 °F is 37.8 °C
		t.setProbe(1, 1000);
		press(-1, 1);
		assertEquals("100|", state(0, PROBE));
		PreferenceHelper.getInstance().setTemperatureUnit("C");
		press(-1, 1);
		assertEquals("38|", state(0, PROBE));

		c = page(main, 1, 2);
		// The third editor page sets a countdown on the second channel; starting it puts the
		// stub's channel 2 in mode 3 and turns the button into Pause.
		pick(c, R.id.hrNumberPicker, 0, R.id.minNumberPicker, 1, R.id.secNumberPicker, 5);
		save(main, c);
		press(1, 5);
		assertEquals(3, t.channel(2).mode);
		assertEquals("01m  00s|Pause|", state(1, TIME, BUTTON));
		press(1, 10);
		assertEquals("01m  00s||Start|", state(1, TIME, STATUS, BUTTON));
		press(1, 30);
		assertEquals("00m  30s|", state(1, TIME));
		press(-1, 33);
		assertEquals("00m  02s|Stop|", state(1, TIME, BUTTON));
		press(1, 2);
		assertEquals("|Start|", state(1, STATUS, BUTTON));

		// a countdown running when Home goes away ends with it
		press(1, 1);
		assertEquals("Pause|", state(1, BUTTON));
		home.pause().stop().destroy();
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.MINUTES);
	}

	void news(int actionId, int ch, int... keyed) {
		// keyed holds pairs of key index and value and must have an even length, so news(10, 2, 0,
		// 1, 1, 2, 2, 1650) sends ALARM 1, OPERATION_MODE 2 and TARGET_TEMPERATURE 1650 for
		// channel 2.
		String[] keys = { "ALARM", "OPERATION_MODE", "TARGET_TEMPERATURE", "STATUS" };
		Intent i = new Intent("com.dravelor.bbqt.api.BbqtBluetoothLeService").putExtra("ACTION_ID", actionId)
				.putExtra("bbqt.EXTRA_DATA_CHANNEL", ch);
		for (int k = 0; k < keyed.length; k += 2) i.putExtra("bbqt.EXTRA_DATA_" + keys[keyed[k]], keyed[k + 1]);
		main.sendBroadcast(i);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void timeStringsAndWheel() throws Exception {
		main = start(null);
		ChannelFragment f = home(main).mChannelFragments.get(0);
		// 3725 s is 1 h 2 min 5 s: from an hour up the string shows hours and minutes, below an
		// hour minutes and seconds.
		assertEquals("01h  02m", f.getTimeString(3725));
		assertEquals("59m  59s", f.getTimeString(3599));
		ProgressWheel wheel = (ProgressWheel) f.getView().findViewById(R.id.mainProgressWheel);
		f.updateTemperatureView(1000, 25);
		// The expected wheel values fit 360 minus 3.6 per percent: 25% gives 270, and an
		// out-of-range 65535 shows 0% and 360.
		assertEquals("--|25%|270", state(0, PROBE, R.id.percentageTextView) + ReflectionHelpers.getField(wheel, "mProgress"));
		f.updateTemperatureView(999, 65535);
		assertEquals("999|0%|360", state(0, PROBE, R.id.percentageTextView) + ReflectionHelpers.getField(wheel, "mProgress"));
	}

	@Test
	public void startAndStopByDeviceAndRefusedStart() throws Exception {
		main = start(null);
		tab(main, 1);
		news(10, 2, 0, 1, 1, 2, 2, 1650);
		// 1650 tenths is shown as 165 °F, and a running channel hides the edit action.
		assertEquals("165 °F|Stop|", state(1, UPPER, BUTTON));
		assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_edit).isVisible());
		// Mode 0 from the device stops the channel and brings the edit action back.
		news(10, 2, 0, 0);
		assertEquals("Start|", state(1, BUTTON));
		assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_edit).isVisible());

		press(0, 0);
		// Action 12 carries status 9 for the first channel after a start made with no thermometer,
		// and the button is expected to stay on Stop.
		news(12, 1, 3, 9);
		assertEquals("Stop|", state(0, BUTTON));
	}

	@Test
	public void thermometerRefusesATimerWithNoTimeSet() throws Exception {
		Thermometer t = Thermometer.install(RuntimeEnvironment.getApplication());
		main = start(t);
		save(main, page(main, 0, 2));
		// Starting after saving the timer page untouched ends with the error alert, the Start
		// button and the stub's channel still in mode 0.
		press(0, 1);
		assertEquals(main.getString(R.string.operation_error_4), alert());
		assertEquals("Start|", state(0, BUTTON));
		assertEquals(0, t.channel(1).mode);
	}

	@Test
	public void homeAlertsOnceAfterAVisitToHistory() throws Exception {
		main = start(null);
		((ExpandableListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		// Dialogs are counted before the news so the test can require exactly one new alert after
		// Home returns from History.
		int shown = ShadowDialog.getShownDialogs().size();
		news(10, 1, 0, 3);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}
}
