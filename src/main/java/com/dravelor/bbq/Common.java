/*
 * Shared static helpers for the app: Fahrenheit and Celsius conversion for display, version text,
 * pushing one meat type's five doneness temperatures to the Bluetooth service by broadcast, and
 * showing probe alarm dialogs. Temperatures come in as Fahrenheit and are converted only when the
 * display unit is Celsius. checkAlarm builds the message and hands it to showAlert. showAlert
 * keeps at most one of its dialogs open through the static mAlertDialog field. The almost-done
 * alarm reads and sets per-channel flags held as static fields on BbqtBluetoothLeService, so that
 * state is shared with the service.
 */
package com.dravelor.bbq;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dravelor.bbq.ble.api.BbqtBluetoothLeService;
import com.dravelor.bbq.ble.api.BbqtData;
import com.dravelor.bbq.database.DonenessInitialSetting;
import com.dravelor.bbq.helper.PreferenceHelper;

public class Common {

	//Application Mode
	public static final int MODE_PROFILE = 0;
	public static final int MODE_TEMPERATURE = 1;
	public static final int MODE_TIMER = 2;

	//Application Parameter TAG
	public static final int CHANNEL_ONE = 0;
	public static final int CHANNEL_TWO = 1;

	//Dialog
	public static AlertDialog mAlertDialog = null;

	public static int ConnectionStatus = 0;

	/**
	 * Fetched on the first syncDonenessProfile call and reused afterwards.
	 */
	private static PreferenceHelper mPreferenceHelper = null;

	/**
	 * Returns the package versionName, then the localized build label, then BUILD_NUMBER, e.g.
	 * versionName 1.2 gives "1.2 <label> 9"; if the package lookup fails, the version part stays
	 * "???".
	 */
	public static String getVersionInformation(Context context) {
		String app_ver = "???";
		try {
			app_ver = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return String.format("%s " + context.getString(R.string.build) + " %s", app_ver,
                Build.BUILD_NUMBER);
	}

	/**
	 * Exact float conversion, e.g. 212 gives (180 / 9) * 5 = 100.
	 */
	public static float f2c(float fahrenheits) {
		return ((fahrenheits - 32f) / 9f) * 5f;
	}

	/**
	 * Inverse of f2c: 100 gives (100 / 5) * 9 + 32 = 212.
	 */
	public static float c2f(float celsius) {
		return ((celsius / 5f) * 9f) + 32f;
	}

	/**
	 * Reads the five stored doneness temperatures for a meat index (0 to 7, as in
	 * DonenessInitialSetting) and broadcasts them with the meat type's enum constant name, e.g.
	 * "BBQTMeatTypeBeef". Receivers therefore match on the name, not the index, since
	 * BBQTMeatType's ordinals are one higher.
	 */
	public static void syncDonenessProfile(Context context,int target_meat_type) {

		if(mPreferenceHelper == null){
			mPreferenceHelper = PreferenceHelper.getInstance();
		}
		String meatType = "";

		int rareTemperature = mPreferenceHelper.getDonenessTemperature(target_meat_type, DonenessInitialSetting.INDEX_RARE);
		int mediumrareTemperature = mPreferenceHelper.getDonenessTemperature(target_meat_type, DonenessInitialSetting.INDEX_MEDIUM_RARE);
		int mediumTemperature = mPreferenceHelper.getDonenessTemperature(target_meat_type, DonenessInitialSetting.INDEX_MEDIUM);
		int mediumwellTemperature = mPreferenceHelper.getDonenessTemperature(target_meat_type, DonenessInitialSetting.INDEX_MEDIUM_WELL);
		int welldoneTemperature = mPreferenceHelper.getDonenessTemperature(target_meat_type, DonenessInitialSetting.INDEX_WELL_DONE);

		// An index outside the eight cases leaves meatType empty, yet the broadcast still goes out
		// with the temperatures read for that index.
		switch(target_meat_type) {
			case DonenessInitialSetting.INDEX_BEEF:
				meatType = BbqtData.BBQTMeatType.BBQTMeatTypeBeef.toString();
				break;
			case DonenessInitialSetting.INDEX_VEAL:
				meatType = BbqtData.BBQTMeatType.BBQTMeatTypeVeal.toString();
				break;
			case DonenessInitialSetting.INDEX_LAMB:
				meatType = BbqtData.BBQTMeatType.BBQTMeatTypeLamb.toString();
				break;
			case DonenessInitialSetting.INDEX_PORK:
				meatType = BbqtData.BBQTMeatType.BBQTMeatTypePork.toString();
				break;
			case DonenessInitialSetting.INDEX_CHICKEN:
				meatType = BbqtData.BBQTMeatType.BBQTMeatTypeChicken.toString();
				break;
			case DonenessInitialSetting.INDEX_TURKEY:
				meatType = BbqtData.BBQTMeatType.BBQTMeatTypeTurkey.toString();
				break;
			case DonenessInitialSetting.INDEX_FISH:
				meatType = BbqtData.BBQTMeatType.BBQTMeatTypeFish.toString();
				break;
			case DonenessInitialSetting.INDEX_HAMBURGER:
				meatType = BbqtData.BBQTMeatType.BBQTMeatTypeHamburger.toString();
				break;
		}

		Log.d("test","MeatType integer"+target_meat_type);
		Log.d("test","MeatType string"+meatType);

		// Only receivers whose intent filter matches this action string get the broadcast.
		Intent intent = new Intent();
		intent.setAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
		intent.putExtra("ACTION_ID", 9);				        // Action ID
		intent.putExtra("VALUE_MEAT_TYPE", meatType);
		intent.putExtra("VALUE_RARE_TEMPERATURE", rareTemperature);
		intent.putExtra("VALUE_MEDIUM_RARE_TEMPERATURE", mediumrareTemperature);
		intent.putExtra("VALUE_MEDIUM_TEMPERATURE", mediumTemperature);
		intent.putExtra("VALUE_MEDIUM_WELL_TEMPERATURE", mediumwellTemperature);
		intent.putExtra("VALUE_WELL_DONE_TEMPERATURE", welldoneTemperature);
		context.sendBroadcast(intent);
	}

	public static void checkAlarm(int iChannel,int iAlarm,Context context) {
		String alertmessage = "";

		// Alarm 2 alerts only once per channel, until the service flags are reset elsewhere.
		// Alarms 3 and 4 alert on every call, and any other alarm shows nothing.
		switch(iAlarm) {

			case 2: //Channel n is almost.
				// Channel numbers here are 1 and 2, not CHANNEL_ONE and CHANNEL_TWO (0 and 1); any
				// other value shows nothing for this alarm.
				if(iChannel == 1 && !BbqtBluetoothLeService.mCh1AlmostAlarm) {
					alertmessage = context.getString(R.string.channel) + " " + iChannel + " " + context.getString(R.string.is) + " " + context.getString(R.string.almost);
					showAlert(alertmessage, context);
					BbqtBluetoothLeService.mCh1AlmostAlarm = true;
				}

				if(iChannel == 2 && !BbqtBluetoothLeService.mCh2AlmostAlarm) {
					alertmessage = context.getString(R.string.channel) + " " + iChannel + " " + context.getString(R.string.is) + " " + context.getString(R.string.almost);
					showAlert(alertmessage, context);
					BbqtBluetoothLeService.mCh2AlmostAlarm = true;
				}
				break;
			case 3: //Channel n is done.
				alertmessage = context.getString(R.string.channel) + " " + iChannel + " " + context.getString(R.string.is) + " " + context.getString(R.string.done);
				showAlert(alertmessage, context);
				break;
			case 4: //Channel n is overcook.
				alertmessage = context.getString(R.string.channel) + " " + iChannel + " " + context.getString(R.string.is) + " " + context.getString(R.string.overcook);
				showAlert(alertmessage, context);
				break;
		}
	}

	/**
	 * Builds a dialog that only the OK button dismisses, closes the one still showing from the
	 * previous call, then stores and shows the new one. Failures in cancel or show are logged and
	 * swallowed, so the caller never sees them.
	 */
	public static void showAlert(String msg, Context context) {
		AlertDialog.Builder a_builder = new AlertDialog.Builder(context);
		a_builder
		.setTitle(R.string.app_name)
		.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(context.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// if this button is clicked, just close
				// the dialog box and do nothing
				dialog.cancel();
			}
		});

		if(mAlertDialog != null && mAlertDialog.isShowing())
		{
			try {
				mAlertDialog.cancel();
			} catch (Exception e) {
				Log.e("error", e.toString());
			}
		}

		try {
			mAlertDialog = a_builder.create();
			mAlertDialog.show();
		} catch (Exception e) {
			Log.e("error", e.toString());
		}
	}

	/**
	 * Input is Fahrenheit; for Celsius the result is rounded to the nearest int, e.g. 100 gives
	 * f2c = 37.78, shown as 38.
	 */
	public static int generateDisplayTemperatureValue(int fahrenheitsTemperature,boolean isFahrenheit) {
		if(!isFahrenheit)
		{
			fahrenheitsTemperature = Math.round(f2c(fahrenheitsTemperature));
		}
		return fahrenheitsTemperature;
	}

	public static String generateDisplayTemperatureString(int fahrenheitsTemperature,boolean isFahrenheit) {

		int value = generateDisplayTemperatureValue(fahrenheitsTemperature, isFahrenheit);
		return Integer.toString(value);
	}
}
