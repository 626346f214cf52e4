package com.lanvino.common.controller.contact.local.data;

import android.database.DatabaseUtils;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

/** A contact's phone number or SIP address, and the Data selections of such rows. */
public class PhoneNumber {

	public enum EPhoneNumberType {
		ePhoneNumber(Phone.CONTENT_ITEM_TYPE),
		eSipAddress(SipAddress.CONTENT_ITEM_TYPE);

		private final String mMimeType;

		EPhoneNumberType(String aMimeType) {
			mMimeType = aMimeType;
		}

		public String getPhoneNumberType() {
			return mMimeType;
		}
	}

	private static final String PHONE_OR_SIP = Data.MIMETYPE + " IN ('" + Phone.CONTENT_ITEM_TYPE + "','"
			+ SipAddress.CONTENT_ITEM_TYPE + "')";

	private final int mType;
	private final String mNumber;

	/** Only the type and the number are read. */
	public PhoneNumber(EPhoneNumberType aNumberType, int aiType, String aNumber, boolean abPrimary, String aLabel) {
		mType = aiType;
		mNumber = aNumber;
	}

	/** Phone.TYPE_MOBILE, TYPE_CUSTOM... */
	public int getType() {
		return mType;
	}

	public String getNumber() {
		return mNumber;
	}

	/** Phone and SIP rows whose name or number contains aText (quotes already doubled). */
	public static String get_FIND_BY_TEXT(String aText) {
		return PHONE_OR_SIP + " AND (" + Contacts.DISPLAY_NAME + " LIKE '%" + aText + "%' OR " + Phone.NUMBER
				+ " LIKE '%" + aText + "%')";
	}

	public static String get_FIND_BY_PHONE(String aNumber) {
		return PHONE_OR_SIP + " AND " + Phone.NUMBER + "=" + DatabaseUtils.sqlEscapeString(aNumber);
	}

	public static String get_HAS_PHONE_CONDITION() {
		return Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "' AND " + Phone.NUMBER + "<>''";
	}
}
