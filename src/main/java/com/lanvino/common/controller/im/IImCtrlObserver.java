package com.lanvino.common.controller.im;

import com.lanvino.common.uicf.IRealCtrlObserver;

/** Told by the IM controller when its sessions change. */
public interface IImCtrlObserver extends IRealCtrlObserver {

	void onImSessionsChanged();
}
