package com.lanvino.common.controller.im;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told by the IM controller when its sessions change: a session added, a message added, or
 * messages read.
 */
public interface IImCtrlObserver extends IRealCtrlObserver {

	void onImSessionsChanged();
}
