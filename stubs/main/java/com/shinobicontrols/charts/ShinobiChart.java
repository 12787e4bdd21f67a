/*
 * Stand-in for com.shinobicontrols.charts.ShinobiChart of ShinobiCharts for Android, a commercial
 * chart library that can't be had. Holds the axes, the style and the line series, and draws them
 * with android.graphics: a plot area with gridlines at each major tick, tick labels in the axes'
 * label formats and each series as a line, within the axes' default ranges (an axis without a
 * usable default range spans the data). requestSnapshot draws the chart into a bitmap on the main
 * thread's next turn, the size of the ChartView (or of the screen's width while the view has no
 * size yet), and hands it to the listener set by then.
 */
package com.shinobicontrols.charts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ShinobiChart {

	public interface OnSnapshotDoneListener {
		void onSnapshotDone(Bitmap bitmap);
	}

	private final ChartView mView;
	private final ChartStyle mStyle = new ChartStyle();
	private final List<LineSeries> mSeries = new ArrayList<LineSeries>();
	private NumberAxis mXAxis = new NumberAxis();
	private NumberAxis mYAxis = new NumberAxis();
	private OnSnapshotDoneListener mSnapshotListener;

	ShinobiChart(ChartView view) {
		mView = view;
	}

	public ChartStyle getStyle() {
		return mStyle;
	}

	public List<LineSeries> getSeries() {
		return mSeries;
	}

	public void addSeries(LineSeries series) {
		mSeries.add(series);
	}

	public void removeSeries(LineSeries series) {
		mSeries.remove(series);
	}

	public void setXAxis(NumberAxis axis) {
		mXAxis = axis;
	}

	public NumberAxis getXAxis() {
		return mXAxis;
	}

	public void setYAxis(NumberAxis axis) {
		mYAxis = axis;
	}

	public NumberAxis getYAxis() {
		return mYAxis;
	}

	public void redrawChart() {
		mView.invalidate();
	}

	public void setOnSnapshotDoneListener(OnSnapshotDoneListener listener) {
		mSnapshotListener = listener;
	}

	public void requestSnapshot() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int width = mView.getWidth();
				int height = mView.getHeight();
				if (width <= 0 || height <= 0) {
					width = mView.getResources().getDisplayMetrics().widthPixels;
					height = width / 2;
				}
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				draw(new Canvas(bitmap), width, height);
				if (mSnapshotListener != null) {
					mSnapshotListener.onSnapshotDone(bitmap);
				}
			}
		});
	}

	void draw(Canvas canvas, int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		canvas.drawColor(mStyle.mBackgroundColor);
		float textSize = Math.max(10f, height / 16f);
		RectF plot = new RectF(textSize * 4, textSize, width - textSize, height - textSize * 2);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(mStyle.mPlotAreaBackgroundColor);
		canvas.drawRect(plot, paint);

		double[] x = range(mXAxis, 0);
		double[] y = range(mYAxis, 1);
		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(Color.BLACK);
		text.setTextSize(textSize);
		Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
		grid.setStyle(Paint.Style.STROKE);
		grid.setColor(Color.LTGRAY);

		// Ticks, gridlines and labels along x
		text.setTextAlign(Paint.Align.CENTER);
		GridlineStyle xGrid = mXAxis.getStyle().getGridlineStyle();
		grid.setPathEffect(xGrid.mDashed ? new DashPathEffect(new float[] { 8f, 8f }, 0f) : null);
		for (double t : ticks(mXAxis, x)) {
			float px = (float) (plot.left + (t - x[0]) / (x[1] - x[0]) * plot.width());
			if (xGrid.mShown) {
				canvas.drawLine(px, plot.top, px, plot.bottom, grid);
			}
			canvas.drawText(mXAxis.label(t), px, plot.bottom + textSize * 1.5f, text);
		}
		// Ticks, gridlines and labels along y
		text.setTextAlign(Paint.Align.RIGHT);
		GridlineStyle yGrid = mYAxis.getStyle().getGridlineStyle();
		grid.setPathEffect(yGrid.mDashed ? new DashPathEffect(new float[] { 8f, 8f }, 0f) : null);
		for (double t : ticks(mYAxis, y)) {
			float py = (float) (plot.bottom - (t - y[0]) / (y[1] - y[0]) * plot.height());
			if (yGrid.mShown) {
				canvas.drawLine(plot.left, py, plot.right, py, grid);
			}
			canvas.drawText(mYAxis.label(t), plot.left - textSize / 2, py + textSize / 3, text);
		}

		Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
		axis.setStrokeWidth(2f);
		axis.setColor(mXAxis.getStyle().mLineColor);
		canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, axis);
		axis.setColor(mYAxis.getStyle().mLineColor);
		canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, axis);

		// The series, clipped to the plot area
		canvas.save();
		canvas.clipRect(plot);
		for (LineSeries series : mSeries) {
			if (series.mDataAdapter == null) {
				continue;
			}
			Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
			line.setStyle(Paint.Style.STROKE);
			line.setStrokeJoin(Paint.Join.ROUND);
			line.setColor(series.mStyle.mLineColor);
			line.setStrokeWidth(series.mStyle.mLineWidth);
			Path path = new Path();
			boolean first = true;
			for (DataPoint<?, ?> point : series.mDataAdapter.mPoints) {
				float px = (float) (plot.left + (value(point.mX) - x[0]) / (x[1] - x[0]) * plot.width());
				float py = (float) (plot.bottom - (value(point.mY) - y[0]) / (y[1] - y[0]) * plot.height());
				if (first) {
					path.moveTo(px, py);
					first = false;
				} else {
					path.lineTo(px, py);
				}
			}
			canvas.drawPath(path, line);
		}
		canvas.restore();
	}

	/**
	 * The axis' default range, or the data's span (index 0 x, 1 y) when it has none of some width.
	 */
	private double[] range(NumberAxis axis, int index) {
		NumberRange range = axis.mDefaultRange;
		if (range != null && range.mMaximum > range.mMinimum) {
			return new double[] { range.mMinimum, range.mMaximum };
		}
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (LineSeries series : mSeries) {
			if (series.mDataAdapter == null) {
				continue;
			}
			for (DataPoint<?, ?> point : series.mDataAdapter.mPoints) {
				double v = value(index == 0 ? point.mX : point.mY);
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		if (min > max) {
			return new double[] { 0, 1 };
		}
		if (min == max) {
			return new double[] { min - 1, max + 1 };
		}
		return new double[] { min, max };
	}

	/**
	 * Multiples of the axis' major tick frequency within the range; without a usable frequency,
	 * five steps.
	 */
	private static List<Double> ticks(NumberAxis axis, double[] range) {
		double step = axis.mMajorTickFrequency;
		if (step <= 0 || (range[1] - range[0]) / step > 50) {
			step = (range[1] - range[0]) / 5;
		}
		List<Double> ticks = new ArrayList<Double>();
		for (double t = Math.ceil(range[0] / step) * step; t <= range[1] + step * 1e-9; t += step) {
			ticks.add(t);
		}
		return ticks;
	}

	private static double value(Object number) {
		return ((Number) number).doubleValue();
	}
}
