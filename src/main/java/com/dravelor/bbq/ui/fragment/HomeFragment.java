/*
 * Shows one ChannelFragment page per channel title in a ViewPager with a tab indicator, and drives
 * those pages from broadcasts sent under the BLE service action. While the view exists, a receiver
 * reads ACTION_ID and, for cooking data, converts the 1-based channel, scales the temperatures and
 * pushes them to the matching page. It also records the per-channel cooking flag in mIsCooking.
 * That flag decides whether the edit menu item is shown for the current page, so each change is
 * followed by a menu refresh. The adapter fills mChannelFragments lazily so that a list index
 * equals a page position, which the receiver and the menu code rely on.
 */
package com.dravelor.bbq.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dravelor.bbq.Common;
import com.dravelor.bbq.R;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeFragment extends GeneralFragment {
    public final static String TAG = HomeFragment.class.getSimpleName();
    public static final String ARG_CHILD_POSITION = "child_number";

    private Activity mActivity;
    private String[] mChannelTitles = null;
    private String[] mModeTitles = null;
    private ViewPager mViewPager;
    private FragmentPagerAdapter mAdapter;
    private TabPageIndicator mIndicator;
    /**
     * Page to show again on resume; saved in onPause.
     */
    private int currentIndex = 0;

    // Global variable
    private PreferenceHelper mPreferenceHelper;

    // Receiver
    private final static String ACTION_ID = "ACTION_ID";
    private BroadcastReceiver mBroadcastReceiver;

    // Mode per channel
    private HashMap<Integer,Integer> modeOfChannel;
    /**
     * Two cooking flags indexed by zero-based channel; the receiver checks incoming channels
     * against this length.
     */
    private boolean[] mIsCooking = new boolean[2];

    /**
     * Index i holds the fragment of page i, filled by ChannelAdapter.getItem.
     */
    List<ChannelFragment> mChannelFragments;
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    public HomeFragment() {
        modeOfChannel = new HashMap<Integer,Integer>();
        modeOfChannel.put(Common.CHANNEL_ONE, Common.MODE_TEMPERATURE);
        modeOfChannel.put(Common.CHANNEL_TWO, Common.MODE_TEMPERATURE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before onCreateView, so the adapter and receiver can use it as soon as the
        // view exists.
        mChannelFragments = new ArrayList<ChannelFragment>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        setHasOptionsMenu(true);
        setTopTitle();

        // Channel & Mode Titles
        if (mChannelTitles == null) {
            mChannelTitles = getResources().getStringArray(R.array.childmenu_home_text_array);
        }
        if (mModeTitles == null) {
            mModeTitles = getResources().getStringArray(R.array.mode_text_array);
        }

        // Set adapter for view pager
        mAdapter = new ChannelAdapter(getChildFragmentManager());

        mViewPager = (ViewPager)rootView.findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);
        // The pager shows the pages restored with this fragment without asking getItem: list
        // them up front, in order, so each list index equals its page position.
        if (savedInstanceState != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mAdapter.getItem(i);
            }
        }

        mIndicator = (TabPageIndicator)rootView.findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        setIndicatorOnPagerChangeListener();
        mActivity = getActivity();

        // Intial Cooking Status
        mIsCooking[Common.CHANNEL_ONE] = false;
        mIsCooking[Common.CHANNEL_TWO] = false;

        mPreferenceHelper = PreferenceHelper.getInstance();
        //Broadcast Receiver
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get Action Id
                int actionId = intent.getIntExtra(ACTION_ID,-1);
                switch(actionId) {
                    // Synchronize Cooking Data;
                    case 10:
                    {
                        // Get Data From Intent
                        int channel = intent.getIntExtra("bbqt.EXTRA_DATA_CHANNEL",1) - 1;
                        // An out-of-range channel skips the whole update, including the alarm
                        // check.
                        if (channel < 0 || channel >= mIsCooking.length) {
                            break;
                        }
                        // Converted to zero-based in the same way as the channel before being
                        // stored on the page.
                        int mode = intent.getIntExtra("bbqt.EXTRA_DATA_OPERATION_MODE",1) - 1;
                        final int status = intent.getIntExtra("bbqt.EXTRA_DATA_ALARM",0x00);
                        // ReloadTime
                        final int hour = intent.getByteExtra("bbqt.EXTRA_DATA_RELOAD_TIME_HOUR", (byte) 0x00);
                        final int minute = intent.getByteExtra("bbqt.EXTRA_DATA_RELOAD_TIME_MINUTE", (byte) 0x00);
                        final int second = intent.getByteExtra("bbqt.EXTRA_DATA_RELOAD_TIME_SECOND", (byte) 0x00);

                        // CurrentTime
                        final int currentHour = intent.getByteExtra("bbqt.EXTRA_DATA_CURRENT_TIMER_HOUR",(byte) 0x00);
                        final int currentMinute = intent.getByteExtra("bbqt.EXTRA_DATA_CURRENT_TIMER_MINUTE",(byte) 0x00);
                        final int currentSecond = intent.getByteExtra("bbqt.EXTRA_DATA_CURRENT_TIMER_SECOND",(byte) 0x00);

                        // CurrentTimerType
                        final int currentTimerType = intent.getByteExtra("bbqt.EXTRA_DATA_CURRENT_TIMER_TYPE",(byte)0x00);

                        // MeatType & Doneness
                        int meatType = intent.getByteExtra("bbqt.EXTRA_DATA_MEAT_TYPE",(byte)0x00);
                        int doneness = intent.getByteExtra("bbqt.EXTRA_DATA_DONENESS",(byte)0x00);

                        // Check Alarm
                        Common.checkAlarm(channel + 1,status,getActivity());

                        // Percentage
                        int percentage = intent.getIntExtra("bbqt.EXTRA_DATA_PERCENTAGE",0);
                        // 0xFFFF is read as no progress and shown as 0.
                        percentage = (percentage == 0xFFFF)?0:percentage;
                        int targetTemperature = intent.getIntExtra("bbqt.EXTRA_DATA_TARGET_TEMPERATURE",0);
                        // Sent in tenths of a degree: 1655 becomes 165.5, which rounds to 166;
                        // zero or negative values pass through unchanged.
                        if (targetTemperature > 0) {
                            targetTemperature = (int)Math.round(targetTemperature / 10.0);
                        }
                        // In Celsius
                        int probeTemperature = intent.getIntExtra("bbqt.EXTRA_DATA_PROBE_TEMPERATURE",0);
                        // Also in tenths, and any non-positive reading shows as 0. When the unit
                        // preference is not Fahrenheit, the value is then passed through
                        // Common.f2c and rounded.
                        probeTemperature = (probeTemperature > 0)? (int)Math.round(probeTemperature / 10.0):0;

                        if (!mPreferenceHelper.isFahrenheitUnit()) {
                            probeTemperature = Math.round(Common.f2c(probeTemperature));
                        }

                        // Copied into final locals so that the Runnable can capture them.
                        final int ch = channel, temp = probeTemperature,per = percentage;
                        // The view update runs on the UI thread. A page index not yet in the list
                        // throws there, and the catch only logs it.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if  (mChannelFragments.size() > 0)
                                        mChannelFragments.get(ch).updateTemperatureView(temp, per);
                                } catch (Exception e) {
                                    Log.d(TAG,"CANNOT UPDATE INDICATOR");
                                }
                            }
                        });

                        // A positive status stores both timers in preferences, marks the channel
                        // as cooking and restarts the page from the device's values. Status 0
                        // marks it idle and stops the page. A negative status changes nothing.
                        if (status >= 1) {
                            mPreferenceHelper.setReloadTime(channel, hour, minute, second);
                            mPreferenceHelper.setCurrentTimer(channel,currentHour,currentMinute,currentSecond);
                            mIsCooking[channel] = true;
                            // Pages not yet created by the adapter are skipped; only the stored
                            // timers and flag are updated.
                            if ( channel < mChannelFragments.size() ) {
                                mChannelFragments.get(channel).updateCookingStatusTextView(status);
                                mChannelFragments.get(channel).mMode = mode;
                                mChannelFragments.get(channel).startByDevice(channel, mode, meatType, doneness, targetTemperature,
                                        hour, minute, second, currentHour, currentMinute, currentSecond, currentTimerType);
                            }
                        } else if (status == 0) {
                            mIsCooking[channel] = false;
                            if (channel < mChannelFragments.size() )
                                mChannelFragments.get(channel).stopByDevice();
                        }
                        // Makes onPrepareOptionsMenu run again so the edit item follows the new
                        // cooking flag.
                        getActivity().invalidateOptionsMenu();
                    }
                    break;
                    case 11:
                    {
                        int ch = intent.getIntExtra("bbqt.EXTRA_DATA_CHANNEL",1) - 1;
                        if (ch >= 0 && ch < mChannelFragments.size()) {
                            // The page is started only when its start/pause button is not showing
                            // the start label.
                            if (!mChannelFragments.get(ch).mStartPauseButton.getText().toString().equals(getActivity().getString(R.string.start)))
                                mChannelFragments.get(ch).startOperation();
                        }
                    }
                    break;

                   case 12:
                   {
                        int ch = intent.getIntExtra("bbqt.EXTRA_DATA_CHANNEL",1) - 1;
                        int status = intent.getIntExtra("bbqt.EXTRA_DATA_STATUS",0);
                        if (ch >= 0 && ch < mChannelFragments.size())
                            mChannelFragments.get(ch).updateStartChannelStatus(status);
                   }
                   break;
                }
            }
        };

        // Registered here and unregistered in onDestroyView, so each created view has exactly one
        // live receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
        getActivity().registerReceiver(mBroadcastReceiver, filter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onDestroyView();
    }

    /**
     * Needs mViewPager, so it may only be called after onCreateView.
     */
    public void setCurrentIndex(int childPosition) {
        currentIndex = childPosition;
        mViewPager.setCurrentItem(childPosition);
    }

    @Override
    public void onResume() {
        Log.d(TAG,"onResume");
        super.onResume();
        // Returns to the page saved in onPause, then has every existing page refresh its layout.
        setCurrentIndex(currentIndex);
        if (mChannelFragments != null) {
            for (int i = 0; i < mChannelFragments.size(); i++) {
                mChannelFragments.get(i).updateLayout();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the page so that onResume can return to it.
        currentIndex = mViewPager.getCurrentItem();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_action, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public int getCurrentChildPosition() {
        // Before the view exists, falls back to the saved index.
        return mViewPager != null ? mViewPager.getCurrentItem() : currentIndex;
    }

    /**
     * Get Set mode per channel
     */
    public HashMap<Integer,Integer> getModeOfChannel() {
        return modeOfChannel;
    }
    /**
     * Replaces the map and, once the adapter exists, pushes each page position's mode to its
     * fragment.
     */
    public void setModeOfChannel(HashMap<Integer,Integer> modes) {
        this.modeOfChannel = modes;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Set Indicator listener
     */
    public void setIndicatorOnPagerChangeListener() {
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG,"onPageSelected:" + position);
                // The edit item depends on the selected page's cooking flag, so the menu is
                // rebuilt on every page change.
                getActivity().invalidateOptionsMenu();
                if (onCurrentChannelChangedListener != null) {
                    onCurrentChannelChangedListener.onChannelChanged(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        };
        // The listener is set on the indicator, since the indicator is the pager's page-change
        // listener once setViewPager runs.
        mIndicator.setOnPageChangeListener(pageChangeListener);
        // Brings the tabs in line with the saved page.
        mIndicator.onPageSelected(currentIndex);
    }

    /**
     * Current Channel Listener
     */
    public interface OnCurrentChannelChangedListener{
        void onChannelChanged(int channel);
    }
    public OnCurrentChannelChangedListener onCurrentChannelChangedListener;

    public OnCurrentChannelChangedListener getOnCurrentChannelChangedListener() {
        return onCurrentChannelChangedListener;
    }

    public void setOnCurrentChannelChangedListener(OnCurrentChannelChangedListener onCurrentChannelChangedListener) {
        this.onCurrentChannelChangedListener = onCurrentChannelChangedListener;
    }

    /**
     * Get mode of current child position
     */
    public int getModeOfCurrentChildPosition() {
        // Requires the current page's fragment to be in the list already.
        return mChannelFragments.get(mViewPager.getCurrentItem()).mMode;
    }

    public boolean isEditMode() {
        // Editing is allowed only while the current channel is not cooking; this is valid only for
        // page positions within mIsCooking.
        return !mIsCooking[mViewPager.getCurrentItem()];
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem edit = menu.findItem(R.id.action_edit);
        // The edit item is hidden and disabled while the current page's channel is cooking.
        if (mIsCooking[mViewPager.getCurrentItem()]) {
            edit.setEnabled(false).setVisible(false);
        } else {
            edit.setEnabled(true).setVisible(true);
        }
    }

    class ChannelAdapter extends FragmentPagerAdapter {
        public ChannelAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ChannelFragment result;
            try {
                // A missing index throws, which sends control to the lookup or creation below.
                result = mChannelFragments.get(position);
            } catch (Exception e) {
                // the page that the pager restored with this fragment, else a new one
                result = (ChannelFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
                if (result == null)
                    result = ChannelFragment.newInstance(position % mChannelTitles.length,modeOfChannel.get(position));
                // add at this index throws if earlier positions are missing, which is why restored
                // pages are requested in order.
                mChannelFragments.add(position,result);
            }
            return result;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mChannelTitles[position % mChannelTitles.length];
        }

        @Override
        public int getCount() {
            return mChannelTitles.length;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Assumes every page's fragment already exists; the list must hold getCount entries,
            // and the map a mode for each position.
            for (int i = 0; i < getCount(); i++) {
                mChannelFragments.get(i).updateMode(modeOfChannel.get(i));
            }
        }
    }
}
