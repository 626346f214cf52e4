package com.lanvino.common.controller.contact.local.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The application's own database of the softphone addresses and extensions of the device
 * contacts. A contact's extension is kept with its domain, and both forms it is dialled by
 * ("ext" and "ext@domain") are kept as its softphone addresses.
 */
public class ContactsDB {
	private static final String DB_NAME = "softphones.db";
	private static final int DB_VERSION = 1;
	private static final String T_SOFTPHONES = "softphones";
	private static final String T_EXTENSIONS = "extensions";
	private static final String C_USER_ID = "user_id";
	private static final String C_SOFTPHONE = "softphone";
	private static final String C_EXTENSION = "extension";
	private static final String C_DOMAIN = "domain";

	private final SQLiteOpenHelper mHelper;

	public ContactsDB(Context aContext) {
		mHelper = new SQLiteOpenHelper(aContext, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase aDb) {
				aDb.execSQL("CREATE TABLE " + T_SOFTPHONES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + C_USER_ID
						+ " INTEGER NOT NULL, " + C_SOFTPHONE + " TEXT NOT NULL)");
				aDb.execSQL("CREATE TABLE " + T_EXTENSIONS + " (" + C_USER_ID + " INTEGER PRIMARY KEY, " + C_EXTENSION
						+ " TEXT NOT NULL, " + C_DOMAIN + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase aDb, int aiOldVersion, int aiNewVersion) {
			}
		};
	}

	/** The contact whose softphone address is aSoftphone, -1 when none. */
	public int getUserIdForSofpthone(String aSoftphone) {
		int liUserId = -1;
		Cursor loCursor = mHelper.getReadableDatabase().query(T_SOFTPHONES, new String[] { C_USER_ID },
				C_SOFTPHONE + " = ?", new String[] { aSoftphone }, null, null, "_id");
		try {
			if (loCursor.moveToFirst())
				liUserId = loCursor.getInt(0);
		} finally {
			loCursor.close();
		}
		return liUserId;
	}

	/**
	 * Sets the contact's extension (replacing an earlier one) and its softphone addresses "ext" and,
	 * with a domain, "ext@domain".
	 */
	public void addExtension(int aiUserId, String aExtension, String aDomain) {
		SQLiteDatabase loDb = mHelper.getWritableDatabase();
		loDb.beginTransaction();
		try {
			deleteAllSoftphonesForUser(aiUserId);
			ContentValues loValues = new ContentValues();
			loValues.put(C_USER_ID, aiUserId);
			loValues.put(C_EXTENSION, aExtension);
			loValues.put(C_DOMAIN, aDomain);
			loDb.replace(T_EXTENSIONS, null, loValues);
			addSoftphone(loDb, aiUserId, aExtension);
			if (aDomain != null)
				addSoftphone(loDb, aiUserId, aExtension + "@" + aDomain);
			loDb.setTransactionSuccessful();
		} finally {
			loDb.endTransaction();
		}
	}

	private void addSoftphone(SQLiteDatabase aDb, int aiUserId, String aSoftphone) {
		ContentValues loValues = new ContentValues();
		loValues.put(C_USER_ID, aiUserId);
		loValues.put(C_SOFTPHONE, aSoftphone);
		aDb.insert(T_SOFTPHONES, null, loValues);
	}

	public void deleteAllSoftphonesForUser(int aiUserId) {
		mHelper.getWritableDatabase().delete(T_SOFTPHONES, C_USER_ID + " = ?", new String[] { String.valueOf(aiUserId) });
	}

	public void deleteExtension(int aiUserId) {
		mHelper.getWritableDatabase().delete(T_EXTENSIONS, C_USER_ID + " = ?", new String[] { String.valueOf(aiUserId) });
	}

	/** "ext@domain" ("ext" without a domain) of the contact, null when it has no extension. */
	public String getExtensionWithDomainForUser(int aiUserId) {
		String lsUri = null;
		Cursor loCursor = mHelper.getReadableDatabase().query(T_EXTENSIONS, new String[] { C_EXTENSION, C_DOMAIN },
				C_USER_ID + " = ?", new String[] { String.valueOf(aiUserId) }, null, null, null);
		try {
			if (loCursor.moveToFirst()) {
				lsUri = loCursor.getString(0);
				if (!loCursor.isNull(1))
					lsUri += "@" + loCursor.getString(1);
			}
		} finally {
			loCursor.close();
		}
		return lsUri;
	}

	public void close() {
		mHelper.close();
	}
}
