package com.lanvino.common.uicf;

/**
 * Observer of a real controller; every controller tells its observers when it shuts down.
 */
public interface IRealCtrlObserver {
	void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl);
}
