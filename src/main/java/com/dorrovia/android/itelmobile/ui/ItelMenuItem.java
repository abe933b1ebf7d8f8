/*
 * Holds one drawer group: a title, the MenuAction that onGroupClick switches on, and an optional
 * list of child titles. The constructor and setNewChildren copy the list they are given, so later
 * changes to the caller's list do not reach the item. Passing null to the constructor leaves
 * hasChildren false.
 */
package com.dorrovia.android.itelmobile.ui;

import java.util.ArrayList;
import java.util.List;

final class ItelMenuItem {
    private List<String> children;
    private final String groupTitle;
    private final MenuAction menuAction;

    public ItelMenuItem(String groupTitle, MenuAction menuAction, List<String> children) {
        this.groupTitle = groupTitle;
        this.menuAction = menuAction;
        if (children != null) {
            this.children = new ArrayList<>(children);
        }
    }

    public ItelMenuItem(String groupTitle, MenuAction menuAction) {
        this.groupTitle = groupTitle;
        this.menuAction = menuAction;
    }

    public MenuAction getMenuAction() {
        return menuAction;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public boolean hasChildren() {
        return children != null;
    }

    public List<String> getChildren() {
        return children;
    }

    public void setNewChildren(List<String> children) {
        this.children = new ArrayList<>(children);
    }
}
