/*
 * Shows and edits one channel's targets in one of three layouts, chosen by mMode: a meat-type and
 * doneness picker, a three-digit temperature picker, or an hours/minutes/seconds timer.
 * onCreateView inflates the matching layout and fills it from values stored through
 * PreferenceHelper for mChannel. It also registers a receiver on the BbqtBluetoothLeService action
 * that copies incoming changes for this channel into the widgets. Each edit is written to
 * preferences first, then updateDeviceSettings broadcasts the channel's full state on that same
 * action. Channels are 0-based here and 1-based inside intents.
 */
package com.dravelor.bbq.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dravelor.bbq.Common;
import com.dravelor.bbq.R;
import com.dravelor.bbq.ble.api.BbqtBluetoothLeService;
import com.dravelor.bbq.ble.api.BbqtData;
import com.dravelor.bbq.database.DonenessInitialSetting;
import com.dravelor.bbq.helper.PreferenceHelper;

public class ChannelModeFragment extends GeneralChannelFragment {
	/**
	 * Key of the int extra that picks a handler, both in the intents received here and in the one
	 * sent by updateDeviceSettings.
	 */
	private static final String ACTION_ID = "ACTION_ID";
	
	/**
	 * Set by whichever mode branch of onCreateView runs, and unregistered again in onDestroyView.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	private PreferenceHelper mPreferenceHelper;
	
	/**
	 * Profile-mode widgets: one tile, check image and label per meat type, in the same order as
	 * the arrays built in setMeatType (beef at 0 through hamburger at 7).
	 */
	private LinearLayout mBeefLinearLayout;
	private ImageView mBeefImageView;
	private TextView mBeefTextView;
	private LinearLayout mVealLinearLayout;
	private ImageView mVealImageView;
	private TextView mVealTextView;
	private LinearLayout mLambLinearLayout;
	private ImageView mLambImageView;
	private TextView mLambTextView;
	private LinearLayout mPorkLinearLayout;
	private ImageView mPorkImageView;
	private TextView mPorkTextView;
	private LinearLayout mChickenLinearLayout;
	private ImageView mChickenImageView;
	private TextView mChickenTextView;
	private LinearLayout mTurkeyLinearLayout;
	private ImageView mTurkeyImageView;
	private TextView mTurkeyTextView;
	private LinearLayout mFishLinearLayout;
	private ImageView mFishImageView;
	private TextView mFishTextView;
	private LinearLayout mHamburgerLinearLayout;
	private ImageView mHamburgerImageView;
	private TextView mHamburgerTextView;
	
	/**
	 * Profile-mode doneness buttons, indexed 0 to 4 in this order by setDoneness.
	 */
	private Button mRareButton;
	private Button mMediumRareButton;
	private Button mMediumButton;
	private Button mMediumWellButton;
	private Button mWellDoneButton;
	
	/**
	 * Temperature-mode pickers, one per decimal digit of the target value.
	 */
	private NumberPicker mHundredthDigitNumberPicker;
	private NumberPicker mTenthDigitNumberPicker;
	private NumberPicker mSingleDigitNumberPicker;
	
	/**
	 * Timer-mode pickers for the reload time.
	 */
	private NumberPicker mHrNumberPicker;
	private NumberPicker mMinNumberPicker;
	private NumberPicker mSecNumberPicker;
	
	/**
	 * Writes the inherited mChannel and mMode fields straight onto the new instance; onCreateView
	 * reads both to choose the layout and to filter broadcasts.
	 */
	public static ChannelModeFragment newInstance(int channel, int mode) {
		ChannelModeFragment fragment = new ChannelModeFragment();
		fragment.mChannel = channel;
		fragment.mMode = mode;
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This layout is only what gets returned when mMode matches none of the three cases; each
		// case replaces it with its own layout.
		View rootView = inflater.inflate(
				R.layout.fragment_channel, container, false);
		mPreferenceHelper = PreferenceHelper.getInstance();
		
		switch(mMode) {
			case Common.MODE_PROFILE:
				rootView = inflater.inflate(
						R.layout.fragment_profile, container, false);
				
				mBeefLinearLayout = (LinearLayout) rootView.findViewById(R.id.beefLinearLayout);
				mBeefImageView = (ImageView) rootView.findViewById(R.id.beefImageView);
				mBeefTextView = (TextView) rootView.findViewById(R.id.beefTextView);
				mVealLinearLayout = (LinearLayout) rootView.findViewById(R.id.vealLinearLayout);
				mVealImageView = (ImageView) rootView.findViewById(R.id.vealImageView);
				mVealTextView = (TextView) rootView.findViewById(R.id.vealTextView);
				mLambLinearLayout = (LinearLayout) rootView.findViewById(R.id.lambLinearLayout);
				mLambImageView = (ImageView) rootView.findViewById(R.id.lambImageView);
				mLambTextView = (TextView) rootView.findViewById(R.id.lambTextView);
				mPorkLinearLayout = (LinearLayout) rootView.findViewById(R.id.porkLinearLayout);
				mPorkImageView = (ImageView) rootView.findViewById(R.id.porkImageView);
				mPorkTextView = (TextView) rootView.findViewById(R.id.porkTextView);
				mChickenLinearLayout = (LinearLayout) rootView.findViewById(R.id.chickenLinearLayout);
				mChickenImageView = (ImageView) rootView.findViewById(R.id.chickenImageView);
				mChickenTextView = (TextView) rootView.findViewById(R.id.chickenTextView);
				mTurkeyLinearLayout = (LinearLayout) rootView.findViewById(R.id.turkeyLinearLayout);
				mTurkeyImageView = (ImageView) rootView.findViewById(R.id.turkeyImageView);
				mTurkeyTextView = (TextView) rootView.findViewById(R.id.turkeyTextView);
				mFishLinearLayout = (LinearLayout) rootView.findViewById(R.id.fishLinearLayout);
				mFishImageView = (ImageView) rootView.findViewById(R.id.fishImageView);
				mFishTextView = (TextView) rootView.findViewById(R.id.fishTextView);
				mHamburgerLinearLayout = (LinearLayout) rootView.findViewById(R.id.hamburgerLinearLayout);
				mHamburgerImageView = (ImageView) rootView.findViewById(R.id.hamburgerImageView);
				mHamburgerTextView = (TextView) rootView.findViewById(R.id.hamburgerTextView);
				
				mRareButton = (Button) rootView.findViewById(R.id.rareButton);
				mMediumRareButton = (Button) rootView.findViewById(R.id.mediumRareButton);
				mMediumButton = (Button) rootView.findViewById(R.id.mediumButton);
				mMediumWellButton = (Button) rootView.findViewById(R.id.mediumWellButton);
				mWellDoneButton = (Button) rootView.findViewById(R.id.wellDoneButton);
				
				// Restores the stored meat type, defaulting to index 0, before any listener is
				// attached, so this first call stores that index and broadcasts it.
				setMeatType(mPreferenceHelper.getTargetMeatType(mChannel, 0));
				// Each tile handler ignores a tap on the tile that is already selected. Otherwise
				// it stores the new type and resets doneness to index 4, the well-done button,
				// which is the only doneness button setMeatType never disables. setMeatType must
				// run first because setDoneness reads the meat type back from preferences to gray
				// the buttons.
				mBeefLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						if(!mBeefLinearLayout.isSelected()) {
							setMeatType(DonenessInitialSetting.INDEX_BEEF);
							setDoneness(4);
						}
					}
				});
				mVealLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						if(!mVealLinearLayout.isSelected()) {
							setMeatType(DonenessInitialSetting.INDEX_VEAL);
							setDoneness(4);
						}
					}
				});
				mLambLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						if(!mLambLinearLayout.isSelected()) {
							setMeatType(DonenessInitialSetting.INDEX_LAMB);
							setDoneness(4);
						}
					}
				});
				mPorkLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						if(!mPorkLinearLayout.isSelected()) {
							setMeatType(DonenessInitialSetting.INDEX_PORK);
							setDoneness(4);
						}
					}
				});
				mChickenLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						if(!mChickenLinearLayout.isSelected()) {
							setMeatType(DonenessInitialSetting.INDEX_CHICKEN);
							setDoneness(4);
						}
					}
				});
				mTurkeyLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						if(!mTurkeyLinearLayout.isSelected()) {
							setMeatType(DonenessInitialSetting.INDEX_TURKEY);
							setDoneness(4);
						}
					}
				});
				mFishLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						if(!mFishLinearLayout.isSelected()) {
							setMeatType(DonenessInitialSetting.INDEX_FISH);
							setDoneness(4);
						}
					}
				});
				mHamburgerLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						if(!mHamburgerLinearLayout.isSelected()) {
							setMeatType(DonenessInitialSetting.INDEX_HAMBURGER);
							setDoneness(4);
						}
					}
				});
				
				// Restores the stored doneness, defaulting to 4. It runs after setMeatType so the
				// gray text fits the restored meat type.
				setDoneness(mPreferenceHelper.getTargetDoneness(mChannel, 4));
				// Each button passes its position in setDoneness's button array; tapping the
				// already selected button does nothing, which avoids a redundant broadcast.
				mRareButton.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						if(!mRareButton.isSelected()) {
							setDoneness(0);
						}
					}
				});
				mMediumRareButton.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						if(!mMediumRareButton.isSelected()) {
							setDoneness(1);
						}
					}
				});
				mMediumButton.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						if(!mMediumButton.isSelected()) {
							setDoneness(2);
						}
					}
				});
				mMediumWellButton.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						if(!mMediumWellButton.isSelected()) {
							setDoneness(3);
						}
					}
				});
				mWellDoneButton.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						if(!mWellDoneButton.isSelected()) {
							setDoneness(4);
						}
					}
				});
				
				// Mirrors meat-type and doneness changes that arrive for this channel. Intents for
				// other channels, or with other action ids, fall through untouched.
				mBroadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						int actionId = intent.getIntExtra(ACTION_ID, -1);
						
						switch(actionId) {
							case 21:
								// The intent's channel is 1-based, so channel index 0 here matches
								// an extra of 1.
								if (intent.getIntExtra("bbqt.EXTRA_DATA_CHANNEL", 0) != mChannel + 1)
									break;
								int meatType = intent.getIntExtra("bbqt.EXTRA_DATA_MEAT_TYPE", 0);
								// Incoming types are 1-based: a value of 1 selects index 0 (beef)
								// and 8 selects index 7 (hamburger). Values outside 1..8 are
								// dropped, which keeps setMeatType's array index in range.
								if(meatType >= 1 && meatType <= 8)
									setMeatType(meatType-1);
								break;
							case 22:
								if (intent.getIntExtra("bbqt.EXTRA_DATA_CHANNEL", 0) != mChannel + 1)
									break;
								int doneness = intent.getIntExtra("bbqt.EXTRA_DATA_DONENESS", 0);
								// Same shift for doneness: 1..5 maps to button index 0..4, and
								// anything else is ignored.
								if(doneness >= 1 && doneness <= 5)
									setDoneness(doneness-1);
								break;
						}
					}
				};
				
				IntentFilter filter = new IntentFilter();
			    filter.addAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
			    // Registered on the activity, so it outlives nothing but this view; onDestroyView
			    // removes it.
			    getActivity().registerReceiver(mBroadcastReceiver, filter);
				
				break;
			case Common.MODE_TEMPERATURE:
				rootView = inflater.inflate(
						R.layout.fragment_temperature, container, false);
				
				// The stored value is read unconverted; the Celsius branch below converts it for
				// display.
				int temperature =  mPreferenceHelper.getTargetTemperature(mChannel);
				TextView temperatureTextView = (TextView) rootView.findViewById(R.id.temperatureTextView);
				temperatureTextView.setText(getActivity().getString(R.string.temperature).toUpperCase());
				
				mHundredthDigitNumberPicker = (NumberPicker) rootView.findViewById(R.id.hundredthDigitNumberPicker);
				// Blocking descendant focus keeps the picker's inner text field from taking focus
				// and raising a keyboard, so the value only changes by scrolling.
				mHundredthDigitNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				mTenthDigitNumberPicker = (NumberPicker) rootView.findViewById(R.id.tenthDigitNumberPicker);
				mTenthDigitNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				mTenthDigitNumberPicker.setMinValue(0);
				mTenthDigitNumberPicker.setMaxValue(9);
				mSingleDigitNumberPicker = (NumberPicker) rootView.findViewById(R.id.singleDigitNumberPicker);
				mSingleDigitNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				mSingleDigitNumberPicker.setMinValue(0);
				mSingleDigitNumberPicker.setMaxValue(9);
				
				String unit;
				
				// The hundreds picker range sets the reachable span: 100..599 in Fahrenheit,
				// 0..399 in Celsius.
				if(mPreferenceHelper.isFahrenheitUnit()) {
					mHundredthDigitNumberPicker.setMinValue(1);
					mHundredthDigitNumberPicker.setMaxValue(5);
					
					unit = getActivity().getString(R.string.temperature_f);
				}
				else {
					mHundredthDigitNumberPicker.setMinValue(0);
					mHundredthDigitNumberPicker.setMaxValue(3);
					
					unit = getActivity().getString(R.string.temperature_c);
					// Celsius shows the stored value after Common.f2c and rounding;
					// updateTargetTemperature applies the inverse before storing, so the stored
					// value keeps one scale whatever unit is shown.
					temperature = Math.round(Common.f2c(temperature));
				}
				
				TextView temperatureUnitTextView = (TextView) rootView.findViewById(R.id.temperatureUnitTextView);
				temperatureUnitTextView.setText(unit);
				
				setTemperatureView(temperature);
				
				mBroadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						int actionId = intent.getIntExtra(ACTION_ID, -1);
						
						switch(actionId) {
							case 23:
								if (intent.getIntExtra("bbqt.EXTRA_DATA_CHANNEL", 0) != mChannel + 1)
									break;
								// Integer division drops the last digit of the received value, so
								// 1655 becomes 165 before it is shown.
								int targetTemperature = intent.getIntExtra("bbqt.EXTRA_DATA_TARGET_TEMPERATURE", 0)/10;
								
								// Converted the same way as the initial value, so device updates
								// and stored values appear in the unit the user chose.
								if(!mPreferenceHelper.isFahrenheitUnit())
									targetTemperature = Math.round(Common.f2c(targetTemperature));
								
								setTemperatureView(targetTemperature);
								
								break;
						}
					}
				};
				
				IntentFilter filter1 = new IntentFilter();
			    filter1.addAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
			    getActivity().registerReceiver(mBroadcastReceiver, filter1);
				
				break;
			case Common.MODE_TIMER:
				rootView = inflater.inflate(
						R.layout.fragment_timer, container, false);
				
				TextView timerTextView = (TextView) rootView.findViewById(R.id.timerTextView);
				timerTextView.setText(getActivity().getString(R.string.timer).toUpperCase());
				
				mHrNumberPicker = (NumberPicker) rootView.findViewById(R.id.hrNumberPicker);
				// A divider drawable is set, then dividers are turned off through the LinearLayout
				// setting that NumberPicker inherits.
				mHrNumberPicker.setDividerDrawable(getResources().getDrawable(R.color.orange));
				mHrNumberPicker.setShowDividers(NumberPicker.SHOW_DIVIDER_NONE);
				mHrNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				mHrNumberPicker.setMinValue(0);
				// Hours run 0..23 and minutes and seconds 0..59; each restores its stored part,
				// defaulting to 0, and wraps at the ends.
				mHrNumberPicker.setMaxValue(23);
				mHrNumberPicker.setValue(mPreferenceHelper.getReloadTimeHour(mChannel, 0));
				mHrNumberPicker.setWrapSelectorWheel(true);
				
				mMinNumberPicker = (NumberPicker) rootView.findViewById(R.id.minNumberPicker);
				mMinNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				mMinNumberPicker.setMinValue(0);
				mMinNumberPicker.setMaxValue(59);
				mMinNumberPicker.setValue(mPreferenceHelper.getReloadTimeMinute(mChannel, 0));
				mMinNumberPicker.setWrapSelectorWheel(true);
				
				mSecNumberPicker = (NumberPicker) rootView.findViewById(R.id.secNumberPicker);
				mSecNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				mSecNumberPicker.setMinValue(0);
				mSecNumberPicker.setMaxValue(59);
				mSecNumberPicker.setValue(mPreferenceHelper.getReloadTimeSecond(mChannel, 0));
				mSecNumberPicker.setWrapSelectorWheel(true);
				
				// Each case updates one picker for this channel and then calls updateTargetTime.
				// That stores all three parts as both reload time and current timer and, while
				// connected, broadcasts the full state again.
				mBroadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						int actionId = intent.getIntExtra(ACTION_ID, -1);
						
						switch(actionId) {
							case 24:
								if (intent.getIntExtra("bbqt.EXTRA_DATA_CHANNEL", 0) != mChannel + 1)
									break;
								int hour = intent.getIntExtra("bbqt.EXTRA_DATA_RELOAD_TIME_HOUR", 0);
								
								mHrNumberPicker.setValue(hour);
								updateTargetTime();
								
								break;
							case 25:
								if (intent.getIntExtra("bbqt.EXTRA_DATA_CHANNEL", 0) != mChannel + 1)
									break;
								int minute = intent.getIntExtra("bbqt.EXTRA_DATA_RELOAD_TIME_MINUTE", 0);
								
								mMinNumberPicker.setValue(minute);
								updateTargetTime();
								
								break;
							case 26:
								if (intent.getIntExtra("bbqt.EXTRA_DATA_CHANNEL", 0) != mChannel + 1)
									break;
								int second = intent.getIntExtra("bbqt.EXTRA_DATA_RELOAD_TIME_SECOND", 0);
								
								mSecNumberPicker.setValue(second);
								updateTargetTime();
								
								break;
						}
					}
				};
				
				IntentFilter filter2 = new IntentFilter();
			    filter2.addAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
			    getActivity().registerReceiver(mBroadcastReceiver, filter2);
				
				break;
		}

		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Pairs with the registerReceiver call made in onCreateView; each new view registers a
		// fresh receiver, so each must be removed here.
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Highlights the tile at index (0..7; anything else throws on the arrays) and persists it. It
	 * then enables or disables doneness buttons by group: 0..2 keep rare through medium-well, 3
	 * loses rare, and 4..7 keep only well done. Medium-well is also disabled for 0..3 unless
	 * custom doneness is on. Text is grayed here but never set back to black; setDoneness
	 * recomputes all button colors from scratch.
	 */
	private void setMeatType(int index) {
		LinearLayout[] meatTypeLinearLayouts = { mBeefLinearLayout, mVealLinearLayout, mLambLinearLayout, mPorkLinearLayout,
												mChickenLinearLayout, mTurkeyLinearLayout, mFishLinearLayout, mHamburgerLinearLayout };
		ImageView[] meatTypeImageViews = { mBeefImageView, mVealImageView, mLambImageView, mPorkImageView,
											mChickenImageView, mTurkeyImageView, mFishImageView, mHamburgerImageView };
		TextView[] meatTypeTextViews = { mBeefTextView, mVealTextView, mLambTextView, mPorkTextView,
											mChickenTextView, mTurkeyTextView, mFishTextView, mHamburgerTextView };
		
		// Clears every tile first so exactly one stays selected after the index is applied below.
		for(int i=0; i<meatTypeLinearLayouts.length; i++) {
			meatTypeLinearLayouts[i].setSelected(false);
			meatTypeImageViews[i].setVisibility(View.GONE);
			meatTypeTextViews[i].setTextColor(Color.BLACK);
		}
		meatTypeLinearLayouts[index].setSelected(true);
		meatTypeImageViews[index].setVisibility(View.VISIBLE);
		meatTypeTextViews[index].setTextColor(Color.WHITE);
		
		// Stored before updateDeviceSettings, which reads every value back from preferences rather
		// than from the widgets.
		mPreferenceHelper.setTargetMeatType(mChannel, index);
		updateDeviceSettings();
		
		boolean isCustomize = mPreferenceHelper.isCustomDoneness();
		
		if(index < 3) {
			mRareButton.setEnabled(true);
			mMediumRareButton.setEnabled(true);
			mMediumButton.setEnabled(true);
			mMediumWellButton.setEnabled(true);
			
			if(!isCustomize) {
				mMediumWellButton.setEnabled(false);
				mMediumWellButton.setTextColor(getActivity().getResources().getColor(R.color.gray));
			}
		}
		if(index == 3) {
			mRareButton.setEnabled(false);
			mMediumRareButton.setEnabled(true);
			mMediumButton.setEnabled(true);
			mMediumWellButton.setEnabled(true);
			
			mRareButton.setTextColor(getActivity().getResources().getColor(R.color.gray));
			
			if(!isCustomize) {
				mMediumWellButton.setEnabled(false);
				mMediumWellButton.setTextColor(getActivity().getResources().getColor(R.color.gray));
			}
		}
		if(index >= 4) {
			mRareButton.setEnabled(false);
			mMediumRareButton.setEnabled(false);
			mMediumButton.setEnabled(false);
			mMediumWellButton.setEnabled(false);
			
			mRareButton.setTextColor(getActivity().getResources().getColor(R.color.gray));
			mMediumRareButton.setTextColor(getActivity().getResources().getColor(R.color.gray));
			mMediumButton.setTextColor(getActivity().getResources().getColor(R.color.gray));
			mMediumWellButton.setTextColor(getActivity().getResources().getColor(R.color.gray));
		}
	}
	
	/**
	 * Selects doneness button index (0..4) and stores it. It rebuilds all button colors: black
	 * first, then gray for buttons the stored meat type disables, using the same 3 and 4-or-more
	 * split as setMeatType. Medium-well is also grayed when custom doneness is off, and the
	 * selected button is turned white last, so it stays white even if it was grayed.
	 */
	private void setDoneness(int index) {
		// Reads the meat type from preferences, not from the tiles, so callers must store the meat
		// type before calling this.
		int meatType = mPreferenceHelper.getTargetMeatType(mChannel, 0);
		Button[] donenessButtons = { mRareButton, mMediumRareButton, mMediumButton, mMediumWellButton, mWellDoneButton };
		
		for(int i=0; i<donenessButtons.length; i++) {
			donenessButtons[i].setSelected(false);
			donenessButtons[i].setTextColor(Color.BLACK);
		}
		if(meatType == 3)
			mRareButton.setTextColor(getActivity().getResources().getColor(R.color.gray));
		if(meatType >= 4) {
			mRareButton.setTextColor(getActivity().getResources().getColor(R.color.gray));
			mMediumRareButton.setTextColor(getActivity().getResources().getColor(R.color.gray));
			mMediumButton.setTextColor(getActivity().getResources().getColor(R.color.gray));
			mMediumWellButton.setTextColor(getActivity().getResources().getColor(R.color.gray));
		}
		
		boolean isCustomize = mPreferenceHelper.isCustomDoneness();
		
		if(!isCustomize)
			mMediumWellButton.setTextColor(getActivity().getResources().getColor(R.color.gray));
		
		donenessButtons[index].setSelected(true);
		donenessButtons[index].setTextColor(Color.WHITE);

		mPreferenceHelper.setTargetDoneness(mChannel, index);
		updateDeviceSettings();
	}
	
	/**
	 * Splits temperature into the three digit pickers. For 165 that is hundreds 1, tens 6, units
	 * 5; for 74 it is hundreds 0, tens 7 (first of two characters), units 4.
	 */
	private void setTemperatureView(int temperature) {
		if(temperature >= 100)
			mHundredthDigitNumberPicker.setValue(temperature/100);
		else
			mHundredthDigitNumberPicker.setValue(0);
		
		mHundredthDigitNumberPicker.setWrapSelectorWheel(true);
		
		char[] digits = String.valueOf(temperature).toCharArray();
		
		// The tens digit is chosen by the decimal string's length. A one-digit value has tens 0,
		// and four or more digits fall to the default of 0.
		switch(digits.length) {
			case 1:
				mTenthDigitNumberPicker.setValue(0);
				break;
			case 2:
				mTenthDigitNumberPicker.setValue(Integer.parseInt(String.valueOf(digits[0])));
				break;
			case 3:
				mTenthDigitNumberPicker.setValue(Integer.parseInt(String.valueOf(digits[1])));
				break;
			default:
				mTenthDigitNumberPicker.setValue(0);
				break;
		}
		
		mTenthDigitNumberPicker.setWrapSelectorWheel(true);
		// The remainder by 10 gives the units digit for any non-negative value, e.g. 165 % 10 = 5.
		mSingleDigitNumberPicker.setValue(temperature%10);
		mSingleDigitNumberPicker.setWrapSelectorWheel(true);
	}
	
	/**
	 * Rebuilds the number by joining the three digits as text: pickers showing 0, 7 and 4 give
	 * "074", which parses to 74. In Celsius it is converted with Common.c2f and rounded before
	 * being stored and broadcast.
	 */
	public void updateTargetTemperature() {
		String targetTemperature = new StringBuilder().append(mHundredthDigitNumberPicker.getValue())
				.append(mTenthDigitNumberPicker.getValue())
				.append(mSingleDigitNumberPicker.getValue()).toString();
		int temperature = Integer.parseInt(targetTemperature);
		
		if(!mPreferenceHelper.isFahrenheitUnit())
			temperature = Math.round(Common.c2f(temperature));
		
		mPreferenceHelper.setTargetTemperature(mChannel, temperature);
		updateDeviceSettings();
	}
	
	/**
	 * Writes the picker values as both the reload time and the current timer, so a change here
	 * also resets the current timer to the new time.
	 */
	public void updateTargetTime() {
		int targetHr = mHrNumberPicker.getValue();
		int targetMin = mMinNumberPicker.getValue();
		int targetSec = mSecNumberPicker.getValue();
		
		mPreferenceHelper.setReloadTime(mChannel, targetHr, targetMin, targetSec);
		mPreferenceHelper.setCurrentTimer(mChannel, targetHr, targetMin, targetSec);
		
		updateDeviceSettings();
	}
	
	/**
	 * Does nothing unless BbqtBluetoothLeService reports a connection. Otherwise it sends the
	 * whole channel state, not just the changed field, so any single edit resends all values.
	 */
	private void updateDeviceSettings() {
		if(BbqtBluetoothLeService.mIsConnected) {
			int meatType = mPreferenceHelper.getTargetMeatType(mChannel);
			int doneness = mPreferenceHelper.getTargetDoneness(mChannel);
			int temperature = mPreferenceHelper.getTargetTemperature(mChannel);
			int reloadHour = mPreferenceHelper.getReloadTimeHour(mChannel);
			int reloadMinute = mPreferenceHelper.getReloadTimeMinute(mChannel);
			int reloadSecond = mPreferenceHelper.getReloadTimeSecond(mChannel);
			int currentTimerHour = mPreferenceHelper.getCurrentTimerHour(mChannel);
			int currentTimerMinute = mPreferenceHelper.getCurrentTimerMinute(mChannel);
			int currentTimerSecond = mPreferenceHelper.getCurrentTimerSecond(mChannel);
			int currentTimerType = mPreferenceHelper.getCurrentTimerType(mChannel);
			
			Intent intent = new Intent();
			intent.setAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
			// Action id 4 goes out on the same action the receivers listen to, but no receiver
			// here handles 4, so this fragment ignores its own broadcast.
			intent.putExtra(ACTION_ID, 4);
			intent.putExtra("VALUE_CHANNEL", mChannel+1);
			// Stored meat and doneness indexes are 0-based while the enum positions used are
			// shifted by one, so meat index 0 is sent as values()[1]. The timer type is used
			// unshifted.
			intent.putExtra("VALUE_MEAT_TYPE", BbqtData.BBQTMeatType.values()[meatType+1].toString());
			intent.putExtra("VALUE_DONENESS", BbqtData.BBQTDoneness.values()[doneness+1].toString());
			intent.putExtra("VALUE_TARGET_TEMPERATURE", temperature);
			intent.putExtra("VALUE_RELOAD_TIME_HOUR", reloadHour);
			intent.putExtra("VALUE_RELOAD_TIME_MINUTE", reloadMinute);
			intent.putExtra("VALUE_RELOAD_TIME_SECOND", reloadSecond);
			intent.putExtra("VALUE_CURRENT_TIMER_HOUR", currentTimerHour);
			intent.putExtra("VALUE_CURRENT_TIMER_MINUTE", currentTimerMinute);
			intent.putExtra("VALUE_CURRENT_TIMER_SECOND", currentTimerSecond);
			intent.putExtra("VALUE_CURRENT_TIMER_TYPE", BbqtData.BBQTTimerType.values()[currentTimerType].toString());
			getActivity().sendBroadcast(intent);
		}
	}
	
	/**
	 * Exposes the layout choice fixed in newInstance.
	 */
	public int getMode() {
		return mMode;
	}
}
