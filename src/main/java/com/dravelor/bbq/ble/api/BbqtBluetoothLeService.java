/*
 * Runs the link to the thermometer as a chain of steps on the main looper. A command broadcast
 * reaches mReceiver, connect starts a scan, and onDeviceFound opens GATT. The GATT callbacks then
 * lead to service discovery, the notification descriptor write and finally the repeating
 * mReadChannels loop. Every outgoing command passes through write and writeNext, which keep one
 * characteristic write in flight at a time. Each notification goes through onReply to onReading,
 * which works out the alarm, broadcasts settings that changed since the previous reading, writes
 * history rows and broadcasts the reading. This class touches its fields only on the main thread,
 * because scan and GATT callbacks are posted to mHandler before they look at them.
 */
package com.dravelor.bbq.ble.api;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.dravelor.bbq.database.HistoryDbHelper;
import com.dravelor.bbq.database.HistoryRecord.HistoryRecords;
import com.dravelor.bbq.database.HistoryRecord.HistoryRecordsDetails;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Talks to the two-channel thermometer over Bluetooth LE. MainActivity starts it; the screens send it
 * commands as broadcasts on ACTION with an int extra ACTION_ID (1 connect, 2 disconnect, 4 set up, 5 start,
 * 6 stop, 8 clear and 9 set custom doneness, 13 stop scanning), and it tells them what it sees on the same
 * action (10 a channel's reading, 11 set-up taken, 12 start answered, 13 connection or scan changed, 21-26 a
 * setting changed on the thermometer itself). While connected it asks for each channel's state every
 * READ_INTERVAL_MS and records each cook in the history tables.
 *
 * Alarm rule (bbqt.EXTRA_DATA_ALARM), worked out from each reading and what the channel was set to:
 *  0 stopped  while the channel is idle;
 *  probe modes (profile, temperature): 3 done from the target up to OVERCOOK_TENTHS past it, 4 overcook
 *             beyond, 2 almost from ALMOST_TENTHS below the target, 1 cooking below that;
 *  timer:     3 done once the countdown has run out (the thermometer then counts up) until OVERCOOK_SECONDS
 *             have passed, 4 overcook after that, 2 almost in the last ALMOST_SECONDS, 1 cooking before.
 *
 * Wire format (this class's own; the thermometer stand-in uses the same constants): commands are BbqtData's
 * toByte() arrays written to COMMAND_CHARACTERISTIC_UUID, the first byte one of the COMMAND_ values; the
 * thermometer answers by notification on DATA_CHARACTERISTIC_UUID, first byte the command answered:
 *  COMMAND_REQUEST_CHANNEL_DATA: channel, operation mode (0 idle, 1 profile, 2 temperature, 3 timer),
 *             meat type, doneness (ordinals), target (whole degrees F, 2 bytes), probe (tenths of a degree F,
 *             signed, 2 bytes), percentage (2 bytes, 0xFFFF none), reload h/m/s, current timer h/m/s, timer
 *             type: CHANNEL_DATA_LENGTH bytes, two-byte values high byte first;
 *  COMMAND_SETUP_BBQ_CHANNEL, COMMAND_START_OPERATION, COMMAND_STOP_CHANNEL: channel, status (0 ok).
 * A start carries the operation mode as BBQTOperationMode's ordinal plus one, as the readings count it, then
 * the meat type's ordinal.
 */
public class BbqtBluetoothLeService extends Service {
    /**
     * Public statics that other classes read without a binding; onCreate resets them because they
     * outlive a destroyed service in the same process.
     */
    public static boolean mIsConnected = false;
    public static boolean mScanning = false;
    /**
     * This class only ever clears these, when a channel's reading has alarm 0; it never sets them.
     */
    public static boolean mCh1AlmostAlarm = false;
    public static boolean mCh2AlmostAlarm = false;

    /**
     * In pairing mode a device is taken only if its advertisement lists this service UUID; after
     * connecting, the command and data characteristics are looked up under it.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fb00-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_CHARACTERISTIC_UUID = UUID.fromString("0000fb01-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("0000fb02-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns on notifications from the data characteristic.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte COMMAND_REQUEST_CHANNEL_DATA = 0x01;
    public static final byte COMMAND_CLEAR_CUSTOM_DONENESS = 0x03;
    public static final byte COMMAND_SET_CUSTOM_DONENESS = 0x04;
    public static final byte COMMAND_START_OPERATION = 0x05;
    public static final byte COMMAND_STOP_CHANNEL = 0x06;
    public static final byte COMMAND_SETUP_BBQ_CHANNEL = 0x07;
    /**
     * Minimum length of a channel-data reply: onReply drops shorter ones, and
     * readChannelInformation reads up to index 17.
     */
    public static final int CHANNEL_DATA_LENGTH = 18;

    /**
     * Probe thresholds in tenths of a degree: 50 is 5.0 degrees F below the target, 100 is 10.0
     * degrees past it.
     */
    static final int ALMOST_TENTHS = 50;
    static final int OVERCOOK_TENTHS = 100;
    /**
     * Timer thresholds in seconds: the last minute of a countdown, and five minutes of counting
     * up.
     */
    static final int ALMOST_SECONDS = 60;
    static final int OVERCOOK_SECONDS = 300;
    static final long READ_INTERVAL_MS = 1000;
    /**
     * Each scan round lasts ten seconds before mScanTimeout ends it.
     */
    static final long SCAN_PERIOD_MS = 10000;

    /**
     * The same action carries both the screens' commands and the service's own news, so mReceiver
     * also hears every broadcast the service sends.
     */
    private static final String ACTION = "com.dravelor.bbqt.api.BbqtBluetoothLeService";
    private static final String ACTION_ID = "ACTION_ID";
    /** Carried by the service's own ACTION_ID 13, which is news for the screens, not a request to stop. */
    private static final String EXTRA_SCANNING = "bbqt.EXTRA_DATA_SCANNING";

    /**
     * Scan results, GATT callbacks, the read loop and the scan timeout all run through this
     * main-looper handler, so they never run alongside the receiver.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only as the outer instance for the inner command and reply classes.
     */
    private final BbqtData mData = new BbqtData();
    private BluetoothAdapter mBluetoothAdapter;
    private HistoryDbHelper mDbHelper;

    /**
     * mPairingMode accepts any thermometer advertising SERVICE_UUID instead of the one at
     * mDeviceAddress; mRetryInPairingMode makes the scan restart after each timeout.
     */
    private boolean mPairingMode, mRetryInPairingMode;
    /**
     * Holds the address asked for in connect, replaced by the connected device's address once the
     * link is up and sent with every reading. It is null in pairing mode and after disconnect.
     */
    private String mDeviceAddress;
    /**
     * Non-null from connectGatt until linkLost. connect ignores requests while it is set, and
     * callbacks from any other BluetoothGatt are dropped.
     */
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCommandCharacteristic;
    /**
     * Encoded commands waiting for the command characteristic; cleared on link loss.
     */
    private final LinkedList<byte[]> mWriteQueue = new LinkedList<byte[]>();
    /**
     * True while a characteristic write has been accepted and its onCharacteristicWrite has not
     * yet come back.
     */
    private boolean mWriting;

    /**
     * The previous reading per channel (index channel - 1), used to spot settings changed on the
     * thermometer; null means the next reading is not compared.
     */
    private final BbqtData.RES_CHANNEL_INFORMATION[] mLastReading = new BbqtData.RES_CHANNEL_INFORMATION[2];
    /**
     * Row id in the history table of the cook in progress per channel; -1 means no cook is open
     * and the next cooking reading starts a new row.
     */
    private final long[] mHistoryId = { -1, -1 };
    /**
     * SystemClock.uptimeMillis of each channel's last detail row, for the one-a-minute limit.
     */
    private final long[] mLastDetailAt = new long[2];

    @Override
    public void onCreate() {
        super.onCreate();
        mIsConnected = false;
        mScanning = false;
        mCh1AlmostAlarm = false;
        mCh2AlmostAlarm = false;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mDbHelper = new HistoryDbHelper(this);
        // Registered before the ready broadcast, so a screen that answers it with a command is
        // heard.
        registerReceiver(mReceiver, new IntentFilter(ACTION));
        sendBroadcast(new Intent("bbqt.ACTION_SERVICE_READY"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed; the start
        // intent carries nothing, since commands arrive as broadcasts.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no command can start a scan or a write while the rest is torn
        // down.
        unregisterReceiver(mReceiver);
        stopScanning();
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        // Drops the read loop, the scan timeout and any posted GATT or scan callbacks, which would
        // otherwise run against a closed connection.
        mHandler.removeCallbacksAndMessages(null);
        mIsConnected = false;
        mDbHelper.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding: screens reach the service only through ACTION broadcasts.
        return null;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing ACTION_ID gives -1, which falls to the default and does nothing.
            switch (intent.getIntExtra(ACTION_ID, -1)) {
            case 1:
                // A missing pairing flag means connect to the given address.
                connect(intent.getStringExtra("VALUE_DEVICE_ADDRESS"), intent.getBooleanExtra("VALUE_PAIRING_MODE", false),
                        intent.getBooleanExtra("VALUE_RETRY_IN_PAIRING_MODE", false));
                break;
            case 2:
                disconnect();
                break;
            case 4:
                setupChannel(intent);
                break;
            case 5:
                startOperation(intent);
                break;
            case 6:
                // A missing channel extra gives 0.
                stopChannel(intent.getIntExtra("VALUE_CHANNEL", 0));
                break;
            case 8:
                clearCustomDoneness();
                break;
            case 9:
                setCustomDoneness(intent);
                break;
            case 13:
                // The service's own status broadcast also arrives here, and it carries
                // EXTRA_SCANNING. Only a request without that extra stops a running scan, and the
                // status sent afterwards reports scanning false.
                if (!intent.hasExtra(EXTRA_SCANNING) && mScanning) {
                    stopScanning();
                    sendStatus();
                }
                break;
            default:
                // 10-12 and 21-26 are the service's own news for the screens.
                break;
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Scanning and connection
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void connect(String deviceAddress, boolean pairingMode, boolean retryInPairingMode) {
        // Ignored while a connection is open or pending; outside pairing mode a missing or blank
        // address is ignored too.
        if (mGatt != null || (!pairingMode && (deviceAddress == null || deviceAddress.trim().isEmpty()))) {
            return;
        }
        mPairingMode = pairingMode;
        mRetryInPairingMode = retryInPairingMode;
        mDeviceAddress = pairingMode ? null : deviceAddress.trim();
        // Stopping first cancels any earlier timeout, so a connect during a scan restarts a full
        // ten-second round with the new settings.
        stopScanning();
        startScanning();
    }

    private void startScanning() {
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while Bluetooth is off; then no scan starts,
        // mScanning stays false and no status is sent.
        if (scanner == null) {
            return;
        }
        // mScanning is set before the status broadcast so the screens see scanning true.
        mScanning = true;
        mHandler.postDelayed(mScanTimeout, SCAN_PERIOD_MS);
        sendStatus();
        scanner.startScan(mScanCallback);
    }

    private void stopScanning() {
        // The timeout is removed even when no scan runs, so a stale one cannot fire later.
        mHandler.removeCallbacks(mScanTimeout);
        if (mScanning) {
            mScanning = false;
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
        }
    }

    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScanning();
            // In pairing mode with retry the scan restarts at once and startScanning sends the
            // status; otherwise the status reports that scanning has stopped.
            if (mPairingMode && mRetryInPairingMode) {
                startScanning();
            } else {
                sendStatus();
            }
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Scan results arrive off the main thread; posting them keeps the mScanning and mGatt
            // checks in step with stopScanning and connect.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDeviceFound(result);
                }
            });
        }
    };

    private void onDeviceFound(ScanResult result) {
        // A result posted before stopScanning ran, or after a connection began, is discarded.
        if (!mScanning || mGatt != null) {
            return;
        }
        if (mPairingMode) {
            // In pairing mode the first device whose advertisement lists SERVICE_UUID wins;
            // otherwise only the exact address matches, ignoring case.
            ScanRecord record = result.getScanRecord();
            if (record == null || record.getServiceUuids() == null
                    || !record.getServiceUuids().contains(new ParcelUuid(SERVICE_UUID))) {
                return;
            }
        } else if (!result.getDevice().getAddress().equalsIgnoreCase(mDeviceAddress)) {
            return;
        }
        // The scan stops before connecting. With autoConnect false, connectGatt makes a direct
        // attempt, and its progress arrives through mGattCallback.
        stopScanning();
        mGatt = result.getDevice().connectGatt(this, false, mGattCallback);
    }

    private void disconnect() {
        stopScanning();
        if (mGatt != null) {
            // linkLost closes the connection at once, so the later STATE_DISCONNECTED callback
            // finds mGatt null and is dropped; without a connection only the status is sent.
            mGatt.disconnect();
            linkLost();
        } else {
            sendStatus();
        }
        mDeviceAddress = null;
    }

    private void linkLost() {
        // The read loop stops first so no request is written on the closed connection. Clearing
        // the queue and mWriting lets a new connection start writing at once.
        mHandler.removeCallbacks(mReadChannels);
        mGatt.close();
        mGatt = null;
        mCommandCharacteristic = null;
        mWriteQueue.clear();
        mWriting = false;
        mIsConnected = false;
        // Sent on every loss: one asked for by disconnect, one reported by the stack, or a device
        // without the thermometer's service.
        sendBroadcast(new Intent("bbqt.ACTION_GATT_DISCONNECTED"));
        sendStatus();
    }

    /** The GATT callbacks come on a binder thread: each is handed to the main looper. */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A callback from a connection that linkLost already closed.
                    if (gatt != mGatt) {
                        return;
                    }
                    // A connected link is not yet usable: services are discovered next, then
                    // notifications are enabled, and only the descriptor write marks the link
                    // connected.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        linkLost();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        enableNotifications(gatt);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The mIsConnected check lets only the first descriptor write start the read
                    // loop; a second would post another copy of mReadChannels and double the
                    // requests.
                    if (gatt == mGatt && !mIsConnected) {
                        mIsConnected = true;
                        mDeviceAddress = gatt.getDevice().getAddress();
                        sendStatus();
                        mHandler.post(mReadChannels);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        // The thermometer has taken the last write, so the next queued one may go.
                        mWriting = false;
                        writeNext();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is copied on the callback thread, before the hand-off, so the posted task
            // keeps this notification's bytes.
            final byte[] reply = characteristic.getValue().clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        onReply(reply);
                    }
                }
            });
        }
    };

    private void enableNotifications(BluetoothGatt gatt) {
        // A missing service, characteristic or configuration descriptor gives null here, and the
        // device is dropped.
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic data = service == null ? null : service.getCharacteristic(DATA_CHARACTERISTIC_UUID);
        mCommandCharacteristic = service == null ? null : service.getCharacteristic(COMMAND_CHARACTERISTIC_UUID);
        if (data == null || mCommandCharacteristic == null || data.getDescriptor(CLIENT_CONFIG_UUID) == null) {
            // Not the thermometer: let it go.
            gatt.disconnect();
            linkLost();
            return;
        }
        // setCharacteristicNotification only enables delivery on this side; the descriptor write
        // tells the thermometer to send, and its callback completes the connection.
        gatt.setCharacteristicNotification(data, true);
        BluetoothGattDescriptor config = data.getDescriptor(CLIENT_CONFIG_UUID);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(config);
    }

    private final Runnable mReadChannels = new Runnable() {
        @Override
        public void run() {
            // Both requests are queued each tick and go out one after the other through writeNext;
            // the replies come back as notifications to onReply.
            for (int channel = 1; channel <= 2; channel++) {
                BbqtData.DATA_REQUEST_CHANNEL_DATA request = mData.new DATA_REQUEST_CHANNEL_DATA();
                request.commandType = COMMAND_REQUEST_CHANNEL_DATA;
                request.channel = (byte) channel;
                write(request.toByte());
            }
            // Reposts itself; only linkLost and onDestroy remove it.
            mHandler.postDelayed(this, READ_INTERVAL_MS);
        }
    };

    /** One write at a time: the next goes when the thermometer has taken the last. */
    private void write(byte[] command) {
        // Commands sent before the link is up, or after it is lost, are dropped rather than
        // queued.
        if (mIsConnected) {
            mWriteQueue.add(command);
            writeNext();
        }
    }

    private void writeNext() {
        // A rejected write (writeCharacteristic returns false) leaves mWriting false, so the loop
        // moves on to the next command and the rejected one is not retried.
        while (!mWriting && !mWriteQueue.isEmpty()) {
            mCommandCharacteristic.setValue(mWriteQueue.poll());
            mWriting = mGatt.writeCharacteristic(mCommandCharacteristic);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Commands
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private static <E extends Enum<E>> int ordinalOf(Class<E> type, String name, int fallback) {
        // Matches the constant's exact name; a null or unknown name gives the fallback, so
        // ordinalOf(BBQTMeatType.class, null, 0) returns 0.
        for (E value : type.getEnumConstants()) {
            if (value.name().equals(name)) {
                return value.ordinal();
            }
        }
        return fallback;
    }

    private void setupChannel(Intent intent) {
        // A missing channel gives 0 here, and forgetReadings(0) then clears both channels.
        int channel = intent.getIntExtra("VALUE_CHANNEL", 0);
        int target = intent.getIntExtra("VALUE_TARGET_TEMPERATURE", BbqtData.DEFAULT_TARGET_TEMPERATURE);
        BbqtData.DATA_SETUP_BBQ_CHANNEL command = mData.new DATA_SETUP_BBQ_CHANNEL();
        command.commandType = COMMAND_SETUP_BBQ_CHANNEL;
        command.channel = (byte) channel;
        command.meatType = (byte) ordinalOf(BbqtData.BBQTMeatType.class, intent.getStringExtra("VALUE_MEAT_TYPE"),
                BbqtData.DEFAULT_MEAT_TYPE);
        command.doneness = (byte) ordinalOf(BbqtData.BBQTDoneness.class, intent.getStringExtra("VALUE_DONENESS"),
                BbqtData.DEFAULT_DONENESS);
        // The target goes high byte first: 300 becomes 0x01, 0x2C, and 160 becomes 0x00, 0xA0.
        command.targetTemperatureHigh = (byte) (target >> 8);
        command.targetTemperatureLow = (byte) target;
        command.reloadTimeHour = (byte) intent.getIntExtra("VALUE_RELOAD_TIME_HOUR", BbqtData.DEFAULT_RELOAD_TIME_HOUR);
        command.reloadTimeMinute = (byte) intent.getIntExtra("VALUE_RELOAD_TIME_MINUTE", BbqtData.DEFAULT_RELOAD_TIME_MINUTE);
        command.reloadTimeSecond = (byte) intent.getIntExtra("VALUE_RELOAD_TIME_SECOND", BbqtData.DEFAULT_RELOAD_TIME_SECOND);
        command.currentTimerHour = (byte) intent.getIntExtra("VALUE_CURRENT_TIMER_HOUR", BbqtData.DEFAULT_CURRENT_TIMER_HOUR);
        command.currentTimerMinute = (byte) intent.getIntExtra("VALUE_CURRENT_TIMER_MINUTE", BbqtData.DEFAULT_CURRENT_TIMER_MINUTE);
        command.currentTimerSecond = (byte) intent.getIntExtra("VALUE_CURRENT_TIMER_SECOND", BbqtData.DEFAULT_CURRENT_TIMER_SECOND);
        command.currentTimerType = (byte) ordinalOf(BbqtData.BBQTTimerType.class, intent.getStringExtra("VALUE_CURRENT_TIMER_TYPE"),
                BbqtData.DEFAULT_CURRENT_TIMER_TYPE);
        // The next reading echoes this set-up, so it must not be reported as a change made on the
        // thermometer.
        forgetReadings(channel);
        write(command.toByte());
    }

    private void startOperation(Intent intent) {
        BbqtData.DATA_START_OPERATION command = mData.new DATA_START_OPERATION();
        command.commandType = COMMAND_START_OPERATION;
        command.channel = (byte) intent.getIntExtra("VALUE_CHANNEL", 0);
        // Readings count modes from 1 (0 is idle), so the ordinal is shifted by one; a missing or
        // unknown mode name sends 1.
        command.operationMode = (byte) (ordinalOf(BbqtData.BBQTOperationMode.class,
                intent.getStringExtra("VALUE_OPERATION_MODE"), 0) + 1);
        command.meatType = (byte) ordinalOf(BbqtData.BBQTMeatType.class, intent.getStringExtra("VALUE_MEAT_TYPE"),
                BbqtData.DEFAULT_MEAT_TYPE);
        write(command.toByte());
    }

    private void stopChannel(int channel) {
        BbqtData.DATA_STOP_CHANNEL command = mData.new DATA_STOP_CHANNEL();
        command.commandType = COMMAND_STOP_CHANNEL;
        command.channel = (byte) channel;
        write(command.toByte());
    }

    private void clearCustomDoneness() {
        BbqtData.DATA_CLEAR_CUSTOM_DONENESS command = mData.new DATA_CLEAR_CUSTOM_DONENESS();
        command.commandType = COMMAND_CLEAR_CUSTOM_DONENESS;
        // Doneness settings are not tied to a channel, so both channels' last readings are
        // forgotten.
        forgetReadings(0);
        write(command.toByte());
    }

    private void setCustomDoneness(Intent intent) {
        int meatType = ordinalOf(BbqtData.BBQTMeatType.class, intent.getStringExtra("VALUE_MEAT_TYPE"), 0);
        // Ordinal 0, or a missing or unknown name, sends nothing.
        if (meatType == 0) {
            return;
        }
        // Missing temperatures are sent as 0; the order matches the byte pairs below.
        int[] temperatures = { intent.getIntExtra("VALUE_RARE_TEMPERATURE", 0),
                intent.getIntExtra("VALUE_MEDIUM_RARE_TEMPERATURE", 0), intent.getIntExtra("VALUE_MEDIUM_TEMPERATURE", 0),
                intent.getIntExtra("VALUE_MEDIUM_WELL_TEMPERATURE", 0), intent.getIntExtra("VALUE_WELL_DONE_TEMPERATURE", 0) };
        BbqtData.DATA_SET_CUSTOM_DONENESS command = mData.new DATA_SET_CUSTOM_DONENESS();
        command.commandType = COMMAND_SET_CUSTOM_DONENESS;
        command.meatType = (byte) meatType;
        // Each temperature is split high byte first, as in setupChannel.
        command.rareTemperatureHighByte = (byte) (temperatures[0] >> 8);
        command.rareTemperatureLowByte = (byte) temperatures[0];
        command.mediumRareTemperatureHighByte = (byte) (temperatures[1] >> 8);
        command.mediumRareTemperatureLowByte = (byte) temperatures[1];
        command.mediumTemperatureHighByte = (byte) (temperatures[2] >> 8);
        command.mediumTemperatureLowByte = (byte) temperatures[2];
        command.mediumWellTemperatureHighByte = (byte) (temperatures[3] >> 8);
        command.mediumWellTemperatureLowByte = (byte) temperatures[3];
        command.wellDoneTemperatureHighByte = (byte) (temperatures[4] >> 8);
        command.wellDoneTemperatureLowByte = (byte) temperatures[4];
        forgetReadings(0);
        write(command.toByte());
    }

    /**
     * A setting the app itself sends is not a change made on the thermometer: the next reading of the
     * channel (0: both) starts afresh instead of being compared with the last.
     */
    private void forgetReadings(int channel) {
        // Channel 0 clears both; channels 1 and 2 clear index 0 and 1.
        for (int i = 0; i < mLastReading.length; i++) {
            if (channel == 0 || channel == i + 1) {
                mLastReading[i] = null;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Replies
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private static int twoBytes(byte[] reply, int at) {
        // Unsigned, high byte first: 0x01, 0x2C gives 300, and 0xFF, 0xFF gives 65535.
        return ((reply[at] & 0xff) << 8) | (reply[at + 1] & 0xff);
    }

    private void onReply(byte[] reply) {
        // Every reply needs a command, a channel and at least one more byte before any index is
        // read.
        if (reply.length < 3) {
            return;
        }
        int channel = reply[1];
        switch (reply[0]) {
        case COMMAND_REQUEST_CHANNEL_DATA:
            // Replies for any other channel, or shorter than a full reading, are ignored.
            if (reply.length >= CHANNEL_DATA_LENGTH && (channel == 1 || channel == 2)) {
                onReading(channel, readChannelInformation(reply));
            }
            break;
        case COMMAND_SETUP_BBQ_CHANNEL:
            // Set-up news is sent only for status 0; other statuses produce none.
            if (reply[2] == 0) {
                sendBroadcast(news(11, channel));
            }
            break;
        case COMMAND_START_OPERATION:
            // Start answers are broadcast with whatever status came back, success or not.
            sendBroadcast(news(12, channel).putExtra("bbqt.EXTRA_DATA_STATUS", (int) reply[2]));
            break;
        // Stop answers and any other replies produce no news.
        default:
            break;
        }
    }

    private BbqtData.RES_CHANNEL_INFORMATION readChannelInformation(byte[] reply) {
        BbqtData.RES_CHANNEL_INFORMATION info = mData.new RES_CHANNEL_INFORMATION();
        info.operationMode = reply[2];
        info.meatType = reply[3];
        info.doneness = reply[4];
        // Whole degrees become tenths: 0x00A0 = 160 becomes 1600, the unit of probeTemperature.
        info.targetTemperature = twoBytes(reply, 5) * 10;
        // The short cast makes the probe signed: 0xFF, 0xEC reads as -20, which is -2.0 degrees.
        info.probeTemperature = (short) twoBytes(reply, 7);
        info.percentage = twoBytes(reply, 9);
        info.reloadTimeHour = reply[11];
        info.reloadTimeMinute = reply[12];
        info.reloadTimeSecond = reply[13];
        info.currentTimerHour = reply[14];
        info.currentTimerMinute = reply[15];
        info.currentTimerSecond = reply[16];
        info.currentTimerType = reply[17];
        return info;
    }

    static int alarmOf(BbqtData.RES_CHANNEL_INFORMATION info) {
        if (info.operationMode == 0) {
            return 0;
        }
        // Mode 3 is the timer; every other nonzero mode uses the probe.
        if (info.operationMode == 3) {
            // Each byte is masked to 0-255 before adding: 0 h 1 m 30 s gives 90 seconds.
            int seconds = (info.currentTimerHour & 0xff) * 3600 + (info.currentTimerMinute & 0xff) * 60
                    + (info.currentTimerSecond & 0xff);
            // While counting up, under 300 seconds is done (3) and 300 or more is overcook (4).
            if (info.currentTimerType == BbqtData.BBQTTimerType.BBQTTimerTypeCountUp.ordinal()) {
                return seconds >= OVERCOOK_SECONDS ? 4 : 3;
            }
            // Counting down, 90 s gives 1, 45 s gives 2 and 0 gives 3.
            return seconds == 0 ? 3 : seconds <= ALMOST_SECONDS ? 2 : 1;
        }
        int past = info.probeTemperature - info.targetTemperature;
        // Both values are in tenths. With target 1600, a probe of 1540 gives -60 (1), 1560 gives
        // -40 (2), 1650 gives 3, and 1700 gives 100 (4).
        return past >= OVERCOOK_TENTHS ? 4 : past >= 0 ? 3 : past >= -ALMOST_TENTHS ? 2 : 1;
    }

    private void onReading(int channel, BbqtData.RES_CHANNEL_INFORMATION info) {
        int alarm = alarmOf(info);
        BbqtData.RES_CHANNEL_INFORMATION last = mLastReading[channel - 1];
        // With no previous reading (at service start, or after forgetReadings) no change news is
        // sent.
        if (last != null) {
            // Each differing field is broadcast on its own ACTION_ID from 21 to 26. Meat type,
            // doneness and target go as signed values, while the reload time is masked to 0-255.
            sendChange(last.meatType != info.meatType, 21, channel, "bbqt.EXTRA_DATA_MEAT_TYPE", info.meatType);
            sendChange(last.doneness != info.doneness, 22, channel, "bbqt.EXTRA_DATA_DONENESS", info.doneness);
            sendChange(last.targetTemperature != info.targetTemperature, 23, channel,
                    "bbqt.EXTRA_DATA_TARGET_TEMPERATURE", info.targetTemperature);
            sendChange(last.reloadTimeHour != info.reloadTimeHour, 24, channel, "bbqt.EXTRA_DATA_RELOAD_TIME_HOUR",
                    info.reloadTimeHour & 0xff);
            sendChange(last.reloadTimeMinute != info.reloadTimeMinute, 25, channel, "bbqt.EXTRA_DATA_RELOAD_TIME_MINUTE",
                    info.reloadTimeMinute & 0xff);
            sendChange(last.reloadTimeSecond != info.reloadTimeSecond, 26, channel, "bbqt.EXTRA_DATA_RELOAD_TIME_SECOND",
                    info.reloadTimeSecond & 0xff);
        }
        // Stored even when nothing changed, so each reading is compared with the one just before
        // it.
        mLastReading[channel - 1] = info;
        if (alarm == 0) {
            if (channel == 1) {
                mCh1AlmostAlarm = false;
            } else {
                mCh2AlmostAlarm = false;
            }
        }
        // History is written before the reading news is sent.
        recordHistory(channel, info, alarm);

        Intent intent = news(10, channel);
        intent.putExtra("bbqt.EXTRA_DATA_OPERATION_MODE", (int) info.operationMode);
        intent.putExtra("bbqt.EXTRA_DATA_ALARM", alarm);
        intent.putExtra("bbqt.EXTRA_DATA_TARGET_TEMPERATURE", info.targetTemperature);
        intent.putExtra("bbqt.EXTRA_DATA_PROBE_TEMPERATURE", info.probeTemperature);
        intent.putExtra("bbqt.EXTRA_DATA_PERCENTAGE", info.percentage);
        // These go as byte extras, signed, unlike the masked values in the change news.
        intent.putExtra("bbqt.EXTRA_DATA_MEAT_TYPE", info.meatType);
        intent.putExtra("bbqt.EXTRA_DATA_DONENESS", info.doneness);
        intent.putExtra("bbqt.EXTRA_DATA_RELOAD_TIME_HOUR", info.reloadTimeHour);
        intent.putExtra("bbqt.EXTRA_DATA_RELOAD_TIME_MINUTE", info.reloadTimeMinute);
        intent.putExtra("bbqt.EXTRA_DATA_RELOAD_TIME_SECOND", info.reloadTimeSecond);
        intent.putExtra("bbqt.EXTRA_DATA_CURRENT_TIMER_HOUR", info.currentTimerHour);
        intent.putExtra("bbqt.EXTRA_DATA_CURRENT_TIMER_MINUTE", info.currentTimerMinute);
        intent.putExtra("bbqt.EXTRA_DATA_CURRENT_TIMER_SECOND", info.currentTimerSecond);
        intent.putExtra("bbqt.EXTRA_DATA_CURRENT_TIMER_TYPE", info.currentTimerType);
        intent.putExtra("bbqt.EXTRA_DATA_DEVICE_ADDRESS", mDeviceAddress);
        sendBroadcast(intent);
    }

    private void sendChange(boolean changed, int actionId, int channel, String extra, int value) {
        if (changed) {
            sendBroadcast(news(actionId, channel).putExtra(extra, value));
        }
    }

    /** One historys row when a channel turns from stopped to cooking, one historys_details row a minute (on SystemClock, as the reading loop) while it cooks. */
    private void recordHistory(int channel, BbqtData.RES_CHANNEL_INFORMATION info, int alarm) {
        // A stopped channel closes the open cook, so the next cooking reading starts a new history
        // row.
        if (alarm == 0) {
            mHistoryId[channel - 1] = -1;
            return;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Wall-clock time goes into the stored timestamps; the minute limit uses uptime, so clock
        // changes do not affect it.
        long now = System.currentTimeMillis();
        if (mHistoryId[channel - 1] < 0) {
            ContentValues record = new ContentValues();
            // Mode, meat type and doneness are stored one lower than the wire values; mode 1 is
            // stored as 0, the ordinal that startOperation adds one to.
            record.put(HistoryRecords.COLUMN_NAME_MODE, info.operationMode - 1);
            record.put(HistoryRecords.COLUMN_NAME_CHANNEL, channel);
            record.put(HistoryRecords.COLUMN_NAME_TARGET_MEAT_TYPE, info.meatType - 1);
            record.put(HistoryRecords.COLUMN_NAME_TARGET_DONENESS, info.doneness - 1);
            // Tenths back to whole degrees: 1600 is stored as 160.
            record.put(HistoryRecords.COLUMN_NAME_TARGET_TEMPERATURE, Math.round(info.targetTemperature / 10.0));
            record.put(HistoryRecords.COLUMN_NAME_TARGET_TIMER_HOUR, info.reloadTimeHour & 0xff);
            record.put(HistoryRecords.COLUMN_NAME_TARGET_TIMER_MINUTE, info.reloadTimeMinute & 0xff);
            record.put(HistoryRecords.COLUMN_NAME_TARGET_TIMER_SECOND, info.reloadTimeSecond & 0xff);
            record.put(HistoryRecords.COLUMN_NAME_START_TIME, now);
            record.put(HistoryRecords.COLUMN_NAME_MEMO, "");
            // insert returns -1 on failure, which leaves the channel without an open cook, so the
            // next reading tries again.
            mHistoryId[channel - 1] = db.insert(HistoryRecords.TABLE_NAME, null, record);
        } else if (SystemClock.uptimeMillis() - mLastDetailAt[channel - 1] < DateUtils.MINUTE_IN_MILLIS) {
            return;
        }
        mLastDetailAt[channel - 1] = SystemClock.uptimeMillis();
        ContentValues detail = new ContentValues();
        // Tenths to degrees: 1565 is stored as 156.5.
        detail.put(HistoryRecordsDetails.COLUMN_NAME_TEMPERATURE, info.probeTemperature / 10.0);
        detail.put(HistoryRecordsDetails.COLUMN_NAME_TIMESTAMP, now);
        detail.put(HistoryRecordsDetails.COLUMN_NAME_HISTORY_RECORDS_ID, mHistoryId[channel - 1]);
        db.insert(HistoryRecordsDetails.TABLE_NAME, null, detail);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Broadcasts to the screens
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private Intent news(int actionId, int channel) {
        // Every news intent carries ACTION_ID and the channel; callers add the rest.
        return new Intent(ACTION).putExtra(ACTION_ID, actionId).putExtra("bbqt.EXTRA_DATA_CHANNEL", channel);
    }

    /** ACTION_ID 13: the connection or the scan changed. */
    private void sendStatus() {
        // Carries EXTRA_SCANNING so that case 13 in mReceiver can tell it from a screen's stop
        // request; connection state is left to the static mIsConnected.
        sendBroadcast(new Intent(ACTION).putExtra(ACTION_ID, 13).putExtra(EXTRA_SCANNING, mScanning));
    }
}
