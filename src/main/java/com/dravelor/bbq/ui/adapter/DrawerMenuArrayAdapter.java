/*
 * Feeds an ExpandableListView from a list of DrawerMenuItem. Each item becomes a group row showing
 * its icon and title, and each of its DrawerChildMenuItem entries becomes a child row showing a
 * title. Rows are reused when the list passes a convertView, so each call sets every field it
 * shows.
 */
package com.dravelor.bbq.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravelor.bbq.R;
import com.dravelor.bbq.ui.bean.DrawerChildMenuItem;
import com.dravelor.bbq.ui.bean.DrawerMenuItem;

import java.util.List;

/**
 * The drawer's menu: one group row per DrawerMenuItem (from layoutId), one child row per
 * DrawerChildMenuItem (from drawer_list_child_item).
 */
public class DrawerMenuArrayAdapter extends BaseExpandableListAdapter {
    /**
     * Layout inflated for group rows.
     */
    private int mResourceId;
    private LayoutInflater mInflater;
    /**
     * Held as given, not copied.
     */
    private List<DrawerMenuItem> mItems;

    public DrawerMenuArrayAdapter(Context context, int layoutId, List<DrawerMenuItem> items) {
        mResourceId = layoutId;
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    @Override
    public int getGroupCount() {
        return mItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<DrawerChildMenuItem> children = mItems.get(groupPosition).getArrayChildren();
        // A group with no child list counts as having no children.
        return children == null ? 0 : children.size();
    }

    @Override
    public DrawerMenuItem getGroup(int groupPosition) {
        return mItems.get(groupPosition);
    }

    @Override
    public DrawerChildMenuItem getChild(int groupPosition, int childPosition) {
        // Called only for positions counted by getChildrenCount, which is 0 when the child list is
        // null.
        return mItems.get(groupPosition).getArrayChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions; child ids restart at 0 in each group.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, with its icon and title set again.
        View view = convertView != null ? convertView : mInflater.inflate(mResourceId, parent, false);
        DrawerMenuItem item = getGroup(groupPosition);
        ((ImageView) view.findViewById(R.id.image)).setImageResource(item.getIcon());
        ((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.drawer_list_child_item, parent, false);
        ((TextView) view.findViewById(R.id.title)).setText(getChild(groupPosition, childPosition).getTitle());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
