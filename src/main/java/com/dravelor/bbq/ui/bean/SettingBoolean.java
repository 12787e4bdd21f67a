/*
 * A settings row holding an on/off flag in booleanValue and mirroring it as the display text "ON"
 * or "OFF" in the inherited value field.
 */
package com.dravelor.bbq.ui.bean;

public class SettingBoolean extends Setting {
    public final static String TAG = SettingBoolean.class.getSimpleName();
    public boolean booleanValue = false;
    public SettingBoolean(String name, boolean value) {
        this.name = name;
        this.booleanValue = value;
        if (value)
            this.value =  "ON";
        else
            this.value = "OFF";
    }
}
