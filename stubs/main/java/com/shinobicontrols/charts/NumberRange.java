/*
 * Stand-in for com.shinobicontrols.charts.NumberRange of ShinobiCharts for Android (a commercial
 * chart library that can't be had): a numeric range from a minimum to a maximum.
 */
package com.shinobicontrols.charts;

public class NumberRange {
	final double mMinimum;
	final double mMaximum;

	public NumberRange(double minimum, double maximum) {
		mMinimum = minimum;
		mMaximum = maximum;
	}
}
