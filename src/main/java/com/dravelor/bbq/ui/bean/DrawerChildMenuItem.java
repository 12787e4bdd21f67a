/*
 * Holds the title of one sub-entry shown under a drawer menu item.
 */
package com.dravelor.bbq.ui.bean;

public class DrawerChildMenuItem {
    private String title;

    public DrawerChildMenuItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
