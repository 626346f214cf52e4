package com.lanvino.common.controller.contact.local.data;

import android.database.DatabaseUtils;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

/**
 * One number of a contact (a phone number or a SIP address), and the Data selections that find
 * such rows.
 */
public class PhoneNumber {

	/** The kind of a number; each maps to the Data.MIMETYPE of its rows. */
	public enum EPhoneNumberType {
		ePhoneNumber(Phone.CONTENT_ITEM_TYPE),
		eSipAddress(SipAddress.CONTENT_ITEM_TYPE);

		private final String mMimeType;

		EPhoneNumberType(String aMimeType) {
			mMimeType = aMimeType;
		}

		/** The Data.MIMETYPE of this kind's rows. */
		public String getPhoneNumberType() {
			return mMimeType;
		}
	}

	private static final String PHONE_OR_SIP = "(" + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "' OR "
			+ Data.MIMETYPE + "='" + SipAddress.CONTENT_ITEM_TYPE + "')";

	private final EPhoneNumberType mNumberType;
	private final int mType;
	private final String mNumber;
	private final boolean mPrimary;
	private final String mLabel;

	public PhoneNumber(EPhoneNumberType aNumberType, int aiType, String aNumber, boolean abPrimary, String aLabel) {
		mNumberType = aNumberType;
		mType = aiType;
		mNumber = aNumber;
		mPrimary = abPrimary;
		mLabel = aLabel;
	}

	public EPhoneNumberType getNumberType() {
		return mNumberType;
	}

	/** The Phone.TYPE (TYPE_MOBILE, TYPE_CUSTOM...). */
	public int getType() {
		return mType;
	}

	public String getNumber() {
		return mNumber;
	}

	public boolean isPrimary() {
		return mPrimary;
	}

	/** The label of a TYPE_CUSTOM number, else null. */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * Phone and SIP rows whose display name or number contains aText. The caller has already
	 * doubled the single quotes of aText.
	 */
	public static String get_FIND_BY_TEXT(String aText) {
		return PHONE_OR_SIP + " AND (" + Contacts.DISPLAY_NAME + " LIKE '%" + aText + "%' OR " + Phone.NUMBER
				+ " LIKE '%" + aText + "%')";
	}

	/** Phone and SIP rows whose number is aNumber. */
	public static String get_FIND_BY_PHONE(String aNumber) {
		return PHONE_OR_SIP + " AND " + Phone.NUMBER + "=" + DatabaseUtils.sqlEscapeString(aNumber);
	}

	/** Phone rows that have a number. */
	public static String get_HAS_PHONE_CONDITION() {
		return Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "' AND " + Phone.NUMBER + " IS NOT NULL AND "
				+ Phone.NUMBER + "<>''";
	}
}
