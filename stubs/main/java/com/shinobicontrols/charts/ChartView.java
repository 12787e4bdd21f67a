/*
 * Stand-in for com.shinobicontrols.charts.ChartView of ShinobiCharts for Android, a commercial
 * chart library that can't be had. A plain View holding one ShinobiChart, which draws itself on
 * this view and sizes its snapshots by it.
 */
package com.shinobicontrols.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ChartView extends View {
	private final ShinobiChart mChart;

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mChart = new ShinobiChart(this);
	}

	public ShinobiChart getShinobiChart() {
		return mChart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mChart.draw(canvas, getWidth(), getHeight());
	}
}
