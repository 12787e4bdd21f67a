package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Stands for com.foound.widget.AmazingAdapter (AmazingListView library, not served): a small
 * replacement written from its callers (SectionSettingAdapter, AmazingListView). Each row is built
 * by getAmazingView, then bindSectionHeader shows the section header on the first row of a
 * section; configurePinnedHeader fills the list's pinned header for a position.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View res = getAmazingView(position, convertView, parent);
		int section = getSectionForPosition(position);
		bindSectionHeader(res, position, section >= 0 && getPositionForSection(section) == position);
		return res;
	}

	/** Called when the list wants the given page of more rows. */
	protected abstract void onNextPageRequested(int page);

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/** Fills the pinned header for the section of position; alpha 0..255 fades it while pushed up. */
	public abstract void configurePinnedHeader(View header, int position, int alpha);
}
