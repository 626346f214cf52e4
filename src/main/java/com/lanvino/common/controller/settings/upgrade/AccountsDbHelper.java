package com.lanvino.common.controller.settings.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the pre-version-1 accounts database "accounts.db": table accounts (_id, nickname,
 * account_type, template, username, password, domain, auth_name, display_name, proxy,
 * voicemail, mwi, enabled, bw_username, bw_password; all text but the integer flags) and table
 * gui_visibilities (account_id, gui_key, visibility). The BroadWorks password was kept in clear
 * text and is read as a plain string.
 */
public class AccountsDbHelper {
	private static final String LOG_TAG = "AccountsDbHelper";
	public static final String DB_NAME = "accounts.db";

	/** An account of the old database with its GUI visibilities (null when it had none). */
	public static class AccountDb {
		public Account account;
		public Map<String, EGuiVisibility> visibilities;
	}

	private static final Object[][] COLUMNS = {
		{ "nickname", EAccSetting.Nickname },
		{ "username", EAccSetting.UserName },
		{ "password", EAccSetting.Password },
		{ "domain", EAccSetting.Domain },
		{ "auth_name", EAccSetting.AuthorizationName },
		{ "display_name", EAccSetting.DisplayName },
		{ "proxy", EAccSetting.OutboundProxy },
		{ "voicemail", EAccSetting.VoiceMailNumber },
		{ "mwi", EAccSetting.MwiSubscription },
		{ "enabled", EAccSetting.Enabled },
		{ "bw_username", EAccSetting.BwUserName },
	};

	private final Context mContext;
	private final Branding mBranding;

	public AccountsDbHelper(Context aContext, Branding aBranding) {
		mContext = aContext;
		mBranding = aBranding;
	}

	/** The accounts in the order of their ids; none when there is no database. */
	public ArrayList<AccountDb> getAllAccounts() {
		ArrayList<AccountDb> accounts = new ArrayList<AccountDb>();
		File file = mContext.getDatabasePath(DB_NAME);
		if (!file.exists())
			return accounts;

		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor cursor = db.rawQuery("SELECT * FROM accounts ORDER BY _id", null);
			try {
				while (cursor.moveToNext()) {
					AccountDb accountDb = new AccountDb();
					accountDb.account = new Account(readAccount(cursor));
					accountDb.visibilities = readVisibilities(db, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
					accounts.add(accountDb);
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
		Log.d(LOG_TAG, "getAllAccounts - " + accounts.size() + " accounts read.");
		return accounts;
	}

	private Map<EAccSetting, SimpleSettingValue> readAccount(Cursor aCursor) {
		Map<EAccSetting, SimpleSettingValue> map = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		for (Object[] column : COLUMNS) {
			String text = text(aCursor, (String) column[0]);
			if (text == null)
				continue;
			EAccSetting setting = (EAccSetting) column[1];
			SimpleSettingValue value = (SimpleSettingValue) setting.getType().getInstance();
			try {
				value.assign(setting.getType().equals(SettingType.Bool()) ? (Object) !"0".equals(text) : text);
				map.put(setting, value);
			} catch (IllegalArgumentException e) {
				Log.w(LOG_TAG, "readAccount - invalid " + column[0] + ": " + text);
			}
		}
		// clear text in the old database
		String bwPassword = text(aCursor, "bw_password");
		SimpleSettingValue bwPasswordValue = (SimpleSettingValue) SettingType.String().getInstance();
		bwPasswordValue.assign(bwPassword == null ? "" : bwPassword);
		map.put(EAccSetting.BwPassword, bwPasswordValue);

		EAccountType type = EAccountType.Sip;
		for (EAccountType t : EAccountType.values()) {
			if (t.name().equalsIgnoreCase(text(aCursor, "account_type")))
				type = t;
		}
		map.put(EAccSetting.AccountType, value(EAccSetting.AccountType, type));
		// a template the branding no longer has leaves the account on the generic one
		String template = text(aCursor, "template");
		if (template == null || mBranding.getAccountTemplates(type, template).isEmpty())
			template = "";
		map.put(EAccSetting.TemplateType, value(EAccSetting.TemplateType, template));
		return map;
	}

	private static SimpleSettingValue value(EAccSetting aSetting, Object aValue) {
		SimpleSettingValue value = (SimpleSettingValue) aSetting.getType().getInstance();
		value.assign(aValue);
		return value;
	}

	private static String text(Cursor aCursor, String aColumn) {
		int index = aCursor.getColumnIndex(aColumn);
		return index < 0 || aCursor.isNull(index) ? null : aCursor.getString(index);
	}

	private Map<String, EGuiVisibility> readVisibilities(SQLiteDatabase aDb, long aAccountId) {
		Map<String, EGuiVisibility> visibilities = new LinkedHashMap<String, EGuiVisibility>();
		Cursor cursor = aDb.rawQuery("SELECT gui_key, visibility FROM gui_visibilities WHERE account_id = ?",
				new String[] { Long.toString(aAccountId) });
		try {
			while (cursor.moveToNext()) {
				try {
					visibilities.put(cursor.getString(0), EGuiVisibility.valueOf(cursor.getString(1)));
				} catch (IllegalArgumentException e) {
					Log.w(LOG_TAG, "readVisibilities - invalid visibility: " + cursor.getString(1));
				}
			}
		} finally {
			cursor.close();
		}
		return visibilities.isEmpty() ? null : visibilities;
	}

	public void deleteDatabase() {
		mContext.deleteDatabase(DB_NAME);
	}
}
