/*
 * Logs in to the provisioning server: logIn checks its inputs, counts a new attempt and sets
 * TryingToLogin. The HTTP request and the XML parsing then run on a new thread. Back on the main
 * thread, the answer is dropped if another login, a logout or shutDown came since. Otherwise it
 * either fails or is applied to a SIP account named by the login username, and to the settings.
 * logOut removes that account. initializeGuiKeyMap must be called before logIn, because without it
 * no provisioned field is mapped.
 */
package com.lanvino.common.controller.provisioning;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.text.TextUtils;
import android.util.Xml;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.provisioning.ProvisioningError.EProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

/**
 * Logs in to the provisioning server (HTTP Basic, off the main thread), which answers &lt;provisioning&gt; with
 * &lt;field name [visibility]&gt;value&lt;/field&gt;s or a &lt;license error="..."/&gt; refusal.
 */
public class ProvisioningController extends RCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions>
		implements IProvisioningCtrlActions {

	private static final String LOG_TAG = "ProvisioningController";

	private final Controller mController;
	/**
	 * Read on the worker thread; the given map is kept as the same object, and the empty default
	 * leaves every field unmapped.
	 */
	private Map<String, IGuiKey> mGuiKeyMap = new HashMap<>();
	private EProvisioningLoginState mLoginState = EProvisioningLoginState.LoggedOut;
	/** Counts the logins; a login's answer is dropped when a later login or logout came since. */
	private int mLoginAttempt = 0;
	/** Nickname of the provisioned account, null when none is logged in. */
	private String mProvisionedNickname;

	public ProvisioningController(Controller aController) {
		mController = aController;
	}

	@Override
	public IProvisioningCtrlActions getEvents() {
		return this;
	}

	@Override
	public void shutDown() {
		// Counting a new attempt drops the answer of any login still running.
		nextAttempt();
	}

	private synchronized int nextAttempt() {
		// Synchronized, because the main thread compares against this value under the same lock.
		return ++mLoginAttempt;
	}

	@Override
	public void initializeGuiKeyMap(Map<String, IGuiKey> aGuiKeyMap) {
		mGuiKeyMap = aGuiKeyMap;
	}

	@Override
	public synchronized EProvisioningLoginState getLoginState() {
		return mLoginState;
	}

	@Override
	public void logIn(String aUsername, String aPassword, String aServer, boolean aRememberLoginData) {
		// Only reports the error; the login state stays as it was.
		if (TextUtils.isEmpty(aUsername) || TextUtils.isEmpty(aPassword) || TextUtils.isEmpty(aServer)) {
			Log.w(LOG_TAG, "logIn: a required field is empty");
			ProvisioningError error = new ProvisioningError(EProvisioningError.RequiredFieldMissing, null, null);
			fire(o -> o.onProvisioningError(error));
			return;
		}
		int attempt = nextAttempt();
		setLoginState(EProvisioningLoginState.TryingToLogin);
		// Read on the calling thread before the worker starts, so the worker never touches the
		// settings.
		String userAgent = LocalString.getBrandedString(getSettings().getStr(ESetting.HttpUserAgent));
		new Thread(() -> {
			Map<EAccSetting, String> values = new EnumMap<>(EAccSetting.class);
			Map<String, EGuiVisibility> visibilities = new HashMap<>();
			ProvisioningError error = requestProvisioning(aUsername, aPassword, aServer, userAgent, values, visibilities);
			Threading.executeOnMainThread(() -> {
				synchronized (this) {
					// A stale answer is dropped whole, so neither its error nor its values reach
					// the account.
					if (attempt != mLoginAttempt) {
						Log.d(LOG_TAG, "answer of an abandoned login dropped");
						return;
					}
				}
				if (error != null) {
					loginFailed(error);
				} else {
					applyProvisioning(values, visibilities, aUsername, aPassword, aServer, aRememberLoginData);
				}
			});
		}, LOG_TAG).start();
	}

	@Override
	public void logOut() {
		// Counted first, so a login still running cannot log back in after this logout.
		nextAttempt();
		IAccountsCtrlActions accounts = mController.getAccountsCtrl().getEvents();
		Account account = accounts.getAccount(mProvisionedNickname);
		if (account != null) {
			accounts.removeAccount(account);
		}
		mProvisionedNickname = null;
		setLoginState(EProvisioningLoginState.LoggedOut);
	}

	/** Off the main thread: fills in the provisioned values and visibilities; the error, or null. */
	private ProvisioningError requestProvisioning(String aUsername, String aPassword, String aServer, String aUserAgent,
			Map<EAccSetting, String> aValues, Map<String, EGuiVisibility> aVisibilities) {
		String url = aServer.contains("://") ? aServer : "https://" + aServer;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Waits up to 15 seconds to connect and 30 seconds for each read.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// HTTP Basic: "user:password" is encoded as UTF-8 and then Base64.
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((aUsername + ":" + aPassword).getBytes(StandardCharsets.UTF_8)));
			if (!TextUtils.isEmpty(aUserAgent)) {
				connection.setRequestProperty("User-Agent", aUserAgent);
			}
			int status = connection.getResponseCode();
			// 401 and 403 mean wrong credentials; any other status outside 200–299, such as 404,
			// is a retrieval error.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
				return new ProvisioningError(EProvisioningError.Unauthorized, null, "HTTP " + status);
			}
			if (status < 200 || status >= 300) {
				return new ProvisioningError(EProvisioningError.UnableToRetreiveProvData, null, "HTTP " + status);
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(connection.getInputStream(), "UTF-8");
			if (parser.next() == XmlPullParser.END_DOCUMENT) {
				return new ProvisioningError(EProvisioningError.UnableToRetreiveProvData, null, "empty answer");
			}
			// A root element other than provisioning throws, and the throw becomes
			// ErrorParsingProvResponse.
			parser.require(XmlPullParser.START_TAG, null, "provisioning");
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				// A license element ends the parse as a refusal, and the values gathered so far
				// are thrown away. An error attribute that is missing or unknown becomes
				// VerificationFailed.
				if ("license".equals(parser.getName())) {
					String reason = parser.getAttributeValue(null, "error");
					ELicenseVerificationError error = ELicenseVerificationError.VerificationFailed;
					for (ELicenseVerificationError e : ELicenseVerificationError.values()) {
						if (e.name().equals(reason)) {
							error = e;
						}
					}
					return new ProvisioningError(EProvisioningError.LicenseVerificationError, error, null);
				} else if ("field".equals(parser.getName())) {
					String name = parser.getAttributeValue(null, "name");
					String visibility = parser.getAttributeValue(null, "visibility");
					if (name == null) {
						throw new XmlPullParserException("field without a name");
					}
					// Reads the element's text up to its end tag, with surrounding whitespace
					// trimmed.
					String value = parser.nextText().trim();
					// An unknown visibility name throws IllegalArgumentException, which is caught
					// as a parsing error. This happens before the map check, so an unmapped field
					// can also fail this way.
					EGuiVisibility guiVisibility = visibility == null ? null : EGuiVisibility.valueOf(visibility);
					IGuiKey key = mGuiKeyMap.get(name);
					if (key == null) {
						Log.d(LOG_TAG, "provisioned field not mapped: " + name);
						continue;
					}
					// A field can set an account value, a visibility keyed by the GUI key's name,
					// both, or neither.
					if (key.getAccSetting() != null) {
						aValues.put(key.getAccSetting(), value);
					}
					if (guiVisibility != null) {
						aVisibilities.put(key.getName(), guiVisibility);
					}
				}
			}
			return null;
		} catch (XmlPullParserException | IllegalArgumentException e) {
			return new ProvisioningError(EProvisioningError.ErrorParsingProvResponse, null, e.toString());
		} catch (IOException e) {
			return new ProvisioningError(EProvisioningError.ErrorContactingProvServer, null, e.getMessage());
		} finally {
			if (connection != null) {
				// Runs on every path, including the early error returns.
				connection.disconnect();
			}
		}
	}

	/** On the main thread: the provisioned values into the account (added or updated) and the settings. */
	private void applyProvisioning(Map<EAccSetting, String> aValues, Map<String, EGuiVisibility> aVisibilities,
			String aUsername, String aPassword, String aServer, boolean aRememberLoginData) {
		// Without a provisioned SIP user name and domain, no account is made and the login fails.
		if (TextUtils.isEmpty(aValues.get(EAccSetting.UserName)) || TextUtils.isEmpty(aValues.get(EAccSetting.Domain))) {
			loginFailed(new ProvisioningError(EProvisioningError.UnableToRetreiveProvData, null, "no SIP account provisioned"));
			return;
		}
		IAccountsCtrlActions accounts = mController.getAccountsCtrl().getEvents();
		// The login username is the account's nickname, so logging in again with the same username
		// updates that account.
		Account account = accounts.getAccount(aUsername);
		boolean isNew = account == null;
		if (isNew) {
			account = new Account(new EnumMap<>(EAccSetting.class));
			account.set(EAccSetting.Nickname, aUsername);
			account.set(EAccSetting.AccountType, EAccountType.Sip);
			account.set(EAccSetting.Enabled, true);
		}
		for (Map.Entry<EAccSetting, String> entry : aValues.entrySet()) {
			// Provisioned values override the defaults set just above for a new account.
			account.set(entry.getKey(), entry.getValue());
		}
		account.setAccountName(aValues.get(EAccSetting.UserName) + "@" + aValues.get(EAccSetting.Domain));
		if (isNew) {
			// If the account cannot be added, the login fails before any setting is written.
			if (!accounts.addAccount(account)) {
				loginFailed(new ProvisioningError(EProvisioningError.UnableToRetreiveProvData, null, "no free account slot"));
				return;
			}
		} else {
			accounts.updateAccount(account);
		}
		ISettingsCtrlActions settings = getSettings();
		if (!aVisibilities.isEmpty()) {
			// The setting is found by the account's place in the list, so index 0 gives
			// "Account0_GuiVisibilities"; ESetting must have a constant for that index.
			ESetting guiVisSetting = ESetting.valueOf("Account" + accounts.getAccounts().indexOf(account) + "_GuiVisibilities");
			Map<String, EGuiVisibility> stored = settings.getMap(guiVisSetting, String.class, EGuiVisibility.class);
			// New visibilities override stored ones for the same key, and keys that are not
			// provisioned keep their stored value.
			Map<String, EGuiVisibility> merged = stored == null ? new LinkedHashMap<>() : new LinkedHashMap<>(stored);
			merged.putAll(aVisibilities);
			settings.set(guiVisSetting, merged);
		}
		// When the login data is not to be remembered, any stored copy is blanked.
		settings.set(ESetting.ProvisioningUsername, aRememberLoginData ? aUsername : "");
		settings.set(ESetting.ProvisioningPassword, aRememberLoginData ? aPassword : "");
		settings.set(ESetting.ProvisioningServer, aRememberLoginData ? aServer : "");
		mProvisionedNickname = aUsername;
		Log.i(LOG_TAG, "logged in as " + aUsername + ", account " + account.getAccountName());
		// Set last, so observers see LoggedIn only after the account and the settings are written.
		setLoginState(EProvisioningLoginState.LoggedIn);
	}

	private void loginFailed(ProvisioningError aError) {
		Log.w(LOG_TAG, "login failed: " + aError);
		// The state change and the error both go through fire, in this order.
		setLoginState(EProvisioningLoginState.LoggedOut);
		fire(o -> o.onProvisioningError(aError));
	}

	private ISettingsCtrlActions getSettings() {
		return mController.getSettingsCtrl().getEvents();
	}

	private void setLoginState(EProvisioningLoginState aLoginState) {
		synchronized (this) {
			// No notification when the state is the same.
			if (mLoginState == aLoginState) {
				return;
			}
			mLoginState = aLoginState;
		}
		fire(o -> o.onProvisioningLoginStateChanged(aLoginState));
	}

	private void fire(INotificationAction<IProvisioningCtrlObserver> aAction) {
		// Observers are always called on the main thread, even for changes made on the worker
		// thread.
		Threading.executeOnMainThread(() -> notifyObserver(aAction));
	}
}
