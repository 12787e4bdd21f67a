/*
 * Runs the app's main screen: a navigation drawer whose choices swap fragments in the content
 * frame, plus broadcasts that tell the Bluetooth LE service when to connect or stop scanning.
 * onCreate loads the menu titles, icons and home child items from resources, builds the drawer,
 * shows the home page, listens for the service-ready broadcast, and then either starts the service
 * or asks the user to turn Bluetooth on. Drawer clicks, back presses and the edit-channel result
 * all go through selectItem, which creates or reuses a fragment and records currentPage.
 * replaceFragment commits the swap, checks a drawer row and sets the action bar title and icon
 * from mTitleIconMap.
 */
package com.dravelor.bbq.ui.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.dravelor.bbq.Common;
import com.dravelor.bbq.R;
import com.dravelor.bbq.ble.api.BbqtBluetoothLeService;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.ui.adapter.DrawerMenuArrayAdapter;
import com.dravelor.bbq.ui.bean.DrawerChildMenuItem;
import com.dravelor.bbq.ui.bean.DrawerMenuItem;
import com.dravelor.bbq.ui.fragment.CameraFragment;
import com.dravelor.bbq.ui.fragment.HistoryFragment;
import com.dravelor.bbq.ui.fragment.HomeFragment;
import com.dravelor.bbq.ui.fragment.RecipeFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity {
	private static final String TAG = MainActivity.class.getSimpleName();

	final String[] fragments = { HomeFragment.class.getName(), HistoryFragment.class.getName(),
			RecipeFragment.class.getName(), CameraFragment.class.getName() };

	/**
	 * Drawer group indexes, in the order of menu_text_array, since mMenuItems is built from those
	 * titles in order; selectItem also handles index 3, which opens CameraActivity instead of
	 * showing a fragment.
	 */
	private static final int MENU_POSITION_HOME = 0;
	private static final int MENU_POSITION_HISTORY = 1;
	private static final int MENU_POSITION_RECIPE = 2;

	/**
	 * Request code for the system enable-Bluetooth dialog; onActivityResult starts the service
	 * only if the user accepts.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int MESSAGE_WHAT_TO_CONNECT = 1;
	/**
	 * Request code for EditChannelActivity; its result is merged into the home fragment's channel
	 * modes in onActivityResult.
	 */
	public static final int REQUEST_EDIT_CHANNEL = 101;

	private DrawerLayout mDrawerLayout;
	private ExpandableListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mDrawerTitle;
	private CharSequence mTitle;

	private String[] mMenuTitles;
	private int[] mMenuImages;
	/**
	 * Icon of the current title, set in setTitle and shown again by onDrawerClosed after the open
	 * drawer has cleared it.
	 */
	private int mTitleIconId;

	private String[] mChildMenuHomeTitles;
	List<DrawerChildMenuItem> mChildMenuHomeItems;
	List<DrawerMenuItem> mMenuItems;

	/**
	 * Menu title to title-icon resource id; setTitle unboxes the lookup, so it must only be given
	 * titles that are keys here.
	 */
	Map<String, Integer> mTitleIconMap;

	/**
	 * The home fragment is created once and reused, while history and recipe fragments are rebuilt
	 * on every selection; replaceFragment, openEdit and backToHomePage dereference this field, so
	 * it has to exist before they run.
	 */
	private HomeFragment mHomeFragment;
	private HistoryFragment mHistoryFragment;
	private RecipeFragment mRecipeFragment;

	private Context mContext;
	private PreferenceHelper mPreferenceHelper;

	/**
	 * Page used by onBackPressed to pick its behaviour; opening the camera does not change it.
	 */
	private int currentPage = MENU_POSITION_HOME;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mContext = this;
		// initialize comes before getInstance so the helper is set up before this activity reads
		// from it.
		PreferenceHelper.initialize(mContext);
		mPreferenceHelper = PreferenceHelper.getInstance();

		// Resources load before the drawer is set up because the adapter receives mMenuItems, and
		// selectItem needs the drawer list, the titles and the icon map.
		initResourceVariable();
		initLayoutVariable();
		setupDrawerLayout();
		// Shows home with child 0, which also creates mHomeFragment.
		selectItem(MENU_POSITION_HOME, 0);

		// Scanning can only start once the service is running, so the ready broadcast retries what
		// onResume may have tried too early.
		IntentFilter filter = new IntentFilter();
		filter.addAction("bbqt.ACTION_SERVICE_READY");
		registerReceiver(mBroadcastReceiver, filter);

		checkBluetooth();
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkAndStartScanning();
	}

	private void checkAndStartScanning() {
		if (shouldStartScanningDevice()) {
			startScanning(mPreferenceHelper.getDeviceAddress());
		}
	}

	private void startScanning(String deviceAddress) {
		sendBroadcastToConnect(deviceAddress);
	}

	/**
	 * Returns true only when Bluetooth is on, the device supports LE, the service's static flags
	 * show it is neither connected nor scanning, and the saved device address is not blank.
	 */
	private boolean shouldStartScanningDevice() {
		Log.d("test", "1");
		if (isBluetoothEnabled() && hasFeatureBluetoothLe()) {
			Log.d("test", "2");
			if (!BbqtBluetoothLeService.mIsConnected && !BbqtBluetoothLeService.mScanning) {
				Log.d("test", "3");
				String deviceAddress = mPreferenceHelper.getDeviceAddress();
				if (!deviceAddress.trim().isEmpty()) {
					Log.d("test", "4");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The service command is picked by ACTION_ID: 1 here, with the saved address and pairing mode
	 * off, while the other senders use 13 and 2 with no extras.
	 */
	private void sendBroadcastToConnect(String deviceAddress) {
		Intent intent = new Intent();
		intent.setAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
		intent.putExtra("ACTION_ID", 1);
		intent.putExtra("VALUE_DEVICE_ADDRESS", deviceAddress);
		intent.putExtra("VALUE_PAIRING_MODE", false);
		mContext.sendBroadcast(intent);
	}

	private void sendBroadcastToStopScanning() {
		Intent intent = new Intent();
		intent.setAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
		intent.putExtra("ACTION_ID", 13);
		mContext.sendBroadcast(intent);
	}

	private void sendBroadcastToDisconnect() {
		Intent intent = new Intent();
		intent.setAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
		intent.putExtra("ACTION_ID", 2);
		mContext.sendBroadcast(intent);
	}

	private void initResourceVariable() {
		// Both titles start as the menu string; setTitle later replaces mTitle, and mDrawerTitle
		// stays for when the drawer is open.
		mTitle = mDrawerTitle = getResources().getString(R.string.menu);
		initMenuItemResourceVariable();
		initTitleIconResourceVariable();
	}

	private void initMenuItemResourceVariable() {
		mMenuTitles = getResources().getStringArray(R.array.menu_text_array);

		mMenuImages = new int[mMenuTitles.length];
		// Icons are read by title index, and a missing entry gives -1.
		TypedArray images = getResources().obtainTypedArray(R.array.menu_image_array);

		for (int i = 0; i < mMenuTitles.length; i++) {
			mMenuImages[i] = images.getResourceId(i, -1);
		}
		// A TypedArray must be recycled once its values have been copied out.
		images.recycle();

		mMenuItems = new ArrayList<DrawerMenuItem>();

		for (int i = 0; i < mMenuTitles.length; i++) {
			DrawerMenuItem menuItem = new DrawerMenuItem(mMenuImages[i], mMenuTitles[i]);

			// init home child items
			if (i == MENU_POSITION_HOME) {
				mChildMenuHomeTitles = getResources().getStringArray(R.array.childmenu_home_text_array);
				mChildMenuHomeItems = new ArrayList<DrawerChildMenuItem>();
				for (int j = 0; j < mChildMenuHomeTitles.length; j++) {
					mChildMenuHomeItems.add(new DrawerChildMenuItem(mChildMenuHomeTitles[j]));
					Log.d(TAG, "child item:" + mChildMenuHomeTitles[j]);
				}
				menuItem.setArrayChildren(mChildMenuHomeItems);
			}

			mMenuItems.add(menuItem);
		}
	}

	private void initTitleIconResourceVariable() {
		mTitleIconMap = new HashMap<String, Integer>();
		TypedArray icons = getResources().obtainTypedArray(R.array.title_icon_image_array);
		for (int iconIndex = 0; iconIndex < mMenuTitles.length; iconIndex++) {
			// Same index as the menu titles, so the title at index i maps to icon i of
			// title_icon_image_array.
			mTitleIconMap.put(mMenuTitles[iconIndex], icons.getResourceId(iconIndex, -1));
		}
		icons.recycle();
	}

	private void initLayoutVariable() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);
	}

	private void setupDrawerLayout() {
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		mDrawerList.setBackgroundColor(getResources().getColor(R.color.white));
		mDrawerList.setAdapter(new DrawerMenuArrayAdapter(this, R.layout.drawer_list_item, mMenuItems));
		mDrawerList.setOnChildClickListener(new DrawerChildItemClickListener());
		mDrawerList.setOnGroupClickListener(new DrawerGroupItemClickListener());

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// While the drawer is open the bar shows the drawer title with no icon; on close it shows
		// the current page's title and icon again, and each change rebuilds the options menu.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				getActionBar().setTitle(mTitle);
				getActionBar().setIcon(mTitleIconId);
				getActionBar().setDisplayUseLogoEnabled(true);
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(mDrawerTitle);
				getActionBar().setIcon(null);
				getActionBar().setDisplayUseLogoEnabled(false);
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

	}

	/**
	 * With Bluetooth already on, the service starts now; otherwise, on devices with LE support,
	 * the user is asked to enable it and onActivityResult starts the service. Without LE support
	 * nothing happens.
	 */
	private void checkBluetooth() {
		if (isBluetoothEnabled()) {
			startBbqtBluetoothLeService();
		} else {
			if (hasFeatureBluetoothLe()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
		}
	}

	private boolean isBluetoothEnabled() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	private boolean hasFeatureBluetoothLe() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * The service is started only on devices that report Bluetooth LE.
	 */
	private void startBbqtBluetoothLeService() {
		if (hasFeatureBluetoothLe()) {
			startService(new Intent(this, BbqtBluetoothLeService.class));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// The toggle gets the item first, so the home icon opens and closes the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case R.id.action_edit:
			// The edit item counts as handled even when the home fragment is not in edit mode.
			if (mHomeFragment.isEditMode()) {
				openEdit(item.getTitle().toString());
			}
			result = true;
			break;
		case R.id.action_settings:
			openSettings(item.getTitle().toString());
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void openEdit(String title) {
		mDrawerLayout.closeDrawer(mDrawerList);
		Intent intent = new Intent();
		intent.setClass(this, EditChannelActivity.class);
		// Sends the current channel and its mode; the edited pair comes back in onActivityResult
		// under the same keys.
		intent.putExtra(EditChannelActivity.EXTRAS_CHILD_POSITION, mHomeFragment.getCurrentChildPosition());
		intent.putExtra(EditChannelActivity.EXTRAS_MODE_POSITION, mHomeFragment.getModeOfCurrentChildPosition());
		Log.d(TAG, "Current child:" + mHomeFragment.getCurrentChildPosition());
		startActivityForResult(intent, REQUEST_EDIT_CHANNEL);
	}

	private void openSettings(String title) {
		mDrawerLayout.closeDrawer(mDrawerList);
		Intent intent = new Intent();
		intent.setClass(this, SettingsActivity.class);
		startActivity(intent);
	}

	private class DrawerGroupItemClickListener implements ExpandableListView.OnGroupClickListener {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			for (int i = 0; i < mMenuItems.size(); i++) {
				DrawerMenuItem menuItem = mMenuItems.get(i);
				if (menuItem.getArrayChildren() != null) {
					if (groupPosition == i) {
						return false;
					}
				}
			}

			selectItem(groupPosition);
			return true;
		}
	}

	private class DrawerChildItemClickListener implements ExpandableListView.OnChildClickListener {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			selectItem(groupPosition, childPosition);
			return true;
		}
	}

	private void selectItem(int groupPosition) {
		// -1 means no child was chosen, so the home channel is left unchanged.
		selectItem(groupPosition, -1);
	}

	private void selectItem(int groupPosition, int childPosition) {
		Log.d(TAG, "group position:" + groupPosition);
		Log.d(TAG, "child position:" + childPosition);
		Fragment fragment = null;

		switch (groupPosition) {
		case MENU_POSITION_HOME:
			// On first creation the home fragment gets its arguments and channel listener. Later
			// it is reused: its channel changes only when childPosition is one of the two channel
			// constants, and a -1 leaves it as it is.
			if (mHomeFragment == null) {
				mHomeFragment = HomeFragment.newInstance();
				mHomeFragment.setOnCurrentChannelChangedListener(new HomeFragment.OnCurrentChannelChangedListener() {
					
					@Override
					public void onChannelChanged(int index) {
						// The home group is row 0 in the flat list and its children follow it, so
						// channel index i is checked at row i + 1.
						mDrawerList.setItemChecked(index + 1, true);
					}
				});
				replaceNewFragment(mHomeFragment, groupPosition);
			} else {
				if (childPosition == Common.CHANNEL_ONE || childPosition == Common.CHANNEL_TWO) {
					mHomeFragment.setCurrentIndex(childPosition);
				}
				replaceFragment(mHomeFragment, groupPosition);
			}
			currentPage = MENU_POSITION_HOME;
			break;
		case MENU_POSITION_HISTORY:
			mHistoryFragment = new HistoryFragment();
			fragment = mHistoryFragment;
			currentPage = MENU_POSITION_HISTORY;
			break;
		case MENU_POSITION_RECIPE:
			mRecipeFragment = new RecipeFragment();
			fragment = mRecipeFragment;
			currentPage = MENU_POSITION_RECIPE;
			break;
		// The camera opens as its own activity, so no fragment is swapped and currentPage stays
		// the same.
		case 3:
			Intent intent = new Intent(mContext, CameraActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

		if (fragment != null) {
			replaceNewFragment(fragment, groupPosition);
		}
	}

	/**
	 * Arguments must be set before the fragment is attached, which is why the reused home fragment
	 * goes through replaceFragment without them.
	 */
	public void replaceNewFragment(Fragment fragment, int groupPosition) {
		Bundle args = new Bundle();
		args.putInt("menu_number", groupPosition);
		fragment.setArguments(args);
		replaceFragment(fragment, groupPosition);
	}

	public void replaceFragment(Fragment fragment, int groupPosition) {
		// The checked drawer row always follows the home fragment's current channel, even when
		// another page is shown.
		replaceFragment(fragment, groupPosition, mHomeFragment.getCurrentChildPosition());
	}

	public void replaceFragment(Fragment fragment, int groupPosition, int childPosition) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		transaction.replace(R.id.content_frame, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
		// Row childPosition + 1: a current child of 1 checks row 2.
		mDrawerList.setItemChecked(childPosition + 1, true);
		setTitle(mMenuTitles[groupPosition]);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		// mTitle and mTitleIconId are kept for onDrawerClosed to apply again.
		mTitleIconId = mTitleIconMap.get(title.toString());
		getActionBar().setTitle(mTitle);
		getActionBar().setIcon(mTitleIconId);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator after any restored state has been applied.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == RESULT_OK) {
				startBbqtBluetoothLeService();
			}
			break;
		case REQUEST_EDIT_CHANNEL:
			if (resultCode == RESULT_OK) {
				// Missing extras give -1. For example channel 0 with mode 2 sets entry 0 to 2 in
				// the home fragment's map, and the map is then handed back to it.
				int channel = data.getIntExtra(EditChannelActivity.EXTRAS_CHILD_POSITION, -1);
				int mode = data.getIntExtra(EditChannelActivity.EXTRAS_MODE_POSITION, -1);
				Log.d(TAG, "Channel:" + channel + " Mode:" + mode);
				HashMap<Integer, Integer> map = mHomeFragment.getModeOfChannel();
				map.put(channel, mode);
				onReceiveModeOfChannel(map);
			}
			break;
		default:
			break;
		}
	}

	public void onReceiveModeOfChannel(HashMap<Integer, Integer> map) {
		mHomeFragment.setModeOfChannel(map);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Sends the stop request on every stop, whether or not a scan is running.
		sendBroadcastToStopScanning();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHomeFragment = null;
		// Matches the registration in onCreate.
		unregisterReceiver(mBroadcastReceiver);
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("bbqt.ACTION_SERVICE_READY")) {
				checkAndStartScanning();
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Home uses the default back behaviour. History first closes an open chart, and recipe
		// first steps back in its web view. When neither applies, both return to home.
		switch (currentPage) {
		case MENU_POSITION_HOME:
			super.onBackPressed();
			break;
		case MENU_POSITION_HISTORY:
			if (mHistoryFragment != null && mHistoryFragment.isChartShowing()) {
				mHistoryFragment.hideHistoryDetailsView();
			} else {
				backToHomePage();
			}
			break;
		case MENU_POSITION_RECIPE:
			if (mRecipeFragment != null && mRecipeFragment.mWebView.canGoBack()) {
				mRecipeFragment.mWebView.goBack();
			} else {
				backToHomePage();
			}
			break;
		default:
			break;
		}
	}

	private void backToHomePage() {
		// Passes the current channel, so home keeps the same channel selected.
		selectItem(MENU_POSITION_HOME, mHomeFragment.getCurrentChildPosition());
	}
}
