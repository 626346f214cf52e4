package com.lanvino.common.controller.settings.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.kerio.voip.R;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsController;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.stubs.SipEngine;
import com.lanvino.voip.ui.MainAct;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsUpgradeTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences legacyPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private static void store(ESetting aSetting, String... aRaw) {
		app().getSharedPreferences("settings", 0).edit()
				.putString(aSetting.name(), new JSONArray(Arrays.asList(aRaw)).toString()).commit();
	}

	private static SettingValue stored(ESetting aSetting) throws Exception {
		JSONArray array = new JSONArray(app().getSharedPreferences("settings", 0).getString(aSetting.name(), "[]"));
		String[] raw = new String[array.length()];
		for (int i = 0; i < raw.length; i++)
			raw[i] = array.getString(i);
		SettingValue value = aSetting.getType().getInstance();
		value.deserialize(raw); // with the new key
		return value;
	}

	/** Stored revisions of a version-3 install; the build revision as given. */
	private static void storeVersion3(String aAccRevision, String aBuildRevision) {
		store(ESetting.SettingsRevision, "3");
		store(ESetting.AccSettingsRevision, aAccRevision);
		store(ESetting.BuildRevision, aBuildRevision);
	}

	/** A value serialized as a version-3 store holds it: encrypted with the old key. */
	private static String[] oldKey(SettingType aType, Object aValue) {
		SettingValue value = aType.getInstance();
		value.assign(aValue);
		SettingsStringEncoder.useOldKey();
		try {
			return value.serialize();
		} finally {
			SettingsStringEncoder.useNewKey();
		}
	}

	private static Map<EAccSetting, Object> account(Object... aPairs) {
		Map<EAccSetting, Object> map = new EnumMap<EAccSetting, Object>(EAccSetting.class);
		for (int i = 0; i < aPairs.length; i += 2)
			map.put((EAccSetting) aPairs[i], aPairs[i + 1]);
		return map;
	}

	private static ISettingsCtrlActions start() {
		SipEngine.reset();
		Robolectric.buildActivity(MainAct.class).setup();
		return MainAct.getController().getSettingsCtrl().getEvents();
	}

	private static Account account(ISettingsCtrlActions aSettings, ESetting aSlot) {
		return new Account(aSettings.getMap(aSlot, EAccSetting.class, SimpleSettingValue.class));
	}

	@Test
	public void startOverVersion0DataMovesPrefsAndAccountsDatabaseIntoSettings() throws Exception {
		legacyPrefs().edit().putString("Ringtone_PrefKey", "content://ring/7").putString("PrimaryAccountNick", "Office")
				.putString("CallSettings_DtmfType", "SIPINFO").putString("CallSettings_AlsoSendInband", "true")
				.putString("NetworkSettings_UseIce", "true").putString("CodecSettings_G729Cell", "true").commit();
		SQLiteDatabase db = app().openOrCreateDatabase(AccountsDbHelper.DB_NAME, 0, null);
		db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, nickname TEXT, account_type TEXT, template TEXT, "
				+ "username TEXT, password TEXT, domain TEXT, auth_name TEXT, display_name TEXT, proxy TEXT, "
				+ "voicemail TEXT, mwi INTEGER, enabled INTEGER, bw_username TEXT, bw_password TEXT)");
		db.execSQL("CREATE TABLE gui_visibilities (account_id INTEGER, gui_key TEXT, visibility TEXT)");
		db.execSQL("INSERT INTO accounts (_id, nickname, account_type, username, password, domain, enabled) VALUES (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { 1, "Office", "sip", "alice", "pw1", "127.0.0.1", 1 });
		db.execSQL("INSERT INTO accounts (_id, nickname, account_type, template, username, password, domain, enabled, bw_username, bw_password) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { 2, "Bw", "sip", "BroadWorks", "bob", "pw2", "127.0.0.1", 1, "bob@bw", "bwsecret" });
		db.execSQL("INSERT INTO gui_visibilities VALUES (?, ?, ?)", new Object[] { 1, "AuthName", "Hidden" });
		db.close();

		ISettingsCtrlActions settings = start();

		assertEquals(4, settings.getInt(ESetting.SettingsRevision));
		assertEquals(4, settings.getInt(ESetting.AccSettingsRevision));
		assertEquals("content://ring/7", settings.getStr(ESetting.Ringtone));
		assertTrue(settings.getBool(ESetting.G729Cell));
		assertEquals("Office", settings.getStr(ESetting.PrimaryAccountNickname));
		assertFalse(legacyPrefs().contains("PrimaryAccountNick"));
		assertFalse(app().getDatabasePath(AccountsDbHelper.DB_NAME).exists());

		Account office = account(settings, ESetting.Account0);
		assertEquals("Office", office.getAccountName());
		assertEquals(EDtmfType.SipInfo, office.get(EAccSetting.DtmfType));
		assertTrue(office.getBool(EAccSetting.AlsoSendInband));
		assertTrue(office.getBool(EAccSetting.MediaIce));
		assertTrue(office.isMwiSubscribed()); // the generic template's value, added as missing
		Map<String, EGuiVisibility> officeVis = settings.getMap(ESetting.Account0_GuiVisibilities, String.class, EGuiVisibility.class);
		assertEquals(EGuiVisibility.Hidden, officeVis.get("AuthName"));
		assertEquals(EGuiVisibility.Visible, officeVis.get("Domain"));
		assertFalse(officeVis.containsKey("XmppDomain"));

		Account bw = settings.getBroadWorksAccount();
		assertEquals("Bw", bw.getNickname());
		assertEquals("bwsecret", bw.getStr(EAccSetting.BwPassword));
		assertEquals(EDtmfType.Rfc2833, bw.get(EAccSetting.DtmfType)); // forced by its template in version 4
		assertEquals(EGuiVisibility.ReadOnly, settings.getMap(ESetting.Account1_GuiVisibilities, String.class, EGuiVisibility.class).get("Domain"));
		@SuppressWarnings("unchecked")
		SimpleSettingValue storedBwPassword = ((Map<EAccSetting, SimpleSettingValue>) stored(ESetting.Account1).getValue()).get(EAccSetting.BwPassword);
		assertTrue(storedBwPassword instanceof SettingEncryptedString);
		assertEquals("bwsecret", storedBwPassword.getValue());
		assertNull(settings.getMap(ESetting.Account2, EAccSetting.class, SimpleSettingValue.class));

		IAccountsCtrlActions accounts = MainAct.getController().getAccountsCtrl().getEvents();
		assertEquals(2, accounts.getAccounts().size());
		assertEquals("Office", accounts.getPrimaryAccount().getNickname());
	}

	@Test
	public void newInstallRecordsRevisionsAndKeepsBrandingDefaults() throws Exception {
		legacyPrefs().edit().putString("CodecSettings_G729Cell", "true").commit(); // no Ringtone_PrefKey: no legacy data

		ISettingsCtrlActions settings = start();

		assertEquals(4, stored(ESetting.SettingsRevision).getValue());
		assertEquals(4, stored(ESetting.AccSettingsRevision).getValue());
		assertEquals(app().getString(R.string.build_revision), stored(ESetting.BuildRevision).getValue());
		assertFalse(settings.getBool(ESetting.G729Cell));
		assertEquals("%PRODUCT_NAME% for Android", settings.getStr(ESetting.HttpUserAgent));
		assertNull(settings.getMap(ESetting.Account0, EAccSetting.class, SimpleSettingValue.class));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void version3ValuesAreReencryptedWithTheNewKeyOnRead() throws Exception {
		storeVersion3("4", app().getString(R.string.build_revision));
		store(ESetting.ProvisioningPassword, oldKey(SettingType.EncryptedString(), "prov-pw"));
		store(ESetting.Account0, oldKey(SettingType.Account(),
				account(EAccSetting.Nickname, "Home", EAccSetting.BwUserName, "carol", EAccSetting.BwPassword, "bw-pw")));

		ISettingsCtrlActions settings = start();

		assertEquals("prov-pw", settings.getStr(ESetting.ProvisioningPassword));
		assertEquals("bw-pw", settings.getBroadWorksAccount().getStr(EAccSetting.BwPassword));
		assertEquals("prov-pw", stored(ESetting.ProvisioningPassword).getValue());
		assertEquals("bw-pw", new Account(((Map<EAccSetting, SimpleSettingValue>) stored(ESetting.Account0).getValue())).getStr(EAccSetting.BwPassword));
		assertEquals(4, settings.getInt(ESetting.SettingsRevision));
	}

	@Test
	public void brandingForcesValuesOnUpgradeOnlyWhereTheForceVersionMatches() {
		storeVersion3("4", app().getString(R.string.build_revision));
		store(ESetting.ShowUriDomain, "true");
		store(ESetting.HttpUserAgent, "Custom agent");
		store(ESetting.Account0, oldKey(SettingType.Account(), account(EAccSetting.Nickname, "Bw", EAccSetting.TemplateType, "BroadWorks",
				EAccSetting.DtmfType, EDtmfType.Inband, EAccSetting.AlsoSendInband, true, EAccSetting.MwiSubscription, false)));

		ISettingsCtrlActions settings = start();

		assertFalse(settings.getBool(ESetting.ShowUriDomain)); // forced in version 4
		assertEquals("Custom agent", settings.getStr(ESetting.HttpUserAgent)); // forced in version 3 only
		Account bw = account(settings, ESetting.Account0);
		assertEquals(EDtmfType.Rfc2833, bw.get(EAccSetting.DtmfType)); // forced in version 4
		assertTrue(bw.getBool(EAccSetting.AlsoSendInband)); // forced in version 2 only
		assertFalse(bw.isMwiSubscribed()); // forced always, but the build revision is unchanged

		// no upgrade: nothing is forced
		settings.set(ESetting.ShowUriDomain, true);
		assertTrue(new SettingsController(MainAct.getController()).getBool(ESetting.ShowUriDomain));
	}

	@Test
	public void invalidStoredBooleanAndDtmfTypeAreSkipped() {
		storeVersion3("1", "50000");
		store(ESetting.Account0, oldKey(SettingType.Account(), account(EAccSetting.Nickname, "Home", EAccSetting.UserName, "erin",
				EAccSetting.DtmfType, EDtmfType.SipInfo, EAccSetting.AlsoSendInband, true, EAccSetting.BwPassword, "")));
		legacyPrefs().edit().putString("CallSettings_DtmfType", "tones").putString("CallSettings_AlsoSendInband", "yes")
				.putString("CodecSettings_G711uCell", "maybe").putString("CodecSettings_G729Cell", "true")
				.putString("CodecSettings_CodecPrioritiesCell", "G729,G711u")
				.putString("TravStrategySettings_TravStrategy", "stun").commit();

		ISettingsCtrlActions settings = start();

		assertTrue(settings.getBool(ESetting.G711uCell)); // invalid: the default stays
		assertTrue(settings.getBool(ESetting.G729Cell));
		assertEquals("G729,G711u", settings.getStr(ESetting.CodecPrioritiesCell));
		assertEquals("stun", settings.getStr(ESetting.NetworkTravStrategy));
		Account home = account(settings, ESetting.Account0);
		assertEquals("Home", home.getAccountName());
		assertEquals(EDtmfType.SipInfo, home.get(EAccSetting.DtmfType));
		assertTrue(home.getBool(EAccSetting.AlsoSendInband));
		assertArrayEquals(new int[] { 4, 4 }, new int[] { settings.getInt(ESetting.SettingsRevision), settings.getInt(ESetting.AccSettingsRevision) });
	}
}
