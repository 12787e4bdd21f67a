/*
 * Stand-in for com.shinobicontrols.charts.ChartStyle of ShinobiCharts for Android (a commercial
 * chart library that can't be had): the chart's and the plot area's background colours.
 */
package com.shinobicontrols.charts;

import android.graphics.Color;

public class ChartStyle {
	int mBackgroundColor = Color.WHITE;
	int mPlotAreaBackgroundColor = Color.WHITE;

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public void setPlotAreaBackgroundColor(int color) {
		mPlotAreaBackgroundColor = color;
	}
}
