/*
 * Stand-in for com.shinobicontrols.charts.DataPoint of ShinobiCharts for Android (a commercial
 * chart library that can't be had): one x/y point of a series.
 */
package com.shinobicontrols.charts;

public class DataPoint<Tx, Ty> {
	final Tx mX;
	final Ty mY;

	public DataPoint(Tx x, Ty y) {
		mX = x;
		mY = y;
	}
}
