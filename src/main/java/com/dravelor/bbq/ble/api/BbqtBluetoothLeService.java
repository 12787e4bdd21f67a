package com.dravelor.bbq.ble.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Talks to the two-channel thermometer over Bluetooth LE (being written; issue "Bluetooth service").
 */
public class BbqtBluetoothLeService extends Service {
    public static boolean mIsConnected = false;
    public static boolean mScanning = false;
    public static boolean mCh1AlmostAlarm = false;
    public static boolean mCh2AlmostAlarm = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
