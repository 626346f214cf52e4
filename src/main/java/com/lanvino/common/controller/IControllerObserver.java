package com.lanvino.common.controller;

import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;

/** Observer of the Controller: told of each real controller created and shut down. */
public interface IControllerObserver extends IRealCtrlObserver {
	void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl);
}
