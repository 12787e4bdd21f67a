package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stands for com.foound.widget.AmazingListView (AmazingListView library, not served): a small
 * replacement written from its callers (SettingsActivity, SectionSettingAdapter). A ListView that
 * keeps a pinned header view over its top; as the list scrolls the AmazingAdapter configures the
 * header for the first visible row's section, and the next section's first row pushes it up.
 */
public class AmazingListView extends ListView implements AbsListView.OnScrollListener {
	private View mHeaderView;
	private boolean mHeaderVisible;
	private int mHeaderWidth;
	private int mHeaderHeight;
	private AmazingAdapter mAdapter;

	public AmazingListView(Context context) {
		super(context);
		super.setOnScrollListener(this);
	}

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnScrollListener(this);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		if (mHeaderView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = (AmazingAdapter) adapter;
		super.setAdapter(adapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderWidth = mHeaderView.getMeasuredWidth();
			mHeaderHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/** Shows the header for position's section, pushed up (and faded) when the next section starts right below. */
	private void configureHeaderView(int position) {
		if (mHeaderView == null || mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
			mHeaderVisible = false;
			return;
		}
		int y = 0;
		int alpha = 255;
		int section = mAdapter.getSectionForPosition(position);
		View firstView = getChildAt(0);
		if (firstView != null && section >= 0 && section + 1 < mAdapter.getSections().length
				&& mAdapter.getPositionForSection(section + 1) == position + 1) {
			int bottom = firstView.getBottom();
			if (bottom < mHeaderHeight) {
				y = bottom - mHeaderHeight;
				alpha = 255 * (mHeaderHeight + y) / mHeaderHeight;
			}
		}
		mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
		if (mHeaderView.getTop() != y) {
			mHeaderView.layout(0, y, mHeaderWidth, mHeaderHeight + y);
		}
		mHeaderVisible = true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderVisible) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		configureHeaderView(firstVisibleItem);
		invalidate();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
