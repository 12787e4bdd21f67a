/*
 * Stand-in for com.shinobicontrols.charts.GridlineStyle of ShinobiCharts for Android (a commercial
 * chart library that can't be had): whether an axis' gridlines are drawn, and dashed.
 */
package com.shinobicontrols.charts;

public class GridlineStyle {
	boolean mShown;
	boolean mDashed;

	public void setGridlinesShown(boolean shown) {
		mShown = shown;
	}

	public void setGridlinesDashed(boolean dashed) {
		mDashed = dashed;
	}
}
