package com.dravelor.bbq.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dravelor.bbq.ble.api.BbqtBluetoothLeService;
import com.dravelor.bbq.database.DonenessInitialSetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the two-channel Bluetooth LE BBQ thermometer itself (a device, not code to be had), played
 * over Robolectric's Bluetooth shadows for the tests and the start. It speaks the wire format that
 * BbqtBluetoothLeService defines (its UUIDs and COMMAND_ constants).
 *
 * Thermometer t = Thermometer.install(context) (or install(context, address)), before the app scans: puts it
 * in range (a scan result advertising the service UUID), takes the app's connectGatt (the link comes up when
 * the main looper runs), offers the GATT service, sees every command the app writes (writes()), keeps each
 * channel's state (channel(n)) and answers each reading request from it. Time is Robolectric's clock: while a
 * channel runs its probe warms by WARMING_TENTHS_PER_SECOND and goes on past the target, a timer counts down
 * and then up; a stopped channel is idle. connectedAddress(), probe(n), setProbe(n, tenths),
 * heldDoneness(meat), dropLink(), and changes made on the thermometer itself: setMeatTypeOnDevice,
 * setDonenessOnDevice, setTargetOnDevice, setReloadTimeOnDevice, startOnDevice, stopOnDevice.
 */
public class Thermometer {
	public static final String DEFAULT_ADDRESS = "5C:31:3E:00:BB:01";
	public static final int AMBIENT_TENTHS = 720;
	public static final int WARMING_TENTHS_PER_SECOND = 20;

	/** One channel as the thermometer holds it. Ordinals as in BbqtData's enums; target in whole degrees F. */
	public static class Channel {
		public boolean setUp;
		public int mode;
		public int meatType = 1, doneness = 1, target = 100;
		public int reloadHour, reloadMinute, reloadSecond;
		public int timerHour, timerMinute, timerSecond, timerType;
		private int probeBase = AMBIENT_TENTHS;
		private long since;
	}

	private final String address;
	private final BluetoothDevice device;
	private final Channel[] channels = { new Channel(), new Channel() };
	private final Map<Integer, int[]> heldDoneness = new HashMap<Integer, int[]>();
	private final List<byte[]> writes = new ArrayList<byte[]>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic data;
	private boolean notifying;

	public static Thermometer install(Context context) {
		return install(context, DEFAULT_ADDRESS);
	}

	public static Thermometer install(Context context, String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Thermometer thermometer = new Thermometer(adapter.getRemoteDevice(address));
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
				new ScanResult(thermometer.device, advertisement(), -60, SystemClock.elapsedRealtimeNanos()));
		return thermometer;
	}

	/** Flags, the service UUID (128-bit, least significant byte first) and the name "BBQT". */
	private static ScanRecord advertisement() {
		ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		uuid.putLong(BbqtBluetoothLeService.SERVICE_UUID.getLeastSignificantBits());
		uuid.putLong(BbqtBluetoothLeService.SERVICE_UUID.getMostSignificantBits());
		ByteBuffer bytes = ByteBuffer.allocate(27);
		bytes.put(new byte[] { 2, 0x01, 0x06, 17, 0x07 }).put(uuid.array()).put(new byte[] { 5, 0x09, 'B', 'B', 'Q', 'T' });
		return ScanRecord.parseFromBytes(bytes.array());
	}

	private Thermometer(BluetoothDevice device) {
		this.device = device;
		this.address = device.getAddress();
		shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
	}

	private void onConnectGatt(final BluetoothGatt newGatt) {
		BluetoothGattService service = new BluetoothGattService(BbqtBluetoothLeService.SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(BbqtBluetoothLeService.COMMAND_CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		data = new BluetoothGattCharacteristic(BbqtBluetoothLeService.DATA_CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		data.addDescriptor(new BluetoothGattDescriptor(BbqtBluetoothLeService.CLIENT_CONFIG_UUID,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(command);
		service.addCharacteristic(data);
		shadowOf(newGatt).addDiscoverableService(service);
		shadowOf(newGatt).allowCharacteristicNotification(data);

		gatt = newGatt;
		notifying = false;
		app = shadowOf(newGatt).getGattCallback();
		shadowOf(newGatt).setGattCallback(new Link(app));
		new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(address));
	}

	/** The app's callback, seen through: every write reaches the thermometer after the app hears it was taken. */
	private class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Link(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			byte[] command = characteristic.getValue().clone();
			app.onCharacteristicWrite(g, characteristic, status);
			if (g == gatt) {
				writes.add(command);
				take(command);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			app.onCharacteristicChanged(g, characteristic);
		}
	}

	private void take(byte[] c) {
		if (c.length < 2) {
			return;
		}
		Channel ch = (c[1] == 1 || c[1] == 2) ? channels[c[1] - 1] : null;
		switch (c[0]) {
		case BbqtBluetoothLeService.COMMAND_REQUEST_CHANNEL_DATA:
			if (ch != null) {
				answer(reading(c[1], ch));
			}
			break;
		case BbqtBluetoothLeService.COMMAND_SETUP_BBQ_CHANNEL:
			if (ch != null && c.length >= 13) {
				rebase(ch);
				ch.setUp = true;
				ch.meatType = c[2];
				ch.doneness = c[3];
				ch.target = ((c[4] & 0xff) << 8) | (c[5] & 0xff);
				ch.reloadHour = c[6] & 0xff;
				ch.reloadMinute = c[7] & 0xff;
				ch.reloadSecond = c[8] & 0xff;
				ch.timerHour = c[9] & 0xff;
				ch.timerMinute = c[10] & 0xff;
				ch.timerSecond = c[11] & 0xff;
				ch.timerType = c[12];
			}
			answer(new byte[] { c[0], c[1], (byte) (ch == null ? 1 : 0) });
			break;
		case BbqtBluetoothLeService.COMMAND_START_OPERATION:
			// Refused: 1 a channel never set up, 4 a timer start with no time set
			int status = ch == null || !ch.setUp ? 1 : c.length >= 3 && c[2] == 3 && timerLeft(ch) == 0 ? 4 : 0;
			if (status == 0 && c.length >= 3) {
				start(ch, c[2]);
			}
			answer(new byte[] { c[0], c[1], (byte) status });
			break;
		case BbqtBluetoothLeService.COMMAND_STOP_CHANNEL:
			if (ch != null) {
				stop(ch);
			}
			answer(new byte[] { c[0], c[1], 0 });
			break;
		case BbqtBluetoothLeService.COMMAND_CLEAR_CUSTOM_DONENESS:
			heldDoneness.clear();
			answer(new byte[] { c[0], 0, 0 });
			break;
		case BbqtBluetoothLeService.COMMAND_SET_CUSTOM_DONENESS:
			if (c.length >= 12) {
				int[] temperatures = new int[5];
				for (int i = 0; i < 5; i++) {
					temperatures[i] = ((c[2 + 2 * i] & 0xff) << 8) | (c[3 + 2 * i] & 0xff);
				}
				heldDoneness.put((int) c[1], temperatures);
			}
			answer(new byte[] { c[0], c[1], 0 });
			break;
		default:
			break;
		}
	}

	private void answer(byte[] reply) {
		if (gatt == null || !notifying || shadowOf(gatt).isClosed()) {
			return;
		}
		data.setValue(reply);
		app.onCharacteristicChanged(gatt, data);
	}

	private int elapsedSeconds(Channel ch) {
		return (int) ((SystemClock.uptimeMillis() - ch.since) / 1000);
	}

	private int probeOf(Channel ch) {
		return ch.mode == 0 ? ch.probeBase : ch.probeBase + WARMING_TENTHS_PER_SECOND * elapsedSeconds(ch);
	}

	/** Seconds left on a countdown (negative: counting up for that long). */
	private int timerLeft(Channel ch) {
		int set = (ch.timerHour == 0xff ? 0 : ch.timerHour) * 3600 + (ch.timerMinute == 0xff ? 0 : ch.timerMinute) * 60
				+ (ch.timerSecond == 0xff ? 0 : ch.timerSecond);
		int run = ch.mode == 3 ? elapsedSeconds(ch) : 0;
		return ch.timerType == 1 ? -(set + run) : set - run;
	}

	/** Folds the running time into the channel, so a change counts from now. */
	private void rebase(Channel ch) {
		if (ch.mode != 0) {
			int left = timerLeft(ch);
			ch.probeBase = probeOf(ch);
			setTimer(ch, left);
			ch.since = SystemClock.uptimeMillis();
		}
	}

	private static void setTimer(Channel ch, int left) {
		int seconds = Math.abs(left);
		ch.timerType = left < 0 ? 1 : 0;
		ch.timerHour = seconds / 3600;
		ch.timerMinute = seconds / 60 % 60;
		ch.timerSecond = seconds % 60;
	}

	private void start(Channel ch, int mode) {
		rebase(ch);
		ch.mode = mode >= 1 && mode <= 3 ? mode : 1;
		ch.since = SystemClock.uptimeMillis();
	}

	private void stop(Channel ch) {
		rebase(ch);
		ch.mode = 0;
	}

	private int profileTarget(Channel ch) {
		if (ch.meatType < 1 || ch.meatType > 8 || ch.doneness < 1 || ch.doneness > 5) {
			return ch.target;
		}
		int[] held = heldDoneness.get(ch.meatType);
		return held != null ? held[ch.doneness - 1] : DonenessInitialSetting.DEFAULT_SETTINGS[ch.meatType - 1][5 - ch.doneness];
	}

	private byte[] reading(int channel, Channel ch) {
		int probe = probeOf(ch);
		int target = ch.mode == 1 ? profileTarget(ch) : ch.target;
		int percentage = ch.mode == 1 || ch.mode == 2 ? Math.max(0, Math.min(100, probe * 10 / Math.max(1, target))) : 0xffff;
		Channel now = new Channel();
		setTimer(now, timerLeft(ch));
		if (ch.mode == 0) {
			now.timerType = ch.timerType;
		}
		return new byte[] { BbqtBluetoothLeService.COMMAND_REQUEST_CHANNEL_DATA, (byte) channel, (byte) ch.mode,
				(byte) ch.meatType, (byte) ch.doneness, (byte) (target >> 8), (byte) target, (byte) (probe >> 8), (byte) probe,
				(byte) (percentage >> 8), (byte) percentage, (byte) ch.reloadHour, (byte) ch.reloadMinute,
				(byte) ch.reloadSecond, (byte) now.timerHour, (byte) now.timerMinute, (byte) now.timerSecond,
				(byte) now.timerType };
	}

	// The thermometer as the app and the tests see it

	public String connectedAddress() {
		return gatt != null && notifying && !shadowOf(gatt).isClosed() ? address : null;
	}

	public Channel channel(int n) {
		return channels[n - 1];
	}

	public int probe(int n) {
		return probeOf(channels[n - 1]);
	}

	public void setProbe(int n, int tenths) {
		Channel ch = channels[n - 1];
		rebase(ch);
		ch.probeBase = tenths;
	}

	public int[] heldDoneness(int meatType) {
		return heldDoneness.get(meatType);
	}

	public List<byte[]> writes() {
		return writes;
	}

	public void setMeatTypeOnDevice(int n, int meatType) {
		channels[n - 1].meatType = meatType;
	}

	public void setDonenessOnDevice(int n, int doneness) {
		channels[n - 1].doneness = doneness;
	}

	public void setTargetOnDevice(int n, int wholeF) {
		channels[n - 1].target = wholeF;
	}

	public void setReloadTimeOnDevice(int n, int hour, int minute, int second) {
		Channel ch = channels[n - 1];
		rebase(ch);
		ch.reloadHour = ch.timerHour = hour;
		ch.reloadMinute = ch.timerMinute = minute;
		ch.reloadSecond = ch.timerSecond = second;
		ch.timerType = 0;
	}

	public void startOnDevice(int n, int mode) {
		channels[n - 1].setUp = true;
		start(channels[n - 1], mode);
	}

	public void stopOnDevice(int n) {
		stop(channels[n - 1]);
	}

	/** Out of range: the link drops. */
	public void dropLink() {
		if (gatt != null) {
			shadowOf(gatt).notifyDisconnection(address);
		}
	}
}
