/*
 * Shows the settings in a sectioned list with a pinned header and keeps it up to date from
 * Bluetooth service broadcasts. The adapter is both the list adapter and the connection-status
 * listener, so onConnected and onDisconnected reach it directly. The receiver saves the device
 * address and checks the alarm for action id 10, refreshes the list for id 13, and otherwise
 * handles only the GATT-disconnected action. When custom doneness is on, tapping rows 3 to 10
 * opens EditDonenessActivity.
 */
package com.dravelor.bbq.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.foound.widget.AmazingListView;
import com.dravelor.bbq.Common;
import com.dravelor.bbq.R;
import com.dravelor.bbq.ble.api.BbqtBluetoothLeService;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.ui.adapter.SectionSettingAdapter;
import com.dravelor.bbq.ui.listener.BLEConnectionStatusChangeListener;

public class SettingsActivity extends FragmentActivity {
	public static final String TAG = SettingsActivity.class.getSimpleName();

	private Context mContext;
	BLEConnectionStatusChangeListener mBleConnectionStatusChangeListener;
	AmazingListView lsSetting;
	SectionSettingAdapter adapter;
	private PreferenceHelper mPreferenceHelper;
	private BroadcastReceiver mBroadcastReceiver;

	private static final String ACTION_ID = "ACTION_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		mContext = this;
		mPreferenceHelper = PreferenceHelper.getInstance();
		setListview();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setLogo(R.drawable.title_settings);
		setTitle(R.string.settings);
		// Must come after setListview, which creates the adapter.
		mBleConnectionStatusChangeListener = adapter;

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts without ACTION_ID read as -1 and fall to the default branch.
				int actionId = intent.getIntExtra(ACTION_ID, -1);

				switch (actionId) {
				case 10:
					String deviceAddress = intent.getStringExtra("bbqt.EXTRA_DATA_DEVICE_ADDRESS");
					// An empty address does not overwrite the saved one.
					if (deviceAddress.length() > 0) {
						mPreferenceHelper.setDeviceAddress(deviceAddress);
					}
					onConnected("Connected");
					adapter.notifyDataSetChanged();

					// The channel extra is 1-based, with 1 as the default; an extra of 2 gives
					// channel 1, and checkAlarm gets 2 back. The alarm defaults to 0.
					int channel = intent.getIntExtra("bbqt.EXTRA_DATA_CHANNEL", 1) - 1;
					int alarm = intent.getIntExtra("bbqt.EXTRA_DATA_ALARM", 0);
					Common.checkAlarm(channel + 1, alarm, mContext);
					break;
				case 13:
					refreshListview();
					break;
				default:
					if (intent.getAction().equals("bbqt.ACTION_GATT_DISCONNECTED")) {
						onDisconnected();
					}
					break;
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		// This is also the service command action, so while registered the activity receives id-13
		// commands, including its own from onStop, and refreshes the list.
		filter.addAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
		filter.addAction("bbqt.ACTION_GATT_DISCONNECTED");
		filter.addAction(SectionSettingAdapter.ACTION_BBQT_SETTINGS);
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the bar has no menu items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button closes this screen.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setListview() {
		lsSetting = (AmazingListView) findViewById(R.id.lsSetting);
		lsSetting.setPinnedHeaderView(LayoutInflater.from(mContext).inflate(R.layout.item_setting_header, lsSetting,
				false));
		lsSetting.setAdapter(adapter = new SectionSettingAdapter(mContext));
		lsSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(TAG, "setting index:" + position);
				boolean isCustomize = mPreferenceHelper.isCustomDoneness();
				// Rows 3 to 10 map to doneness indexes 0 to 7, so row 5 opens index 2.
				if (isCustomize && position >= 3 && position <= 10) {
					boolean isCustom = mPreferenceHelper.getCustomDonenessSetting(position - 3);
					openEditDoneness(position - 3, isCustom);
				}
			}
		});
	}

	private void refreshListview() {
		adapter.refresh();
	}

	public void onConnected(String serialNumber) {
		mBleConnectionStatusChangeListener.onConnected();
	}

	public void onDisconnected() {

		mBleConnectionStatusChangeListener.onDisconnected();
	}

	private void openEditDoneness(int donenessIndex, boolean isCustom) {
		Intent intent = new Intent();
		intent.setClass(this, EditDonenessActivity.class);
		Bundle bundle = new Bundle();

		bundle.putInt(EditDonenessActivity.EXTRA_DONENESS_TYPE, donenessIndex);
		bundle.putBoolean(EditDonenessActivity.EXTRA_DONENESS_IS_CUSTOM, isCustom);

		// The doneness values travel in a nested Bundle under the key "extras".
		intent.putExtra("extras", bundle);
		startActivity(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A stop request is sent only while the service's static flag reports a scan in progress.
		if (BbqtBluetoothLeService.mScanning) {
			sendBroadcastToStopScanning();
		}
	}

	private void sendBroadcastToStopScanning() {
		Intent intent = new Intent();
		intent.setAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
		intent.putExtra(ACTION_ID, 13);
		mContext.sendBroadcast(intent);
	}
}
