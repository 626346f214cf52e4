package com.lanvino.common.controller.network;

/**
 * The network controller's actions: the data connection in use now.
 */
public interface INetworkCtrlActions {

	/** The kind of the data connection in use, eNone when there is none. */
	INetworkCtrlObserver.EConnType getConnType();

	boolean isDataConnected();
}
