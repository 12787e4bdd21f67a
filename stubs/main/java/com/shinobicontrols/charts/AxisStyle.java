/*
 * Stand-in for com.shinobicontrols.charts.AxisStyle of ShinobiCharts for Android (a commercial
 * chart library that can't be had): an axis line's colour and its gridlines' style.
 */
package com.shinobicontrols.charts;

import android.graphics.Color;

public class AxisStyle {
	int mLineColor = Color.BLACK;
	private final GridlineStyle mGridlineStyle = new GridlineStyle();

	public void setLineColor(int color) {
		mLineColor = color;
	}

	public GridlineStyle getGridlineStyle() {
		return mGridlineStyle;
	}
}
