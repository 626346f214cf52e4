package com.lanvino.common.controller.network;

/** The network controller's actions. */
public interface INetworkCtrlActions {

	boolean isDataConnected();
}
