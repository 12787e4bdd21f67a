/*
 * Shows one channel's modes as tabbed pages in a ViewPager, each page a ChannelModeFragment built
 * for the channel and mode index taken from the launching Intent. onCreate reads the extras, fills
 * the fragment cache and opens the requested page. Saving or pressing home calls
 * returnSavedStatus. It returns the channel and the visible page to the caller and tells that
 * page's fragment to store its target before finishing.
 */
package com.dravelor.bbq.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.dravelor.bbq.Common;
import com.dravelor.bbq.R;
import com.dravelor.bbq.ui.fragment.ChannelModeFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class EditChannelActivity extends Activity {

	public static final String EXTRAS_CHILD_POSITION = "child_position";
	public static final String EXTRAS_MODE_POSITION = "mode";

	private int childPosition;
	private int currentMode;

	/**
	 * Loaded from resources by each instance, so the titles follow the current language.
	 */
	private String[] mChannelTitles = null;
	private String[] mModeTitles = null;

	// viewpager
	private List<ChannelModeFragment> mModeFragments;
	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_channel);

		// viewpager
		mModeFragments = new ArrayList<ChannelModeFragment>();

		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setLogo(R.drawable.title_back);

		if (mChannelTitles == null) {
			mChannelTitles = getResources().getStringArray(
					R.array.childmenu_home_text_array);
		}

		if (mModeTitles == null) {
			mModeTitles = getResources().getStringArray(R.array.mode_text_array);
		}

		ModeAdapter adapter = new ModeAdapter(getFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(adapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mViewPager);

		// get data from intent extras
		childPosition = getIntent().getExtras().getInt(EXTRAS_CHILD_POSITION);
		currentMode = getIntent().getExtras().getInt(EXTRAS_MODE_POSITION);

		// create the mode pages up front
		adapter.getItem(0);
		// Calling getItem for 0, 1 and 2 in order fills mModeFragments so that each list index equals
		// its page position; getItem adds at the requested index, and adding past the end of the
		// list would throw.
		adapter.getItem(1);
		adapter.getItem(2);

		// Only positions 0 and 1 get a title here; any other position keeps the activity's default
		// title.
		switch (childPosition) {
		case Common.CHANNEL_ONE:
			setTitle(R.string.ch1);
			break;
		case Common.CHANNEL_TWO:
			setTitle(R.string.ch2);
			break;
		}

		// init selected page
		mViewPager.setCurrentItem(currentMode);
	}

	class ModeAdapter extends FragmentPagerAdapter {
		public ModeAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			ChannelModeFragment item;
			try {
				// A missing entry makes get throw, and the catch then takes the page that the pager
				// restored after a rotation, or builds the fragment for this position, and caches
				// it, so later calls return the same fragment instead of a new one.
				item = mModeFragments.get(position);
			} catch (Exception ex) {
				// Because getCount equals the title count, the ViewPager asks only for positions
				// below it and the modulo leaves the value unchanged, e.g. with three titles
				// position 2 gives mode 2.
				item = (ChannelModeFragment) getFragmentManager().findFragmentByTag(
						"android:switcher:" + R.id.pager + ":" + position);
				if (item == null)
					item = ChannelModeFragment.newInstance(childPosition, position
							% mModeTitles.length);
				mModeFragments.add(position, item);
			}

			return item;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mModeTitles[position % mModeTitles.length];
		}

		@Override
		public int getCount() {
			return mModeTitles.length;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_channel_action, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// This case has no break, so after returnSavedStatus it also runs the default branch and
		// returns the result of the superclass call.
		case android.R.id.home:
			returnSavedStatus();
		default:
			result = super.onOptionsItemSelected(item);
			break;
		case R.id.action_save:
			returnSavedStatus();
			result = true;
			break;
		}
		return result;
	}

	public void returnSavedStatus() {
		// The launching Intent is reused as the result, with the channel and the currently shown
		// page written over its extras.
		Intent data = getIntent();
		data.putExtra(EXTRAS_CHILD_POSITION, childPosition);
		data.putExtra(EXTRAS_MODE_POSITION, mViewPager.getCurrentItem());
		setResult(RESULT_OK, data);

		// update target information of the current page
		ChannelModeFragment page = mModeFragments
				.get(mViewPager.getCurrentItem());
		// Mode 1 stores the page's target temperature and mode 2 its target time; other modes
		// store nothing before the activity finishes.
		switch (page.getMode()) {
		case Common.MODE_TEMPERATURE:
			page.updateTargetTemperature();
			break;
		case Common.MODE_TIMER:
			page.updateTargetTime();
			break;
		}

		finish();
	}

	/**
	 * Finishes without calling setResult, so the caller receives the default canceled result and
	 * no channel or mode data.
	 */
	public void returnUnsavedStatus() {
		finish();
	}
}
