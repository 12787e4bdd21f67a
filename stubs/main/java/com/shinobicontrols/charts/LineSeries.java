/*
 * Stand-in for com.shinobicontrols.charts.LineSeries of ShinobiCharts for Android (a commercial
 * chart library that can't be had): a series drawn as a line through its data adapter's points.
 */
package com.shinobicontrols.charts;

public class LineSeries {
	DataAdapter<?, ?> mDataAdapter;
	LineSeriesStyle mStyle = new LineSeriesStyle();

	public void setDataAdapter(DataAdapter<?, ?> dataAdapter) {
		mDataAdapter = dataAdapter;
	}

	public void setStyle(LineSeriesStyle style) {
		mStyle = style;
	}
}
