/*
 * Registers for Android's connectivity broadcasts when built and unregisters them in shutDown. On
 * each broadcast it reads the active network's type again and compares it with the last one
 * stored. Observers hear only a real change: eNone maps to onDataDisconnected, and every other
 * type to onDataConnected with the new type. A switch from Wi-Fi to cellular therefore sends
 * onDataConnected(eCellular) with no disconnect first.
 */
package com.lanvino.common.controller.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;

/** Follows Android's connectivity broadcasts; observers hear only real changes of the connection. */
@SuppressWarnings("deprecation")
public class NetworkController extends RCtrlBase<INetworkCtrlObserver, INetworkCtrlActions> implements INetworkCtrlActions {

	private final Context mContext;
	/**
	 * The last type read; isDataConnected and the change check both read it.
	 */
	private EConnType mConnType;

	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			EConnType lNewConnType = readConnType();
			// A broadcast that leaves the type unchanged is ignored.
			if (lNewConnType != mConnType) {
				Log.d("NetworkController", "Data connection changed from " + mConnType + " to " + lNewConnType);
				mConnType = lNewConnType;
				notifyObserver(o -> {
					if (lNewConnType == EConnType.eNone) {
						o.onDataDisconnected();
					} else {
						o.onDataConnected(lNewConnType);
					}
				});
			}
		}
	};

	public NetworkController(Controller aController) {
		mContext = aController.getContext();
		// Read before the receiver is registered, so the first broadcast notifies only if the type
		// differs from the start.
		mConnType = readConnType();
		mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public INetworkCtrlActions getEvents() {
		return this;
	}

	@Override
	public void shutDown() {
		mContext.unregisterReceiver(mConnectivityReceiver);
	}

	@Override
	public boolean isDataConnected() {
		return mConnType != EConnType.eNone;
	}

	private EConnType readConnType() {
		NetworkInfo lInfo = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network, or one that is not connected, counts as eNone.
		if (lInfo == null || !lInfo.isConnected()) {
			return EConnType.eNone;
		}
		int liType = lInfo.getType();
		// Wi-Fi, mobile and Ethernet each map to their own kind, and every other type maps to
		// eOther.
		return liType == ConnectivityManager.TYPE_WIFI ? EConnType.eWifi : liType == ConnectivityManager.TYPE_MOBILE ? EConnType.eCellular
				: liType == ConnectivityManager.TYPE_ETHERNET ? EConnType.eEthernet : EConnType.eOther;
	}
}
