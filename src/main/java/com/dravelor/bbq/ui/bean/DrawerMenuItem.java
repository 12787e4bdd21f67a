/*
 * Pairs a drawer entry's icon resource id and title with an optional list of sub-entries, which
 * the constructor leaves null until setArrayChildren supplies one.
 */
package com.dravelor.bbq.ui.bean;

import java.util.List;

public class DrawerMenuItem {
    private int icon;
    private String title;
    private List<DrawerChildMenuItem> arrayChildren;

    public DrawerMenuItem(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public List<DrawerChildMenuItem> getArrayChildren() {
        return arrayChildren;
    }

    public void setArrayChildren(List<DrawerChildMenuItem> arrayChildren) {
        this.arrayChildren = arrayChildren;
    }
}
