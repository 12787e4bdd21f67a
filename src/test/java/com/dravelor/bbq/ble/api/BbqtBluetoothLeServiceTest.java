/*
 * Drives BbqtBluetoothLeService through broadcasts: each test sends numbered commands with the
 * service's action, runs the main looper, and then checks the bytes the Thermometer received, the
 * state it now holds and the numbered broadcasts that the receiver registered in setUp collects
 * into heard. Device answers are pushed straight into the service's GATT callback, and the last
 * test reads a recorded cook back from the history database. The static fields of the service are
 * read and set directly.
 */
package com.dravelor.bbq.ble.api;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravelor.bbq.database.HistoryDbHelper;
import com.dravelor.bbq.stub.Thermometer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BbqtBluetoothLeServiceTest {
	/**
	 * The test's commands go out with this action, and because the filter below takes it too,
	 * heard holds those commands alongside the service's broadcasts.
	 */
	private static final String ACTION = "com.dravelor.bbqt.api.BbqtBluetoothLeService";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every intent the receiver got, in arrival order; last and count search it.
	 */
	private final List<Intent> heard = new ArrayList<Intent>();
	private Thermometer thermometer;
	private ServiceController<BbqtBluetoothLeService> service;

	@Before
	public void setUp() {
		thermometer = Thermometer.install(context);
		IntentFilter filter = new IntentFilter(ACTION);
		filter.addAction("bbqt.ACTION_SERVICE_READY");
		filter.addAction("bbqt.ACTION_GATT_DISCONNECTED");
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		// Only create is run; commands then reach the service as broadcasts, and the first thing
		// heard is ACTION_SERVICE_READY, as the first test asserts.
		service = Robolectric.buildService(BbqtBluetoothLeService.class).create();
	}

	@After
	public void tearDown() {
		// Each test creates its own service in setUp, and this ends it.
		service.destroy();
	}

	/**
	 * Extras come as key and value pairs: a String key, then an Integer, a Boolean or a String;
	 * any other value type fails the String cast. For example, send(6, "VALUE_CHANNEL", 1) carries
	 * ACTION_ID 6 and VALUE_CHANNEL 1.
	 */
	private void send(int actionId, Object... extras) {
		Intent intent = new Intent(ACTION).putExtra("ACTION_ID", actionId);
		for (int i = 0; i < extras.length; i += 2) {
			Object value = extras[i + 1];
			if (value instanceof Integer) intent.putExtra((String) extras[i], (Integer) value);
			else if (value instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) value);
			else intent.putExtra((String) extras[i], (String) value);
		}
		context.sendBroadcast(intent);
		// The looper is run until idle so that the service's handling, and whatever it broadcasts
		// back, is done before send returns.
		ShadowLooper.idleMainLooper();
	}

	private void pair() {
		// The tests expect this to connect to Thermometer.DEFAULT_ADDRESS without naming any
		// address.
		send(1, "VALUE_PAIRING_MODE", true, "VALUE_RETRY_IN_PAIRING_MODE", true);
	}

	/**
	 * ID 4 sets a channel up with reload time 1:02:03 and a count-up timer at 0:02:03;
	 * writesEachCommandsBytes shows the bytes this becomes.
	 */
	private void setUpChannel(int channel, String meat, String doneness, int target) {
		send(4, "VALUE_CHANNEL", channel, "VALUE_MEAT_TYPE", meat, "VALUE_DONENESS", doneness,
				"VALUE_TARGET_TEMPERATURE", target, "VALUE_RELOAD_TIME_HOUR", 1, "VALUE_RELOAD_TIME_MINUTE", 2,
				"VALUE_RELOAD_TIME_SECOND", 3, "VALUE_CURRENT_TIMER_HOUR", 0, "VALUE_CURRENT_TIMER_MINUTE", 2,
				"VALUE_CURRENT_TIMER_SECOND", 3, "VALUE_CURRENT_TIMER_TYPE", "BBQTTimerTypeCountUp");
	}

	/**
	 * Returns the latest heard intent with this ACTION_ID and bbqt.EXTRA_DATA_CHANNEL, or null. An
	 * intent without a channel extra counts as channel 0, so the test's own commands never match
	 * channel 1 or 2.
	 */
	private Intent last(int actionId, int channel) {
		Intent found = null;
		for (Intent intent : heard) {
			if (intent.getIntExtra("ACTION_ID", -1) == actionId && intent.getIntExtra("bbqt.EXTRA_DATA_CHANNEL", 0) == channel) {
				found = intent;
			}
		}
		return found;
	}

	/**
	 * Counts over all channels, including the test's own commands that have that ID.
	 */
	private int count(int actionId) {
		int n = 0;
		for (Intent intent : heard) {
			if (intent.getIntExtra("ACTION_ID", -1) == actionId) n++;
		}
		return n;
	}

	@Test
	public void pairsCooksAndStopsThroughBroadcasts() {
		// Creating the service alone has already made it broadcast ACTION_SERVICE_READY, and that
		// broadcast comes first.
		assertEquals("bbqt.ACTION_SERVICE_READY", heard.get(0).getAction());
		pair();
		assertEquals(Thermometer.DEFAULT_ADDRESS, thermometer.connectedAddress());
		assertTrue(BbqtBluetoothLeService.mIsConnected);
		// A reading (ID 10) for channel 1 names the device it came from.
		assertEquals(Thermometer.DEFAULT_ADDRESS, last(10, 1).getStringExtra("bbqt.EXTRA_DATA_DEVICE_ADDRESS"));

		setUpChannel(1, "BBQTMeatTypeBeef", "BBQTDonenessRare", 150);
		assertNotNull(last(11, 1));
		send(5, "VALUE_CHANNEL", 1, "VALUE_OPERATION_MODE", "BBQTOperationModeTarget");
		// ID 12 answers the start command with status 0, and Target mode shows on the device as
		// mode 2.
		assertEquals(0, last(12, 1).getIntExtra("bbqt.EXTRA_DATA_STATUS", -1));
		assertEquals(2, thermometer.channel(1).mode);

		// Ten seconds of looper time let the Thermometer warm the probe and the service report new
		// readings.
		ShadowLooper.idleMainLooper(10, SECONDS);
		Intent reading = last(10, 1);
		assertEquals(2, reading.getIntExtra("bbqt.EXTRA_DATA_OPERATION_MODE", 0));
		assertEquals(1, reading.getIntExtra("bbqt.EXTRA_DATA_ALARM", 0));
		assertEquals(thermometer.probe(1), reading.getIntExtra("bbqt.EXTRA_DATA_PROBE_TEMPERATURE", 0));
		assertTrue(thermometer.probe(1) > Thermometer.AMBIENT_TENTHS);
		// The percentage is the probe in tenths times 10, divided by the target in degrees with
		// integer division: a probe of 450 tenths gives 4500 / 150 = 30.
		assertEquals(thermometer.probe(1) * 10 / 150, reading.getIntExtra("bbqt.EXTRA_DATA_PERCENTAGE", 0));
		// Channel 2 was never started and reports 0xffff as its percentage.
		assertEquals(0xffff, last(10, 2).getIntExtra("bbqt.EXTRA_DATA_PERCENTAGE", 0));

		send(6, "VALUE_CHANNEL", 1);
		ShadowLooper.idleMainLooper(1, SECONDS);
		// ID 6 stops the channel: the device goes back to mode 0 and the next reading carries
		// alarm 0.
		assertEquals(0, thermometer.channel(1).mode);
		assertEquals(0, last(10, 1).getIntExtra("bbqt.EXTRA_DATA_ALARM", -1));

		// ID 2 disconnects, clears mIsConnected and makes the service send
		// ACTION_GATT_DISCONNECTED.
		send(2);
		assertNull(thermometer.connectedAddress());
		assertFalse(BbqtBluetoothLeService.mIsConnected);
		assertTrue(heard.stream().anyMatch(i -> "bbqt.ACTION_GATT_DISCONNECTED".equals(i.getAction())));

		// Reconnect mode finds the stored address by itself.
		send(1, "VALUE_DEVICE_ADDRESS", Thermometer.DEFAULT_ADDRESS, "VALUE_PAIRING_MODE", false);
		assertEquals(Thermometer.DEFAULT_ADDRESS, thermometer.connectedAddress());
	}

	@Test
	public void scanStopsOnlyWhenTheScreensAsk() {
		// This address is one the Thermometer does not answer to, sent in reconnect mode, so the
		// service keeps scanning, connects to nothing and has broadcast ID 13 at least once.
		send(1, "VALUE_DEVICE_ADDRESS", "00:11:22:33:44:55", "VALUE_PAIRING_MODE", false);
		assertTrue(BbqtBluetoothLeService.mScanning);
		assertNull(thermometer.connectedAddress());
		assertTrue(count(13) > 0);
		// Sending ID 13 back is what ends the scan.
		send(13);
		assertFalse(BbqtBluetoothLeService.mScanning);
	}

	@Test
	public void writesEachCommandsBytes() {
		pair();
		setUpChannel(2, "BBQTMeatTypeLamb", "BBQTDonenessMediumWell", 300);
		send(5, "VALUE_CHANNEL", 2, "VALUE_OPERATION_MODE", "BBQTOperationModeTimer", "VALUE_MEAT_TYPE", "BBQTMeatTypeLamb");
		send(6, "VALUE_CHANNEL", 2);
		send(8);
		send(9, "VALUE_MEAT_TYPE", "BBQTMeatTypePork", "VALUE_RARE_TEMPERATURE", 135, "VALUE_MEDIUM_RARE_TEMPERATURE", 140,
				"VALUE_MEDIUM_TEMPERATURE", 145, "VALUE_MEDIUM_WELL_TEMPERATURE", 160, "VALUE_WELL_DONE_TEMPERATURE", 32767);
		List<String> commands = new ArrayList<String>();
		for (byte[] command : thermometer.writes()) {
			// Channel data requests are left out of this list and checked on their own below.
			if (command[0] != BbqtBluetoothLeService.COMMAND_REQUEST_CHANNEL_DATA) commands.add(Arrays.toString(command));
		}
		// Set-up 7 carries channel 2, lamb 3, medium well 4, target 300 as big-endian 1, 44 (256 +
		// 44), reload 1, 2, 3, timer 0, 2, 3 and count-up 1. Start 5 carries channel 2 and a 3
		// each for timer mode and lamb, and stop 6 carries channel 2. ID 8 writes [3, 0]. ID 9
		// writes 4 and pork 4, then each temperature as two signed bytes, so 135 = 0x0087 becomes
		// 0, -121 and 32767 = 0x7FFF becomes 127, -1.
		assertEquals(Arrays.asList("[7, 2, 3, 4, 1, 44, 1, 2, 3, 0, 2, 3, 1]", "[5, 2, 3, 3]", "[6, 2]", "[3, 0]",
				"[4, 4, 0, -121, 0, -116, 0, -111, 0, -96, 127, -1]"), commands);
		// The first two writes ask for channel 1's data and then channel 2's.
		assertEquals("[1, 1]", Arrays.toString(thermometer.writes().get(0)));
		assertEquals("[1, 2]", Arrays.toString(thermometer.writes().get(1)));
		// The Thermometer keeps the five temperatures under meat type 4.
		assertArrayEquals(new int[] { 135, 140, 145, 160, 32767 }, thermometer.heldDoneness(4));
	}

	/**
	 * The first GATT connection opened to the Thermometer's address; it exists only after pair().
	 */
	private BluetoothGatt gatt() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Thermometer.DEFAULT_ADDRESS)).getBluetoothGatts().get(0);
	}

	/**
	 * Each int is cast to a byte, keeping its low 8 bits, so values such as 0xff and 150 go in
	 * unchanged. The bytes are set on the data characteristic and handed to the service's GATT
	 * callback as a notification from the device.
	 */
	private void reply(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
		BluetoothGattCharacteristic data = gatt().getService(BbqtBluetoothLeService.SERVICE_UUID)
				.getCharacteristic(BbqtBluetoothLeService.DATA_CHARACTERISTIC_UUID);
		data.setValue(bytes);
		shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), data);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Feeds in a channel 2 reading with a target of 150 degrees (1500 tenths) and returns the
	 * alarm broadcast for it, or -1 if there is none. In mode 2 the checks below get 1 below 1450,
	 * 2 from 1450, 3 from 1500 and 4 from 1600; mode 1 also gives 2 at 1460.
	 */
	private int alarm(int mode, int probe, int minute, int second, int timerType) {
		// probe >> 8 gives the high byte and probe the low one: 1449 = 0x05A9 goes in as 5, 0xA9.
		reply(1, 2, mode, 1, 1, 0, 150, probe >> 8, probe, 0, 0, 0, 0, 0, 0, minute, second, timerType);
		// In timer mode 3 the checks below get 1 at 1:01 and 2 at 1:00 with type 0, then 3 at
		// 0:00; with type 1 they get 3 at 4:59 and 4 at 5:00.
		return last(10, 2).getIntExtra("bbqt.EXTRA_DATA_ALARM", -1);
	}

	@Test
	public void readsRepliesAndWorksOutTheAlarm() {
		pair();
		// Layout: kind 1, channel 2, mode 2, meat 5, doneness 3, target 0, 150, probe 0xff, 0x9c,
		// percentage 0, 42, reload 1, 2, 3, timer 0, 4, 5, timer type 1.
		reply(1, 2, 2, 5, 3, 0, 150, 0xff, 0x9c, 0, 42, 1, 2, 3, 0, 4, 5, 1);
		Intent reading = last(10, 2);
		// Target degrees are reported in tenths, so 150 becomes 1500.
		assertEquals(1500, reading.getIntExtra("bbqt.EXTRA_DATA_TARGET_TEMPERATURE", 0));
		// The probe bytes are read as a signed 16-bit value: 0xff9c is 65436 - 65536 = -100.
		assertEquals(-100, reading.getIntExtra("bbqt.EXTRA_DATA_PROBE_TEMPERATURE", 0));
		assertEquals(42, reading.getIntExtra("bbqt.EXTRA_DATA_PERCENTAGE", 0));
		assertEquals(5, reading.getByteExtra("bbqt.EXTRA_DATA_MEAT_TYPE", (byte) 0));
		assertEquals(3, reading.getByteExtra("bbqt.EXTRA_DATA_DONENESS", (byte) 0));
		assertEquals(3, reading.getByteExtra("bbqt.EXTRA_DATA_RELOAD_TIME_SECOND", (byte) 0));
		assertEquals(5, reading.getByteExtra("bbqt.EXTRA_DATA_CURRENT_TIMER_SECOND", (byte) 0));
		assertEquals(1, reading.getByteExtra("bbqt.EXTRA_DATA_CURRENT_TIMER_TYPE", (byte) 0));

		// An answer of kind 7 with a 1 brings no ID 11 broadcast, while kind 5 passes its status 3
		// on as ID 12.
		reply(7, 1, 1);
		assertNull(last(11, 1));
		reply(5, 1, 3);
		assertEquals(3, last(12, 1).getIntExtra("bbqt.EXTRA_DATA_STATUS", -1));

		// Probe modes: almost 5 F below the target, done at it, overcook 10 F past it.
		assertEquals(Arrays.asList(1, 2, 3, 3, 4, 2), Arrays.asList(alarm(2, 1449, 0, 0, 0), alarm(2, 1450, 0, 0, 0),
				alarm(2, 1500, 0, 0, 0), alarm(2, 1599, 0, 0, 0), alarm(2, 1600, 0, 0, 0), alarm(1, 1460, 0, 0, 0)));
		// Timer: almost in the last minute, done when run out, overcook 5 minutes after.
		assertEquals(Arrays.asList(1, 2, 3, 3, 4), Arrays.asList(alarm(3, 0, 1, 1, 0), alarm(3, 0, 1, 0, 0),
				alarm(3, 0, 0, 0, 0), alarm(3, 0, 4, 59, 1), alarm(3, 0, 5, 0, 1)));
		// With channel 2's almost alarm already set, a mode 0 reading reports alarm 0 and clears
		// that flag, even at a probe 10 F past the target.
		BbqtBluetoothLeService.mCh2AlmostAlarm = true;
		assertEquals(0, alarm(0, 1600, 0, 0, 0));
		assertFalse(BbqtBluetoothLeService.mCh2AlmostAlarm);
	}

	@Test
	public void tellsSettingsChangedOnTheThermometer() {
		pair();
		// These settings are changed on the device itself rather than sent by the app, and only on
		// channel 1.
		thermometer.setMeatTypeOnDevice(1, 6);
		thermometer.setDonenessOnDevice(1, 2);
		thermometer.setTargetOnDevice(1, 222);
		thermometer.setReloadTimeOnDevice(1, 1, 30, 15);
		// After one second the service has reported IDs 21 to 26, one for each changed setting,
		// with the target again in tenths (222 becomes 2220).
		ShadowLooper.idleMainLooper(1, SECONDS);
		assertEquals(6, last(21, 1).getIntExtra("bbqt.EXTRA_DATA_MEAT_TYPE", 0));
		assertEquals(2, last(22, 1).getIntExtra("bbqt.EXTRA_DATA_DONENESS", 0));
		assertEquals(2220, last(23, 1).getIntExtra("bbqt.EXTRA_DATA_TARGET_TEMPERATURE", 0));
		assertEquals(1, last(24, 1).getIntExtra("bbqt.EXTRA_DATA_RELOAD_TIME_HOUR", 0));
		assertEquals(30, last(25, 1).getIntExtra("bbqt.EXTRA_DATA_RELOAD_TIME_MINUTE", 0));
		assertEquals(15, last(26, 1).getIntExtra("bbqt.EXTRA_DATA_RELOAD_TIME_SECOND", 0));
		// Channel 2 was left alone, so it gets no meat type report.
		assertNull(last(21, 2));

		// What the app sets itself is not news.
		setUpChannel(1, "BBQTMeatTypeBeef", "BBQTDonenessRare", 150);
		ShadowLooper.idleMainLooper(2, SECONDS);
		// There is still only the one meat type report, so the app's own set-up is not reported
		// back as a change on the device.
		assertEquals(1, count(21));
	}

	@Test
	public void recordsEachCookWithItsReadings() {
		pair();
		setUpChannel(1, "BBQTMeatTypeBeef", "BBQTDonenessMedium", 100);
		send(5, "VALUE_CHANNEL", 1, "VALUE_OPERATION_MODE", "BBQTOperationModeMeat");
		// Three minutes and five seconds of cooking in Meat mode.
		ShadowLooper.idleMainLooper(3 * 60 + 5, SECONDS);
		// The probe is read just before the stop, for comparison with the last stored reading
		// below.
		int probe = thermometer.probe(1);
		send(6, "VALUE_CHANNEL", 1);
		ShadowLooper.idleMainLooper(2, SECONDS);

		// The cook is read straight from the history database.
		SQLiteDatabase db = new HistoryDbHelper(context).getReadableDatabase();
		Cursor cook = db.rawQuery("SELECT historys_id, mode, channel, target_meat_type, target_doneness, target_temperature,"
				+ " target_hour, start_time, memo FROM historys", null);
		assertEquals(1, cook.getCount());
		cook.moveToFirst();
		// The columns are mode, channel, meat type, doneness, target, target hour and memo. Meat
		// mode is stored as 0, beef as 0 and medium as 2; the target is stored as 145 though
		// set-up sent 100, the target hour is the reload hour 1, and the memo is empty.
		assertEquals("[0, 1, 0, 2, 145, 1, ]", Arrays.asList(cook.getString(1), cook.getString(2), cook.getString(3),
				cook.getString(4), cook.getString(5), cook.getString(6), cook.getString(8)).toString());
		long start = cook.getLong(7);
		Cursor readings = db.rawQuery("SELECT temperature, timeStamp FROM historys_details WHERE historys_id = ?"
				+ " ORDER BY historys_details_id", new String[] { cook.getString(0) });
		// one row a minute: 3 minutes and 5 seconds give 4, each a minute's warming above the one before
		assertEquals(4, readings.getCount());
		// Degrees gained per minute; WARMING_TENTHS_PER_SECOND counts tenths, hence the division
		// by 10. A previous of 0 marks that no row has been seen yet.
		double minute = Thermometer.WARMING_TENTHS_PER_SECOND * 60 / 10.0, previous = 0;
		while (readings.moveToNext()) {
			// The first row has no row before it, so the step check starts at the second.
			if (previous > 0) assertEquals(previous + minute, readings.getDouble(0), 0.001);
			previous = readings.getDouble(0);
			// Each reading's timestamp is at or after the cook's start_time.
			assertTrue(readings.getLong(1) >= start);
		}
		// the last row is the reading of its minute, 4 to 6 seconds before the probe was read here
		double since = (probe / 10.0 - previous) / (Thermometer.WARMING_TENTHS_PER_SECOND / 10.0);
		assertTrue(String.valueOf(since), since >= 4 && since <= 6);
	}
}
