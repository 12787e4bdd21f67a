/*
 * Drives a sectioned settings list with pinned headers from SettingData's list of (section title,
 * settings) pairs, which it flattens into one run of positions. Positions and sections are mapped
 * to each other by walking the sections and keeping a running total of their sizes. getAmazingView
 * picks how to set up a row by its absolute position: pairing, unit, doneness, or a plain value
 * for the rest. The pairing row keeps its searching and connected child views in fields, so that
 * later connection callbacks and button clicks can update them. User choices are saved through
 * PreferenceHelper and sent on as broadcasts that carry an ACTION_ID extra.
 */
package com.dravelor.bbq.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.foound.widget.AmazingAdapter;
import com.dravelor.bbq.R;
import com.dravelor.bbq.ble.api.BbqtBluetoothLeService;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.ui.bean.Setting;
import com.dravelor.bbq.ui.bean.SettingBoolean;
import com.dravelor.bbq.ui.bean.SettingData;
import com.dravelor.bbq.ui.listener.BLEConnectionStatusChangeListener;
import com.dravelor.bbq.ui.view.SettingItemView;

import java.util.List;

public class SectionSettingAdapter extends AmazingAdapter implements
        BLEConnectionStatusChangeListener {
    /**
     * These are absolute indexes across all sections, not indexes within one section, so they
     * depend on the order SettingData returns.
     */
    public static final int POSITION_PAIRING = 0;
    public static final int POSITION_UNIT = 1;
    public static final int POSITION_DONENESS = 2;
    public static final int POSITION_VERSION = 3;

    /**
     * Broadcast action used when the doneness mode is toggled; receivers find
     * ACTION_DONENESS_SETTING under the ACTION_ID extra.
     */
    public static final String ACTION_BBQT_SETTINGS = "com.dravelor.bbq.ui";
    public static final int ACTION_DONENESS_SETTING = 0x0d;
    public static final String ACTION_ID = "ACTION_ID";

    private PreferenceHelper mPreferenceHelper;
    /**
     * Set only in setupSectionPairing, so it stays null until the pairing row has been bound once.
     */
    private View mSearchingLayout;
    private View mConnectedLayout;
    /**
     * Loaded from preferences each time the doneness row is bound, and flipped by that row's
     * button.
     */
    private boolean mIsCustomize;
    private Context mContext;

    /**
     * Sections in display order: first is the section title, second is that section's settings.
     */
    private List<Pair<String, List<Setting>>> all;
    private LayoutInflater mLayoutInflater;

    /**
     * The cast requires context to be an Activity and throws ClassCastException otherwise;
     * SettingData is initialised before its data is read.
     */
    public SectionSettingAdapter(Context context) {
        super();
        mContext = context;
        mLayoutInflater = ((Activity) context).getLayoutInflater();
        mPreferenceHelper = PreferenceHelper.getInstance();
        SettingData.initAllData(context);
        all = SettingData.getAllData();
    }

    @Override
    public int getCount() {
        // Total rows across all sections; for example, sections of sizes 3 and 2 give 5.
        int res = 0;
        for (int i = 0; i < all.size(); i++) {
            res += all.get(i).second.size();
        }
        return res;
    }

    @Override
    public Setting getItem(int position) {
        Setting setting = null;

        int c = 0;

        // c is the first flat position of the current section; with sizes 3 and 2, position 4 is
        // outside 0–2, so c becomes 3 and the item at index 1 of section 1 is returned.
        // Out-of-range positions return null.
        for (int i = 0; i < all.size(); i++) {
            if (position >= c && position < c + all.get(i).second.size()) {
                setting = all.get(i).second.get(position - c);
                break;
            }
            c += all.get(i).second.size();
        }

        return setting;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected void onNextPageRequested(int page) {
    }

    /**
     * Only sections are shown and there is no paging; all rows come from SettingData when the
     * adapter is built and on refresh.
     */
    @Override
    protected void bindSectionHeader(View view, int position,
            boolean displaySectionHeader) {
        // The title comes from the section that holds this absolute position.
        if (displaySectionHeader) {
            view.findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
            final TextView sectionTitleView = (TextView) view
                    .findViewById(R.id.header);
            sectionTitleView.setText(
                    getSections()[getSectionForPosition(position)]);
        } else {
            view.findViewById(R.id.header_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public View getAmazingView(int position, View convertView,
            ViewGroup parent) {
        View res = convertView;
        // Reuses convertView when the list supplies one; otherwise it inflates item_setting with
        // no parent.
        if (res == null) {
            res = getLayoutInflater().inflate(R.layout.item_setting, null);
        }

        SettingItemView settingItemView = (SettingItemView) res
                .findViewById(R.id.settingItemView);
        Setting setting = getItem(position);
        settingItemView.setName(setting.name);

        // The choice uses the absolute position, so moving rows in SettingData changes which setup
        // each row gets.
        if (position == POSITION_PAIRING) {
            setupSectionPairing(settingItemView, setting);
        } else if (position == POSITION_UNIT) {
            setupSectionUnit(settingItemView, setting);
        } else if (position == POSITION_DONENESS) {
            setupSectionDoneness(settingItemView, setting);
        } else {
            setupSectionDefault(settingItemView, setting);
        }

        return res;
    }

    private LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView sectionHeaderTextView = (TextView) header
                .findViewById(R.id.header);
        sectionHeaderTextView
                .setText(getSections()[getSectionForPosition(position)]);
        // alpha goes into the top byte of an ARGB colour; alpha 255 gives opaque white, and alpha
        // 128 gives 0x80FFFFFF for the background and 0x80E57F3A for the text.
        sectionHeaderTextView.setBackgroundColor(alpha << 24 | 0xFFFFFF);
        sectionHeaderTextView.setTextColor(alpha << 24 | 0xE57F3A);
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections are clamped; with sizes 3 and 2, section 1 returns 3 and section 5
        // is clamped to 1, which also returns 3. With no sections the loop never runs and 0 is
        // returned.
        if (section < 0)
            section = 0;
        if (section >= all.size())
            section = all.size() - 1;
        int c = 0;
        for (int i = 0; i < all.size(); i++) {
            if (section == i) {
                return c;
            }
            c += all.get(i).second.size();
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns -1 for a position past the last row.
        int c = 0;
        for (int i = 0; i < all.size(); i++) {
            if (position >= c && position < c + all.get(i).second.size()) {
                return i;
            }
            c += all.get(i).second.size();
        }
        return -1;
    }

    @Override
    public String[] getSections() {
        // Titles are in the same order as the sections, so an index from getSectionForPosition
        // selects the matching title.
        String[] res = new String[all.size()];
        for (int i = 0; i < all.size(); i++) {
            res[i] = all.get(i).first;
        }
        return res;
    }

    @Override
    public void onConnected() {
        showPairedDeviceConnected();
    }

    /**
     * Leaves the pairing row unchanged; its disconnected look is drawn only when that row is bound
     * again.
     */
    @Override
    public void onDisconnected() {

    }

    public void showPairedDeviceConnected() {
        // Does nothing until the pairing row has been bound; after that it shows the stored
        // address with the Bluetooth-on icon.
        if (mConnectedLayout != null) {
            syncDeviceInformation(mPreferenceHelper.getDeviceAddress(),
                    R.drawable.settings_bluetooth_on);
        }
    }

    public void showPairedDeviceDisconnected() {
        if (mConnectedLayout != null) {
            syncDeviceInformation(mPreferenceHelper.getDeviceAddress(),
                    R.drawable.settings_bluetooth_off);
        }
    }

    /**
     * Needs both pairing views to be set; it always shows the connected view and hides the
     * searching view.
     */
    public void syncDeviceInformation(String deviceAddress,
            int bluetoothImageResource) {
        mConnectedLayout.setVisibility(View.VISIBLE);
        mSearchingLayout.setVisibility(View.GONE);

        TextView snTextView = (TextView) mConnectedLayout
                .findViewById(R.id.serial_number);
        snTextView.setText(deviceAddress);
        ImageView connectedImageView = (ImageView) mConnectedLayout
                .findViewById(R.id.connectedImageView);
        connectedImageView.setImageResource(bluetoothImageResource);
    }

    /**
     * Rebuilds the data from SettingData so that saved preferences, such as the unit, appear;
     * notifyDataSetChanged then rebinds every row.
     */
    public void refresh() {
        SettingData.initAllData(mContext);
        all = SettingData.getAllData();
        notifyDataSetChanged();
    }

    /**
     * Sends ACTION_ID 2 with no other extras to the same action string that the connect broadcast
     * uses.
     */
    private void sendBroadcastToDisconnect() {
        Intent intent = new Intent();
        intent.setAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
        intent.putExtra(ACTION_ID, 2);
        mContext.sendBroadcast(intent);
    }

    private void sendBroadcastToConnect() {
        Intent intent = new Intent();
        intent.setAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
        // ACTION_ID 1 is sent together with the two pairing-mode flags set to true.
        intent.putExtra(ACTION_ID, 1);
        intent.putExtra("VALUE_PAIRING_MODE", true);
        intent.putExtra("VALUE_RETRY_IN_PAIRING_MODE",
                true);
        mContext.sendBroadcast(intent);
    }

    private void displayUnPairButton(final Button button) {
        button.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
        button.setText(mContext.getString(R.string.unpair));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setupNoPairedDeviceLayout(button);
                if (BbqtBluetoothLeService.mIsConnected) {
                    BbqtBluetoothLeService.mIsConnected = false;
                    sendBroadcastToDisconnect();
                }
                mPreferenceHelper.setDeviceAddress("");
            }
        });
    }

    private void displayPairButton(Button button) {
        button.setBackgroundColor(mContext.getResources().getColor(R.color.orange));
        button.setText(mContext.getString(R.string.pair));
        button.setOnClickListener(new View.OnClickListener() {

            // The searching view stays visible until syncDeviceInformation or a later bind of this
            // row hides it.
            @Override
            public void onClick(View v) {
                mSearchingLayout.setVisibility(View.VISIBLE);
                sendBroadcastToConnect();
            }
        });
    }

    /**
     * The connected and disconnected layouts differ only in the Bluetooth icon that is shown.
     */
    private void setupConnectedLayout(Button button) {
        mConnectedLayout.setVisibility(View.VISIBLE);
        mSearchingLayout.setVisibility(View.GONE);
        displayUnPairButton(button);
        showPairedDeviceConnected();
    }

    private void setupDisconnectedLayout(Button button) {
        mConnectedLayout.setVisibility(View.VISIBLE);
        mSearchingLayout.setVisibility(View.GONE);
        displayUnPairButton(button);
        showPairedDeviceDisconnected();
    }

    private void setupNoPairedDeviceLayout(Button button) {
        mConnectedLayout.setVisibility(View.GONE);
        mSearchingLayout.setVisibility(View.GONE);
        displayPairButton(button);
    }

    private void setupSectionPairing(SettingItemView settingItemView,
            Setting setting) {
        // The views must be captured before the setup helpers run, because those helpers use both
        // fields.
        settingItemView.setupPairingVisibility();

        final Button button = settingItemView.getButton();
        mSearchingLayout = settingItemView.getSearchingView();
        mConnectedLayout = settingItemView.getConnectedView();

        String deviceAddress = mPreferenceHelper.getDeviceAddress();

        // Three states: connected now; not connected but an address is stored; no stored address.
        if (BbqtBluetoothLeService.mIsConnected) {// bbqt is connected now
            setupConnectedLayout(button);
        } else {// bbqt is disconnected
            if (deviceAddress != null && deviceAddress.length() > 0) {// has
                                                                      // paired
                                                                      // device
                setupDisconnectedLayout(button);
            } else {// no paired device
                setupNoPairedDeviceLayout(button);
                // Keeps the searching indicator visible if the row is bound again while a scan is
                // running.
                if (BbqtBluetoothLeService.mScanning) {
                    mSearchingLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void setupSectionUnit(SettingItemView settingItemView,
            Setting setting) {
        ToggleButton toggleButton = settingItemView.getToggleButton();
        // Checked means Fahrenheit; after the preference is saved, refresh reloads the data so the
        // row shows the new value.
        toggleButton.setChecked(((SettingBoolean) setting).booleanValue);
        toggleButton
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView,
                            boolean isChecked) {
                        if (isChecked) {
                            mPreferenceHelper
                                    .setTemperatureUnit(PreferenceHelper.TEMPERATURE_UNIT_FAHRENHEIT);
                        } else {
                            mPreferenceHelper
                                    .setTemperatureUnit(PreferenceHelper.TEMPERATURE_UNIT_CELSIUS);
                        }
                        refresh();
                    }
                });

        settingItemView.setupUnitVisibility();
    }

    private void setupSectionDoneness(SettingItemView settingItemView,
            Setting setting) {
        final Button button = settingItemView.getButton();
        // Not customised and connected sends an ACTION_ID 8 broadcast every time this row is
        // bound, not only when the setting changes.
        mIsCustomize = mPreferenceHelper.isCustomDoneness();

        if (mIsCustomize) {
            button.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
            button.setText(mContext.getString(R.string.text_default));
        } else {
            button.setBackgroundColor(mContext.getResources().getColor(R.color.orange));
            button.setText(mContext.getString(R.string.customize));
            if (BbqtBluetoothLeService.mIsConnected) {
                Intent intent = new Intent();
                intent.setAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
                intent.putExtra(ACTION_ID, 8);
                mContext.sendBroadcast(intent);
            }
        }

        // The click saves the new mode and broadcasts it but does not relabel the button; its text
        // changes only when the row is bound again.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mIsCustomize = !mIsCustomize;
                mPreferenceHelper.setCustomDoneness(mIsCustomize);
                Intent intent = new Intent(ACTION_BBQT_SETTINGS);
                intent.putExtra(ACTION_ID, ACTION_DONENESS_SETTING);
                mContext.sendBroadcast(intent);
            }
        });

        settingItemView.setupDonenessVisibility();
    }

    private void setupSectionDefault(SettingItemView settingItemView,
            Setting setting) {
        // Other rows, such as the version, only show the setting's value text.
        TextView valueTextView = settingItemView.getValueTextView();
        valueTextView.setText(setting.value);
        settingItemView.setupDefaultVisibility();
    }
}
