/*
 * Wraps softphones.db, opened through SQLiteOpenHelper with two tables. softphones holds any
 * number of address rows per user, and extensions holds one row per user. addExtension rewrites
 * both tables for a user in one transaction; the lookups read single values.
 */
package com.lanvino.common.controller.contact.local.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's own database of the contacts' extensions and softphone addresses ("ext", "ext@domain"). */
public class ContactsDB {
	private final SQLiteOpenHelper mHelper;

	public ContactsDB(Context aContext) {
		mHelper = new SQLiteOpenHelper(aContext, "softphones.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase aDb) {
				// user_id is the primary key of extensions, so the replace in addExtension
				// overwrites a user's row instead of adding one.
				aDb.execSQL("CREATE TABLE softphones (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, "
						+ "softphone TEXT NOT NULL)");
				aDb.execSQL("CREATE TABLE extensions (user_id INTEGER PRIMARY KEY, extension TEXT NOT NULL, domain TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase aDb, int aiOldVersion, int aiNewVersion) {
			}
		};
	}

	/** -1 when none. */
	public int getUserIdForSoftphone(String aSoftphone) {
		// The subquery yields the user_id of the oldest matching row, and IFNULL turns no match
		// into -1, so longForQuery always has a value.
		return (int) DatabaseUtils.longForQuery(mHelper.getReadableDatabase(),
				"SELECT IFNULL((SELECT user_id FROM softphones WHERE softphone = ? ORDER BY _id), -1)",
				new String[] { aSoftphone });
	}

	/** Replaces the contact's extension and softphone addresses. */
	public void addExtension(int aiUserId, String aExtension, String aDomain) {
		SQLiteDatabase loDb = mHelper.getWritableDatabase();
		// The delete and the inserts commit together: an exception skips setTransactionSuccessful,
		// and endTransaction then rolls everything back.
		loDb.beginTransaction();
		try {
			// Runs on the same database the helper has open, so the delete is part of this
			// transaction.
			deleteAllSoftphonesForUser(aiUserId);
			ContentValues loValues = new ContentValues();
			loValues.put("user_id", aiUserId);
			loValues.put("softphone", aExtension);
			loDb.insert("softphones", null, loValues);
			// Extension 100 with domain d stores 100 and 100@d; with a null domain, only 100 is
			// stored.
			if (aDomain != null) {
				loValues.put("softphone", aExtension + "@" + aDomain);
				loDb.insert("softphones", null, loValues);
			}
			// The same values are reused: user_id stays, softphone is removed, and extension and
			// domain are added.
			loValues.remove("softphone");
			loValues.put("extension", aExtension);
			loValues.put("domain", aDomain);
			loDb.replace("extensions", null, loValues);
			loDb.setTransactionSuccessful();
		} finally {
			loDb.endTransaction();
		}
	}

	public void deleteAllSoftphonesForUser(int aiUserId) {
		mHelper.getWritableDatabase().delete("softphones", "user_id = ?", new String[] { String.valueOf(aiUserId) });
	}

	public void deleteExtension(int aiUserId) {
		mHelper.getWritableDatabase().delete("extensions", "user_id = ?", new String[] { String.valueOf(aiUserId) });
	}

	/** "ext@domain" ("ext" without a domain), null when none. */
	public String getExtensionWithDomainForUser(int aiUserId) {
		// The outer SELECT always returns one row, NULL when no user matches, so stringForQuery
		// returns null instead of throwing; '@' || NULL is NULL, which IFNULL turns into an empty
		// suffix.
		return DatabaseUtils.stringForQuery(mHelper.getReadableDatabase(),
				"SELECT (SELECT extension || IFNULL('@' || domain, '') FROM extensions WHERE user_id = ?)",
				new String[] { String.valueOf(aiUserId) });
	}

	public void close() {
		mHelper.close();
	}
}
