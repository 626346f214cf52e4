/*
 * Robolectric tests of the settings upgrade that runs when MainAct starts. Each test seeds data in
 * an old layout and then starts the app. That data is either legacy default SharedPreferences plus
 * an accounts SQLite database (version 0), or a "settings" preferences file at revision 3 whose
 * values are JSON string arrays, with encrypted ones under the old key. The tests check migrated
 * values, the recorded revisions, the raw strings the persister keeps, and which branding values
 * are forced. A fresh SettingsController over the same store stands for the next start.
 */
package com.lanvino.common.controller.settings.upgrade;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsController;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Utils;
import com.lanvino.stubs.SipEngine;
import com.lanvino.voip.ui.MainAct;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsUpgradeTest {
	private final Context mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mLegacy = PreferenceManager.getDefaultSharedPreferences(mApp);

	private static String raw(String aText) {
		// For example, raw("3") gives ["3"], the stored form of a plain value.
		return "[\"" + aText + "\"]";
	}

	/** A value as a version-3 store holds it: encrypted with the old key. */
	private static String oldKey(SettingType aType, Object aValue) {
		// The value is built through its setting type, so it serializes exactly as that type would
		// store it.
		SettingValue value = aType.getInstance();
		value.assign(aValue);
		// The old key is in force only while serializing; switching back right after means
		// everything the test writes later is encrypted with the new key.
		SettingsStringEncoder.useOldKey();
		String raw = new JSONArray(asList(value.serialize())).toString();
		SettingsStringEncoder.useNewKey();
		return raw;
	}

	/** The stored string that starts with aPrefix, without it. */
	private static String stored(ESetting aSetting, String aPrefix) {
		// readRaw yields the stored strings of a setting; the first one starting with aPrefix is
		// returned without it. For example, prefix "BwPassword=x:" yields the encoded password. If
		// no string matches, get throws NoSuchElementException.
		return SettingsPersister.readRaw(aSetting).stream().filter(s -> s.startsWith(aPrefix)).findFirst().get().substring(aPrefix.length());
	}

	private static ISettingsCtrlActions start() {
		// The SIP stub is reset before each launch so the activity starts with a fresh engine.
		SipEngine.reset();
		Robolectric.buildActivity(MainAct.class).setup();
		return MainAct.getController().getSettingsCtrl().getEvents();
	}

	private static Account account(ISettingsCtrlActions aSettings, ESetting aSlot) {
		// The slot's map is read with EAccSetting keys and simple values and wrapped as an
		// Account.
		return new Account(aSettings.getMap(aSlot, EAccSetting.class, SimpleSettingValue.class));
	}

	@Test
	public void startOverVersion0DataMovesPrefsAndAccountsDatabaseIntoSettings() {
		mLegacy.edit().putString("Ringtone_PrefKey", "content://ring/7").putString("PrimaryAccountNick", "Office")
				.putString("CallSettings_DtmfType", "SIPINFO").putString("CallSettings_AlsoSendInband", "true")
				.putString("NetworkSettings_UseIce", "true").putString("CodecSettings_G729Cell", "true").commit();
		// The database mirrors the old accounts schema: account 1 plain, account 2 on the
		// BroadWorks template with BroadWorks credentials, and one visibility row for account 1.
		SQLiteDatabase db = mApp.openOrCreateDatabase(AccountsDbHelper.DB_NAME, 0, null);
		db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, nickname, account_type, template, enabled, bw_username, bw_password)");
		db.execSQL("CREATE TABLE gui_visibilities (account_id INTEGER, gui_key, visibility)");
		db.execSQL("INSERT INTO accounts VALUES (1, 'Office', 'sip', NULL, 1, NULL, NULL), (2, 'Bw', 'sip', 'BroadWorks', 1, 'bob', 'bwsecret')");
		db.execSQL("INSERT INTO gui_visibilities VALUES (1, 'AuthName', 'Hidden')");
		db.close();

		ISettingsCtrlActions settings = start();

		// Both revisions end at 4. The string "true" of G729Cell became the boolean true.
		assertEquals(asList(4, 4, "content://ring/7", true, "Office"), asList(settings.getInt(ESetting.SettingsRevision),
				settings.getInt(ESetting.AccSettingsRevision), settings.getStr(ESetting.Ringtone), settings.getBool(ESetting.G729Cell),
				settings.getStr(ESetting.PrimaryAccountNickname)));
		// The sources are removed after the move: the legacy key is gone and the database file is
		// deleted.
		assertFalse(mLegacy.contains("PrimaryAccountNick") || mApp.getDatabasePath(AccountsDbHelper.DB_NAME).exists());
		Account office = account(settings, ESetting.Account0);
		// MwiSubscription: the generic template's, added as missing
		assertEquals(asList("Office", EDtmfType.SipInfo, true, true, true), asList(office.getAccountName(), office.get(EAccSetting.DtmfType),
				office.getBool(EAccSetting.AlsoSendInband), office.getBool(EAccSetting.MediaIce), office.isMwiSubscribed()));
		Map<String, EGuiVisibility> visibilities = settings.getMap(ESetting.Account0_GuiVisibilities, String.class, EGuiVisibility.class);
		// Hidden comes from the database row, Visible is the value given to Domain, and XmppDomain
		// has no entry at all.
		assertEquals(asList(EGuiVisibility.Hidden, EGuiVisibility.Visible, null),
				asList(visibilities.get("AuthName"), visibilities.get("Domain"), visibilities.get("XmppDomain")));

		// The BroadWorks-template row lands in slot Account1. Its password reads back as plain
		// text, and decoding the raw stored string gives the same text, so it is kept encrypted.
		Account bw = settings.getBroadWorksAccount();
		visibilities = settings.getMap(ESetting.Account1_GuiVisibilities, String.class, EGuiVisibility.class);
		// DtmfType and the Domain visibility: forced by its template
		assertEquals(asList("Bw", "bwsecret", "bwsecret", EDtmfType.Rfc2833, EGuiVisibility.ReadOnly), asList(bw.getNickname(), bw.getStr(EAccSetting.BwPassword),
				SettingsStringEncoder.decode(stored(ESetting.Account1, "BwPassword=x:")), bw.get(EAccSetting.DtmfType), visibilities.get("Domain")));
	}

	@Test
	public void newInstallRecordsRevisionsAndKeepsBrandingDefaults() {
		mLegacy.edit().putString("CodecSettings_G729Cell", "true").commit(); // no Ringtone_PrefKey: no legacy data

		ISettingsCtrlActions settings = start();

		// The three revisions are stored unencrypted. BuildRevision records the running build's
		// revision.
		assertEquals(asList("4", "4", Utils.getRevision()), asList(stored(ESetting.SettingsRevision, ""),
				stored(ESetting.AccSettingsRevision, ""), stored(ESetting.BuildRevision, "")));
		// G729Cell stays false: without legacy data the "true" in the legacy prefs is not taken
		// over.
		assertFalse(settings.getBool(ESetting.G729Cell));
		// The branding default is kept as is, placeholder included.
		assertEquals("%PRODUCT_NAME% for Android", settings.getStr(ESetting.HttpUserAgent));
	}

	/** The last encrypted value read cannot be opened: what is written after it is still read on the next start. */
	@Test
	public void startOverVersion3DataWithAnUnreadableLastValueKeepsTheOthersForTheNextStart() {
		// Account0 holds a password encrypted with the old key. Account1's raw value
		// "BwPassword=x:xx" is the one that cannot be opened.
		mApp.getSharedPreferences("settings", 0).edit().putString("SettingsRevision", raw("3")).putString("AccSettingsRevision", raw("1"))
				.putString("Account0", oldKey(SettingType.Account(), Map.of(EAccSetting.Nickname, "Home", EAccSetting.BwPassword, "bw-pw")))
				.putString("Account1", raw("BwPassword=x:xx")).commit();
		start();
		SettingsStringEncoder.useNewKey(); // as a new process starts
		// The fresh controller reads the store as written by the first start and still finds
		// Account0's password.
		assertEquals("bw-pw", account(new SettingsController(MainAct.getController()), ESetting.Account0).getStr(EAccSetting.BwPassword));
	}

	/** With an old build, whose steps run. */
	@Test
	public void startOverVersion3DataReencryptsOnReadAndForcesBrandingValuesOfItsVersion() {
		// The build revision marks an old build, so the upgrade's forcing steps run.
		mApp.getSharedPreferences("settings", 0).edit().putString("SettingsRevision", raw("3")).putString("AccSettingsRevision", raw("1"))
				.putString("BuildRevision", raw("50000")).putString("ProvisioningPassword", oldKey(SettingType.EncryptedString(), "prov-pw"))
				.putString("ShowUriDomain", raw("true")).putString("HttpUserAgent", raw("Custom agent"))
				.putString("Account0", oldKey(SettingType.Account(), Map.of(EAccSetting.Nickname, "Home", EAccSetting.BwUserName, "carol",
						EAccSetting.BwPassword, "bw-pw", EAccSetting.DtmfType, EDtmfType.SipInfo, EAccSetting.AlsoSendInband, true)))
				.putString("Account1", oldKey(SettingType.Account(), Map.of(EAccSetting.Nickname, "Bw", EAccSetting.TemplateType, "BroadWorks",
						EAccSetting.BwPassword, "", EAccSetting.DtmfType, EDtmfType.Inband, EAccSetting.AlsoSendInband, true, EAccSetting.MwiSubscription, false)))
				.commit();
		// The legacy prefs mix values that cannot be read ("tones", "yes", "maybe") with readable
		// ones that are still taken over.
		mLegacy.edit().putString("CallSettings_DtmfType", "tones").putString("CallSettings_AlsoSendInband", "yes")
				.putString("CodecSettings_G711uCell", "maybe").putString("CodecSettings_CodecPrioritiesCell", "G729,G711u")
				.putString("TravStrategySettings_TravStrategy", "stun").commit();

		ISettingsCtrlActions settings = start();

		// The encrypted values were re-encrypted on read: decoding the raw stored strings with the
		// current key gives the plain text.
		assertEquals(asList(4, 4, "prov-pw", "prov-pw", "bw-pw"), asList(settings.getInt(ESetting.SettingsRevision),
				settings.getInt(ESetting.AccSettingsRevision), settings.getStr(ESetting.ProvisioningPassword),
				SettingsStringEncoder.decode(stored(ESetting.ProvisioningPassword, "")),
				SettingsStringEncoder.decode(stored(ESetting.Account0, "BwPassword=x:"))));
		// "tones", "yes" and "maybe" are skipped
		Account home = settings.getBroadWorksAccount();
		assertEquals(asList("Home", EDtmfType.SipInfo, true, true, "G729,G711u", "stun"), asList(home.getAccountName(), home.get(EAccSetting.DtmfType),
				home.getBool(EAccSetting.AlsoSendInband), settings.getBool(ESetting.G711uCell), settings.getStr(ESetting.CodecPrioritiesCell),
				settings.getStr(ESetting.NetworkTravStrategy)));

		// forced: values of version 4, and MwiSubscription always on a new build
		Account bw = account(settings, ESetting.Account1);
		// ShowUriDomain is forced to false while the custom user agent stays. Bw's Inband becomes
		// Rfc2833, and its MwiSubscription false becomes true.
		assertEquals(asList(false, "Custom agent", EDtmfType.Rfc2833, true, true), asList(settings.getBool(ESetting.ShowUriDomain),
				settings.getStr(ESetting.HttpUserAgent), bw.get(EAccSetting.DtmfType), bw.getBool(EAccSetting.AlsoSendInband), bw.isMwiSubscribed()));

		// same version and build: nothing is forced
		settings.set(ESetting.ShowUriDomain, true);
		bw.set(EAccSetting.MwiSubscription, false);
		settings.set(ESetting.Account1, bw.getAccountSettings());
		settings = new SettingsController(MainAct.getController());
		assertEquals(asList(true, false), asList(settings.getBool(ESetting.ShowUriDomain), account(settings, ESetting.Account1).isMwiSubscribed()));
	}
}
