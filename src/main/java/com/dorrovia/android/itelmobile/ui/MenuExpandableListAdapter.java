/*
 * Serves the given menu items to an expandable list. Titles and children are read from the items
 * on every call, so a change shows once the list is notified. Group and child rows are inflated
 * only when no view is recycled. A holder kept in the view's tag then lets a recycled row reuse
 * its title view.
 */
package com.dorrovia.android.itelmobile.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.dorrovia.android.itelmobile.R;

import java.util.List;

/**
 * The drawer's menu: one group per ItelMenuItem, in the given order, with the item's children
 * below it. Only the current claim's group has children, the titles of its tests.
 */
public class MenuExpandableListAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater layoutInflater;
    /**
     * The list is kept as given, not copied. Changes the caller makes to it reach the drawer after
     * notifyDataSetChanged.
     */
    private final List<ItelMenuItem> menuItems;

    public MenuExpandableListAdapter(Context context, List<ItelMenuItem> menuItems) {
        this.layoutInflater = LayoutInflater.from(context);
        this.menuItems = menuItems;
    }

    /**
     * Replaces the children of the current claim's group. This does not notify the list; the
     * caller must call notifyDataSetChanged afterwards.
     */
    public void setClaimTests(List<String> claimTests) {
        // Every item with the CURRENT_CLAIM action gets the same list.
        for (ItelMenuItem menuItem : menuItems) {
            if (menuItem.getMenuAction() == MenuAction.CURRENT_CLAIM) {
                menuItem.setNewChildren(claimTests);
            }
        }
    }

    @Override
    public int getGroupCount() {
        return menuItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ItelMenuItem menuItem = menuItems.get(groupPosition);
        // A group without children reports 0, so the list never calls getChild for it.
        return menuItem.hasChildren() ? menuItem.getChildren().size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return menuItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child position must be below getChildrenCount for this group.
        return menuItems.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions. Child ids repeat in every group, which is why hasStableIds
        // returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rootView = convertView;
        final GroupViewHolder viewHolder;
        // A row is inflated only when there is no recycled view. The holder is stored as the row's
        // tag, so a recycled row reuses its title view.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.menu_group_item, parent, false);
            viewHolder = new GroupViewHolder(rootView);
            rootView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) rootView.getTag();
        }
        viewHolder.groupTitle.setText(menuItems.get(groupPosition).getGroupTitle());
        return rootView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View rootView = convertView;
        final ChildViewHolder viewHolder;
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.menu_child_item, parent, false);
            viewHolder = new ChildViewHolder(rootView);
            rootView.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder) rootView.getTag();
        }
        // Children are plain strings, the test titles set through setClaimTests.
        viewHolder.childTitle.setText((String) getChild(groupPosition, childPosition));
        return rootView;
    }

    /**
     * Children must be selectable for the drawer's child click listener to be called.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
