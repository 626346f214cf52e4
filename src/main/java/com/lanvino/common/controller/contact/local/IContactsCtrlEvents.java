/*
 * Declares the contacts controller's operations. They cover reading contacts from a cursor into
 * ContactDataBase or ContactData; lookups by id, number, or number and name; ring tones; deleting
 * and adding contacts; a user's extension and domain; filtered cursors; a photo cache; and
 * collecting the contacts with phone numbers, with a count and a way to stop it.
 */
package com.lanvino.common.controller.contact.local;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

import java.util.List;
import java.util.Map;

/** Actions of the contacts controller. */
public interface IContactsCtrlEvents {
	void setContactsCursor(Cursor aCursor);
	void notifyOnContactsChange();
	ContactDataBase getBaseContactById(int aiID);
	ContactDataBase getBaseContactDataFromCursor(Cursor aCursor);
	ContactData getSimpleContactDataFromCursor(Cursor aCursor);
	ContactData getSimpleContactDataFromCursor(Cursor aCursor, ContactData aData);
	ContactData getContactById(int aiID);
	String getContactNameById(int aiID);
	String getRingTone(int aiID);
	String getRingTone(String aCallerName);
	int getContactID(String aNumber);
	ContactDataBase getBaseContactDataForNumber(String aNumber);
	ContactData getContactByNumber(String aNumber);
	boolean isOnlyNumericSip(String aPhone);
	boolean deleteContactById(int aId);
	String getExtensionAndDomainForUser(int aiContactId);
	Cursor getCursorBriaContacts(String aFilterText);
	Cursor getCursorForAddToExistingContact(String aFilterText);
	int getNumberOfContactsByPhoneNumber(String aNumber);
	ContactData getContactByNumberAndName(String aNumber, String aName);
	ContactDataBase getBaseContactByNumberAndName(String aNumber, String aName);
	Bitmap getBitmapFromCachedMap(int aContactID);
	/**
	 * A CachedMap keyed by contact id: once it is full, each new photo drops the least recently
	 * used one.
	 */
	CachedMap<Integer, Bitmap> getCachedMapContacts();
	int addContact(String aName, String aExtension, String aMobile);
	Map<Integer, List<PhoneNumber>> getCollectedContactsWithPhone();
	void collectContactsWithPhone();
	void stopCollectingContactsThread();
	int getContactsWithPhoneCount();
}
