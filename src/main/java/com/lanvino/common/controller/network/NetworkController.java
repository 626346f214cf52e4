package com.lanvino.common.controller.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

/**
 * Follows Android's connectivity broadcasts and tells its observers when the data connection comes
 * up, changes kind, or goes down.
 */
public class NetworkController extends RCtrlBase<INetworkCtrlObserver, INetworkCtrlActions> implements INetworkCtrlActions {

	private static final String LOG_TAG = "NetworkController";

	private final Context mContext;
	private final ConnectivityManager mConnectivityManager;
	private INetworkCtrlObserver.EConnType mConnType;

	@SuppressWarnings("deprecation")
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(aIntent.getAction())) {
				onConnectivityChanged();
			}
		}
	};

	@SuppressWarnings("deprecation")
	public NetworkController(Controller aController) {
		mContext = aController.getContext();
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mConnType = readConnType();
		mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public INetworkCtrlActions getEvents() {
		return this;
	}

	@Override
	public void shutDown() throws Throwable {
		mContext.unregisterReceiver(mConnectivityReceiver);
	}

	@Override
	public INetworkCtrlObserver.EConnType getConnType() {
		return mConnType;
	}

	@Override
	public boolean isDataConnected() {
		return mConnType != INetworkCtrlObserver.EConnType.eNone;
	}

	/** Observers hear only real changes: up, down, or another kind of connection. */
	private void onConnectivityChanged() {
		INetworkCtrlObserver.EConnType lNewConnType = readConnType();
		if (lNewConnType == mConnType) {
			return;
		}
		Log.d(LOG_TAG, "Data connection changed from " + mConnType + " to " + lNewConnType);
		mConnType = lNewConnType;
		if (lNewConnType == INetworkCtrlObserver.EConnType.eNone) {
			fireOnDataDisconnected();
		} else {
			fireOnDataConnected(lNewConnType);
		}
	}

	@SuppressWarnings("deprecation")
	private INetworkCtrlObserver.EConnType readConnType() {
		NetworkInfo lInfo = mConnectivityManager != null ? mConnectivityManager.getActiveNetworkInfo() : null;
		if (lInfo == null || !lInfo.isConnected()) {
			return INetworkCtrlObserver.EConnType.eNone;
		}
		switch (lInfo.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return INetworkCtrlObserver.EConnType.eWifi;
			case ConnectivityManager.TYPE_MOBILE:
				return INetworkCtrlObserver.EConnType.eCellular;
			case ConnectivityManager.TYPE_ETHERNET:
				return INetworkCtrlObserver.EConnType.eEthernet;
			default:
				return INetworkCtrlObserver.EConnType.eOther;
		}
	}

	private void fireOnDataConnected(final INetworkCtrlObserver.EConnType aConnType) {
		notifyObserver(new INotificationAction<INetworkCtrlObserver>() {
			@Override
			public void execute(INetworkCtrlObserver a_observer) {
				a_observer.onDataConnected(aConnType);
			}
		});
	}

	private void fireOnDataDisconnected() {
		notifyObserver(new INotificationAction<INetworkCtrlObserver>() {
			@Override
			public void execute(INetworkCtrlObserver a_observer) {
				a_observer.onDataDisconnected();
			}
		});
	}
}
