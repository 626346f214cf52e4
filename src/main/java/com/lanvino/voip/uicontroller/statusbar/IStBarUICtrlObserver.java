/*
 * Callbacks through which the status bar UI controller tells its observers of new message text,
 * icon, presence and each new status message.
 */
package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.uicf.IUICtrlObserver;

/** Callbacks of the status bar UI controller. */
public interface IStBarUICtrlObserver extends IUICtrlObserver {
	void onBarStatusMessageChanged(String aMessage);
	/**
	 * aIconResId is an Android resource id.
	 */
	void onBarStatusIconChanged(int aIconResId);
	void onBarStatusPresenceChanged(String aPresence);
	void onNewStatusMessage(StatusMessage aMessage);
}
