package com.dravelor.bbq.ui.bean;

/**
 * One row of the settings list: its name and the value shown beside it.
 */
public class Setting {
    public String name;
    public String value;

    public Setting() {
    }

    public Setting(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
