/*
 * Stand-in for com.shinobicontrols.charts.DataAdapter of ShinobiCharts for Android (a commercial
 * chart library that can't be had): the ordered data points of a series.
 */
package com.shinobicontrols.charts;

import java.util.ArrayList;
import java.util.List;

public abstract class DataAdapter<Tx, Ty> {
	final List<DataPoint<Tx, Ty>> mPoints = new ArrayList<DataPoint<Tx, Ty>>();

	public boolean add(DataPoint<Tx, Ty> point) {
		return mPoints.add(point);
	}

	public int size() {
		return mPoints.size();
	}
}
