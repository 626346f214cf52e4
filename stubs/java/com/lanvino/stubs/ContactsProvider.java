package com.lanvino.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Android's contacts provider (authority {@code com.android.contacts}), a system app
 * that is not there under Robolectric. Register it with
 * {@code Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)}.
 * An in-memory SQLite database of raw contacts and their data rows, one contact per raw contact
 * (same id). Serves: raw_contacts (insert, query), raw_contacts/# (query), data (insert, query),
 * data/phones (query), contacts (query), contacts/# (query, delete), contacts/#/photo (query),
 * phone_lookup/NUMBER (query). A contact's display name comes from its structured name (else the
 * name given with the raw contact), PHOTO_ID from its photo row, HAS_PHONE_NUMBER from its phone
 * rows. Unknown columns are an error, as in the real provider.
 */
public class ContactsProvider extends ContentProvider {
	private static final int RAW_CONTACTS = 1;
	private static final int RAW_CONTACTS_ID = 2;
	private static final int DATA = 3;
	private static final int PHONES = 4;
	private static final int CONTACTS = 5;
	private static final int CONTACTS_ID = 6;
	private static final int CONTACTS_PHOTO = 7;
	private static final int PHONE_LOOKUP = 8;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		sMatcher.addURI(a, "raw_contacts", RAW_CONTACTS);
		sMatcher.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
		sMatcher.addURI(a, "data", DATA);
		sMatcher.addURI(a, "data/phones", PHONES);
		sMatcher.addURI(a, "contacts", CONTACTS);
		sMatcher.addURI(a, "contacts/#", CONTACTS_ID);
		sMatcher.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
		sMatcher.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
	}

	private static final String DATA_COLUMNS = "data1, data2, data3, data4, data5, data6, data7, data8, data9, "
			+ "data10, data11, data12, data13, data14, data15";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, "
						+ "account_name TEXT, display_name TEXT, custom_ringtone TEXT, starred INTEGER NOT NULL DEFAULT 0)");
				// data1..data15 untyped, so numbers (TYPE in data2) stay numbers
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
						+ "mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, " + DATA_COLUMNS + ")");
				db.execSQL("CREATE VIEW v_contacts AS SELECT r._id AS _id, r.display_name AS display_name, "
						+ "r.custom_ringtone AS custom_ringtone, r.starred AS starred, "
						+ "(SELECT MIN(p._id) FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
						+ Photo.CONTENT_ITEM_TYPE + "' AND p.data15 IS NOT NULL) AS photo_id, "
						+ "EXISTS (SELECT 1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '"
						+ Phone.CONTENT_ITEM_TYPE + "' AND n.data1 <> '') AS has_phone_number FROM raw_contacts r");
				db.execSQL("CREATE VIEW v_raw_contacts AS SELECT _id, _id AS contact_id, account_type, account_name, "
						+ "display_name, custom_ringtone, starred FROM raw_contacts");
				db.execSQL("CREATE VIEW v_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, "
						+ "d.raw_contact_id AS contact_id, d.mimetype AS mimetype, d.is_primary AS is_primary, "
						+ DATA_COLUMNS + ", c.display_name AS display_name, c.photo_id AS photo_id, "
						+ "c.custom_ringtone AS custom_ringtone, c.starred AS starred, "
						+ "c.has_phone_number AS has_phone_number FROM data d JOIN v_contacts c ON c._id = d.raw_contact_id");
				db.execSQL("CREATE VIEW v_phone_lookup AS SELECT d._id AS data_id, c._id AS _id, "
						+ "c.display_name AS display_name, c.photo_id AS photo_id, c.custom_ringtone AS custom_ringtone, "
						+ "c.starred AS starred, c.has_phone_number AS has_phone_number, d.data1 AS number, "
						+ "d.data2 AS type, d.data3 AS label FROM data d JOIN v_contacts c ON c._id = d.raw_contact_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (sMatcher.match(uri)) {
		case RAW_CONTACTS:
			return query("v_raw_contacts", projection, selection, selectionArgs, sortOrder);
		case RAW_CONTACTS_ID:
			return query("v_raw_contacts", projection, and(selection, "_id = " + ContentUris.parseId(uri)),
					selectionArgs, sortOrder);
		case DATA:
			return query("v_data", projection, selection, selectionArgs, sortOrder);
		case PHONES:
			return query("v_data", projection, and(selection, "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'"),
					selectionArgs, sortOrder);
		case CONTACTS:
			return query("v_contacts", projection, selection, selectionArgs, sortOrder);
		case CONTACTS_ID:
			return query("v_contacts", projection, and(selection, "_id = " + ContentUris.parseId(uri)),
					selectionArgs, sortOrder);
		case CONTACTS_PHOTO:
			return query("v_data", projection, and(selection, "contact_id = " + uri.getPathSegments().get(1)
					+ " AND mimetype = '" + Photo.CONTENT_ITEM_TYPE + "'"), selectionArgs, sortOrder);
		case PHONE_LOOKUP:
			return query("v_phone_lookup", projection, and(selection, matchingPhoneRows(uri.getLastPathSegment())),
					selectionArgs, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** The selection of the phone rows whose number equals aNumber once both are normalized. */
	private String matchingPhoneRows(String aNumber) {
		String lsWanted = PhoneNumberUtils.normalizeNumber(aNumber);
		List<String> loIds = new ArrayList<String>();
		Cursor c = mHelper.getReadableDatabase().query("data", new String[] { "_id", "data1" }, "mimetype = ?",
				new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, null);
		try {
			while (c.moveToNext()) {
				String lsNumber = c.getString(1);
				if (lsNumber != null && !lsWanted.isEmpty() && lsWanted.equals(PhoneNumberUtils.normalizeNumber(lsNumber)))
					loIds.add(String.valueOf(c.getLong(0)));
			}
		} finally {
			c.close();
		}
		return "data_id IN (" + TextUtils.join(",", loIds) + ")";
	}

	private Cursor query(String aTable, String[] aProjection, String aSelection, String[] aArgs, String aSortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(aTable);
		return qb.query(mHelper.getReadableDatabase(), aProjection, aSelection, aArgs, null, null, aSortOrder);
	}

	private static String and(String aSelection, String aCondition) {
		return TextUtils.isEmpty(aSelection) ? aCondition : "(" + aSelection + ") AND " + aCondition;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		switch (sMatcher.match(uri)) {
		case RAW_CONTACTS:
			return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
					db.insertOrThrow("raw_contacts", null, values));
		case DATA: {
			long id = db.insertOrThrow("data", null, values);
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
				String lsName = values.getAsString(StructuredName.DISPLAY_NAME);
				if (lsName == null) {
					lsName = (nonNull(values.getAsString(StructuredName.GIVEN_NAME)) + " "
							+ nonNull(values.getAsString(StructuredName.FAMILY_NAME))).trim();
				}
				ContentValues name = new ContentValues();
				name.put("display_name", lsName);
				db.update("raw_contacts", name, "_id = ?", new String[] { values.getAsString("raw_contact_id") });
			}
			return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String nonNull(String aValue) {
		return aValue == null ? "" : aValue;
	}

	/** contacts/#: deletes the contact, its raw contact and its data rows. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (sMatcher.match(uri) != CONTACTS_ID)
			throw new IllegalArgumentException("Unknown URI " + uri);
		String[] id = new String[] { String.valueOf(ContentUris.parseId(uri)) };
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.delete("data", "raw_contact_id = ?", id);
		return db.delete("raw_contacts", "_id = ?", id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update is not served: " + uri);
	}

	/** Closes the database; for tests, which own the provider they set up. */
	@Override
	public void shutdown() {
		mHelper.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
