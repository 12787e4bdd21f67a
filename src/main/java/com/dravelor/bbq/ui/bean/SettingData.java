/*
 * Holds the settings screen's data in static fields: four titled sections of Setting rows, built
 * by initAllData from string resources, the BLE service's connection flag and stored preferences.
 * initAllData must run before any getter, since getOneSection reads mTitles and mSettings
 * directly, and getAllData and getFlattenedData walk sections 0 to 3 through it. setSectionArray
 * and setItemArray replace those two tables wholesale. getRows hands out the flattened rows five
 * at a time.
 */
package com.dravelor.bbq.ui.bean;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;
import android.util.SparseArray;

import com.dravelor.bbq.Common;
import com.dravelor.bbq.R;
import com.dravelor.bbq.ble.api.BbqtBluetoothLeService;
import com.dravelor.bbq.helper.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingData {
    public final static String TAG = SettingData.class.getSimpleName();
    /**
     * Fetched on the first initAllData call and reused on later calls.
     */
    private static PreferenceHelper mPreferenceHelper;
    public static String[] mTitles;
    /**
     * Maps a section index to its rows; keys 0 to 3 line up with the indices into mTitles.
     */
    public static SparseArray<List<Setting>> mSettings;
    public static List<Setting> mConnectionSetting;
    public static List<Setting> mUnitSetting;
    public static List<Setting> mDonenessSetting;
    public static List<Setting> mVersionSetting;

    public static List<Pair<String, List<Setting>>> getAllData() {
        List<Pair<String, List<Setting>>> res = new ArrayList<Pair<String, List<Setting>>>();
        // The section count is fixed at four, so mTitles needs at least four entries; a missing
        // key in mSettings yields a null row list for that section.
        for (int i = 0; i < 4; i++) {
            res.add(getOneSection(i));
        }
        return res;
    }

    public static List<Setting> getFlattenedData() {
        List<Setting> res = new ArrayList<Setting>();
        for (int i = 0; i < 4; i++) {
            // A section whose row list is null makes addAll throw, so every key 0 to 3 must be
            // filled.
            res.addAll(getOneSection(i).second);
        }
        return res;
    }

    /**
     * Returns whether rows remain after this page, plus this page's slice, with pages counted from
     * 1 and five rows per page. With 7 rows, page 1 gives (5 < 7 = true, rows 0 to 4), and page 2
     * waits two seconds and then gives (10 < 7 = false, rows 5 and 6).
     */
    public static Pair<Boolean, List<Setting>> getRows(int page) {
        List<Setting> flattenedData = getFlattenedData();
        if (page == 1) {
            return new Pair<Boolean, List<Setting>>(5 < flattenedData.size(), flattenedData.subList(0, Math.min(5, flattenedData.size())));
        } else {
            SystemClock.sleep(2000);

            return new Pair<Boolean, List<Setting>>(page * 5 < flattenedData.size(), flattenedData.subList((page - 1) * 5, Math.min(page * 5, flattenedData.size())));
        }
    }

    public static Pair<String,List<Setting>> getOneSection(int section) {
        return new Pair<String, List<Setting>>(mTitles[section], mSettings.get(section));
    }

    public static void setSectionArray(String[] titles) {
        SettingData.mTitles = titles;
    }

    public static void setItemArray(SparseArray<List<Setting>> settings) {
        SettingData.mSettings = settings;
    }

    public static void initAllData(Context context) {
        if (mPreferenceHelper == null)
            mPreferenceHelper = PreferenceHelper.getInstance();
        mTitles = getResourceStringArray(context,R.array.setting_section_text_array);
        mSettings = new SparseArray<List<Setting>>();

        // Setting Section1
        // Bluetooth Connection Status
        mConnectionSetting = new ArrayList<Setting>();
        // The connection row captures the service flag only at build time; it shows a later change
        // only after initAllData runs again.
        Setting connection = new SettingBoolean(getResourceString(context,R.string.connection),
                                    BbqtBluetoothLeService.mIsConnected);
        mConnectionSetting.add(connection);
        mSettings.put(0, mConnectionSetting);

        // Setting Section2
        // Set Temperature Unit
        mUnitSetting = new ArrayList<Setting>();
        // ON here means Fahrenheit is the chosen unit.
        Setting unit = new SettingBoolean(getResourceString(context, R.string.temperature), mPreferenceHelper.isFahrenheitUnit());
        mUnitSetting.add(unit);
        mSettings.put(1, mUnitSetting);

        // Setting Section3
        // Levels to customized Levels
        mDonenessSetting = new ArrayList<Setting>();
        String[] donenessTitles = getResourceStringArray(context, R.array.setting_doneness_text_array);
        Setting levels = new SettingBoolean(getResourceString(context, R.string.levels), mPreferenceHelper.isCustomDoneness());
        mDonenessSetting.add(levels);

        // With custom doneness on, the toggle row is followed by one row with an empty value per
        // doneness title; otherwise the section holds only the toggle.
        boolean isCustomize = mPreferenceHelper.isCustomDoneness();
        if (isCustomize) {
            for(int i = 0; i < donenessTitles.length; i++) {
                Setting doneness = new Setting(donenessTitles[i], "");
                mDonenessSetting.add(doneness);
            }
        }
        mSettings.put(2,mDonenessSetting);

        // Setting Section4
        // Version
        mVersionSetting = new ArrayList<Setting>();
        // The value column shows whatever Common.getVersionInformation returns for this context.
        Setting version = new Setting(getResourceString(context, R.string.version), Common.getVersionInformation(context));
        mVersionSetting.add(version);
        mSettings.put(3,mVersionSetting);
    }

    public static String getResourceString(Context context,int id) {
        return context.getString(id);
    }

    public static String[] getResourceStringArray(Context context,int id) {
        return context.getResources().getStringArray(id);
    }
}
