/*
 * Lets the user edit the five doneness target temperatures for one meat type chosen by the
 * launching intent. On creation it reads the stored temperatures from PreferenceHelper and turns
 * each into a fraction of the 100–212 span for the DonenessProgress bar. It loads the same values
 * into five DonenessTextView steppers. Moving a bar marker or pressing a stepper updates the shown
 * value and writes it straight back to preferences, so no separate save is needed. Leaving through
 * the home button syncs the profile when the BLE service reports a connection, then finishes with
 * RESULT_OK. A broadcast receiver registered for the activity's lifetime forwards alarm events to
 * Common.checkAlarm.
 */
package com.dravelor.bbq.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dravelor.bbq.Common;
import com.dravelor.bbq.R;
import com.dravelor.bbq.ble.api.BbqtBluetoothLeService;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.ui.adapter.SectionSettingAdapter;
import com.dravelor.bbq.ui.view.DonenessProgress;
import com.dravelor.bbq.ui.view.DonenessTextView;

public class EditDonenessActivity extends Activity {
	private DonenessProgress progress;
	private DonenessTextView viewWellDone;
	private DonenessTextView viewMediumWell;
	private DonenessTextView viewMedium;
	private DonenessTextView viewMediumRare;
	private DonenessTextView viewRare;
	/**
	 * Meat type from the intent; it indexes the title array and selects which stored doneness set
	 * is read and written.
	 */
	private int mMeatType;
	private String[] mDonenessTitles;
	private PreferenceHelper mPreferenceHelper;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Extra key that the receiver reads to choose how to handle a broadcast.
	 */
	private static final String ACTION_ID = "ACTION_ID";
	private Context mContext;

	
	public static final String EXTRA_DONENESS_TYPE = "doneness_type";
	public static final String EXTRA_DONENESS_IS_CUSTOM = "doneness_custom";
	public static final String TAG = EditDonenessActivity.class.getSimpleName();
	/**
	 * Lower and upper ends of the temperature scale; their 112-degree span is the divisor for
	 * every temperature-to-fraction conversion here.
	 */
	public static final int MINIMUM_TEMPERATURE = 100;
	public static final int MAXIMUM_TEMPERATURE = 212;

	/**
	 * Level indexes; they match the order of the view and temperature arrays in
	 * updateTextViewInParallel and the index passed to the preference store.
	 */
	private static final int INDEX_WELL_DONE = 0;
	private static final int INDEX_MEDIUM_WELL = 1;
	private static final int INDEX_MEDIUM = 2;
	private static final int INDEX_MEDIUM_RARE = 3;
	private static final int INDEX_RARE = 4;
	
	/**
	 * Starting fractions only; setRangeOfValue overwrites all five before the bar is drawn.
	 */
	private float defaultPercentageWellDone = 0.7f;
	private float defaultPercentageMediumWell = 0.6f;
	private float defaultPercentageMedium = 0.5f;
	private float defaultPercentageMediumRare = 0.45f;
	private float defaultPercentageRare = 0.0f;
	
	// 0x7FFF marks a doneness level that is not set
	private int mWellDoneTemperature = 0x7FFF;
	private int mMediumWellTemperature = 0x7FFF;
	private int mMediumTemperature = 0x7FFF;
	private int mMediumRareTemperature = 0x7FFF;
	private int mRareTemperature = 0x7FFF;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below.
		setContentView(R.layout.activity_edit_doneness);
		mContext = this;
		mPreferenceHelper = PreferenceHelper.getInstance();
		TextView unitTextView = (TextView)findViewById(R.id.temperatureUnitTextView);
		unitTextView.setText(mPreferenceHelper.getDisplayTemperatureUnit());
		// The launching intent must carry a Bundle under "extras"; without it the getInt call
		// fails.
		Bundle bundle = getIntent().getBundleExtra("extras");
		mMeatType = bundle.getInt(EXTRA_DONENESS_TYPE);
		mDonenessTitles = this.getResources().getStringArray(
				R.array.setting_doneness_text_array);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setLogo(R.drawable.title_back);

		// The meat type doubles as the index into the title array, so it must be within that
		// array's length.
		setTitle(mDonenessTitles[mMeatType]);
		progress = (DonenessProgress) findViewById(R.id.progress);
		viewWellDone = (DonenessTextView) findViewById(R.id.view_welldone);
		viewMediumWell = (DonenessTextView) findViewById(R.id.view_mediumwell);
		viewMedium = (DonenessTextView) findViewById(R.id.view_medium);
		viewMediumRare = (DonenessTextView) findViewById(R.id.view_mediumrare);
		viewRare = (DonenessTextView) findViewById(R.id.view_rare);
		// Runs after the views are looked up and before listeners are attached, so loading the
		// stored values does not trigger saves.
		setRangeOfValue();
		setProgressListener();
		setTextViewListener();
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only action id 10 is handled; any other id, or a missing one that defaults to
				// -1, is ignored.
				int actionId = intent.getIntExtra(ACTION_ID, -1);
				switch (actionId) {
				case 10:

					// The channel extra is 1-based and defaults to 1; after the subtract and
					// add-back, checkAlarm receives the same 1-based number.
					int channel = intent.getIntExtra("bbqt.EXTRA_DATA_CHANNEL", 1) - 1;
					int alarm = intent.getIntExtra("bbqt.EXTRA_DATA_ALARM", 0);
					Common.checkAlarm(channel + 1,alarm, mContext);
					break;
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
		intentFilter.addAction(SectionSettingAdapter.ACTION_BBQT_SETTINGS);
		// The receiver listens for both the BLE service action and the settings action; it is
		// paired with the unregister in onDestroy.
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		// Unregistering matches the registration in onCreate so the receiver does not outlive the
		// activity.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The save item returns true without doing anything, because each change is already
		// written to preferences as it happens.
		case R.id.action_save:

			return true;
		case android.R.id.home:
			// Home syncs and finishes, then control still falls through to the superclass handler.
			returnSavedStatus();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Each bar callback is ignored for a level whose stored value is the unset marker, so disabled
	 * levels never get a temperature written.
	 */
	private void setProgressListener() {
		progress.setOnDonenessPercentageChangeListener(new DonenessProgress.OnDonenessPercentageChangeListener() {

			@Override
			public void onWellDoneChanged(float donenessPercentage) {
				if (mWellDoneTemperature != 0x7FFF) {
					// The fraction is turned back into a temperature on the 112-degree span. For
					// example, with a stored 156 and a new fraction of 0.6, (0.6 - 0.5) * 112 =
					// 11.2 truncates to 11, giving 167.
					int wellDoneTemperature = mWellDoneTemperature
							+ (int) ((donenessPercentage - 1f
									* (mWellDoneTemperature - MINIMUM_TEMPERATURE)
									/ (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE)) * (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE));
					viewWellDone.setTemperature(wellDoneTemperature);
					// Each bar move is persisted at once, so the stored value tracks the marker.
					saveCustomizedDoneness(INDEX_WELL_DONE, wellDoneTemperature);
				}
			}

			@Override
			public void onMediumWellChanged(float donenessPercentage) {
				if (mMediumWellTemperature != 0x7FFF) {
					int mediumWellTemperature = mMediumWellTemperature
							+ (int) ((donenessPercentage - 1f
									* (mWellDoneTemperature - MINIMUM_TEMPERATURE)
									/ (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE)) * (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE));
					viewMediumWell.setTemperature(mediumWellTemperature);
					saveCustomizedDoneness(INDEX_MEDIUM_WELL, mediumWellTemperature);
				}
			}	

			@Override
			public void onMediumChanged(float donenessPercentage) {
				if (mMediumTemperature != 0x7FFF) {
					int mediumTemperature = mMediumTemperature
							+ (int) ((donenessPercentage - 1f
									* (mWellDoneTemperature - MINIMUM_TEMPERATURE)
									/ (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE)) * (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE));
					viewMedium.setTemperature(mediumTemperature);
					saveCustomizedDoneness(INDEX_MEDIUM, mediumTemperature);
				}	
			}

			@Override
			public void onMediumRareChanged(float donenessPercentage) {
				if (mMediumRareTemperature != 0x7FFF) {
					int mediumRareTemperature = mMediumRareTemperature
							+ (int) ((donenessPercentage - 1f
									* (mWellDoneTemperature - MINIMUM_TEMPERATURE)
									/ (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE)) * (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE));
					viewMediumRare.setTemperature(mediumRareTemperature);
					saveCustomizedDoneness(INDEX_MEDIUM_RARE, mediumRareTemperature);
				}	
			}

			@Override
			public void onRareChanged(float donenessPercentage) {
				if (mRareTemperature != 0x7FFF) {
					int rareTemperature = mRareTemperature
							+ (int) ((donenessPercentage - 1f
									* (mWellDoneTemperature - MINIMUM_TEMPERATURE)
									/ (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE)) * (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE));
					viewRare.setTemperature(rareTemperature);
					saveCustomizedDoneness(INDEX_RARE, rareTemperature);
				}	
			}
		});
	}

	/**
	 * Every stepper forwards to the same group-step routine, so pressing any one level moves all
	 * enabled levels together.
	 */
	private void setTextViewListener() {
		viewWellDone
				.setOnTemperatureChangeListener(new DonenessTextView.OnDonenessTextChangeListener() {
					
					@Override
					public void onDonenessTextChange(int temperature, int actionId) {
						updateTextViewInParallel(INDEX_WELL_DONE, actionId);
					}
				});
		
		viewMediumWell
		.setOnTemperatureChangeListener(new DonenessTextView.OnDonenessTextChangeListener() {
			
			@Override
			public void onDonenessTextChange(int temperature, int actionId) {
				updateTextViewInParallel(INDEX_MEDIUM_WELL, actionId);
			}
		});
		
		viewMedium
		.setOnTemperatureChangeListener(new DonenessTextView.OnDonenessTextChangeListener() {
			
			@Override
			public void onDonenessTextChange(int temperature, int actionId) {
				updateTextViewInParallel(INDEX_MEDIUM, actionId);
			}
		});
		
		
		viewMediumRare
		.setOnTemperatureChangeListener(new DonenessTextView.OnDonenessTextChangeListener() {
			
			@Override
			public void onDonenessTextChange(int temperature, int actionId) {
				updateTextViewInParallel(INDEX_MEDIUM_RARE, actionId);
			}
		});
		
		viewRare
		.setOnTemperatureChangeListener(new DonenessTextView.OnDonenessTextChangeListener() {
			
			@Override
			public void onDonenessTextChange(int temperature, int actionId) {
				updateTextViewInParallel(INDEX_RARE, actionId);
			}
		});
	}

	/**
	 * Steps every enabled level together by one step. The first loop checks all enabled views
	 * before any is changed, so either every level moves or none does. actionId ACTION_MINUS means decrease,
	 * and any other value means increase. The index argument is not read.
	 */
	private void updateTextViewInParallel(int index, int actionId) {
		DonenessTextView[] donenessTextViews = {viewWellDone,viewMediumWell,viewMedium,viewMediumRare,viewRare};
		// A snapshot of the field values, overwritten by the stepped values below; the fields
		// themselves are not updated here.
		int[] temperatures = {mWellDoneTemperature,mMediumWellTemperature,mMediumTemperature,mMediumRareTemperature,mRareTemperature};

		for(int i = 0; i < donenessTextViews.length; i++){
			if(donenessTextViews[i].isEnabled()){
				// This check runs on every enabled view before any of them changes, so a level
				// already at its limit blocks the whole step.
				if(actionId == DonenessTextView.ACTION_MINUS ? donenessTextViews[i].willSmallerThanMinValue():donenessTextViews[i].willLargerThanMaxValue()){
					return;
				}
			}
		}

		for (int i = 0; i < donenessTextViews.length; i++) {
			if(donenessTextViews[i].isEnabled()){
				if(actionId == DonenessTextView.ACTION_MINUS){
					temperatures[i] = donenessTextViews[i].minusTemperature();
				}else{
					temperatures[i] = donenessTextViews[i].addTemperature();
				}
				donenessTextViews[i].setTemperature(temperatures[i]);
				// The view index is passed straight to notifyDonenessProgress and
				// saveCustomizedDoneness, which relies on the view array following the INDEX_
				// constant order.
				notifyDonenessProgress(i, temperatures[i]);
				saveCustomizedDoneness(i, temperatures[i]);
			}
		}
	}
	
	
	/**
	 * Moves the bar marker for one level to match a stepper value, only when that marker is
	 * enabled. For example, 134 gives (134 - 100) / 112, about 0.30.
	 */
	private void notifyDonenessProgress(int index, int temperature){
		switch (index) {
		case INDEX_WELL_DONE:
			if(progress.isWellDoneProgressEnabled()){
				progress.setPercentageWellDone((temperature - MINIMUM_TEMPERATURE) * 1.0f / (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE));
			}
			return;
		case INDEX_MEDIUM_WELL:
			if(progress.isMediumWellProgressEnabled()){
				progress.setPercentageMediumWell((temperature - MINIMUM_TEMPERATURE) * 1.0f / (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE));
			}
			return;
		case INDEX_MEDIUM:
			if(progress.isMediumProgressEnabled()){
				progress.setPercentageMedium((temperature - MINIMUM_TEMPERATURE) * 1.0f / (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE));
			}
			return;
		case INDEX_MEDIUM_RARE:
			if(progress.isMediumRareProgressEnabled()){
				progress.setPercentageMediumRare((temperature - MINIMUM_TEMPERATURE) * 1.0f / (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE));
			}
			return;
		// Covers the rare index and any index outside 0–3.
		default:
			if(progress.isRareProgressEnabled()){
				progress.setPercentageRare((temperature - MINIMUM_TEMPERATURE) * 1.0f / (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE));
			}
			return;
		}
		
	}
	

	/**
	 * Must run after progress and all five text views are assigned, since it calls into each of
	 * them.
	 */
	private void setRangeOfValue() {
		mWellDoneTemperature = mPreferenceHelper.getDonenessTemperature(
				mMeatType, INDEX_WELL_DONE);
		mMediumWellTemperature = mPreferenceHelper.getDonenessTemperature(
				mMeatType, INDEX_MEDIUM_WELL);
		mMediumTemperature = mPreferenceHelper.getDonenessTemperature(
				mMeatType, INDEX_MEDIUM);
		mMediumRareTemperature = mPreferenceHelper.getDonenessTemperature(
				mMeatType, INDEX_MEDIUM_RARE);
		mRareTemperature = mPreferenceHelper.getDonenessTemperature(
				mMeatType, INDEX_RARE);
		
		
		// Stays 0 unless a lower level is set; each enabled level below well done overwrites it in
		// turn.
		float basePadding = 0.0f;
		
		if(mWellDoneTemperature == 0x7FFF){
			defaultPercentageWellDone = 0.0f;
			// An unset level pins its fraction to 0 and disables its bar marker, which also makes
			// the callbacks and stepper skip it.
			progress.disableWellDoneProgress();
		}else{
			// A temperature maps to a bar fraction as (t - 100) / (212 - 100). For example, 156
			// gives 56 / 112 = 0.5.
			defaultPercentageWellDone = (mWellDoneTemperature - MINIMUM_TEMPERATURE) * 1.0f / (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE);
		}
		
		if(mMediumWellTemperature == 0x7FFF){
			defaultPercentageMediumWell = 0.0f;
			progress.disableMediumWellProgress();
		}else{
			defaultPercentageMediumWell = (mMediumWellTemperature - MINIMUM_TEMPERATURE) * 1.0f / (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE);
			// The gap between well done and this level as a fraction of the span. For example,
			// well done 160 and rare 120 give 40 / 112, about 0.357.
			basePadding = (mWellDoneTemperature - mMediumWellTemperature) * 1.0f / (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE);
		}
		
		if(mMediumTemperature == 0x7FFF){
			defaultPercentageMedium = 0.0f;
			progress.disableMediumProgress();
		}else{
			defaultPercentageMedium = (mMediumTemperature - MINIMUM_TEMPERATURE) * 1.0f / (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE);
			basePadding = (mWellDoneTemperature - mMediumTemperature) * 1.0f / (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE);
		}
		
		
		if(mMediumRareTemperature == 0x7FFF){
			defaultPercentageMediumRare = 0.0f;
			progress.disableMediumRareProgress();
		}else{
			defaultPercentageMediumRare = (mMediumRareTemperature - MINIMUM_TEMPERATURE) * 1.0f / (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE);
			basePadding = (mWellDoneTemperature - mMediumRareTemperature) * 1.0f / (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE);
		}
		
		
		if(mRareTemperature == 0x7FFF){
			defaultPercentageRare = 0.0f;
			progress.disableRareProgress();
		}else{
			defaultPercentageRare = (mRareTemperature - MINIMUM_TEMPERATURE) * 1.0f / (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE);
			Log.d("defaultPrecentageRare","defaultPrecentageRare: " + defaultPercentageRare);
			// Rare comes last, so when it is set the final padding is the gap between well done
			// and rare.
			basePadding = (mWellDoneTemperature - mRareTemperature) * 1.0f / (MAXIMUM_TEMPERATURE - MINIMUM_TEMPERATURE);
		}

		// The same padding is given to the bar as both base padding and base percentage, before
		// the five markers are placed.
		progress.setBasePadding(basePadding);
		progress.setPercentageBase(basePadding);
	
		progress.setPercentageWellDone(defaultPercentageWellDone);
		progress.setPercentageMediumWell(defaultPercentageMediumWell);
		progress.setPercentageMedium(defaultPercentageMedium);
		progress.setPercentageMediumRare(defaultPercentageMediumRare);
		progress.setPercentageRare(defaultPercentageRare);
	
		
		// Each stepper gets the full 100–212 range and its starting value, including the unset
		// marker for disabled levels.
		setRangeOfValueForDonenessTextView(viewWellDone,mWellDoneTemperature);
		setRangeOfValueForDonenessTextView(viewMediumWell,mMediumWellTemperature);
		setRangeOfValueForDonenessTextView(viewMedium,mMediumTemperature);
		setRangeOfValueForDonenessTextView(viewMediumRare,mMediumRareTemperature);
		setRangeOfValueForDonenessTextView(viewRare,mRareTemperature);
	}
	
	private void setRangeOfValueForDonenessTextView(DonenessTextView textViewLine, int temperature){
		textViewLine.setMaxValue(MAXIMUM_TEMPERATURE);
		textViewLine.setMinValue(MINIMUM_TEMPERATURE);
		// Only the unit label changes for Celsius; the range limits stay 100 and 212 either way.
		if(!mPreferenceHelper.isFahrenheitUnit()){
			textViewLine.setTemperatureUnitToCelsius(mContext.getString(R.string.temperature_c));
		}
		textViewLine.setTemperature(temperature);
	}
	

	/**
	 * Writes one level for the current meat type; called both from the bar callbacks and the
	 * stepper routine, so the store always holds the latest shown value.
	 */
	private void saveCustomizedDoneness(int index, int temperature) {
		mPreferenceHelper.setDonenessTemperature(mMeatType, index,
				temperature);
	}

	private void returnSavedStatus() {
		// The profile is pushed to the device only when the service's static flag says it is
		// connected; otherwise the edits stay in preferences alone.
		if(BbqtBluetoothLeService.mIsConnected){
			Common.syncDonenessProfile(mContext, mMeatType);
		}
		setResult(RESULT_OK);
		finish();
	}

	private void returnUnsavedStatus() {
		finish();
	}

}
