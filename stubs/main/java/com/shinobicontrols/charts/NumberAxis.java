/*
 * Stand-in for com.shinobicontrols.charts.NumberAxis of ShinobiCharts for Android (a commercial
 * chart library that can't be had): a numeric axis with a default range, a major tick frequency,
 * a label format and a style.
 */
package com.shinobicontrols.charts;

import java.text.Format;

public class NumberAxis {
	NumberRange mDefaultRange;
	double mMajorTickFrequency;
	private Format mLabelFormat;
	private final AxisStyle mStyle = new AxisStyle();

	public void setDefaultRange(NumberRange range) {
		mDefaultRange = range;
	}

	public void setMajorTickFrequency(double frequency) {
		mMajorTickFrequency = frequency;
	}

	public void setLabelFormat(Format format) {
		mLabelFormat = format;
	}

	public AxisStyle getStyle() {
		return mStyle;
	}

	String label(double value) {
		return mLabelFormat != null ? mLabelFormat.format(value) : String.valueOf(value);
	}
}
