package com.lanvino.common.controller.network;

import com.lanvino.common.uicf.IRealCtrlObserver;

/** Told when the data connection comes up, changes kind or goes down. */
public interface INetworkCtrlObserver extends IRealCtrlObserver {

	enum EConnType { eNone, eWifi, eCellular, eEthernet, eOther }

	void onDataConnected(EConnType aConnType);

	void onDataDisconnected();
}
