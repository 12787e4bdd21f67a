/*
 * Redraws the whole wheel on each onDraw from the view's current size and padding: a filled disc,
 * the optional centre image, the full rim, the round-capped bar and the optional end image, in
 * that order, so later parts paint over earlier ones. Attributes are read once in the constructor,
 * and setProgress only stores the sweep and asks for a redraw.
 */
package com.dravelor.bbq.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dravelor.bbq.R;

/**
 * A ring with a bar over it: the bar covers setProgress's degrees of a full turn, clockwise from
 * the top. Optional images: image inside the ring, arcImage at the bar's end. The look comes from
 * the ProgressWheel attributes.
 */
public class ProgressWheel extends View {
	/**
	 * Each attribute read in the constructor falls back to the value set here when the layout
	 * leaves it out.
	 */
	private int mProgress = 0;
	private int mBarColor = 0xFFE8700A;
	private int mRimColor = 0xFFFBD9B9;
	private int mCircleColor = 0x00000000;
	private float mRimWidth = 20;
	private float mBarWidth = 20;
	private float mBarRimDistance = 0;
	/**
	 * A radius of 0 or less makes onDraw size the ring from the view instead.
	 */
	private float mRadius = 0;
	private Drawable mImage;
	private Drawable mArcImage;

	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRimBounds = new RectF();
	private final RectF mBarBounds = new RectF();

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		mProgress = ta.getInt(R.styleable.ProgressWheel_progress, mProgress);
		mBarColor = ta.getColor(R.styleable.ProgressWheel_barColor, mBarColor);
		mRimColor = ta.getColor(R.styleable.ProgressWheel_rimColor, mRimColor);
		mCircleColor = ta.getColor(R.styleable.ProgressWheel_circleColor, mCircleColor);
		mRimWidth = ta.getDimension(R.styleable.ProgressWheel_rimWidth, mRimWidth);
		mBarWidth = ta.getDimension(R.styleable.ProgressWheel_barWidth, mBarWidth);
		mBarRimDistance = ta.getDimension(R.styleable.ProgressWheel_barRimDistance, mBarRimDistance);
		mRadius = ta.getDimension(R.styleable.ProgressWheel_radius, mRadius);
		mImage = ta.getDrawable(R.styleable.ProgressWheel_image);
		mArcImage = ta.getDrawable(R.styleable.ProgressWheel_arcImage);
		// The TypedArray is returned once every attribute is read and must not be used after this.
		ta.recycle();

		mBarPaint.setStyle(Paint.Style.STROKE);
		// Round caps make the bar reach half its width past each end of its sweep.
		mBarPaint.setStrokeCap(Paint.Cap.ROUND);
		mRimPaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * degrees: the share of a full turn that the bar covers, 0 to 360.
	 */
	public void setProgress(int degrees) {
		// No clamp is applied; a sweep of 360 or more draws the bar as a full ring.
		mProgress = degrees;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Radius of the rim's middle line: the given radius, else as large as the view allows.
		float outer = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// Worked example: a 200 by 200 view without padding and both widths 20 gives outer 100 and
		// rim 100 - 10 = 90, so the stroke's outer edge touches the view's edge.
		float rim = mRadius > 0 ? mRadius : outer - Math.max(mRimWidth, mBarWidth) / 2f;
		// The bar's circle sits mBarRimDistance inside the rim's; at 0 the bar runs over the rim.
		float bar = rim - mBarRimDistance;
		mRimBounds.set(cx - rim, cy - rim, cx + rim, cy + rim);
		mBarBounds.set(cx - bar, cy - bar, cx + bar, cy + bar);

		mCirclePaint.setColor(mCircleColor);
		// The disc stops at the rim's inner edge, 90 - 10 = 80 in the example above.
		canvas.drawCircle(cx, cy, rim - mRimWidth / 2f, mCirclePaint);
		if (mImage != null) {
			// The image gets the square around that disc, cut to whole pixels.
			int r = (int) (rim - mRimWidth / 2f);
			mImage.setBounds((int) cx - r, (int) cy - r, (int) cx + r, (int) cy + r);
			mImage.draw(canvas);
		}

		mRimPaint.setColor(mRimColor);
		mRimPaint.setStrokeWidth(mRimWidth);
		canvas.drawArc(mRimBounds, 0, 360, false, mRimPaint);

		mBarPaint.setColor(mBarColor);
		mBarPaint.setStrokeWidth(mBarWidth);
		// The start of -90 is the top, and a positive sweep runs clockwise because the canvas's y
		// axis points down.
		canvas.drawArc(mBarBounds, -90, mProgress, false, mBarPaint);

		// At 0 there is no bar, so no end image is drawn at the top.
		if (mArcImage != null && mProgress > 0) {
			// Angles here count from the right, so 90 is taken off: progress 90 gives 0 radians,
			// putting the image at (cx + bar, cy).
			double end = Math.toRadians(mProgress - 90);
			int x = (int) (cx + bar * Math.cos(end)), y = (int) (cy + bar * Math.sin(end));
			// The end image is a square as wide as the bar, centred on the bar's end point.
			int h = (int) (mBarWidth / 2f);
			mArcImage.setBounds(x - h, y - h, x + h, y + h);
			mArcImage.draw(canvas);
		}
	}
}
