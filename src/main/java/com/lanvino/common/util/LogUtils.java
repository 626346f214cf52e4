/*
 * Writes diagnostics for support into the app log: the application and device, the active network,
 * an account, and the settings into the simplified client log. setController must run before
 * getSettings or the settings logging, because both read the stored controller.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.types.SettingType;

/** Logs what support needs: the app and device, the network, the settings (secrets left out), an account. */
public class LogUtils {
	private static final String LOG_TAG = "LogUtils";

	/**
	 * Set by setController; getSettings dereferences it with no null check.
	 */
	private static IController sController;

	public static void setController(IController aController) {
		sController = aController;
	}

	/**
	 * Also used by SendLog to read the upload URL.
	 */
	static ISettingsCtrlActions getSettings() {
		return sController.getSettingsCtrl().getEvents();
	}

	public static void logGeneralInfo() {
		Log.i(LOG_TAG, "Application: " + Utils.getApplicationName());
		Log.i(LOG_TAG, "Revision: " + Utils.getRevision());
		Log.i(LOG_TAG, "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
		Log.i(LOG_TAG, "Device: " + Build.MANUFACTURER + " " + Build.MODEL);
	}

	public static void logBaseNetworkInfo() {
		// A missing connectivity service and a missing active network both log "no active
		// connection".
		ConnectivityManager cm = (ConnectivityManager) Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null) {
			Log.i(LOG_TAG, "Network: no active connection");
			return;
		}
		// For example, "Network: MOBILE/LTE, CONNECTED, roaming"; the subtype appears only when
		// non-empty, and roaming only when true.
		Log.i(LOG_TAG, "Network: " + info.getTypeName()
				+ (info.getSubtypeName() != null && info.getSubtypeName().length() > 0 ? "/" + info.getSubtypeName() : "")
				+ ", " + info.getDetailedState() + (info.isRoaming() ? ", roaming" : ""));
	}

	public static void logAppSettingsToSimplifiedClientLog() {
		// Every other setting is logged by enum name with its value read as a string.
		for (ESetting setting : ESetting.values()) {
			SettingType type = setting.getType();
			// Encrypted values and the accounts (which hold passwords) are secrets; GUI visibilities are left out too.
			if (!type.equals(SettingType.EncryptedString()) && !type.equals(SettingType.Account())
					&& !type.equals(SettingType.GuiVisibilities())) {
				// Goes through Log.simplified, so each line also lands in the main log.
				Log.simplified(LOG_TAG, setting.name() + " = " + getSettings().getStr(setting));
			}
		}
	}

	public static void logAccountInfo(Account aAccount) {
		// Logs only name, user, domain and status from the account.
		Log.i(LOG_TAG, "Account: " + aAccount.getAccountName() + ", user " + aAccount.getUserName()
				+ ", domain " + aAccount.getDomain() + ", status " + aAccount.getAccountStatus());
	}
}
