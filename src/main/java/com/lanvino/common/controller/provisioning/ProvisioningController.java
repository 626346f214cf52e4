package com.lanvino.common.controller.provisioning;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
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
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

/**
 * Logs in to the provisioning server and applies what it provisions. The login runs off the main
 * thread: the server is asked with the credentials (HTTP Basic) and answers
 * &lt;provisioning&gt; with a &lt;field name [visibility]&gt;value&lt;/field&gt; per provisioned
 * value, or a &lt;license error="..."/&gt; when it refuses the licence. The GUI key map says which
 * field names provision which account setting (and whose GUI visibility a field's visibility
 * sets); the provisioned SIP account is added or updated in the accounts controller, which
 * registers it. Observers are called on the main thread.
 */
public class ProvisioningController extends RCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions>
		implements IProvisioningCtrlActions {

	private static final String LOG_TAG = "ProvisioningController";
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private final Controller mController;
	private Map<String, IGuiKey> mGuiKeyMap = Collections.emptyMap();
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
	public void shutDown() throws Throwable {
		synchronized (this) {
			mLoginAttempt++;
		}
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
	public void logIn(final String aUsername, final String aPassword, final String aServer, final boolean aRememberLoginData) {
		if (TextUtils.isEmpty(aUsername) || TextUtils.isEmpty(aPassword) || TextUtils.isEmpty(aServer)) {
			Log.w(LOG_TAG, "logIn: a required field is empty");
			fireOnProvisioningError(new ProvisioningError(EProvisioningError.RequiredFieldMissing, null, null));
			return;
		}
		final int attempt;
		synchronized (this) {
			attempt = ++mLoginAttempt;
		}
		setLoginState(EProvisioningLoginState.TryingToLogin);
		final String userAgent = LocalString.getBrandedString(getSettings().getStr(ESetting.HttpUserAgent));
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Object result = requestProvisioning(aUsername, aPassword, aServer, userAgent);
				Threading.executeOnMainThread(new Runnable() {
					@Override
					@SuppressWarnings("unchecked")
					public void run() {
						synchronized (ProvisioningController.this) {
							if (attempt != mLoginAttempt) {
								Log.d(LOG_TAG, "answer of an abandoned login dropped");
								return;
							}
						}
						if (result instanceof ProvisioningError) {
							loginFailed((ProvisioningError) result);
						} else {
							applyProvisioning((Map<String, Field>) result, aUsername, aPassword, aServer, aRememberLoginData);
						}
					}
				});
			}
		}, LOG_TAG).start();
	}

	@Override
	public void logOut() {
		synchronized (this) {
			mLoginAttempt++;
		}
		IAccountsCtrlActions accounts = mController.getAccountsCtrl().getEvents();
		Account account = accounts.getAccount(mProvisionedNickname);
		if (account != null) {
			accounts.removeAccount(account);
		}
		mProvisionedNickname = null;
		setLoginState(EProvisioningLoginState.LoggedOut);
	}

	/** One provisioned value and the GUI visibility the server gave it (null for none). */
	private static class Field {
		final String mValue;
		final EGuiVisibility mVisibility;

		Field(String aValue, EGuiVisibility aVisibility) {
			mValue = aValue;
			mVisibility = aVisibility;
		}
	}

	/** Off the main thread: the provisioned fields by name, or the ProvisioningError. */
	private Object requestProvisioning(String aUsername, String aPassword, String aServer, String aUserAgent) {
		String url = aServer.contains("://") ? aServer : "https://" + aServer;
		HttpURLConnection connection = null;
		int status;
		String body;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			String credentials = aUsername + ":" + aPassword;
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			if (!TextUtils.isEmpty(aUserAgent)) {
				connection.setRequestProperty("User-Agent", aUserAgent);
			}
			status = connection.getResponseCode();
			body = status < 400 ? read(connection.getInputStream()) : "";
		} catch (IOException e) {
			Log.w(LOG_TAG, "provisioning server " + url + " not reached: " + e);
			return new ProvisioningError(EProvisioningError.ErrorContactingProvServer, null, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		Log.d(LOG_TAG, "provisioning server answered " + status);
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
			return new ProvisioningError(EProvisioningError.Unauthorized, null, "HTTP " + status);
		}
		if (status < 200 || status >= 300 || body.trim().length() == 0) {
			return new ProvisioningError(EProvisioningError.UnableToRetreiveProvData, null, "HTTP " + status);
		}
		try {
			return parse(body);
		} catch (LicenseRefusal e) {
			Log.w(LOG_TAG, "licence refused: " + e.mReason);
			return new ProvisioningError(EProvisioningError.LicenseVerificationError, e.mReason, null);
		} catch (XmlPullParserException | IOException | IllegalArgumentException e) {
			Log.w(LOG_TAG, "provisioning answer not understood: " + e);
			return new ProvisioningError(EProvisioningError.ErrorParsingProvResponse, null, e.getMessage());
		}
	}

	private static String read(InputStream aIn) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = aIn.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			aIn.close();
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The licence refusal a provisioning answer states. */
	private static class LicenseRefusal extends Exception {
		final ELicenseVerificationError mReason;

		LicenseRefusal(ELicenseVerificationError aReason) {
			mReason = aReason;
		}
	}

	private static Map<String, Field> parse(String aBody) throws XmlPullParserException, IOException, LicenseRefusal {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(aBody));
		Map<String, Field> fields = new LinkedHashMap<String, Field>();
		boolean rootSeen = false;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String tag = parser.getName();
			if (!rootSeen) {
				if (!"provisioning".equals(tag)) {
					throw new XmlPullParserException("not a provisioning answer: " + tag);
				}
				rootSeen = true;
			} else if ("license".equals(tag)) {
				String reason = parser.getAttributeValue(null, "error");
				ELicenseVerificationError error = ELicenseVerificationError.VerificationFailed;
				for (ELicenseVerificationError e : ELicenseVerificationError.values()) {
					if (e.name().equals(reason)) {
						error = e;
					}
				}
				throw new LicenseRefusal(error);
			} else if ("field".equals(tag)) {
				String name = parser.getAttributeValue(null, "name");
				String visibility = parser.getAttributeValue(null, "visibility");
				if (name == null) {
					throw new XmlPullParserException("field without a name");
				}
				fields.put(name, new Field(parser.nextText().trim(),
						visibility == null ? null : EGuiVisibility.valueOf(visibility)));
			}
		}
		if (!rootSeen) {
			throw new XmlPullParserException("empty answer");
		}
		return fields;
	}

	/** On the main thread: the provisioned values into the account and the settings. */
	private void applyProvisioning(Map<String, Field> aFields, String aUsername, String aPassword, String aServer,
			boolean aRememberLoginData) {
		Map<EAccSetting, String> values = new EnumMap<EAccSetting, String>(EAccSetting.class);
		Map<String, EGuiVisibility> visibilities = new HashMap<String, EGuiVisibility>();
		for (Map.Entry<String, Field> entry : aFields.entrySet()) {
			IGuiKey key = mGuiKeyMap.get(entry.getKey());
			if (key == null) {
				Log.d(LOG_TAG, "provisioned field not mapped: " + entry.getKey());
				continue;
			}
			if (key.getAccSetting() != null) {
				values.put(key.getAccSetting(), entry.getValue().mValue);
			}
			if (entry.getValue().mVisibility != null) {
				visibilities.put(key.getName(), entry.getValue().mVisibility);
			}
		}
		if (TextUtils.isEmpty(values.get(EAccSetting.UserName)) || TextUtils.isEmpty(values.get(EAccSetting.Domain))) {
			loginFailed(new ProvisioningError(EProvisioningError.UnableToRetreiveProvData, null, "no SIP account provisioned"));
			return;
		}

		IAccountsCtrlActions accounts = mController.getAccountsCtrl().getEvents();
		Account account = accounts.getAccount(aUsername);
		boolean isNew = account == null;
		if (isNew) {
			account = new Account(new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class));
			account.set(EAccSetting.Nickname, aUsername);
			account.set(EAccSetting.AccountType, EAccountType.Sip);
			account.set(EAccSetting.Enabled, true);
		}
		for (Map.Entry<EAccSetting, String> entry : values.entrySet()) {
			account.set(entry.getKey(), entry.getValue());
		}
		account.setAccountName(values.get(EAccSetting.UserName) + "@" + values.get(EAccSetting.Domain));
		if (isNew) {
			if (!accounts.addAccount(account)) {
				loginFailed(new ProvisioningError(EProvisioningError.UnableToRetreiveProvData, null, "no free account slot"));
				return;
			}
		} else {
			accounts.updateAccount(account);
		}

		ISettingsCtrlActions settings = getSettings();
		if (!visibilities.isEmpty()) {
			ESetting guiVisSetting = ESetting.valueOf("Account" + accounts.getAccounts().indexOf(account) + "_GuiVisibilities");
			Map<String, EGuiVisibility> stored = settings.getMap(guiVisSetting, String.class, EGuiVisibility.class);
			Map<String, EGuiVisibility> merged = new LinkedHashMap<String, EGuiVisibility>();
			if (stored != null) {
				merged.putAll(stored);
			}
			merged.putAll(visibilities);
			settings.set(guiVisSetting, merged);
		}
		settings.set(ESetting.ProvisioningUsername, aRememberLoginData ? aUsername : "");
		settings.set(ESetting.ProvisioningPassword, aRememberLoginData ? aPassword : "");
		settings.set(ESetting.ProvisioningServer, aRememberLoginData ? aServer : "");

		mProvisionedNickname = aUsername;
		Log.i(LOG_TAG, "logged in as " + aUsername + ", account " + account.getAccountName());
		setLoginState(EProvisioningLoginState.LoggedIn);
	}

	private void loginFailed(ProvisioningError aError) {
		Log.w(LOG_TAG, "login failed: " + aError);
		setLoginState(EProvisioningLoginState.LoggedOut);
		fireOnProvisioningError(aError);
	}

	private ISettingsCtrlActions getSettings() {
		return mController.getSettingsCtrl().getEvents();
	}

	private void setLoginState(EProvisioningLoginState aLoginState) {
		synchronized (this) {
			if (mLoginState == aLoginState) {
				return;
			}
			mLoginState = aLoginState;
		}
		fireOnProvisioningLoginStateChanged(aLoginState);
	}

	private void fireOnProvisioningLoginStateChanged(final EProvisioningLoginState aLoginState) {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				notifyObserver(new INotificationAction<IProvisioningCtrlObserver>() {
					@Override
					public void execute(IProvisioningCtrlObserver a_observer) {
						a_observer.onProvisioningLoginStateChanged(aLoginState);
					}
				});
			}
		});
	}

	private void fireOnProvisioningError(final ProvisioningError aError) {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				notifyObserver(new INotificationAction<IProvisioningCtrlObserver>() {
					@Override
					public void execute(IProvisioningCtrlObserver a_observer) {
						a_observer.onProvisioningError(aError);
					}
				});
			}
		});
	}
}
