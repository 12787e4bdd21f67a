/*
 * Draws a circular doneness dial and turns touches into a fraction from 0 to 1 that sets up to
 * five overlapping colored slices. onDraw fits a square into the padded view and paints a gray
 * disk with a thin border. It then draws each nonzero slice as a pie wedge from the top going
 * counterclockwise, and covers the center with a white disk so only a ring remains. A touch goes
 * through getPercentageBasedOnPosition, which maps the point to a fraction, and then into
 * setPercentage, which moves every nonzero slice together and notifies the listener. Each slice
 * setter calls invalidate, so the next onDraw shows the new values.
 */
package com.dravelor.bbq.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dravelor.bbq.R;

public class DonenessProgress extends View {

	public static final String TAG = DonenessProgress.class.getSimpleName();

	/**
	 * Receives the value given to setPercentage: setPercentage passes the same new well-done
	 * fraction to all five callbacks, not each slice's own value.
	 */
	public interface OnDonenessPercentageChangeListener {
		void onWellDoneChanged(float currentPercent);

		void onMediumWellChanged(float currentPercent);

		void onMediumChanged(float currentPercent);

		void onMediumRareChanged(float currentPercent);

		void onRareChanged(float currentPercent);
	}

	Paint paint;
	Paint bgpaint;
	RectF rect;
	Paint coverpaint;
	RectF coverrect;
	/**
	 * Lower bound for touch results, because getPercentageBasedOnPosition never returns less than
	 * this.
	 */
	float percentageBase = 0.0f;
	/**
	 * Slice fractions of a full turn, where zero means onDraw skips the slice. Once a fraction is
	 * positive, the setters cannot set it back to zero or below.
	 */
	float percentageWellDone = 0.0f;
	float percentageMediumWell = 0.0f;
	float percentageMedium = 0.0f;
	float percentageMediumRare = 0.0f;
	float percentageRare = 0.0f;
	/**
	 * Ring thickness and outer padding, both in dp and converted with dip2px on every draw.
	 */
	float ringWidth = 10f;
	int padding = 20;
	float basePadding = 0.0f;
	private OnDonenessPercentageChangeListener onDonenessPercentageChangeListener;
	private boolean enableWellDoneProgress = true;
	private boolean enableMediumWellProgress = true;
	private boolean enableMediumProgress = true;
	private boolean enableMediumRareProgress = true;
	private boolean enableRareProgress = true;

	public DonenessProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DonenessProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DonenessProgress(Context context) {
		super(context);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setColor(getContext().getResources().getColor(R.color.dark_orange));
		paint.setAntiAlias(true);
		paint.setStyle(Style.FILL_AND_STROKE);

		bgpaint = new Paint();
		bgpaint.setColor(Color.GRAY);
		bgpaint.setAntiAlias(true);
		bgpaint.setStyle(Style.FILL_AND_STROKE);
		bgpaint.setShadowLayer(20f, 8f, 8f, Color.LTGRAY);
		rect = new RectF();

		coverpaint = new Paint();
		coverpaint.setColor(Color.WHITE);
		coverpaint.setAntiAlias(true);
		coverpaint.setStyle(Style.FILL_AND_STROKE);
		coverrect = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Fits a square whose side is the smaller of width and height inside the padding. With 300
		// by 200 px left after padding, sub is 100, so the square starts 50 px further in and is
		// 200 px wide. When the view is taller than wide, the square uses the width and is aligned
		// to the top.
		int paddingPx = dip2px(getContext(), padding);
		float left = paddingPx;
		float width = getWidth() - 2 * paddingPx;
		float height = this.getHeight() - 2 * paddingPx;
		float sub = width - height;
		if (sub < 0) {
			rect.set(left, paddingPx, left + width, paddingPx + width);
		} else {
			rect.set(left + sub / 2, paddingPx, left + sub / 2 + height, paddingPx + height);
		}
		canvas.drawArc(rect, -90f, 360f, true, this.bgpaint);

		setLayerType(View.LAYER_TYPE_SOFTWARE, bgpaint);// 关闭硬件加速后才可以绘制阴影

		// Shrinking by 2 px and painting white over the gray disk leaves a 2 px gray outline
		// around the dial.
		rect.set(rect.left + 2, rect.top + 2, rect.right - 2, rect.bottom - 2);
		canvas.drawArc(rect, -90f, 360f, true, this.coverpaint);
		// Every slice starts at the top (-90 degrees) and sweeps a negative angle, so
		// counterclockwise. Because all slices share that start, each later slice paints over
		// earlier ones where they overlap, and rare is drawn last. A fraction of 0.25 gives a
		// wedge from twelve to nine o'clock.
		if (percentageWellDone != 0) {
			paint.setColor(getContext().getResources().getColor(R.color.dark_orange));
			canvas.drawArc(rect, -90f, -(360f * percentageWellDone), true, this.paint);
		}
		if (percentageMediumWell != 0) {
			paint.setColor(getContext().getResources().getColor(R.color.medium_dark_orange));
			canvas.drawArc(rect, -90f, -(360f * percentageMediumWell), true, this.paint);
		}
		if (percentageMedium != 0) {
			paint.setColor(getContext().getResources().getColor(R.color.medium_orange));
			canvas.drawArc(rect, -90f, -(360f * percentageMedium), true, this.paint);
		}
		if (percentageMediumRare != 0) {
			paint.setColor(getContext().getResources().getColor(R.color.medium_little_orange));
			canvas.drawArc(rect, -90f, -(360f * percentageMediumRare), true, this.paint);
		}
		if (percentageRare != 0) {
			paint.setColor(getContext().getResources().getColor(R.color.little_orange));
			canvas.drawArc(rect, -90f, -(360f * percentageRare), true, this.paint);
		}

		// The white inner disk, inset by the ring width, hides the wedge centers so the slices
		// read as a ring.
		int ringWidthPx = dip2px(getContext(), ringWidth);
		coverrect.set(rect.left + ringWidthPx, rect.top + ringWidthPx, rect.right - ringWidthPx, rect.bottom - ringWidthPx);
		canvas.drawArc(coverrect, -90f, 360f, true, this.coverpaint);
	}

	/**
	 * Values of zero or less are ignored, so this cannot clear a slice. Any positive value is
	 * stored with no upper limit and triggers a redraw.
	 */
	public void setPercentageWellDone(float percentage) {
		if (percentage > 0) {
			this.percentageWellDone = percentage;
			this.invalidate();
		}
	}

	public void setPercentageMediumWell(float percentage) {
		if (percentage > 0) {
			this.percentageMediumWell = percentage;
			this.invalidate();
		}
	}

	public void setPercentageMedium(float percentage) {
		if (percentage > 0) {
			this.percentageMedium = percentage;
			this.invalidate();
		}
	}

	public void setPercentageMediumRare(float percentage) {
		if (percentage > 0) {
			this.percentageMediumRare = percentage;
			this.invalidate();
		}
	}

	public void setPercentageRare(float percentage) {
		if (percentage > 0) {
			this.percentageRare = percentage;
			this.invalidate();
		}
	}

	/**
	 * Stored without a redraw, since it only affects later touch mapping.
	 */
	public void setPercentageBase(float percentage) {
		this.percentageBase = percentage;
	}

	public void setBasePadding(float percentage) {
		this.basePadding = percentage;
	}

	/**
	 * Set the percentage for all donenesses.
	 * 
	 * @param percentage
	 *            the percentage.
	 */
	public void setPercentage(float percentage) {
		// The other slices move by the change in well done, so they keep their distance from it:
		// well done 0.3, medium 0.5 and a new value of 0.4 give medium 0.6. They must be computed
		// before setPercentageWellDone runs, because each reads the old percentageWellDone. A
		// slice at zero is passed 0, which its setter ignores, so it stays hidden. The shifted
		// values are not capped at 1.
		setPercentageMediumWell((percentageMediumWell > 0) ? (percentage + percentageMediumWell - percentageWellDone) : 0);
		setPercentageMedium((percentageMedium > 0) ? (percentage + percentageMedium - percentageWellDone) : 0);
		setPercentageMediumRare((percentageMediumRare > 0) ? (percentage + percentageMediumRare - percentageWellDone) : 0);
		setPercentageRare((percentageRare > 0) ? (percentage + percentageRare - percentageWellDone) : 0);
		setPercentageWellDone(percentage);

		if (onDonenessPercentageChangeListener != null) {
			onDonenessPercentageChangeListener.onWellDoneChanged(percentage);
		}
		if (onDonenessPercentageChangeListener != null) {
			onDonenessPercentageChangeListener.onMediumWellChanged(percentage);
		}
		if (onDonenessPercentageChangeListener != null) {
			onDonenessPercentageChangeListener.onMediumChanged(percentage);
		}
		if (onDonenessPercentageChangeListener != null) {
			onDonenessPercentageChangeListener.onMediumRareChanged(percentage);
		}
		if (onDonenessPercentageChangeListener != null) {
			onDonenessPercentageChangeListener.onRareChanged(percentage);
		}
	}

	/**
	 * Maps a touch point to a fraction that roughly follows the angle counterclockwise from the
	 * top, the direction slices are drawn. In the bottom half, x is spread linearly over 0.25 to
	 * 0.75, so the center column gives 0.5. In the top right, the value is 0.75 at mid-height and
	 * rises to 1 at the top edge. In the top left, it is 0.25 at mid-height and falls to 0 at the
	 * top. getHeight() / 2 uses integer division.
	 */
	public float getPercentageBasedOnPosition(float x, float y) {
		float percentage = percentageBase;
		if (y > (getHeight() / 2)) {
			percentage = 0.25f + 0.5f * (x / getWidth());
			Log.d(TAG, "x:" + x + " width:" + getWidth());
		} else if (x > (getWidth() / 2)) {
			percentage = 0.75f + 0.25f * (1f - y / (getHeight() / 2));
		} else {
			percentage = 1f - (0.75f + 0.25f * (1f - y / (getHeight() / 2)));
		}
		// Points outside the view can map outside 0..1, for example x beyond the width in the
		// lower half, so the value is clamped first. It is then raised to percentageBase, so the
		// base wins over the clamp.
		if (percentage < 0) {
			percentage = 0;
		}
		if (percentage > 1) {
			percentage = 1;
		}

		if (percentage < this.percentageBase) {
			percentage = this.percentageBase;
		}
		Log.d(TAG, "percentage:" + percentage);
		return percentage;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch action, including down, move and up, updates the dial. Returning true keeps
		// the rest of the gesture coming to this view.
		setPercentage(this.getPercentageBasedOnPosition(event.getX(), event.getY()));
		return true;
	}

	public OnDonenessPercentageChangeListener getOnDonenessPercentageChangeListener() {
		return onDonenessPercentageChangeListener;
	}

	public void setOnDonenessPercentageChangeListener(OnDonenessPercentageChangeListener onDonenessPercentageChangeListener) {
		this.onDonenessPercentageChangeListener = onDonenessPercentageChangeListener;
	}

	/**
	 * Converts a dip value to pixels.
	 */
	public static int dip2px(Context context, float dipValue) {
		// Adding 0.5 before the int cast rounds to the nearest pixel for positive input: 10 dp at
		// density 2.75 gives 27.5 + 0.5, which is 28 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Disable the Well Done progress.
	 */
	public void disableWellDoneProgress() {
		this.enableWellDoneProgress = false;
	}

	/**
	 * Disable the Medium Well progress.
	 */
	public void disableMediumWellProgress() {
		this.enableMediumWellProgress = false;
	}

	/**
	 * Disable the Medium progress.
	 */
	public void disableMediumProgress() {
		this.enableMediumProgress = false;
	}

	/**
	 * Disable the Medium Rare progress.
	 */
	public void disableMediumRareProgress() {
		this.enableMediumRareProgress = false;
	}

	/**
	 * Disable the Rare progress.
	 */
	public void disableRareProgress() {
		this.enableRareProgress = false;
	}

	/**
	 * Check whether the Well Done progress is enabled.
	 * 
	 * @return the status.
	 */
	public boolean isWellDoneProgressEnabled() {
		return enableWellDoneProgress;
	}

	/**
	 * Check whether the Medium Well progress is enabled.
	 *
	 * @return the status.
	 */
	public boolean isMediumWellProgressEnabled() {
		return enableMediumWellProgress;
	}

	/**
	 * Check whether the Medium progress is enabled.
	 *
	 * @return the status.
	 */
	public boolean isMediumProgressEnabled() {
		return enableMediumProgress;
	}

	/**
	 * Check whether the Medium Rare progress is enabled.
	 *
	 * @return the status.
	 */
	public boolean isMediumRareProgressEnabled() {
		return enableMediumRareProgress;
	}

	/**
	 * Check whether the Rare progress is enabled.
	 * 
	 * @return the status.
	 */
	public boolean isRareProgressEnabled() {
		return enableRareProgress;
	}
}
