/*
 * Keeps contacts in an in-memory SQLite database because the helper is given no file name, so
 * nothing outlives the process, unlike Android's contacts provider, which stores them on disk;
 * each raw contact is also its own contact, with no joining of several raw contacts into one.
 */
package com.lanvino.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * STAND-IN for Android's contacts provider (authority com.android.contacts): in-memory SQLite, one
 * contact per raw contact (same id), serving the URIs and columns ContactsController uses. Tests
 * register it with Robolectric.setupContentProvider.
 */
public class ContactsProvider extends ContentProvider {
	private static final String PHONE = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
	/** Per URI: its path, the table (view) it reads and the condition it adds ('#' is its id). */
	private static final String[][] URIS = { { "raw_contacts", "v_raw_contacts", null },
			{ "raw_contacts/#", "v_raw_contacts", "_id = #" }, { "data", "v_data", null },
			{ "data/phones", "v_data", PHONE }, { "contacts", "v_contacts", null },
			{ "contacts/#", "v_contacts", "_id = #" },
			{ "contacts/#/photo", "v_data", "contact_id = # AND mimetype = '" + Photo.CONTENT_ITEM_TYPE + "'" },
			{ "phone_lookup/*", "v_phone_lookup", null } };
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < URIS.length; i++)
			sMatcher.addURI(ContactsContract.AUTHORITY, URIS[i][0], i);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				String lsData = "";
				for (int i = 1; i <= 15; i++)
					lsData += ", data" + i; // untyped, so numbers (TYPE in data2) stay numbers
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type, "
						+ "account_name, display_name, custom_ringtone)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
						+ "mimetype NOT NULL" + lsData + ")");
				// the display name comes from the last structured name, else the raw contact's
				db.execSQL("CREATE VIEW v_contacts AS SELECT _id, IFNULL((SELECT IFNULL(data1, TRIM(IFNULL(data2, '') "
						+ "|| ' ' || IFNULL(data3, ''))) FROM data WHERE raw_contact_id = r._id AND mimetype = '"
						+ StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY _id DESC), display_name) AS display_name, "
						+ "custom_ringtone, (SELECT MIN(_id) FROM data WHERE raw_contact_id = r._id AND mimetype = '"
						+ Photo.CONTENT_ITEM_TYPE + "' AND data15 IS NOT NULL) AS photo_id, EXISTS (SELECT 1 FROM data "
						+ "WHERE raw_contact_id = r._id AND " + PHONE + " AND data1 <> '') AS has_phone_number "
						+ "FROM raw_contacts r");
				db.execSQL("CREATE VIEW v_raw_contacts AS SELECT *, _id AS contact_id FROM raw_contacts");
				db.execSQL("CREATE VIEW v_data AS SELECT d.*, raw_contact_id AS contact_id, display_name, photo_id "
						+ "FROM data d JOIN v_contacts c ON c._id = raw_contact_id");
				db.execSQL("CREATE VIEW v_phone_lookup AS SELECT d._id AS data_id, c.* FROM data d "
						+ "JOIN v_contacts c ON c._id = raw_contact_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int i = match(uri);
		String[] u = URIS[i];
		String lsWhere = u[2] == null ? null : u[2].replace("#", uri.getPathSegments().get(1));
		if (i == 7) { // the phone rows whose number equals the looked-up one once both are normalized
			String lsWanted = PhoneNumberUtils.normalizeNumber(uri.getLastPathSegment());
			lsWhere = "data_id IN (0";
			Cursor c = mHelper.getReadableDatabase().query("data", new String[] { "_id", "data1" }, PHONE, null,
					null, null, null);
			while (c.moveToNext())
				if (!lsWanted.isEmpty() && lsWanted.equals(PhoneNumberUtils.normalizeNumber(c.getString(1))))
					lsWhere += "," + c.getLong(0);
			c.close();
			lsWhere += ")";
		}
		if (lsWhere != null)
			selection = TextUtils.isEmpty(selection) ? lsWhere : "(" + selection + ") AND " + lsWhere;
		return mHelper.getReadableDatabase().query(u[1], projection, selection, selectionArgs, null, null, sortOrder);
	}

	private static int match(Uri uri) {
		int i = sMatcher.match(uri);
		if (i < 0)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return i;
	}

	/** raw_contacts and data. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int i = match(uri);
		if (i != 0 && i != 2)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insertOrThrow(URIS[i][0], null, values));
	}

	/** contacts/#: deletes the contact, its raw contact and its data rows. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (match(uri) != 5)
			throw new IllegalArgumentException("Unknown URI " + uri);
		String[] id = { uri.getLastPathSegment() };
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.delete("data", "raw_contact_id = ?", id);
		return db.delete("raw_contacts", "_id = ?", id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Android's contacts provider applies updates to its rows, but this stub refuses every
		// update.
		throw new UnsupportedOperationException("update is not served: " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, unlike Android's contacts provider, which answers the MIME
		// type of each contacts URI it serves.
		return null;
	}
}
