/*
 * Stand-in for com.shinobicontrols.charts.LineSeriesStyle of ShinobiCharts for Android (a
 * commercial chart library that can't be had): a line series' colour and width in pixels.
 */
package com.shinobicontrols.charts;

import android.graphics.Color;

public class LineSeriesStyle {
	int mLineColor = Color.BLUE;
	float mLineWidth = 2f;

	public void setLineColor(int color) {
		mLineColor = color;
	}

	public void setLineWidth(float width) {
		mLineWidth = width;
	}
}
