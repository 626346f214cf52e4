package com.lanvino.common.controller.network;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told by the network controller when the data connection comes up or goes down.
 */
public interface INetworkCtrlObserver extends IRealCtrlObserver {

	/** The kind of data connection in use; eNone when there is none. */
	public static enum EConnType {
		eNone,
		eWifi,
		eCellular,
		eEthernet,
		eOther
	}

	/** A data connection is up, or it changed to another kind. */
	void onDataConnected(EConnType aConnType);

	/** The data connection was lost. */
	void onDataDisconnected();
}
