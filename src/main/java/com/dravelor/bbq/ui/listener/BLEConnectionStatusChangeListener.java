/*
 * Callbacks telling a listener that a connection was established or dropped.
 */
package com.dravelor.bbq.ui.listener;

public interface BLEConnectionStatusChangeListener {
    void onConnected();

	void onDisconnected();
}
