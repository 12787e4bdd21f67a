/*
 * Shows and drives one probe channel of a barbecue thermometer in one of three modes: profile
 * (meat and doneness), target temperature, or timer. It mirrors start and stop between the
 * on-screen button and the device. Settings for the channel are read from the PreferenceHelper
 * singleton into fields, the mode's layout is drawn from them, and the start/stop button runs the
 * mode's set...Mode toggle. The toggles send broadcasts with numeric ACTION_ID values to the
 * Bluetooth service and run either a Handler-driven elapsed-time runnable or a CountDownCounter
 * that hands over to the runnable at zero. The public update and ...ByDevice methods let the host
 * push readings, alarms, status codes and device-side starts or stops into the same toggles, which
 * all branch on mIsStartOperation.
 */
package com.dravelor.bbq.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravelor.bbq.Common;
import com.dravelor.bbq.R;
import com.dravelor.bbq.ble.api.BbqtData;
import com.dravelor.bbq.database.DonenessInitialSetting;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.ui.view.ProgressWheel;

public class ChannelFragment extends GeneralChannelFragment {
	private TextView mCookingStatusTextView, mPercentageTextView;
	private ImageView mTimerImageView, mUpperImageView,mProgressImageView;
	private Handler mHandler = new Handler();
	/**
	 * Time bookkeeping in milliseconds. mStartTime is the uptime when counting up began, and
	 * mUpdatedTime is the elapsed value last shown. mTimerInMilliSecond is the full timer length,
	 * and mMillisUntilFinished is the countdown's remaining time, kept so a pause can resume from
	 * it.
	 */
	private long mStartTime = 0L, mTimeInMilliseconds = 0L, mTimeSwapBuff = 0L,
			mUpdatedTime = 0L, mTimerInMilliSecond = 0L, mMillisUntilFinished = 0L;
	public Button mStartPauseButton;
	/**
	 * mIsStartOperation tells every toggle whether its next call stops or starts. mIsCountUp is
	 * true once a countdown has run out and the display counts elapsed time. mIsControlByApp
	 * decides whether starting also pushes the channel settings to the device. mIsStartOperation
	 * has no initializer, so the toggles need onCreateView to have run first.
	 */
	private Boolean mIsStartOperation, mIsCountUp = false, mIsControlByApp=false;
	private CountDownCounter mCounter;
	private TextView mTemperatureTextView, mTemperatureUnitTextView, mTimerTextView, mUpperTextView;
	/**
	 * Channel settings cached from preferences; mMeatType and mDoneness are zero-based indexes and
	 * are shifted by one when sent to the device.
	 */
	private int mMeatType, mDoneness, mTargetTemperature, mReloadTimeHour, mReloadTimeMinute,
			mReloadTimeSecond, mCurrentTimerHour, mCurrentTimerMinute, mCurrentTimerSecond,mCurrentTimerType;
	private PreferenceHelper mPreferenceHelper;
	private ProgressWheel mMainProgressWheel;
	/**
	 * Short unit suffixes used by getTimeString; onCreate replaces them with the localized
	 * strings.
	 */
	private String mHourString="h",
			mMinuteString="m",
			mSecondString="s";
	
	/**
	 * Sets channel and mode straight on the new instance's fields. mChannel is zero-based, since
	 * every broadcast adds one to it.
	 */
	public static ChannelFragment newInstance(int channel, int mode) {
		ChannelFragment myFragment = new ChannelFragment();
		myFragment.mChannel = channel;
		myFragment.mMode = mode;
		return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHourString = getString(R.string.hour_short);
		mMinuteString = getString(R.string.minute_short);
		mSecondString = getString(R.string.second_short);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rereads the stored settings each time the page returns, so values saved elsewhere reach
		// the cached fields; the layout itself is not redrawn here.
		getChannelSettings();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The countdown and the elapsed time stop with the page.
		if (mCounter != null)
			mCounter.cancel();
		mHandler.removeCallbacks(mUpdateTimerRunnable);
	}

	/**
	 * Switches the page to another mode and redraws it. updateLayout uses the views unchecked, so
	 * this has to come after onCreateView.
	 */
	public void updateMode(int mode) {
		Log.d("update mode", "update mode:" + mode + " channel:" + mChannel);
		mMode = mode;
		getChannelSettings();
		updateLayout();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_channel, container,false);

		// Each fresh view starts idle, counting down and not app-controlled. getChannelSettings
		// must run before updateLayout because the layout code dereferences mPreferenceHelper.
		mIsStartOperation = false;
		mIsCountUp = false;
		mIsControlByApp = false;
		getChannelSettings();

		mUpperTextView = (TextView) rootView.findViewById(R.id.upperTextView);
		mUpperImageView = (ImageView) rootView.findViewById(R.id.upperImageView);
		mTimerImageView = (ImageView) rootView.findViewById(R.id.timerImageView);
		mTemperatureTextView = (TextView) rootView.findViewById(R.id.temperatureTextView);
		mTemperatureUnitTextView = (TextView) rootView.findViewById(R.id.temperatureUnitTextView);

		mTimerTextView = (TextView) rootView.findViewById(R.id.timerTextView);
		mCookingStatusTextView = (TextView) rootView.findViewById(R.id.cookingStatusTextView);
		mProgressImageView = (ImageView) rootView.findViewById(R.id.progressImageView);
		mPercentageTextView = (TextView) rootView.findViewById(R.id.percentageTextView);


		updateLayout();

		mMainProgressWheel = (ProgressWheel) rootView.findViewById(R.id.mainProgressWheel);

		// 360 is a full wheel, the same value updateTemperatureView draws for zero percent.
		mMainProgressWheel.setProgress(360);
		mMainProgressWheel.invalidate();

		mStartPauseButton = (Button) rootView.findViewById(R.id.startPauseButton);
		
		mStartPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Marks this start as user-driven, so the start branch of the toggle also sends
				// the setup broadcast; startByDevice clears the flag for device-driven starts.
				mIsControlByApp = true;

				switch (mMode) {
				case Common.MODE_PROFILE:
					setProfileMode();
					break;
				case Common.MODE_TEMPERATURE:
					setTargetTemperatureMode();
					break;
				case Common.MODE_TIMER:
					setTimerMode();
					break;
				default:
					break;
				}
			}
		});
		return rootView;
	}
	

	

	/**
	 * Hides the cooking status, refreshes the unit label, then draws the upper and timer areas for
	 * mMode. An unknown mode leaves those areas as they were.
	 */
	public void updateLayout() {
		mCookingStatusTextView.setVisibility(View.INVISIBLE);
		mTemperatureUnitTextView.setText(mPreferenceHelper.getDisplayTemperatureUnit());
		
		switch(mMode) {			
		case Common.MODE_PROFILE:
			updateProfileLayout();
			break;
		case Common.MODE_TEMPERATURE:
			updateTemperatureLayout();
			break;
		case Common.MODE_TIMER:
			updateTimerLayout();
			break;
		default:
			break;
		}
	
	}
	

	/**
	 * Toggles profile mode on mIsStartOperation. Stopping halts the elapsed-time runnable, zeroes
	 * the time fields, shows zero time and broadcasts stop. Starting sends the setup broadcast
	 * only when app-controlled, then counts elapsed time from the current uptime. With the default
	 * suffixes the zero display reads 00m  00s.
	 */
	private void setProfileMode()
	{
		if (mIsStartOperation) {
			//click stop
			mHandler.removeCallbacks(mUpdateTimerRunnable);
			
			mTimeSwapBuff = 0;
			mTimerInMilliSecond = 0;
			mMillisUntilFinished = 0;
			mUpdatedTime = 0;
			
			mTimerTextView.setText(getTimeString(0, 0, 0));
			
			mIsStartOperation = false;
			 
			if (mStartPauseButton != null)
				mStartPauseButton.setText(getActivity().getString(R.string.start));
			
			
			//update these effect when is profile mode
			if (mCookingStatusTextView != null)
				mCookingStatusTextView.setVisibility(View.INVISIBLE);
		
			stopOperation();
			
		} else {

			if(mIsControlByApp)
				setupBbqChannel();

		
			// The first post has no delay, so the display updates at once rather than a second
			// later.
			mStartTime = SystemClock.uptimeMillis();
			mHandler.postDelayed(mUpdateTimerRunnable, 0);

			mIsStartOperation = true;

			if (mStartPauseButton != null)
				mStartPauseButton.setText(getActivity().getString(R.string.stop));

			if (mCookingStatusTextView != null)
				mCookingStatusTextView.setVisibility(View.VISIBLE);
			

		}

		
	}
	
	/**
	 * Same start/stop toggle as setProfileMode, step for step, for target temperature mode.
	 */
	private void setTargetTemperatureMode(){
		
		if (mIsStartOperation) {
			//click stop
			mHandler.removeCallbacks(mUpdateTimerRunnable);
			
			mTimeSwapBuff = 0;
			mTimerInMilliSecond = 0;
			mMillisUntilFinished = 0;
			mUpdatedTime = 0;
			
			mTimerTextView.setText(getTimeString(0, 0, 0));
			
			mIsStartOperation = false;
			 
			if (mStartPauseButton != null)
				mStartPauseButton.setText(getActivity().getString(R.string.start));
			
			
			//update these effect when is temperature mode
			if (mCookingStatusTextView != null)
				mCookingStatusTextView.setVisibility(View.INVISIBLE);
		
			stopOperation();
			
		} else {
			if(mIsControlByApp)
				setupBbqChannel();

		
			mStartTime = SystemClock.uptimeMillis();
			mHandler.postDelayed(mUpdateTimerRunnable, 0);

			mIsStartOperation = true;

			if (mStartPauseButton != null)
				mStartPauseButton.setText(getActivity().getString(R.string.stop));

			if (mCookingStatusTextView != null)
				mCookingStatusTextView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Toggles timer mode with three outcomes: stop after the countdown has run out, pause while it
	 * is still running, or start/resume. The stop broadcast goes out before any local state
	 * changes, for both stop and pause.
	 */
	private void setTimerMode(){
		
		if (mIsStartOperation) {
			
			//onclick stop
			stopOperation();
			
			if (mIsCountUp) {
				Log.i("testing", "stop");
				
				//always stop when click
				mHandler.removeCallbacks(mUpdateTimerRunnable);
				
				if (mTimerImageView != null) 
					mTimerImageView.setImageResource(R.drawable.mainpage_count_down);
				
				// Runs while mIsCountUp is still true, so the layout takes the reload time and
				// resets both mTimerInMilliSecond and mMillisUntilFinished to the full length. The
				// next start therefore counts down from the beginning.
				updateTimerLayout();
				
				mCurrentTimerType = 0;

				mIsCountUp = false;
				
				// The current timer fields follow the reload time too, so a later setup broadcast
				// sends a fresh timer.
				mCurrentTimerHour = mReloadTimeHour;
				mCurrentTimerMinute = mReloadTimeMinute;
				mCurrentTimerSecond = mReloadTimeSecond;
			} else {
				Log.i("testing", "pause");
				
				// Splits the remaining time for the next setup broadcast. For example, 3,725,000
				// ms gives 3725 s, which is 1 hour, 62 % 60 = 2 minutes and 5 seconds.
				// mMillisUntilFinished itself is kept, so resuming continues from it.
				int secs = (int) (mMillisUntilFinished / 1000);
				int hours = secs / 60 / 60;
				int mins = secs / 60 % 60;
				secs = secs % 60;
				
				mCurrentTimerHour = hours;
				mCurrentTimerMinute = mins;
				mCurrentTimerSecond = secs;
				
				Log.i("testing", "mMillisUntilFinished: "+mMillisUntilFinished+" hour: "+hours+" minutes: "+mins+" sec: "+secs);
			}

			mIsStartOperation = false;
			 
			if (mStartPauseButton != null)
				mStartPauseButton.setText(getActivity().getString(R.string.start));

			if (mCookingStatusTextView != null)
				mCookingStatusTextView.setVisibility(View.INVISIBLE);
			// Cancelling stops further onTick and onFinish calls, leaving mMillisUntilFinished at
			// the last tick's value.
			if (mCounter != null){
				mCounter.cancel();
			}
			} else {
				
				Log.d("testing", "timer mode start");
				
				if (mIsControlByApp)
					setupBbqChannel();
	
				mIsStartOperation = true;
	
				if (mStartPauseButton != null)
					mStartPauseButton.setText(getActivity().getString(R.string.pause));
				
				// Both branches count down in one-second steps. With mIsCountUp the full length
				// from updateTimerLayout is used; otherwise it is the remaining time from the last
				// tick or from the layout.
				if (mIsCountUp) {
					Log.d("testing", "count up");
					mCounter = new CountDownCounter(mTimerInMilliSecond, 1000);
				} else {
					Log.d("testing", "count down");
					mCounter = new CountDownCounter(mMillisUntilFinished, 1000);
				}
				
				mCounter.start();
			}
		
	}

	// retrieve stored channel settings
	 private void getChannelSettings() {
		 // Uses the one-argument getters for every cached setting; the layout methods read some of
		 // these values again through the two-argument getters.
		 mPreferenceHelper = PreferenceHelper.getInstance();
		 
		 mMeatType = mPreferenceHelper.getTargetMeatType(mChannel);
		 mDoneness = mPreferenceHelper.getTargetDoneness(mChannel);
		 mTargetTemperature = mPreferenceHelper.getTargetTemperature(mChannel);
		 mReloadTimeHour = mPreferenceHelper.getReloadTimeHour(mChannel);
		 mReloadTimeMinute = mPreferenceHelper.getReloadTimeMinute(mChannel);
		 mReloadTimeSecond = mPreferenceHelper.getReloadTimeSecond(mChannel);
		 mCurrentTimerHour = mPreferenceHelper.getCurrentTimerHour(mChannel);
		 mCurrentTimerMinute = mPreferenceHelper.getCurrentTimerMinute(mChannel);
		 mCurrentTimerSecond = mPreferenceHelper.getCurrentTimerSecond(mChannel);
		 mCurrentTimerType = mPreferenceHelper.getCurrentTimerType(mChannel); 
	 }
	 
	 private void updateProfileLayout() {
		 // Rereads meat type and doneness from preferences instead of using the cached fields, so
		 // values written by startByDevice show at once.
		 mMeatType = mPreferenceHelper.getTargetMeatType(mChannel, 0);
		 mDoneness = mPreferenceHelper.getTargetDoneness(mChannel, 5);	
		 
		 //MainPage column 1 upper set profile icon and its text
		 if (mUpperImageView != null) {
				// Unknown meat indexes fall back to the beef icon.
				switch (mMeatType) {
				case DonenessInitialSetting.INDEX_BEEF:
					mUpperImageView.setImageResource(R.drawable.icon_beef_home);
					break;
				case DonenessInitialSetting.INDEX_VEAL:
					mUpperImageView.setImageResource(R.drawable.icon_veal_home);
					break;
				case DonenessInitialSetting.INDEX_LAMB:
					mUpperImageView.setImageResource(R.drawable.icon_lamb_home);
					break;
				case DonenessInitialSetting.INDEX_PORK:
					mUpperImageView.setImageResource(R.drawable.icon_pork_home);
					break;
				case DonenessInitialSetting.INDEX_CHICKEN:
					mUpperImageView.setImageResource(R.drawable.icon_chicken_home);
					break;
				case DonenessInitialSetting.INDEX_TURKEY:
					mUpperImageView.setImageResource(R.drawable.icon_turkey_home);
					break;
				case DonenessInitialSetting.INDEX_FISH:
					mUpperImageView.setImageResource(R.drawable.icon_fish_home);
					break;
				case DonenessInitialSetting.INDEX_HAMBURGER:
					mUpperImageView.setImageResource(R.drawable.icon_hamburger_home);
					break;
				default:
					mUpperImageView.setImageResource(R.drawable.icon_beef_home);
					break;
				}

				// Doneness 0 to 4 run from rare to well done; any other value, including 5, also
				// shows well done.
				switch(mDoneness){
				case 0:
					mUpperTextView.setText(getActivity().getString(R.string.rare));
					break;
				case 1:
					mUpperTextView.setText(getActivity().getString(R.string.medium_rare));
					break;
				case 2:
					mUpperTextView.setText(getActivity().getString(R.string.medium));
					break;
				case 3:
					mUpperTextView.setText(getActivity().getString(R.string.medium_well));
					break;
				case 4:
					mUpperTextView.setText(getActivity().getString(R.string.well_done));
					break;
				default:
					mUpperTextView.setText(getActivity().getString(R.string.well_done));
					break;
				}
				
				//MainPage column 3 setVisible
				mProgressImageView.setVisibility(View.VISIBLE);
				// The progress column starts at 0% until updateTemperatureView delivers a reading.
				mPercentageTextView.setVisibility(View.VISIBLE);
				mPercentageTextView.setText("0%");
			}
			
			// MainPage buttom column set timer icon and its text 
			if (mTimerImageView != null) 
				mTimerImageView.setImageResource(R.drawable.mainpage_count_up);
			
			// Profile mode counts elapsed time, so the timer area starts at zero with the count-up
			// icon.
			if (mTimerTextView != null)
				mTimerTextView.setText(getTimeString(0, 0, 0));
				
	 }
	 
	 private void updateTemperatureLayout() {
		 
		 if (mUpperImageView != null)
				mUpperImageView.setImageResource(R.drawable.icon_temperature);
			
			
			if (mUpperTextView != null){
				// A stored target of exactly 100 is shown as dashes instead of a converted value.
				if (mTargetTemperature == 100) 
					mUpperTextView.setText("-- " + mPreferenceHelper.getDisplayTemperatureUnit());
				else 
					mUpperTextView.setText(Common.generateDisplayTemperatureString(mTargetTemperature, 
							mPreferenceHelper.isFahrenheitUnit()) + " " + mPreferenceHelper.getDisplayTemperatureUnit());
			}
						
			if (mTimerImageView != null) 
				mTimerImageView.setImageResource(R.drawable.mainpage_count_up);
			
			if (mTimerTextView != null)
				mTimerTextView.setText(getTimeString(0, 0, 0));
			
			//MainPage column 3 setVisible
			mProgressImageView.setVisibility(View.VISIBLE);
			mPercentageTextView.setVisibility(View.VISIBLE);
			mPercentageTextView.setText("0%");
	 }
	 
	 /**
	  * Draws timer mode and primes the countdown lengths. The reload time always fills the upper
	  * text. The big timer shows the reload time when counting up, and otherwise the current timer
	  * from preferences. GONE, unlike INVISIBLE, frees the space of the progress column.
	  */
	 private void updateTimerLayout() {
		
		 if (mUpperImageView != null)
				mUpperImageView.setImageResource(R.drawable.mainpage_timer);
			
			// MainPage column 3 setInvisible
			mProgressImageView.setVisibility(View.GONE);
			mPercentageTextView.setVisibility(View.GONE);
			
			
			// MainPage column 1 
			int upperHour, upperMinute, upperSecond,
					lowerHour, lowerMinute, lowerSecond;
			
			lowerHour = mPreferenceHelper.getReloadTimeHour(mChannel, 0);
			lowerMinute = mPreferenceHelper.getReloadTimeMinute(mChannel, 0);
			lowerSecond = mPreferenceHelper.getReloadTimeSecond(mChannel, 0);
			
			if (mIsCountUp) {
				//Above column show default value and count up timer
				Log.d("test", "updateTimerLayout count up");
				upperHour = mPreferenceHelper.getReloadTimeHour(mChannel, 0);
				upperMinute = mPreferenceHelper.getReloadTimeMinute(mChannel, 0);
				upperSecond = mPreferenceHelper.getReloadTimeSecond(mChannel, 0);

			} else {
				//Above column show working timer and count down timer
				Log.d("test", "updateTimerLayout count down");
				upperHour = mPreferenceHelper.getCurrentTimerHour(mChannel, 0);
				upperMinute = mPreferenceHelper.getCurrentTimerMinute(mChannel, 0);
				upperSecond = mPreferenceHelper.getCurrentTimerSecond(mChannel, 0);
			}
			
			// Example: 0 h 10 m 30 s gives 630 s, so 630,000 ms. Both timer fields start equal, so
			// either start branch of setTimerMode counts down the whole span.
			mTimerInMilliSecond = (upperHour * 60 * 60 + upperMinute * 60 + upperSecond) * 1000;
			mMillisUntilFinished = mTimerInMilliSecond;
			
			if (mTimerTextView != null)
				mTimerTextView.setText(getTimeString(upperHour, upperMinute, upperSecond));
				
			if (mUpperTextView != null)	
				mUpperTextView.setText(getTimeString(lowerHour, lowerMinute, lowerSecond));
			
			if (mTimerImageView != null)
				mTimerImageView.setImageResource(R.drawable.mainpage_count_down);

	 }

	 
	 /**
	  * Pushes every cached setting for this channel to the service under ACTION_ID 4. Meat type
	  * and doneness are zero-based here and index the device enums one place higher, so meat index
	  * 0 sends values()[1]. An index outside the enum range throws. The timer type indexes its
	  * enum unshifted.
	  */
	 private void setupBbqChannel(){
			// send broadcast message to bbqtService
			Intent intent = new Intent();
			intent.setAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
			intent.putExtra("ACTION_ID", 4);
			intent.putExtra("VALUE_CHANNEL", mChannel + 1); // channel from
															// 1-4, but
															// mChannel form
															// 0-3
			intent.putExtra("VALUE_MEAT_TYPE", BbqtData.BBQTMeatType.values()[mMeatType+1].toString());
			intent.putExtra("VALUE_DONENESS", BbqtData.BBQTDoneness.values()[mDoneness+1].toString());
			intent.putExtra("VALUE_TARGET_TEMPERATURE", mTargetTemperature);
			intent.putExtra("VALUE_RELOAD_TIME_HOUR", mReloadTimeHour);
			intent.putExtra("VALUE_RELOAD_TIME_MINUTE", mReloadTimeMinute);
			intent.putExtra("VALUE_RELOAD_TIME_SECOND", mReloadTimeSecond);
			intent.putExtra("VALUE_CURRENT_TIMER_HOUR", mCurrentTimerHour);
			intent.putExtra("VALUE_CURRENT_TIMER_MINUTE", mCurrentTimerMinute);
			intent.putExtra("VALUE_CURRENT_TIMER_SECOND", mCurrentTimerSecond);
			intent.putExtra("VALUE_CURRENT_TIMER_TYPE", BbqtData.BBQTTimerType.values()[mCurrentTimerType].toString());
			getActivity().sendBroadcast(intent);
	 }
	 
	 /**
	  * Broadcasts ACTION_ID 5 with the channel, the meat type and an operation mode chosen from
	  * mMode; unknown modes fall back to the meat mode. The toggle methods here do not call it.
	  */
	 public void startOperation(){
		// send broadcast message to bbqtService
		Intent intent = new Intent();
		intent.setAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
		intent.putExtra("ACTION_ID", 5);
		intent.putExtra("VALUE_CHANNEL", mChannel + 1); // channel from
														// 1-4, but mChannel
														// form 0-3		
		intent.putExtra("VALUE_MEAT_TYPE", BbqtData.BBQTMeatType.values()[mMeatType+1].toString());
		Log.d("testing", "startOperation: "+mMode);
		switch(mMode){
		case Common.MODE_PROFILE:
			intent.putExtra("VALUE_OPERATION_MODE", BbqtData.BBQTOperationMode.BBQTOperationModeMeat.toString());
			break;
		case Common.MODE_TEMPERATURE:
			intent.putExtra("VALUE_OPERATION_MODE", BbqtData.BBQTOperationMode.BBQTOperationModeTarget.toString());
			break;
		case Common.MODE_TIMER:
			intent.putExtra("VALUE_OPERATION_MODE", BbqtData.BBQTOperationMode.BBQTOperationModeTimer.toString());
			break;
		default:
			intent.putExtra("VALUE_OPERATION_MODE", BbqtData.BBQTOperationMode.BBQTOperationModeMeat.toString());
			break;
		}
		getActivity().sendBroadcast(intent);	 
	}
	 
	/**
	 * Broadcasts ACTION_ID 6 with only the one-based channel; each stop or pause branch of the
	 * three toggles sends it.
	 */
	private void stopOperation(){
			// send broadcast message to bbqtService
			Intent intent = new Intent();
			intent.setAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
			intent.putExtra("ACTION_ID", 6);
			intent.putExtra("VALUE_CHANNEL", mChannel + 1); // channel from
															// 1-4, but mChannel
															// form 0-3	
			getActivity().sendBroadcast(intent);	
		
	}
	 
	 /**
	  * Shows a reading pushed by the host. Temperatures of 1000 or more show as dashes, and lower
	  * values are shown as received in either unit. A percentage of 65535 counts as 0. The wheel
	  * and percentage views are used unchecked, so onCreateView must have run.
	  */
	 public void updateTemperatureView(int temperature, int percentage) {
			
			if (mTemperatureTextView != null) {
				if (temperature < 1000) {
					
					if (mPreferenceHelper.isFahrenheitUnit()) 
						mTemperatureTextView.setText(String.valueOf(temperature));
					else 
						mTemperatureTextView.setText(String.valueOf(temperature));	
					
				} else {
					mTemperatureTextView.setText("--");
				}
			}

			if (percentage == 65535)
				percentage = 0;
			
			// The wheel shrinks as the percentage grows: 25% gives 75 * 360 / 100 = 270, 0% the
			// full 360, and 100% zero.
			mMainProgressWheel.setProgress((100 - percentage) * 360 / 100);

			mMainProgressWheel.invalidate();
			
			mPercentageTextView.setText(String.valueOf(percentage) + "%");
		}
	 
	/**
	 * Mirrors a start made on the device and is ignored while the channel already runs. It caches
	 * the timer values and clears mIsControlByApp, so the start does not send the setup back. It
	 * then stores the mode's settings under the given channel and starts through the same toggle
	 * as the button. It switches on operationMode and leaves mMode unchanged.
	 */
	public void startByDevice(int channel, int operationMode, int meatType, int doneness, int targetTemperature,
			int reloadTimeHour, int reloadTimeMinute, int reloadTimeSecond, int currentTimerHour,
			int currentTimerMinute, int currentTimerSecond, int currentTimerType) {
		
		// not start operation now
		if (!mIsStartOperation) {
			mReloadTimeHour = reloadTimeHour;
			mReloadTimeMinute = reloadTimeMinute;
			mReloadTimeSecond = reloadTimeSecond;
			mCurrentTimerHour = currentTimerHour;
			mCurrentTimerMinute = currentTimerMinute;
			mCurrentTimerSecond = currentTimerSecond;
			mCurrentTimerType = currentTimerType;
			mIsControlByApp = false;
			Log.e("testing 1", "mCurrentTimerHour: "+mCurrentTimerHour+" mCurrentTimerMinute: "+mCurrentTimerMinute+" mCurrentTimerSecond: "+mCurrentTimerSecond);

			
			switch (operationMode) {
			case Common.MODE_PROFILE:
				// The device counts meat type and doneness from 1 and preferences count from 0,
				// the reverse of the shift in setupBbqChannel.
				mPreferenceHelper.setTargetMeatType(channel, meatType - 1);
				mPreferenceHelper.setTargetDoneness(channel, doneness - 1);
				updateProfileLayout();
				
				setProfileMode();
				break;
			case Common.MODE_TEMPERATURE:
				mTargetTemperature = targetTemperature;
				mPreferenceHelper.setTargetTemperature(channel, targetTemperature);
				updateTemperatureLayout();
				
				setTargetTemperatureMode();
				break;
			case Common.MODE_TIMER:
				// updateTimerLayout reads the timer from preferences, not from the arguments just
				// cached, and sets the countdown length that setTimerMode then starts.
				updateTimerLayout();
				setTimerMode();
				
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Mirrors a stop made on the device by running the toggle for mMode, but only while the
	 * channel is started. The toggles also broadcast the stop back to the service.
	 */
	public void stopByDevice() {
		// only when start mode it will stop
		if (mIsStartOperation) {
			Log.d("testing", "device stop, channel:" + mChannel +", operation mode: "+mMode);
			
			switch(mMode){
			case Common.MODE_PROFILE:
				setProfileMode();
				break;
			case Common.MODE_TEMPERATURE:
				setTargetTemperatureMode();
				break;
			case Common.MODE_TIMER:

				// Timer type 0 gets the count-down icon before the toggle runs; the toggle then
				// stops or pauses depending on mIsCountUp.
				if (mCurrentTimerType == 0) {
					if (mTimerImageView != null) 
						mTimerImageView.setImageResource(R.drawable.mainpage_count_down);
				} 
				
				setTimerMode();

				break;
			default:
				break;
			}
		}	
	}
	
	/**
	 * Shows the alarm state: 2 is almost, 3 done, 4 overcooked, and any other code cooking. The
	 * label stays visible until a layout refresh or a stop hides it.
	 */
	public void updateCookingStatusTextView(int alarm) {
		mCookingStatusTextView.setVisibility(View.VISIBLE);
		
		switch (alarm) {
		case 2:
			mCookingStatusTextView.setText(getActivity().getString(R.string.almost));
			break;
		case 3:
			mCookingStatusTextView.setText(getActivity().getString(R.string.done));
			break;
		case 4:
			mCookingStatusTextView.setText(getActivity().getString(R.string.overcook));
			break;
		default:
			mCookingStatusTextView.setText(getActivity().getString(R.string.cooking));
			break;

		}
	}
	
	/**
	 * Codes 1 to 7 map to error messages; 0 and unknown codes leave the string empty and do
	 * nothing. On an error the channel is stopped as if by the device, then a dialog is shown that
	 * only the OK button closes.
	 */
	public void updateStartChannelStatus(int status) {
		String errorString = "";
		 
		switch (status) {
		case 0:
			//channel success
			break;
		case 1:
			errorString = getActivity().getString(R.string.operation_error_1);
			break;
		case 2:
			errorString = getActivity().getString(R.string.operation_error_2);
			break;
		case 3:
			errorString = getActivity().getString(R.string.operation_error_3);
			break;
		case 4:
			errorString = getActivity().getString(R.string.operation_error_4);	
			break;
		case 5:
			errorString = getActivity().getString(R.string.operation_error_5);
			break;
		case 6:
			errorString = getActivity().getString(R.string.operation_error_6);
			break;
		case 7:
			errorString = getActivity().getString(R.string.operation_error_7);
			break;
		default:
			break;
		}
		
		if (errorString.length() > 0) {
			stopByDevice();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.error_message)
					.setMessage(errorString)
					.setCancelable(false)
					.setPositiveButton(getActivity().getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
	
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Splits whole seconds: 3725 gives 1 h, 2 m, 5 s, and 125 gives 0 h, 2 m, 5 s.
	 */
	public String getTimeString(int totalSecond) {
		int hour = totalSecond / 60 / 60;
		int minute = totalSecond / 60 % 60;
		int second = totalSecond % 60;
		
		return getTimeString(hour, minute, second);
	}
	
	/**
	 * From one hour up only hours and minutes show; below that, minutes and seconds, each padded
	 * to two digits. With the default suffixes 3725 s reads 01h  02m and 125 s reads 02m  05s.
	 * Values over 99 print in full.
	 */
	public String getTimeString(int hour, int minute, int second) {
		
		if(hour >= 1)
			return String.format("%02d", hour)+mHourString+"  "+String.format("%02d", minute)+mMinuteString;
		else
			return String.format("%02d", minute)+mMinuteString+"  "+String.format("%02d", second)+mSecondString;
			
	}
	
	/**
	 * Updates the count-up display. Elapsed time is the uptime since mStartTime plus
	 * mTimeSwapBuff, shown in whole seconds. SystemClock.uptimeMillis does not advance during deep
	 * sleep, so that time is not counted.
	 */
	private Runnable mUpdateTimerRunnable = new Runnable() {
		 
		@Override
		public void run() {
	 
			mTimeInMilliseconds = SystemClock.uptimeMillis() - mStartTime;

			mUpdatedTime = mTimeSwapBuff + mTimeInMilliseconds;

			int secs = (int) (mUpdatedTime / 1000);

			 if(mTimerTextView != null)
				 mTimerTextView.setText(getTimeString(secs));
	
			// Reposted every second (the countdown's step) until removeCallbacks is called in a
			// stop path.
			mHandler.postDelayed(this, 1000);
			
		}
	};
	
	/**
	 * Inner class, so its callbacks update this fragment's fields and views directly.
	 */
	public class CountDownCounter extends CountDownTimer{
		public CountDownCounter(long millisInFuture, long countDownInterval) {  
            super(millisInFuture, countDownInterval);  
        } 
		
		/**
		 * When the countdown ends the channel stays started and switches to counting up from now.
		 * mIsCountUp sends the next tap down the stop branch of setTimerMode, and the button now
		 * reads stop instead of pause.
		 */
		@Override  
        public void onFinish() {  
			// start up timer
			mStartTime = SystemClock.uptimeMillis();
			mHandler.postDelayed(mUpdateTimerRunnable, 0);

			mIsCountUp = true;

			// count up timer
			if (mStartPauseButton != null)
				mStartPauseButton.setText(getActivity().getString(R.string.stop));

			if (mTimerImageView != null)
				mTimerImageView.setImageResource(R.drawable.icon_count_up);

			
        }  
  
        @Override  
        public void onTick(long millisUntilFinished) {  
        	// Saved on every tick so a pause can resume from here. Whole seconds are shown, so
        	// 59,400 ms reads 00m  59s with the default suffixes.
        	mMillisUntilFinished  = millisUntilFinished;
        	
        	int totalSecond = (int)(millisUntilFinished / 1000);
			if (mTimerTextView != null)
				mTimerTextView.setText(getTimeString(totalSecond));

        }
	}
	
	
}
