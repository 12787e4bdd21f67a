/*
 * A settings row built by inflating view_setting, holding a name label plus a value text, toggle,
 * switch, button and two connection status views. The setup methods choose which of those controls
 * are shown for each kind of row. The getters hand the child views to callers, who set their text
 * and listeners directly.
 */
package com.dravelor.bbq.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dravelor.bbq.R;

public class SettingItemView extends LinearLayout {
	TextView mNameTextView;
	TextView mValueTextView;
	ToggleButton mToggleButton;
	Switch mSwitch;
	Button mButton;
	View mSearchingView;
	View mConnectedView;

	public SettingItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();

	}

	public SettingItemView(Context context) {
		super(context);
		initView();

	}

	private void initView() {
		// Inflated without a parent and then added as the only child, copying this layout's
		// background.
		View inflate = View.inflate(getContext(), R.layout.view_setting, null);
		inflate.setBackground(getBackground());
		mNameTextView = (TextView) inflate.findViewById(R.id.lName);
		mValueTextView = (TextView) inflate.findViewById(R.id.lValue);
		mToggleButton = (ToggleButton) inflate.findViewById(R.id.lToogle);
		mSwitch = (Switch) inflate.findViewById(R.id.lSwitch);
		mButton = (Button) inflate.findViewById(R.id.lButton);
		mSearchingView = inflate.findViewById(R.id.searching_layout);
		mConnectedView = inflate.findViewById(R.id.connected_layout);
		addView(inflate);
	}

	public void setName(String name) {
		mNameTextView.setText(name);
	}

	/**
	 * Plain value row: the value text is the only visible control, and the status views are
	 * hidden.
	 */
	public void setupDefaultVisibility() {
		mValueTextView.setVisibility(View.VISIBLE);
		mToggleButton.setVisibility(View.GONE);
		mSwitch.setVisibility(View.GONE);
		mButton.setVisibility(View.GONE);

		hideConnectionStatusViews();
	}

	/**
	 * Unlike the other setup methods, this one does not touch the connection status views, so they
	 * keep whatever visibility they had.
	 */
	public void setupPairingVisibility() {
		mButton.setVisibility(View.VISIBLE);
		mValueTextView.setVisibility(View.GONE);
		mSwitch.setVisibility(View.GONE);
		mToggleButton.setVisibility(View.GONE);
	}

	/**
	 * Shows the button and hides the value and toggle, but leaves the switch's visibility
	 * unchanged.
	 */
	public void setupDonenessVisibility() {
		mValueTextView.setVisibility(View.GONE);
		mToggleButton.setVisibility(View.GONE);
		mButton.setVisibility(View.VISIBLE);
		hideConnectionStatusViews();
	}

	public void setupUnitVisibility() {
		mValueTextView.setVisibility(View.GONE);
		mToggleButton.setVisibility(View.VISIBLE);
		mSwitch.setVisibility(View.GONE);
		mButton.setVisibility(View.GONE);
		hideConnectionStatusViews();
	}

	/**
	 * Uses GONE rather than INVISIBLE, so the hidden status views take no space in the row.
	 */
	private void hideConnectionStatusViews() {
		mSearchingView.setVisibility(GONE);
		mConnectedView.setVisibility(GONE);
	}

	private void showConnectionStatusViews() {
		mSearchingView.setVisibility(VISIBLE);
		mConnectedView.setVisibility(VISIBLE);
	}

	public TextView getNameTextView() {
		return mNameTextView;
	}

	public TextView getValueTextView() {
		return mValueTextView;
	}

	public ToggleButton getToggleButton() {
		return mToggleButton;
	}

	public Switch getSwitch() {
		return mSwitch;
	}

	public Button getButton() {
		return mButton;
	}

	public View getSearchingView() {
		return mSearchingView;
	}

	public View getConnectedView() {
		return mConnectedView;
	}

}
