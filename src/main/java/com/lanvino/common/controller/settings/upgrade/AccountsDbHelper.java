/*
 * Reads the accounts that older versions kept in a SQLite file and turns each row into an Account
 * plus its GUI visibilities by name. getAllAccounts opens the file read-only and walks the
 * accounts table in _id order. It fills each account from a fixed column list and then from a few
 * columns that need their own handling, and reads that account's rows of the gui_visibilities
 * table. Bad values are logged and skipped, so one broken column does not lose the account.
 * deleteDatabase removes the file.
 */
package com.lanvino.common.controller.settings.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.types.SettingString;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reads the pre-version-1 accounts database (the BroadWorks password in clear text). */
public class AccountsDbHelper {
	private static final String LOG_TAG = "AccountsDbHelper";
	public static final String DB_NAME = "accounts.db";

	/** visibilities: null when it had none. */
	public static class AccountDb {
		public Account account;
		public Map<String, EGuiVisibility> visibilities;
	}

	/**
	 * Each row pairs a column name with the account setting its text fills; readAccount tries them
	 * in this order.
	 */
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

	public ArrayList<AccountDb> getAllAccounts() {
		ArrayList<AccountDb> accounts = new ArrayList<>();
		File file = mContext.getDatabasePath(DB_NAME);
		// Without the file there is nothing to read, and the list is empty.
		if (!file.exists())
			return accounts;
		// Both the database and the cursor are closed when the loop ends or fails.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor cursor = db.rawQuery("SELECT * FROM accounts ORDER BY _id", null)) {
			while (cursor.moveToNext()) {
				AccountDb accountDb = new AccountDb();
				accountDb.account = readAccount(cursor);
				// Visibilities are looked up by the row's _id as text, with one query per account.
				accountDb.visibilities = readVisibilities(db, text(cursor, "_id"));
				accounts.add(accountDb);
			}
		}
		return accounts;
	}

	private Account readAccount(Cursor aCursor) {
		Account account = new Account(new EnumMap<>(EAccSetting.class));
		for (Object[] column : COLUMNS) {
			String text = text(aCursor, (String) column[0]);
			EAccSetting setting = (EAccSetting) column[1];
			try {
				// Bool settings take any text other than "0" as true, so "1" and "yes" both become
				// true; others get the text. A value that set rejects with
				// IllegalArgumentException is logged, and that column is skipped.
				if (text != null)
					account.set(setting, setting.getType().equals(SettingType.Bool()) ? (Object) !"0".equals(text) : text);
			} catch (IllegalArgumentException e) {
				Log.w(LOG_TAG, "readAccount - invalid " + column[0] + ": " + text);
			}
		}
		SettingString bwPassword = new SettingString(SettingType.String());
		// A NULL bw_password becomes "", since a string value stores "" for null.
		bwPassword.assign(text(aCursor, "bw_password"));
		account.set(EAccSetting.BwPassword, bwPassword);
		EAccountType type = EAccountType.Sip;
		// Matched case-insensitively. A missing or unknown account_type leaves Sip.
		for (EAccountType t : EAccountType.values()) {
			if (t.name().equalsIgnoreCase(text(aCursor, "account_type")))
				type = t;
		}
		account.set(EAccSetting.AccountType, type);
		// a template the branding no longer has leaves the account on the generic one
		String template = text(aCursor, "template");
		// A NULL template is treated like one the branding lacks.
		account.set(EAccSetting.TemplateType, template == null || mBranding.getAccountTemplates(type, template).isEmpty() ? "" : template);
		return account;
	}

	private static String text(Cursor aCursor, String aColumn) {
		int index = aCursor.getColumnIndex(aColumn);
		// A column the table lacks and an SQL NULL both read as null.
		return index < 0 || aCursor.isNull(index) ? null : aCursor.getString(index);
	}

	private Map<String, EGuiVisibility> readVisibilities(SQLiteDatabase aDb, String aAccountId) {
		Map<String, EGuiVisibility> visibilities = new LinkedHashMap<>();
		try (Cursor cursor = aDb.rawQuery("SELECT gui_key, visibility FROM gui_visibilities WHERE account_id = ?", new String[] { aAccountId })) {
			while (cursor.moveToNext()) {
				try {
					// valueOf is case-sensitive, so a visibility text must match a constant
					// exactly. Others are logged and skipped.
					visibilities.put(cursor.getString(0), EGuiVisibility.valueOf(cursor.getString(1)));
				} catch (IllegalArgumentException e) {
					Log.w(LOG_TAG, "readVisibilities - invalid visibility: " + cursor.getString(1));
				}
			}
		}
		return visibilities.isEmpty() ? null : visibilities;
	}

	public void deleteDatabase() {
		mContext.deleteDatabase(DB_NAME);
	}
}
