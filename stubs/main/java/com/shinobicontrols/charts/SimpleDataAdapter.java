/*
 * Stand-in for com.shinobicontrols.charts.SimpleDataAdapter of ShinobiCharts for Android (a
 * commercial chart library that can't be had): a DataAdapter filled by add().
 */
package com.shinobicontrols.charts;

public class SimpleDataAdapter<Tx, Ty> extends DataAdapter<Tx, Ty> {
}
