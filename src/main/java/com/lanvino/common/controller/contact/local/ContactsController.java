/*
 * Reads and writes the device's contacts through the Android contacts provider and combines them
 * with a separate softphone database, ContactsDB, which stores extensions and softphone ids per
 * contact. Lookups turn a number or SIP-style address into a contact id. The id is then expanded
 * into ContactDataBase or ContactData objects by further queries on the Data table. The list
 * screen gets a filtered, name-sorted cursor that is cached together with its filter text, and
 * notifyOnContactsChange rebuilds it and notifies observers. Contact photos are decoded into a
 * bitmap cache that falls back to a shared default avatar. A background thread can gather every
 * contact's phone numbers into a concurrent map and reports its status to observers on the main
 * thread.
 */
package com.lanvino.common.controller.contact.local;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Contacts.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.contact.local.data.PhoneNumber.EPhoneNumberType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the controller and its own events interface, so getEvents hands out this
 * instance.
 */
public class ContactsController extends RCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> implements IContactsCtrlEvents {
	private final static String LOG_TAG = "ContactsController";

	/**
	 * Cached list cursor returned by the filtered list query; it is reused only while it is open,
	 * has at least one row and was built for the same filter text.
	 */
	private Cursor mContactsCursor;
	/**
	 * Filter text that mContactsCursor was built for; it is never null, because a null filter is
	 * stored as "".
	 */
	private String mFilterText;
	private Context mContext;
	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Used only to look up the primary account, whose domain is stored together with a new
	 * extension.
	 */
	private IAccountsCtrlActions mAccountsCtrl;
    
    // Cache of contact photos keyed by contact id
	private CachedMap<Integer, Bitmap> mCachedMapOfContactPhotos;

	/**
	 * Static, so every instance shares it; each construction in the tablet app reloads it from the
	 * resource.
	 */
	private static Bitmap mDefaultAvatar;

	// Thread to collect all contacts that have phone numbers
	// collectContactsWithPhone executed in a separate thread.
	private Thread mCommFindCollectContactsThread;
	/**
	 * Filled by the background collector with contact id mapped to that contact's phone numbers;
	 * it is a ConcurrentHashMap because the collector thread writes while the main thread may read
	 * its size.
	 */
	private Map<Integer, List<PhoneNumber>> mContactsWithPhone;
	/**
	 * Kept only for the duration of fillCacheMapForFirstNContacts, which closes it in its finally
	 * block.
	 */
	private Cursor mCursorForPhoto;
	// Google account name used for new contacts, if set
	private String mAccName = null;

	/**
	 * Takes the context and the settings and accounts event interfaces from the parent controller.
	 * Only in the tablet app does it load the default avatar and prefill the photo cache, which
	 * runs provider queries on the calling thread.
	 */
	public ContactsController(IController aController) {
		mContext = aController.getContext();
		mSettingsCtrl = aController.getSettingsCtrl().getEvents();
		mAccountsCtrl = aController.getAccountsCtrl().getEvents();
		mContactsCursor = null;
		mFilterText = "";

		if (Utils.isTabletApp()) {
			mDefaultAvatar = Utils.getResourceBitmapDrawable("contact_default_picture").getBitmap();
			fillCacheMapForFirstNContacts();
		}
	}

	@Override
	public IContactsCtrlEvents getEvents() {
		return this;
	}

	/**
	 * Replaces the cached list cursor without closing the previous one; ownership of the old
	 * cursor stays with the caller.
	 */
	@Override
	public void setContactsCursor(Cursor aCursor) {
		mContactsCursor = aCursor;
	}

	/**
	 * Each call builds a new cache, which replaces any cache filled earlier.
	 */
	public void fillCacheMapForFirstNContacts() {
		// Pre-load photos of the first contacts into the cache,
		// using the default avatar for contacts without a photo
		mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(100);

		// Uses an empty filter text, so this query matches the same rows the contact list shows
		// with no filter.
		String lsWhereCondition = PhoneNumber.get_FIND_BY_TEXT("");
		String[] loColumns = new String[] { Data.CONTACT_ID, Data.RAW_CONTACT_ID, BaseColumns._ID, Contacts.DISPLAY_NAME };

		try {
			// Appending " LIMIT 100" to the sort order argument caps the Data rows at 100,
			// matching the size given to the cache. A contact with several matching rows takes
			// several of those slots, so fewer than 100 distinct contacts can be cached.
			mCursorForPhoto = mContext.getContentResolver().query(Data.CONTENT_URI, loColumns, lsWhereCondition, null, Contacts.DISPLAY_NAME + " LIMIT 100");
	
			if (mCursorForPhoto.getCount() == 0) {
				Log.w(LOG_TAG, "No any raw contact found that matches the criterion.");
				if(mCursorForPhoto != null)
				mCursorForPhoto.close();
			}
	
			int liContactId;
	
			// moveToNext already positions the cursor on a row, so the position check inside never
			// fires after the first step. Exceptions such as a null cursor end in the catch block
			// and are only logged.
			while (mCursorForPhoto.moveToNext()) {
	
				if (mCursorForPhoto != null && mCursorForPhoto.getCount() > 0) {
					// Make sure the mCursorForPhoto is always at the beginning
					if (mCursorForPhoto.getPosition() == -1)
						mCursorForPhoto.moveToFirst();
	
					// Data rows carry CONTACT_ID; the _ID fallback is there for cursors shaped
					// like the Contacts table.
					int liContactIdColumn = mCursorForPhoto.getColumnIndex(Data.CONTACT_ID);
	
					if (liContactIdColumn >= 0)
						liContactId = mCursorForPhoto.getInt(liContactIdColumn);
					else
						liContactId = mCursorForPhoto.getInt(mCursorForPhoto.getColumnIndex(BaseColumns._ID));
	
					// A missing photo gives a null stream, and the contact is then cached with the
					// shared default avatar.
					InputStream is = openPhoto(liContactId);
	
					Bitmap bitmap;
					if (is != null) {
						bitmap = BitmapFactory.decodeStream(is);
					} else {
						bitmap = mDefaultAvatar;
					}
	
					// A repeated contact id, from several Data rows of one contact, overwrites the
					// same key with an equal result.
					mCachedMapOfContactPhotos.put(liContactId, bitmap);
	
				} else {
					Log.d(LOG_TAG, "mCursorForPhoto is NULL or Empty");
				}
			}
		}catch (Exception e) {
			Log.e(LOG_TAG, "fillCacheMapForFirstNContacts(): " + e);
		}finally {
			if (mCursorForPhoto != null) {
				mCursorForPhoto.close();
			}
		}
	}
	
	@Override
	public void shutDown() throws Throwable {
	}

	/**
	 * Dropping the cached cursor forces getCursor... to requery with the last filter before
	 * observers are told the list changed.
	 */
	@Override
	public void notifyOnContactsChange() {
		mContactsCursor = null;
		getCursorBriaContacts(mFilterText);
		fireOnContactListChanged();
	}
	
	/**
	 * Reads the first Data row of the contact. It returns null for a negative id, when no row
	 * exists, or when the query yields no cursor.
	 */
	@Override
	public ContactDataBase getBaseContactById(int aiID){
		ContactDataBase loContactData = null;
		Cursor lCursor = getContactCursorByID(aiID);
		
		try {
			if (lCursor != null) {
				if (lCursor.moveToFirst())
					loContactData = getBaseContactDataFromCursor(lCursor);
			}
			
		}finally{
			if(lCursor != null)
				lCursor.close();
		}
		
		return loContactData;
	}
	
	@Override
	public ContactDataBase getBaseContactDataFromCursor(Cursor aCursor) {
		ContactDataBase loContactData = null;
		if (aCursor != null && aCursor.getCount() > 0) {
			// Make sure the cursor is always at the beginning
			if (aCursor.getPosition() == -1)
				aCursor.moveToFirst();

			int liContactId;
			int liRawContactId = -1;
			int liContactIdColumn = aCursor.getColumnIndex(Data.CONTACT_ID);
			if (liContactIdColumn >= 0) {
				liContactId = aCursor.getInt(liContactIdColumn);
				liRawContactId = aCursor.getInt(aCursor.getColumnIndex(Data.RAW_CONTACT_ID));
			} else
				liContactId = aCursor.getInt(aCursor.getColumnIndex(BaseColumns._ID));

			loContactData = new ContactDataBase();
			loContactData.setId(liContactId);
			loContactData.setRawContactId(liRawContactId);
			String lsDisplayName = aCursor.getString(aCursor.getColumnIndex(Contacts.DISPLAY_NAME));
			loContactData.setDisplayName(lsDisplayName);

			// hasPhoto is touched only when the PHOTO_ID column is in the projection; otherwise it
			// keeps the default of ContactDataBase.
			int liPhotoIdColumn = aCursor.getColumnIndex(Contacts.PHOTO_ID);
			if (liPhotoIdColumn >= 0)
				loContactData.setHasPhoto(aCursor.getString(aCursor.getColumnIndex(Contacts.PHOTO_ID)) != null);
		} else {
			Log.d(LOG_TAG, "Sent cursor is NULL or Empty");
		}
		return loContactData;
	}

	@Override
	public ContactData getSimpleContactDataFromCursor(Cursor aCursor) {
		return getSimpleContactDataFromBaseContactData(aCursor, null);
	}

	@Override
	public ContactData getSimpleContactDataFromCursor(Cursor aCursor, ContactData data) {
		return getSimpleContactDataFromBaseContactData(aCursor, data);
	}

	@Override
	public ContactData getContactById(int aiID) {
		ContactDataBase loContactDataBase = getBaseContactById(aiID);

		return getContactDataFromBaseContactData(loContactDataBase);
	}

	/**
	 * Returns "" rather than null when the contact has no row; a null display name in the row is
	 * passed through.
	 */
	@Override
	public String getContactNameById(int aiID) {
		String lsContactName = "";
		Cursor lCursor = getContactCursorByID(aiID);
		try {
			if (lCursor != null) {
				if (lCursor.moveToFirst())
					lsContactName = lCursor.getString(lCursor.getColumnIndex(Contacts.DISPLAY_NAME));
			}
		}finally{
			if(lCursor != null)
				lCursor.close();
		}
		
		return lsContactName;

	}

	@Override
	public String getRingTone(int aiID) {
		String lsRingTone = null;
		// -1 is the "not found" value from getContactID, so the String overload lands here when
		// the caller is unknown.
		if (aiID < 0) {
			Log.e(LOG_TAG, "getRingTone: Invalid value of contact id " + aiID);
		} else {
			Uri lContactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, aiID);
			String[] loColumns = new String[] { Contacts.CUSTOM_RINGTONE };
			Cursor ringToneCursor = null;
			try {
				ringToneCursor = mContext.getContentResolver().query(lContactUri, loColumns, null, null, null);
				if (ringToneCursor != null && ringToneCursor.moveToFirst()) {
					lsRingTone = ringToneCursor.getString(ringToneCursor.getColumnIndex(Contacts.CUSTOM_RINGTONE));
				}
			} catch (Exception e) {
				if (ringToneCursor == null)
					return lsRingTone;
			} finally {
				if (ringToneCursor != null) {
					ringToneCursor.close();
				}
			}
		}

		return lsRingTone;

	}

	@Override
	public String getRingTone(String callerName) {
		int userId = getContactID(callerName);
		return getRingTone(userId);
	}

	@Override
	synchronized public int getContactID(String aNumber) {
		String lsNumber = aNumber;
		String lsNumberWithoutDomain = aNumber;

		boolean showUriDomain = mSettingsCtrl.getBool(ESetting.ShowUriDomain);

		if (aNumber != null) {
			// The check is > 0, not >= 0, so an address starting with "@" keeps its full text.
			int liRemoveFrom = aNumber.indexOf("@");
			if (liRemoveFrom > 0) {
				lsNumberWithoutDomain = aNumber.substring(0, liRemoveFrom);
			}
		}

		// When the domain is shown, the full address is what the softphone table and the Data
		// query must match.
		if (!showUriDomain) {
			lsNumber = lsNumberWithoutDomain;
		}
		
		Log.d(LOG_TAG, "getContactID " + lsNumber);
		int liContactID = -1;

		// A null, empty or blank input skips every lookup and returns -1.
		if (null != lsNumber && lsNumber.trim().length() > 0) {
			
			lsNumber = lsNumber.trim();
			
			//Look in the Softphones database
			ContactsDB loContactsDB = new ContactsDB(mContext);
			// The ContactsDB instance is opened and closed per call. The whole method is
			// synchronized, which keeps concurrent lookups from overlapping on it.
			liContactID = loContactsDB.getUserIdForSoftphone(lsNumber);
			loContactsDB.close();
			
			if(-1 == liContactID){
				//Look up the number in the device contacts
				Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(lsNumberWithoutDomain));
				ContentResolver cr = mContext.getContentResolver();
				String[] loColumns = new String[] { PhoneLookup._ID };
				Cursor rslt = null;
				try {
					rslt = cr.query(uri, loColumns, null, null, null);
					if (rslt != null && rslt.moveToFirst()) {
						liContactID = rslt.getInt(rslt.getColumnIndex(PhoneLookup._ID));
					}
				}catch (Exception e) {
					// skip..
				}finally{
					if(rslt != null)
						rslt.close();
				}
			}
			
			if(-1 == liContactID){
				//Look in the phones
				Cursor loCursor = getDataCursorByPhoneNumber(mContext, lsNumber);
				if(null != loCursor){
					try {
						if(loCursor.moveToFirst())
							liContactID = loCursor.getInt(loCursor.getColumnIndex(Data.CONTACT_ID));
					}finally{
						if(loCursor != null)
							loCursor.close();
					}
				}
			}
		}
		

		return liContactID;
	}

	@Override
	public ContactDataBase getBaseContactDataForNumber(String aNumber) {
		int liContactId = getContactID(aNumber);

		return getBaseContactById(liContactId);
	}

	@Override
	public ContactData getContactByNumber(String aNumber) {
		int liContactId = getContactID(aNumber);

		return getContactById(liContactId);
	}
	
	@Override
	public boolean isOnlyNumericSip(String phone) {
		boolean result = false;
		String tmp = Validator.getAcceptablePhoneNumber(phone);
		
		// an empty or blank phone is never numeric
		if (phone.trim().length() > 0 && tmp.equalsIgnoreCase(phone)) { 
			result = true;
		}

		return result;
	}

	
	@Override
	public boolean deleteContactById(int aId) {
		Log.d(LOG_TAG, "deleteContactById(" + aId + ")");
		ContentResolver cr = mContext.getContentResolver();
		Uri personUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, aId);

		boolean success = true;
		try {
			int deletedCount = cr.delete(personUri, null, null);
			// The provider reports a count of 0 for an id that does not exist, which makes the
			// result false even though cleanup still runs.
			success &= deletedCount > 0;
			ContactsDB loContactsDB = new ContactsDB(mContext);
			loContactsDB.deleteAllSoftphonesForUser(aId);
			loContactsDB.deleteExtension(aId);
			loContactsDB.close();

			// Rebuilds the cached list cursor and fires onContactListChanged, so observers see the
			// removal.
			notifyOnContactsChange();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unable to delete contact, id = " + aId, e);
			success = false;
		}
		return success;
	}

	@Override
	public String getExtensionAndDomainForUser(int aiContactId) {
    	ContactsDB loContactsDB = new ContactsDB(Utils.getContext());
    	String uri = loContactsDB.getExtensionWithDomainForUser(aiContactId);
		try {
			loContactsDB.close();
		} catch(Exception e) {
			Log.e(LOG_TAG, "DB close failed " + e);
		}
		return uri;
	}	
	
	@Override
	public Cursor getCursorBriaContacts(String filterText) {
		
		// A closed or empty cached cursor is discarded, so an empty result is always queried again
		// on the next call instead of being reused.
		if (null != mContactsCursor && (mContactsCursor.isClosed() || mContactsCursor.getCount() < 1)) {
			mContactsCursor = null;
		}
		// A null filter always forces a requery, with "" stored, even when the cached cursor was
		// built for "".
		if (null == filterText || !mFilterText.equals(filterText) || mContactsCursor == null) {
			if (null == filterText)
				mFilterText = "";
			else
				mFilterText = filterText;

			// On API 14 and above the two-step contact-id query is used; older releases query the
			// Data table directly.
			if (Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
				mContactsCursor = getCursorBriaContacts_v14_plus(mFilterText);
			} else {
				mContactsCursor = getCursorBriaContacts_v14_minus(mFilterText);
			}
		}
		return mContactsCursor;
	}
	
	@Override
	public Cursor getCursorForAddToExistingContact (String filterText) {
		Cursor cur;
		if (null == filterText)
			filterText = "";

		if (Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
			cur = getCursorBriaContacts_v14_plus(filterText);
		} else {
			
			cur = getCursorBriaContacts_v14_minus(filterText);
		}
		return cur;
	}
	
	/**
	 * Reads an id column from the current row, trying PhoneLookup._ID first, then Data._ID on API
	 * 14+ or Data.CONTACT_ID below that. It returns -1 when no such column exists, and callers
	 * skip rows that give -1.
	 */
	private int getIntFromCursorColumn(Cursor cur) {
		int columnIndex = -1;
		int id = columnIndex;
		columnIndex = cur.getColumnIndex(PhoneLookup._ID);
		if (columnIndex == -1) {
			if (Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
				columnIndex = cur.getColumnIndex(Data._ID);
			else
				columnIndex = cur.getColumnIndex(Data.CONTACT_ID);
		}
		if (columnIndex != -1)
			id = cur.getInt(columnIndex);
		return id;
	}
	
	//Return the number of contacts in address book with a specific number
	@Override
	public int getNumberOfContactsByPhoneNumber(String number) {
		int retval = 0;
		boolean found = false;
		List<Integer> ids = new ArrayList<Integer>();
		Cursor cur = getCursorByNumber(number);
		
		if(cur != null) {
			if (cur.moveToFirst()) {
				int newId = getIntFromCursorColumn(cur);
				if(newId != -1) {
					retval++;
					ids.add(newId);
				}
				// isLast drives the loop, so the first row is handled separately above and each
				// later row is checked against the ids already seen.
				while (!cur.isLast()) {
					cur.moveToNext();
					newId = getIntFromCursorColumn(cur);
					if(newId != -1) {
						for(int i : ids) {
							if(i == newId) {
								found = true;
								break;
							}
						}						
						if(!found) {
							retval++;
							ids.add(newId);
						}						
					}
					found = false;
				}
				cur.close();
			}
			else {
				cur.close();
			}
		}
		return retval;
	}

	/**
	 * Returns the id of the last row whose display name equals name exactly, case included, or -1
	 * when none does. When the number lookup has no rows at all it falls back to getContactID,
	 * which ignores the name.
	 */
	private int getContactIDByNameAndNumber(String number, String name) {
		int id = -1;
		Cursor cur = getCursorByNumber(number);
		if (cur == null) {
			return -1;
		} else if (cur.moveToFirst()) {
			int index = cur.getColumnIndex(Contacts.DISPLAY_NAME);
			if (name.equals(cur.getString(index))) {
				id = cur.getInt(cur.getColumnIndex(PhoneLookup._ID));
			}
			while (!cur.isLast()) {
				cur.moveToNext();
				index = cur.getColumnIndex(Contacts.DISPLAY_NAME);
				if (name.equals(cur.getString(index))) {
					id = cur.getInt(cur.getColumnIndex(PhoneLookup._ID));
				}
			}
			cur.close();
		} else {
			cur.close();
			id = getContactID(number);
		}
		return id;
	}
	
	//Returns ContactData if all name and number match
	@Override	
	public ContactData getContactByNumberAndName(String number, String name) {
		ContactData retval = null;

		int id = getContactIDByNameAndNumber(number, name);
		if (id != -1)
			retval = getContactById(id);

		return retval;
	}
	
	//Returns ContactDataBase if all name and number match
	@Override
	public ContactDataBase getBaseContactByNumberAndName(String number, String name) {
		ContactDataBase loContactData = null;

		int liContactId = getContactIDByNameAndNumber(number, name);
		
		if (liContactId != -1) {
			Cursor lCursor = getContactCursorByID(liContactId);
			
			try {
				if (lCursor != null) {
					if (lCursor.moveToFirst())
						loContactData = getBaseContactDataFromCursor(lCursor);
				}
				
			}finally{
				if(lCursor != null)
					lCursor.close();
			}

		}
		return loContactData;
	}
	
	/**
	 * Takes a URI whose rows expose CONTACT_ID, such as a raw contact URI, and returns the
	 * CONTACT_ID of the first row, or -1 when there is none.
	 */
	public static int getContactIdFromRawContactId(Uri aUri){
		int liReturnValue = -1;
		
		Cursor loCursor = Utils.getContext().getContentResolver().query(aUri, new String[]{Data.CONTACT_ID}, null,null,null);
		try{
			
			if( loCursor.moveToFirst() ){
				
				int liIndex = loCursor.getColumnIndex(Data.CONTACT_ID);
				liReturnValue = loCursor.getInt(liIndex);
			}
		} finally  {
			if(loCursor != null)
				loCursor.close();
		}
		
		return liReturnValue;
	}
	
	/**
	 * A contact can combine several raw contacts; only the _ID of the first row returned is given
	 * back, or -1 when there is none.
	 */
	public static int getRawContactIdFromContactId(int aContactId){
		int liReturnValue = -1;
		
		Cursor loCursor = Utils.getContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, 
																		new String[]{BaseColumns._ID},
																		ContactsContract.RawContacts.CONTACT_ID + " = ? ",
																		new String[]{String.valueOf(aContactId)},
																		null);
		try{
			
			if( loCursor.moveToFirst() ){
				
				int liIndex = loCursor.getColumnIndex(BaseColumns._ID);
				liReturnValue = loCursor.getInt(liIndex);
			}
		} finally {
			if(loCursor != null)
				loCursor.close();
		}
		
		return liReturnValue;
	}
	
	/**
	 * Decodes the blob in the contact's Photo directory. It returns null when there is no row or
	 * the data cannot be decoded.
	 */
	public static Bitmap loadPictureForContactId(int aContactId){
		Bitmap loReturnValue = null;
		
		// get photo uri
		Uri loBitmapUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, aContactId), Contacts.Photo.CONTENT_DIRECTORY);
		Cursor loImageCursor = Utils.getContext().getContentResolver().query(loBitmapUri, new String[] {Photo.PHOTO}, null, null, null);
		if(loImageCursor != null) {
			try{
				if (loImageCursor.moveToFirst()) {
					int liPhotoColumn = loImageCursor.getColumnIndex(Photo.PHOTO);
					byte[] loImageData = loImageCursor.getBlob(liPhotoColumn);
					loReturnValue = BitmapFactory.decodeByteArray(loImageData, 0, loImageData.length);
				}
			}finally{
				if(loImageCursor != null)
					loImageCursor.close();
			}
		}
		return loReturnValue;
	}
	
    /**
     * Wraps the contact's photo bytes in an in-memory stream, so nothing stays open after the
     * cursor is closed. It returns null when there is no photo row or the blob is null.
     */
    public InputStream openPhoto(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, Photo.CONTENT_DIRECTORY);
        ByteArrayInputStream stream = null;
        Cursor cursor = mContext.getContentResolver().query(photoUri,
             new String[] {Photo.PHOTO}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        stream = new ByteArrayInputStream(data);
                    }
                }
            }
            finally {
                cursor.close();
            }
        }
        return stream;
    }
		
    @Override
    public Bitmap getBitmapFromCachedMap(int aContactID) {
    	Bitmap lBitmap;
    	if(mCachedMapOfContactPhotos.get(aContactID) != null) {
    		lBitmap = mCachedMapOfContactPhotos.get(aContactID);
    	} else {
    		InputStream is = openPhoto(aContactID);
    		if (is != null) {
    			lBitmap = BitmapFactory.decodeStream(is);
    			mCachedMapOfContactPhotos.put(aContactID, lBitmap);	
    		} else {
    			lBitmap = mDefaultAvatar;
    		}
    	}
    	return lBitmap;
    }

    @Override
    public CachedMap<Integer, Bitmap> getCachedMapContacts() {
    	return mCachedMapOfContactPhotos;
    }
    
    /**
     * Returns Data rows sorted by RAW_CONTACT_ID, so the numbers of one raw contact are adjacent.
     * The caller owns and must close the cursor.
     */
    public Cursor getCursorPhoneNumbers() {
    	String lsWhereCondition = PhoneNumber.get_HAS_PHONE_CONDITION();
    	return mContext.getContentResolver()
    			.query(Data.CONTENT_URI,
    					new String[] { Data._ID, Data.RAW_CONTACT_ID, Phone.NUMBER, Phone.TYPE },
    					lsWhereCondition, null, Data.RAW_CONTACT_ID);
    }
		
	/**
	 * Fills aContactData, or a new ContactData when it is null, with id, raw id, display name and
	 * photo flag from the cursor, then with given and family name. Unlike
	 * getBaseContactDataFromCursor, a cursor without a PHOTO_ID column marks the contact as having
	 * a photo.
	 */
	private ContactData getSimpleContactDataFromBaseContactData(Cursor aCursor, ContactData aContactData) {
		ContactData loContact = aContactData;
		if (loContact == null)
			loContact = new ContactData();

		if (aCursor != null && aCursor.getCount() > 0) {
			// Make sure the cursor is always at the beginning
			if (aCursor.getPosition() == -1)
				aCursor.moveToFirst();

			int liContactId;
			int liRawContactId = -1;
			int liContactIdColumn = aCursor.getColumnIndex(Data.CONTACT_ID);
			if (liContactIdColumn >= 0) {
				liContactId = aCursor.getInt(liContactIdColumn);
				liRawContactId = aCursor.getInt(aCursor.getColumnIndex(Data.RAW_CONTACT_ID));
			} else
				liContactId = aCursor.getInt(aCursor.getColumnIndex(BaseColumns._ID));

			loContact.setId(liContactId);
			loContact.setRawContactId(liRawContactId);
			loContact.setDisplayName(aCursor.getString(aCursor.getColumnIndex(Contacts.DISPLAY_NAME)));

			int liPhotoIdColumn = aCursor.getColumnIndex(Contacts.PHOTO_ID);
			if (liPhotoIdColumn >= 0)
				loContact.setHasPhoto(!(aCursor.getString(aCursor.getColumnIndex(Contacts.PHOTO_ID)) == null));
			else
				loContact.setHasPhoto(true);
		} else {
			Log.d(LOG_TAG, "Sent cursor is NULL or Empty");
		}

		// This test always passes, so the name lookup runs even when the cursor was null or empty,
		// using whatever id the object already holds.
		if (loContact != null) {
			int liContactId = loContact.getId();

			// Names are reset to "" first, so a contact without a StructuredName row, or a failed
			// lookup, never keeps names from an earlier use of a reused object.
			loContact.setFirstName("");
			loContact.setLastName("");
			
			Cursor loCursor = null;
			try {
				loCursor = getStNameCursorByContactID(liContactId);
				if (loCursor != null && loCursor.moveToFirst()) {
					String lsFirstName = loCursor.getString(loCursor.getColumnIndex(StructuredName.GIVEN_NAME));
					loContact.setFirstName(lsFirstName);
	
					String lsLastName = loCursor.getString(loCursor.getColumnIndex(StructuredName.FAMILY_NAME));
					loContact.setLastName(lsLastName);
				}
			} catch (Exception e) {
				return loContact;// Swallow
			} finally {
				if (loCursor != null) {
					loCursor.close();
				}
			}

		}
		return loContact;
	}
	
	/**
	 * Expands base data into full ContactData by separate queries for phones, SIP address,
	 * structured name, company and email. A null base gives null.
	 */
	private ContactData getContactDataFromBaseContactData(ContactDataBase aContactDataBase) {
		ContactData loContact = null;
		if (aContactDataBase != null) {
			int liContactId = aContactDataBase.getId();

			loContact = new ContactData(aContactDataBase);

			// The phones are written into the list owned by loContact. A null return means only
			// that the phone query produced no cursor.
			if (getPhoneNumbersForContactID(liContactId, loContact.getPhones()) == null) {
				Log.w(LOG_TAG, "No phones found for contact ID " + liContactId);
			}

			Cursor loCursor = null;
			try {
				loCursor = getSipAddressCursorByContactID(liContactId);
				if (null != loCursor) {
					// Only the first SIP address row is used, and an empty value leaves the SIP
					// address unset.
					int ADDR_IDX = loCursor.getColumnIndex(Phone.NUMBER);
					if (loCursor.moveToFirst()) {
						String address = loCursor.getString(ADDR_IDX);
						if (!TextUtils.isEmpty(address)) {
							loContact.setSipAddress(address);
						}
					}
				}
			} finally {
				if (loCursor != null) {
					loCursor.close();
				}
			}

			loCursor = null;
			try {
				loCursor = getStNameCursorByContactID(liContactId);
				if (loCursor != null && loCursor.moveToFirst()) {
					String lsFirstName = loCursor.getString(loCursor.getColumnIndex(StructuredName.GIVEN_NAME));
					loContact.setFirstName(lsFirstName);

					String lsLastName = loCursor.getString(loCursor.getColumnIndex(StructuredName.FAMILY_NAME));
					loContact.setLastName(lsLastName);
				}

				// Company and email come back as "" when the contact has none, so these setters
				// never receive a missing value from a failed query.
				String lsCompany = getOrganizationForContactId(liContactId);
				loContact.setCompany(lsCompany);

				String lsEmail = getEmailForContactId(liContactId);
				loContact.setEmail(lsEmail);

			} finally {
				if (loCursor != null) {
					loCursor.close();
				}
			}
		} else {
			Log.d(LOG_TAG, "ContactDataBase IS NULL!");
		}

		return loContact;
	}

	/**
	 * Appending "" to the Data URI gives the same Data table URI. Any query exception is swallowed
	 * and reported as a null cursor that callers must handle.
	 */
	private Cursor getDataCursorByPhoneNumber(Context aContext, String aNumber) {

		String lsWhereCondition = PhoneNumber.get_FIND_BY_PHONE(aNumber);
		Uri lUri = Uri.withAppendedPath(Data.CONTENT_URI, "");
		String[] loColumns = new String[] { Data.CONTACT_ID };
		Cursor lCursor = null;
		try {
			lCursor = aContext.getContentResolver().query(lUri, loColumns,
					lsWhereCondition, null, null);
		} catch (Exception e) {
			// skip, a null cursor is returned
		}

		if (lCursor == null) {
			Log.d(LOG_TAG, "getDataCursorByPhoneNumber, Cursor is null");
		}

		return lCursor;
	}

	/**
	 * Tries a narrow projection first. If that query throws, it retries with a null projection,
	 * which returns every column. A negative id returns null without any query.
	 */
	private synchronized Cursor getContactCursorByID(long aiContactID) {
		Cursor loCursor = null;

		if (aiContactID >= 0) {

			String lsWhere = String.format("%s = ?", Data.CONTACT_ID);
			String[] lsParams = { String.valueOf(aiContactID) };
			String[] loColumns = new String[] { Data.CONTACT_ID, Data.RAW_CONTACT_ID,
					BaseColumns._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID };
			Cursor cur = null;
			try {
				loCursor = mContext.getContentResolver().query(Data.CONTENT_URI, loColumns, lsWhere, lsParams, null);
			} catch (Exception e) {
				if (cur != null)
					cur.close();
				loCursor = null;
			}
			if (null == loCursor) {
				loCursor = mContext.getContentResolver().query(Data.CONTENT_URI, null, lsWhere, lsParams, null);
			}
		}

		return loCursor;
	}

	/**
	 * Returns the contact's phone rows ordered by _ID, so numbers come back in insertion order. It
	 * returns null for a negative id or a failed query.
	 */
	private Cursor getPhoneCursorByContactID(long aiContactID) {
		Cursor loCursor = null;

		if (aiContactID >= 0) {

			String[] loColumns = new String[] { Phone.TYPE, Phone.NUMBER, Phone.LABEL };
			try {
				loCursor = mContext.getContentResolver().query(Phone.CONTENT_URI, loColumns, Phone.CONTACT_ID + "=" + aiContactID, null,
						BaseColumns._ID);
			} catch (Exception e) {
				// DO nothing here, return null for the loCursor in that case.
			}
		}
		return loCursor;
	}

	/**
	 * Limits the query to StructuredName rows, so GIVEN_NAME and FAMILY_NAME are not read from
	 * other kinds of Data rows that share those columns.
	 */
	private Cursor getStNameCursorByContactID(long aiContactID) {
		Cursor loCursor = null;

		if (aiContactID >= 0) {

			StringBuilder selectionBuilder = new StringBuilder();
			selectionBuilder.append(StructuredName.CONTACT_ID + "=" + aiContactID + " AND " + Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'");
			String[] loColumns = new String[] { StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME };
			try {
				loCursor = mContext.getContentResolver().query(Data.CONTENT_URI, loColumns, selectionBuilder.toString(), null, BaseColumns._ID);
			} catch (Exception e) {
				// DO nothing here, return null for the loCursor in that case.
			}
		}
		return loCursor;
	}

	
	/**
	 * Returns the company of the first Organization row, or "" when there is none or the query
	 * fails.
	 */
	private String getOrganizationForContactId(long aiContactId){
		String lsReturnValue = "";
		String lsWhere = String.format("(%s = ?) and (%s = ?)", Data.CONTACT_ID, Data.MIMETYPE);
		String[] loParams = new String[] { String.valueOf(aiContactId), Organization.CONTENT_ITEM_TYPE };
		String[] loColumns = new String[] { Organization.COMPANY };
		
		Cursor loCursor = null;
		
		try {
			loCursor = mContext.getContentResolver().query(Data.CONTENT_URI, loColumns, lsWhere, loParams, null);
	
			if(loCursor != null && loCursor.moveToFirst()){
				lsReturnValue = loCursor.getString(loCursor.getColumnIndex(Organization.COMPANY));
			}
	
		}catch (Exception e) {
			// do nothing
		}  finally {
			if (loCursor != null){
				loCursor.close();
			}
		}
		return lsReturnValue;
	}

	/**
	 * Returns the first Email row's address, or "" when there is none or the query fails.
	 */
	private String getEmailForContactId(long aiContactId){
		String lsReturnValue = "";
		
		String lsWhere = String.format("(%s = ?) and (%s = ?)", Data.CONTACT_ID, Data.MIMETYPE);
		String[] loParams = new String[] { String.valueOf(aiContactId), Email.CONTENT_ITEM_TYPE };
		String[] loColumns = new String[] { Email.ADDRESS };
		
		Cursor loCursor = null;
		
		try {
			// Data2 is the email type column, so rows are ordered by type and the row with the
			// lowest type value is chosen.
			loCursor = mContext.getContentResolver().query(Data.CONTENT_URI, loColumns, lsWhere, loParams, Data.DATA2);
	
			if(loCursor != null && loCursor.moveToFirst()){
				lsReturnValue = loCursor.getString(loCursor.getColumnIndex(Email.ADDRESS));
			}
	
		}catch (Exception e) {
			// do nothing
		}  finally {
			if (loCursor != null){
				loCursor.close();
			}
		}
		return lsReturnValue;
	}
		
	/**
	 * Returns null below Gingerbread, so contacts there never get a SIP address. The MIME type is
	 * passed as a bound argument taken from eSipAddress.
	 */
	private Cursor getSipAddressCursorByContactID(long aiContactID) {

		Cursor loCursor = null;
		if (aiContactID >= 0) {
			if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
				StringBuilder selectionBuilder = new StringBuilder();
				selectionBuilder.append(Phone.CONTACT_ID + "=" + aiContactID + " AND " + Phone.MIMETYPE + " = ?");
				String[] loColumns = new String[] { Phone.NUMBER };
				try {
					loCursor = mContext.getContentResolver().query(Data.CONTENT_URI, loColumns, selectionBuilder.toString(), new String[] { EPhoneNumberType.eSipAddress.getPhoneNumberType() }, BaseColumns._ID);
				} catch (Exception e) {
					// DO nothing here, return null for the loCursor in that case.
				}
			}
		}
		return loCursor;
	}

	/**
	 * Queries the Data table directly with the text filter and sorts by display name in the
	 * device's locale.
	 */
	private Cursor getCursorBriaContacts_v14_minus(String aFilteredChars) {
		Cursor loReturnValue = null;

		// Escape single quotes for the SQL condition
		String tempString = "";
		// Doubles each single quote so the text can sit inside a quoted SQL literal, for example
		// "O'Neil" becomes "O''Neil".
		for (int i = 0; i < aFilteredChars.length(); i++) {
			tempString += aFilteredChars.charAt(i);
			if (aFilteredChars.substring(i, i + 1).equals("'")) {
				tempString += "'";
			}
		}
		aFilteredChars = tempString;

		String lsWhereCondition = PhoneNumber.get_FIND_BY_TEXT(aFilteredChars);
		Uri uri = Uri.withAppendedPath(Data.CONTENT_URI, "");

		try {
			String[] loColumns = new String[] { Data.CONTACT_ID, Data.RAW_CONTACT_ID, BaseColumns._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID };
			// Data rows are not grouped, so a contact with several matching rows can appear more
			// than once in this cursor.
			loReturnValue = mContext.getContentResolver().query(uri, loColumns, lsWhereCondition, null, Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		} catch (Exception e) {
			Log.d(LOG_TAG, "query failed - " + e);
			if (loReturnValue != null) {
				loReturnValue.close();
			}
			loReturnValue = null;
		}

		// Fall back to a query with the default projection
		if (null == loReturnValue) {
			loReturnValue = mContext.getContentResolver().query(uri, null, lsWhereCondition, null, Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		}

		return loReturnValue;
	}

	/**
	 * Runs in two steps. First it collects the ids of contacts whose Data rows match the filter,
	 * then it queries the Contacts table for exactly those ids sorted by name, so each contact
	 * appears once. It returns null when no row matches.
	 */
	private Cursor getCursorBriaContacts_v14_plus(String aFilteredChars) {

		Cursor loReturnValue = null;

		// Escape single quotes for the SQL condition
		String tempString = "";
		for (int i = 0; i < aFilteredChars.length(); i++) {
			tempString += aFilteredChars.charAt(i);
			if (aFilteredChars.substring(i, i + 1).equals("'")) {
				tempString += "'";
			}
		}
		aFilteredChars = tempString;

		String lsWhereCondition = PhoneNumber.get_FIND_BY_TEXT(aFilteredChars);
		final String[] loColumns = new String[] { Phone.CONTACT_ID };

		// Sorting by CONTACT_ID puts equal ids next to each other, which lets the loop below drop
		// duplicates by comparing each id only with the previous one.
		Cursor dataCursor = mContext.getContentResolver().query(Data.CONTENT_URI, loColumns, lsWhereCondition, null, Phone.CONTACT_ID);

		if (dataCursor == null || !dataCursor.moveToFirst()) {
			Log.w(LOG_TAG, "No any raw contact found that matches the criterion.");
			if (dataCursor != null) {
				dataCursor.close();
			}
			return loReturnValue;
		}

		final StringBuilder contactIdsBuilder = new StringBuilder();
		String groupInStatement = "";

		try {
			long preCid = -1;
			final int CONTACT_ID_IDX = dataCursor.getColumnIndex(Phone.CONTACT_ID);
			// Example: ids 3, 3, 7 build "3,7,". The trailing comma is cut below, giving the
			// selection "_id in (3,7)".
			do {
				long cid = dataCursor.getLong(CONTACT_ID_IDX);
				if (cid != preCid) {
					preCid = cid;
					contactIdsBuilder.append(cid).append(",");
				}
			} while (dataCursor.moveToNext());
		} finally {
			if (dataCursor != null) {
				dataCursor.close();
			}
		}

		if (contactIdsBuilder.length() > 0) {
			groupInStatement = contactIdsBuilder.substring(0, contactIdsBuilder.length() - 1);
		}

		StringBuilder selection = new StringBuilder();
		// The ids are numbers read from the provider, so they are concatenated straight into the
		// IN list.
		selection.append(PhoneLookup._ID + " in (" + groupInStatement + ")");

		String[] loColumns1 = new String[] { Phone.CONTACT_ID, Phone.RAW_CONTACT_ID, PhoneLookup._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID };
		try {
			loReturnValue = mContext.getContentResolver().query(Contacts.CONTENT_URI, loColumns1, selection.toString(), null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		} catch (Exception e) {
			Log.w(LOG_TAG, "Query failed1 - " + e);
			if (loReturnValue != null) {
				loReturnValue.close();
			}
			loReturnValue = null;
		}

		// Retries without CONTACT_ID in the projection, and then with only _ID, name and photo id.
		// This lets a provider that rejects a column still return a usable cursor.
		if (null == loReturnValue) {
			String[] loColumns2 = new String[] { Phone.RAW_CONTACT_ID, PhoneLookup._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID };
			try {
				loReturnValue = mContext.getContentResolver().query(Contacts.CONTENT_URI, loColumns2, selection.toString(), null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
			} catch (Exception e) {
				Log.w(LOG_TAG, "Query failed2 - " + e);
				if (loReturnValue != null) {
					loReturnValue.close();
				}
				loReturnValue = null;
			}
		}

		if (null == loReturnValue) {
			String[] loColumns3 = new String[] { PhoneLookup._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID };
			try {
				loReturnValue = mContext.getContentResolver().query(Contacts.CONTENT_URI, loColumns3, selection.toString(), null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
			} catch (Exception e) {
				Log.w(LOG_TAG, "Query failed3 - " + e);
				if (loReturnValue != null) {
					loReturnValue.close();
				}
				loReturnValue = null;
			}
		}

		return loReturnValue;
	}

	// Returns a cursor of contacts matching the given number
	private Cursor getCursorByNumber(String aNumber) {
		Cursor result = null;
		boolean showUriDomain = mSettingsCtrl.getBool(ESetting.ShowUriDomain);

		// aNumber is dereferenced here before the null test further down, so the null check only
		// protects the path with the setting on.
		if (!showUriDomain) {
			int liRemoveFrom = aNumber.indexOf("@");
			if (liRemoveFrom > 0) {
				aNumber = aNumber.substring(0, liRemoveFrom);
			}
		}
		Log.d(LOG_TAG, "getCursorByNumber " + aNumber);

		if (null != aNumber && aNumber.trim().length() > 0) {

			aNumber = aNumber.trim();

			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(aNumber));
			ContentResolver cr = mContext.getContentResolver();
			String[] loColumns = new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME };
			try {
				result = cr.query(uri, loColumns, null, null, null);
			} catch (Exception e) {
				// do nothing
			}
			// The fallback cursor exposes only CONTACT_ID, not PhoneLookup._ID or DISPLAY_NAME, so
			// callers must handle either shape.
			if (result == null) {
				result = getDataCursorByPhoneNumber(mContext, aNumber);
			}
		}
		return result;
	}

	/**
	 * Wraps the callback in an action passed to notifyObserver, which invokes it for each
	 * registered observer.
	 */
	private void fireOnContactListChanged() {

		notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
			@Override
			public void execute(IContactsCtrlObserver aObserver) {
				aObserver.onContactListChanged();
			}
		});

	}

	/**
	 * Status 1 is posted when the collector is interrupted and 2 when its runnable finishes. An
	 * interrupted run therefore sends 1 and then 2.
	 */
	private void fireOnContactsWithPhoneCollected(final int aiStatus) {
		notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
			@Override
			public void execute(IContactsCtrlObserver aObserver) {
				aObserver.onContactsWithPhoneCollected(aiStatus);
			}
		});
	}

	/**
	 * With mAccName set, the raw contact is tied to that Google account; otherwise only a display
	 * name is given. The name is stored as the given name. Returns the _ID read back from the new
	 * raw contact row, or -1 if it cannot be read or the mobile number or extension cannot be added.
	 */
	@Override
	public int addContact(String name, String extension, String mobile) {
		Log.d(LOG_TAG, "addContact('" + name + "')");
		ContentResolver cr = mContext.getContentResolver();

		ContentValues values = new ContentValues();
		if (mAccName != null) {
			values.put(RawContacts.ACCOUNT_TYPE, "com.google");
			values.put(RawContacts.ACCOUNT_NAME, mAccName);
		} else {
			values.put(Contacts.DISPLAY_NAME, name != null ? name : "");
		}

		// Inserting the raw contact first yields the raw contact id that every Data row below must
		// reference.
		Uri raw_uri = cr.insert(RawContacts.CONTENT_URI, values);
		if (raw_uri == null) {
			return -1;
		}
		// The parsed id is what links the name row and the mobile number row to the new raw
		// contact.
		int rawContactId = (int) ContentUris.parseId(raw_uri);

		if (name != null) {
			// First name
			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			values.put(StructuredName.GIVEN_NAME, name);
			cr.insert(ContactsContract.Data.CONTENT_URI, values);
		}

		values.put(Contacts.STARRED, 0);

		Uri newPersonUri = null;
		// Reading the row back confirms it exists. Its _ID becomes the returned id, which is the
		// raw contact id, not an aggregated contact id.
		if (raw_uri != null) {
			try {
				Cursor c = cr.query(raw_uri, new String[] { BaseColumns._ID }, null, null, RawContacts.ACCOUNT_NAME);
				if (c.moveToFirst()) {
					long id = c.getLong(c.getColumnIndex(BaseColumns._ID));
					newPersonUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
				}
				c.close();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Unable to add contact, name = " + name, e);
				newPersonUri = null;
			}
		}

		int contactID;
		if (newPersonUri == null) {
			contactID = -1;
		} else {
			boolean success = true;
			// The mobile number is keyed by the raw contact id, while the extension in ContactsDB
			// is keyed by this returned id.
			contactID = (int) ContentUris.parseId(newPersonUri);
			if (mobile != null) {
				success &= addPhoneNumber(rawContactId, Phone.TYPE_MOBILE, mobile);
			}
			if (extension != null) {
				success &= addExtension(contactID, extension);
			}
			if (!success) {
				contactID = -1;
			}
		}
		
		return contactID;
	}

	/**
	 * Despite its name, aiContactId is stored as RAW_CONTACT_ID, so callers must pass a raw
	 * contact id. It returns false when the insert yields no URI or throws.
	 */
	private boolean addPhoneRow(long aiContactId, ContentValues aoValues, EPhoneNumberType aoType) {
		ContentResolver cr = mContext.getContentResolver();

		// Writes into the caller's ContentValues, so the same object should not be reused for
		// another insert without clearing it.
		aoValues.put(Data.RAW_CONTACT_ID, aiContactId);
		aoValues.put(Data.MIMETYPE, aoType.getPhoneNumberType());

		boolean success = true;
		try {
			Uri newPhoneUri = cr.insert(Data.CONTENT_URI, aoValues);
			if (newPhoneUri == null) {
				success = false;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unable to add phone number, id = " + aiContactId, e);
			success = false;
		}
		return success;
	}

	/**
	 * Stores the contact's extension in the softphone database with the primary account's domain
	 * (none without a primary account or domain). Returns false when it cannot be stored.
	 */
	private boolean addExtension(int aiContactId, String aExtension) {
		Account loAccount = mAccountsCtrl.getPrimaryAccount();
		// An empty domain is turned into null, so ContactsDB never receives "".
		String lsDomain = loAccount != null && !TextUtils.isEmpty(loAccount.getDomain()) ? loAccount.getDomain() : null;
		ContactsDB loContactsDB = new ContactsDB(mContext);
		boolean success = true;
		try {
			loContactsDB.addExtension(aiContactId, aExtension, lsDomain);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unable to add extension, id = " + aiContactId, e);
			success = false;
		} finally {
			loContactsDB.close();
		}
		return success;
	}

	/**
	 * The MIME type comes from ePhoneNumber while type is the provider's phone type code, for
	 * example TYPE_MOBILE.
	 */
	private boolean addPhoneNumber(long id, int type, String number) {
		Log.d(LOG_TAG, "addPhoneNumber(" + id + ", " + type + ", '" + number + "')");
		ContentValues values = new ContentValues();
		values.put(Phone.TYPE, type);
		values.put(Phone.NUMBER, number);
		return addPhoneRow(id, values, EPhoneNumberType.ePhoneNumber);
	}

	
	/**
	 * Fills aPhones, or a new list when it is null, with the contact's non-empty numbers. A list
	 * passed in is cleared first, so it never keeps old entries. It returns null only when no
	 * cursor could be obtained.
	 */
	private List<PhoneNumber> getPhoneNumbersForContactID(long aiContactId, List<PhoneNumber> aPhones) {
		List<PhoneNumber> loReturnValue = null;

		Cursor loCursor = getPhoneCursorByContactID(aiContactId);

		if (loCursor == null) {
			Log.e(LOG_TAG, " Cursor null!");
		} else {
			if (aPhones == null)
				aPhones = new ArrayList<PhoneNumber>();
			else
				aPhones.clear();
			try {
				final int TYPE_IDX = loCursor.getColumnIndex(Phone.TYPE);
				final int ADDR_IDX = loCursor.getColumnIndex(Phone.NUMBER);
				final int LABEL_IDX = loCursor.getColumnIndex(Phone.LABEL);

				if (loCursor != null) {
					while (loCursor.moveToNext()) {
						int type = loCursor.getInt(TYPE_IDX);
						String address = loCursor.getString(ADDR_IDX);
						if (!TextUtils.isEmpty(address)) {
							String label = null;
							// The label is read only for TYPE_CUSTOM rows, because other types are
							// fully described by their type code.
							if (type == Phone.TYPE_CUSTOM) {
								label = loCursor.getString(LABEL_IDX);
							}
							aPhones.add(new PhoneNumber(EPhoneNumberType.ePhoneNumber, type, address, false, label));
						}
					}
				}
			} finally {
				if (loCursor != null) {
					loCursor.close();
				}
			}

			loReturnValue = aPhones;
		}

		return loReturnValue;
	}

	@Override
	public Map<Integer, List<PhoneNumber>> getCollectedContactsWithPhone() {
		return mContactsWithPhone;
	}

	@Override
	public void collectContactsWithPhone() {
		if (mContactsWithPhone == null) {
			mContactsWithPhone = new ConcurrentHashMap<Integer, List<PhoneNumber>>();
		}

		mContactsWithPhone.clear();
		synchronized (this) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					getContactsWithPhone();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							// 2: collecting finished
							fireOnContactsWithPhoneCollected(2);
						}
					});
				}
			};
			// Collection runs off the main thread, while completion is posted back to the main
			// thread, where observers are notified.
			mCommFindCollectContactsThread = new Thread(runnable);
			mCommFindCollectContactsThread.start();
		}
	}

	@Override
	public void stopCollectingContactsThread() {
		Thread tmpThread = mCommFindCollectContactsThread;
		mCommFindCollectContactsThread = null;

		if (tmpThread != null) {
			tmpThread.interrupt();
		}
	}

	@Override
	public int getContactsWithPhoneCount() {
		return mContactsWithPhone != null ? mContactsWithPhone.size() : 0;
	}

	/**
	 * Walks every contact flagged HAS_PHONE_NUMBER in _ID order and stores its phones under the
	 * contact id. Passing null gives each contact its own new list.
	 */
	private void getContactsWithPhone() {
		String[] lContactsColumns = new String[] { Contacts._ID, Contacts.HAS_PHONE_NUMBER };

		Cursor cur;
		ContentResolver cr = mContext.getContentResolver();
		cur = cr.query(Contacts.CONTENT_URI, lContactsColumns, Contacts.HAS_PHONE_NUMBER + "=1", null, Contacts._ID);

		if (cur != null) {
			try {
				if (cur.moveToFirst()) {

					do {
						int cid = cur.getInt(cur.getColumnIndex(Contacts._ID));
						List<PhoneNumber> phones = null;

						phones = getPhoneNumbersForContactID(cid, phones);

						if (phones != null) {
							mContactsWithPhone.put(cid, phones);
						}

						// Turning the interrupt flag into an InterruptedException lets the catch
						// below stop the loop and post status 1 through a single path.
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException("Stopped by ifInterruptedStop()");
						}
					} while (cur.moveToNext());
				}
			} catch (InterruptedException e) {
				// Posted to the main thread so observers get the interrupted status on the same
				// thread as the completion status.
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						// 1: collecting interrupted
						fireOnContactsWithPhoneCollected(1);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		Log.d(LOG_TAG, "Finished! " + mContactsWithPhone.size());
	}
}
