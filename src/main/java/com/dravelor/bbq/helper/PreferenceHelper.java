/*
 * Stores app settings in one private SharedPreferences file named "SETTINGS", reached through a
 * single shared instance. initialize must run first with a Context, because every getter and
 * setter reads the static mUserPrefs and getDisplayTemperatureUnit also uses the stored Context.
 * Global settings use fixed keys. Doneness temperatures use a doneness prefix followed by the meat
 * type, and per-channel timer and target values use the channel number followed by a suffix. Every
 * write goes through one of the private setPreferenceValue overloads, which commit each value on
 * its own.
 */
package com.dravelor.bbq.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravelor.bbq.R;
import com.dravelor.bbq.database.DonenessInitialSetting;

public class PreferenceHelper {

	/**
	 * Static, so the preferences handle set by initialize is shared by every caller; it stays null
	 * until initialize runs, and any getter or setter called before that fails with a
	 * NullPointerException.
	 */
	private static SharedPreferences mUserPrefs = null;

	private static PreferenceHelper instance = null;

	private static final String TEMPERATURE_UNIT = "TEMPERATURE_UNIT";
	private static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";

	// customize doneness
	private static final String CUSTOMIZE_DONENESS = "CUSTOMIZE_DONENESS";
	private static final String PREFIX_CUSTOMIZE_DONENESS_SETTING = "CUSTOMIZE_DONENESS_SETTINGS_";
	private static final String PREFIX_MEDIUM_WELL_TEMPERATURE = "MEDIUM_WELL_TEMPERATURE_";
	private static final String PREFIX_MEDIUM_TEMPERATURE = "MEDIUM_TEMPERATURE_";
	private static final String PREFIX_MEDIUM_RARE_TEMPERATURE = "MEDIUM_RARE_TEMPERATURE_";
	private static final String PREFIX_RARE_TEMPERATURE = "RARE_TEMPERATURE_";
	private static final String PREFIX_WELL_DONE_TEMPERATURE = "WELL_DONE_TEMPERATURE_";

	// for channel setting view
	private static final String SUFFIX_RELOAD_TIME_HOUR = "_RELOAD_TIME_HOUR";
	private static final String SUFFIX_RELOAD_TIME_MINUTE = "_RELOAD_TIME_MINUTE";
	private static final String SUFFIX_RELOAD_TIME_SECOND = "_RELOAD_TIME_SECOND";

	private static final String SUFFIX_CURRENT_TIMER_HOUR = "_CURRENT_TIMER_HOUR";
	private static final String SUFFIX_CURRENT_TIMER_MINUTE = "_CURRENT_TIMER_MINUTE";
	private static final String SUFFIX_CURRENT_TIMER_SECOND = "_CURRENT_TIMER_SECOND";

	private static final String SUFFIX_CURRENT_TIMER_TYPE = "_CURRENT_TIMER_TYPE";

	private static final String SUFFIX_TARGET_MEAT_TYPE = "_TARGET_MEAT_TYPE";

	private static final String SUFFIX_TARGET_DONENESS = "_TARGET_DONENESS";

	private static final String SUFFIX_TARGET_TEMPERATURE = "_TARGET_TEMPATURE";

	public static final String TEMPERATURE_UNIT_CELSIUS = "C";
	public static final String TEMPERATURE_UNIT_FAHRENHEIT = "F";

	/**
	 * Kept from the first initialize call only and used to resolve the display unit strings.
	 */
	private static Context context;

	private PreferenceHelper() {
	};

	/**
	 * Only the first call has any effect; later calls, even with another Context, keep the
	 * preferences and Context already stored.
	 */
	public static void initialize(Context ctx) {
		if (mUserPrefs == null) {
			context = ctx;
			mUserPrefs = context.getSharedPreferences("SETTINGS",
					Context.MODE_PRIVATE);
		}
	}

	/**
	 * Synchronized so concurrent first calls create just one instance; the instance holds no state
	 * of its own, since all data lives in the static fields.
	 */
	public static synchronized PreferenceHelper getInstance() {
		if (instance == null) {
			instance = new PreferenceHelper();
		}
		return instance;
	}

	public void setDeviceAddress(String deviceAddress) {
		setPreferenceValue(DEVICE_ADDRESS, deviceAddress);
	}

	public String getDeviceAddress(){
		return mUserPrefs.getString(DEVICE_ADDRESS, "");
	}
	
	public void setTemperatureUnit(String unit) {
		setPreferenceValue(TEMPERATURE_UNIT, unit);
	}
	
	/**
	 * Falls back to TEMPERATURE_UNIT_FAHRENHEIT when no unit has been saved, so a fresh install
	 * reports Fahrenheit.
	 */
	public String getTemperatureUnit(){
		return mUserPrefs.getString(TEMPERATURE_UNIT, TEMPERATURE_UNIT_FAHRENHEIT);
	}
	
	public String getDisplayTemperatureUnit(){
		// Picks the localized label from resources; any stored value other than "F" is shown as
		// Celsius.
		return  (isFahrenheitUnit())?context.getString(R.string.temperature_f):context.getString(R.string.temperature_c) ;
	}

	public boolean isFahrenheitUnit(){
		return getTemperatureUnit().equals(TEMPERATURE_UNIT_FAHRENHEIT);
	}
	
	// start customize doneness
	public void setCustomDoneness(boolean isCustomDoneness) {
		setPreferenceValue(CUSTOMIZE_DONENESS, isCustomDoneness);
	}

	public boolean isCustomDoneness() {
		return mUserPrefs.getBoolean(CUSTOMIZE_DONENESS, false);
	}

	/**
	 * Stored per meat type under the prefix plus the number, e.g. meat type 3 uses key
	 * "CUSTOMIZE_DONENESS_SETTINGS_3"; unset types read as false.
	 */
	public void setCustomDonenessSetting(int meatType, boolean isCustomDoneness) {
		setPreferenceValue(PREFIX_CUSTOMIZE_DONENESS_SETTING + meatType,
				isCustomDoneness);
	}

	public boolean getCustomDonenessSetting(int meatType) {
		return mUserPrefs.getBoolean(PREFIX_CUSTOMIZE_DONENESS_SETTING
				+ meatType, false);
	}

	/**
	 * Maps doneness codes 1 to 4 to their key prefixes; any other value, including 0 or a negative
	 * number, uses the well-done prefix.
	 */
	private String getPrefixOfDoneness(int donenessType){
		String prefix;
		switch (donenessType) {
		case DonenessInitialSetting.INDEX_MEDIUM_WELL:
			prefix = PREFIX_MEDIUM_WELL_TEMPERATURE;
			break;
		case DonenessInitialSetting.INDEX_MEDIUM:
			prefix = PREFIX_MEDIUM_TEMPERATURE;
			break;
		case DonenessInitialSetting.INDEX_MEDIUM_RARE:
			prefix = PREFIX_MEDIUM_RARE_TEMPERATURE;
			break;
		case DonenessInitialSetting.INDEX_RARE:
			prefix = PREFIX_RARE_TEMPERATURE;
			break;
		default:
			prefix = PREFIX_WELL_DONE_TEMPERATURE;
		}
		return prefix;
	}
	
	public int getDonenessTemperature(int meatType, int donenessType){
		String prefix = getPrefixOfDoneness(donenessType);
		// The key is prefix plus meat type, e.g. meat 2 and doneness 3 give
		// "MEDIUM_RARE_TEMPERATURE_2". The default argument is evaluated before the lookup, so
		// meat and doneness must both be valid indexes into DEFAULT_SETTINGS even when a value is
		// already stored.
		return mUserPrefs.getInt(prefix + meatType, DonenessInitialSetting.DEFAULT_SETTINGS[meatType][donenessType]);
	}
	
	public void setDonenessTemperature(int meatType, int donenessType, int temperature) {
		String prefix = getPrefixOfDoneness(donenessType);
		setPreferenceValue(prefix + meatType, temperature);
	}
	// end customize doneness

	// start channel setting view
	public void setReloadTime(int channel, int hour, int minute, int second) {
		setPreferenceValue(channel + SUFFIX_RELOAD_TIME_HOUR, hour);
		setPreferenceValue(channel + SUFFIX_RELOAD_TIME_MINUTE, minute);
		setPreferenceValue(channel + SUFFIX_RELOAD_TIME_SECOND, second);
	}

	public int getReloadTimeHour(int channel) {
		// Uses 0xFF as the default when nothing is stored; the other reload and current-timer
		// getters without a default argument do the same.
		return getReloadTimeHour(channel, 0xFF);
	}

	public int getReloadTimeMinute(int channel) {
		return getReloadTimeMinute(channel, 0xFF);
	}

	public int getReloadTimeSecond(int channel) {
		return getReloadTimeSecond(channel, 0xFF);
	}

	public int getReloadTimeHour(int channel, int defValue) {
		return mUserPrefs.getInt(channel + SUFFIX_RELOAD_TIME_HOUR, defValue);
	}

	public int getReloadTimeMinute(int channel, int defValue) {
		return mUserPrefs.getInt(channel + SUFFIX_RELOAD_TIME_MINUTE, defValue);
	}

	public int getReloadTimeSecond(int channel, int defValue) {
		return mUserPrefs.getInt(channel + SUFFIX_RELOAD_TIME_SECOND, defValue);
	}

	/**
	 * Same layout as setReloadTime but with the current-timer suffixes, so a channel's reload and
	 * current values are kept apart.
	 */
	public void setCurrentTimer(int channel, int hour, int minute, int second) {
		setPreferenceValue(channel + SUFFIX_CURRENT_TIMER_HOUR, hour);
		setPreferenceValue(channel + SUFFIX_CURRENT_TIMER_MINUTE, minute);
		setPreferenceValue(channel + SUFFIX_CURRENT_TIMER_SECOND, second);
	}

	public int getCurrentTimerHour(int channel) {
		return getCurrentTimerHour(channel, 0xFF);
	}

	public int getCurrentTimerMinute(int channel) {
		return getCurrentTimerMinute(channel, 0xFF);
	}

	public int getCurrentTimerSecond(int channel) {
		return getCurrentTimerSecond(channel, 0xFF);
	}

	public int getCurrentTimerHour(int channel, int defValue) {
		return mUserPrefs.getInt(channel + SUFFIX_CURRENT_TIMER_HOUR, defValue);
	}

	public int getCurrentTimerMinute(int channel, int defValue) {
		return mUserPrefs.getInt(channel + SUFFIX_CURRENT_TIMER_MINUTE,
				defValue);
	}

	public int getCurrentTimerSecond(int channel, int defValue) {
		return mUserPrefs.getInt(channel + SUFFIX_CURRENT_TIMER_SECOND,
				defValue);
	}

	public void setCurrentTimerType(int channel, int timerType) {
		setPreferenceValue(channel + SUFFIX_CURRENT_TIMER_TYPE, timerType);
	}

	public int getCurrentTimerType(int channel) {
		// Defaults to 0 when the channel has no timer type stored.
		return mUserPrefs.getInt(channel + SUFFIX_CURRENT_TIMER_TYPE, 0);
	}

	public void setTargetMeatType(int channel, int meatType) {
		setPreferenceValue(channel + SUFFIX_TARGET_MEAT_TYPE, meatType);
	}

	public int getTargetMeatType(int channel) {
		// Defaults to meat type 1 for channels with no stored value.
		return getTargetMeatType(channel, 1);
	}

	public int getTargetMeatType(int channel, int defType) {
		return mUserPrefs.getInt(channel + SUFFIX_TARGET_MEAT_TYPE, defType);
	}

	public void setTargetDoneness(int channel, int donenessType) {
		setPreferenceValue(channel + SUFFIX_TARGET_DONENESS, donenessType);
	}

	public int getTargetDoneness(int channel) {
		// Defaults to doneness 0, which getPrefixOfDoneness maps to the well-done prefix.
		return getTargetDoneness(channel, 0);
	}

	public int getTargetDoneness(int channel, int defDoneness) {
		return mUserPrefs.getInt(channel + SUFFIX_TARGET_DONENESS, defDoneness);
	}

	public void setTargetTemperature(int channel, int temperature) {
		setPreferenceValue(channel + SUFFIX_TARGET_TEMPERATURE, temperature);
	}

	public int getTargetTemperature(int channel) {
		// Defaults to 100 when the channel has no stored target temperature.
		return getTargetTemperature(channel, 100);
	}

	public int getTargetTemperature(int channel, int defTemperature) {
		return mUserPrefs.getInt(channel + SUFFIX_TARGET_TEMPERATURE,
				defTemperature);
	}

	// end channel setting view

	private void setPreferenceValue(String key, String value) {
		// Each overload opens an editor, puts one value and calls commit, which writes to storage
		// synchronously before returning, so calls from the UI thread wait for that write.
		SharedPreferences.Editor userPrefEditor = mUserPrefs.edit();
		userPrefEditor.putString(key, value);
		userPrefEditor.commit();
	}

	private void setPreferenceValue(String key, boolean value) {
		SharedPreferences.Editor userPrefEditor = mUserPrefs.edit();
		userPrefEditor.putBoolean(key, value);
		userPrefEditor.commit();
	}

	private void setPreferenceValue(String key, int value) {
		SharedPreferences.Editor userPrefEditor = mUserPrefs.edit();
		userPrefEditor.putInt(key, value);
		userPrefEditor.commit();
	}
}
