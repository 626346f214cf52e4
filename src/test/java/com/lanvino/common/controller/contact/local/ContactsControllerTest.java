package com.lanvino.common.controller.contact.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.stubs.ContactsProvider;
import com.lanvino.stubs.SipEngine;
import com.lanvino.voip.ui.MainAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsControllerTest {
	private ContactsProvider mProvider;
	private ContentResolver mResolver;
	private IContactsCtrlEvents mContacts;
	private final List<Integer> mCollected = new ArrayList<Integer>();
	private int mListChanges;

	@Before
	public void setUp() {
		mProvider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDown() throws Exception {
		// the default avatar is static: drop the one a tablet start left behind
		Field avatar = ContactsController.class.getDeclaredField("mDefaultAvatar");
		avatar.setAccessible(true);
		avatar.set(null, null);
		mProvider.shutdown();
	}

	private void start() {
		SipEngine.reset();
		Robolectric.buildActivity(MainAct.class).setup();
		IRealCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> ctrl = MainAct.getController().getContactsCtrl();
		mContacts = ctrl.getEvents();
		ctrl.getObservable().attachObserver(new IContactsCtrlObserver() {
			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
			}

			@Override
			public void onContactListChanged() {
				mListChanges++;
			}

			@Override
			public void onContactsWithPhoneCollected(int aiStatus) {
				mCollected.add(aiStatus);
			}
		});
	}

	private void addData(long aRawId, String aMimeType, String aColumn, Object aValue) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, aRawId);
		values.put(Data.MIMETYPE, aMimeType);
		if (aValue instanceof byte[])
			values.put(aColumn, (byte[]) aValue);
		else
			values.put(aColumn, (String) aValue);
		mResolver.insert(Data.CONTENT_URI, values);
	}

	private List<String> names(Cursor aCursor) {
		List<String> names = new ArrayList<String>();
		while (aCursor.moveToNext())
			names.add(aCursor.getString(aCursor.getColumnIndex(Contacts.DISPLAY_NAME)));
		return names;
	}

	private void awaitCollected() throws InterruptedException {
		for (int i = 0; i < 500 && !mCollected.contains(2); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void findsContactByNumberAndByNameAndNumber() {
		start();
		int alice = mContacts.addContact("Alice", null, "555 0100");
		int bob = mContacts.addContact("Bob", null, "5550100");
		addData(alice, SipAddress.CONTENT_ITEM_TYPE, SipAddress.SIP_ADDRESS, "alice@sip.example.com");
		addData(alice, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme");
		addData(alice, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "alice@example.com");

		ContactData found = mContacts.getContactByNumber("5550100");
		assertEquals(alice, found.getId());
		assertEquals("Alice", found.getDisplayName());
		assertEquals("555 0100", found.getPhones().get(0).getNumber());
		assertEquals("alice@sip.example.com", found.getSipAddress());
		assertEquals("Acme", found.getCompany());
		assertEquals("alice@example.com", found.getEmail());

		assertEquals(bob, mContacts.getContactByNumberAndName("555-0100", "Bob").getId());
		assertNull(mContacts.getContactByNumberAndName("5550100", "Carol"));
		// a phone build caches no photos
		assertNull(mContacts.getCachedMapContacts());
	}

	@Test
	public void listsFiltersAddsAndDeletesContacts() {
		start();
		int obrien = mContacts.addContact("O'Brien", "1002", "111");
		mContacts.addContact("Alice", null, "222");
		mContacts.addContact("Zed", null, null);
		assertEquals("1002", mContacts.getExtensionAndDomainForUser(obrien));

		assertEquals(Arrays.asList("Alice", "O'Brien"), names(mContacts.getCursorBriaContacts("")));
		Cursor quoted = mContacts.getCursorBriaContacts("'");
		assertEquals(1, quoted.getCount());
		assertEquals("O'Brien", mContacts.getBaseContactDataFromCursor(quoted).getDisplayName());

		assertTrue(mContacts.deleteContactById(obrien));
		assertEquals(1, mListChanges);
		assertEquals(Arrays.asList("Alice"), names(mContacts.getCursorBriaContacts("")));
		assertNull(mContacts.getExtensionAndDomainForUser(obrien));
		assertEquals(-1, mContacts.getContactID("1002"));
		// deleting it again deletes nothing, yet the observers are told
		assertFalse(mContacts.deleteContactById(obrien));
		assertEquals(2, mListChanges);
	}

	@Test
	public void collectsContactsWithPhonesInBackground() throws Exception {
		start();
		int a = mContacts.addContact("A", null, "111");
		int b = mContacts.addContact("B", null, "222");
		mContacts.addContact("C", null, null);

		mContacts.collectContactsWithPhone();
		awaitCollected();
		assertEquals(Arrays.asList(2), mCollected);
		assertEquals(2, mContacts.getContactsWithPhoneCount());
		List<PhoneNumber> phones = mContacts.getCollectedContactsWithPhone().get(b);
		assertEquals("222", phones.get(0).getNumber());
		assertEquals(Phone.TYPE_MOBILE, phones.get(0).getType());
		assertNotNull(mContacts.getCollectedContactsWithPhone().get(a));
	}

	@Test
	public void stoppingTheCollectingThreadReportsOneThenTwo() throws Exception {
		start();
		for (int i = 0; i < 30; i++)
			mContacts.addContact("N" + i, null, "70" + i);

		mContacts.collectContactsWithPhone();
		mContacts.stopCollectingContactsThread();
		awaitCollected();
		assertEquals(Arrays.asList(1, 2), mCollected);
		assertTrue(mContacts.getContactsWithPhoneCount() < 30);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletCachesPhotosOfFirstContactsAtStart() {
		Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		long[] ids = new long[3];
		String[] names = { "Ann", "Bea", "Cid" };
		for (int i = 0; i < 3; i++) {
			ContentValues values = new ContentValues();
			values.put(RawContacts.DISPLAY_NAME_PRIMARY, names[i]);
			ids[i] = ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI, values));
			addData(ids[i], Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "10" + i);
		}
		addData(ids[1], Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, png.toByteArray());

		start();
		CachedMap<Integer, Bitmap> cache = mContacts.getCachedMapContacts();
		Bitmap bea = cache.get((int) ids[1]);
		Bitmap avatar = cache.get((int) ids[2]);
		assertEquals(8, bea.getWidth());
		assertEquals(24, avatar.getWidth());
		assertSame(bea, mContacts.getBitmapFromCachedMap((int) ids[1]));
		assertSame(avatar, mContacts.getBitmapFromCachedMap((int) ids[2]));
		assertNotSame(avatar, bea);
	}

	@Test
	public void cutsTheDomainOnlyWithShowUriDomainOff() {
		start();
		Account account = new Account(null);
		account.set(EAccSetting.Nickname, "work");
		account.set(EAccSetting.UserName, "alice");
		account.set(EAccSetting.Domain, "example.com");
		MainAct.getController().getAccountsCtrl().getEvents().addAccount(account);
		int ext = mContacts.addContact("Ext", "1001", null);
		mContacts.addContact("Mobile", null, "5550100");
		assertEquals("1001@example.com", mContacts.getExtensionAndDomainForUser(ext));

		assertEquals(ext, mContacts.getContactID("1001@other.net"));
		assertEquals(1, mContacts.getNumberOfContactsByPhoneNumber("5550100@10.0.0.1"));

		MainAct.getController().getSettingsCtrl().getEvents().set(ESetting.ShowUriDomain, true);
		assertEquals(-1, mContacts.getContactID("1001@other.net"));
		assertEquals(ext, mContacts.getContactID("1001@example.com"));
		assertEquals(0, mContacts.getNumberOfContactsByPhoneNumber("5550100@10.0.0.1"));
	}

	@Test
	public void countsEachContactOnceForANumber() {
		start();
		int bob = mContacts.addContact("Bob", null, "5550100");
		addData(bob, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0100");
		mContacts.addContact("Alice", null, "555 0100");

		assertEquals(2, mContacts.getNumberOfContactsByPhoneNumber("5550100"));
	}

	@Test
	public void onlyNumericSipHasNoSeparators() {
		start();
		assertFalse(mContacts.isOnlyNumericSip("555-0100"));
		assertFalse(mContacts.isOnlyNumericSip("(555) 0100"));
		assertFalse(mContacts.isOnlyNumericSip("alice"));
		assertFalse(mContacts.isOnlyNumericSip(" "));
		assertTrue(mContacts.isOnlyNumericSip("+1*5550100#"));
	}
}
