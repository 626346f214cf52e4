/*
 * Robolectric tests of the local contacts controller against a stub contacts provider registered
 * under the platform contacts authority. Each test builds the main activity through start, which
 * also attaches the test itself as controller observer. List changes are counted in mListChanges
 * and collection statuses appended to mCollected. Contacts are added through the controller or,
 * where photos or start-time data are needed, inserted straight into the provider.
 */
package com.lanvino.common.controller.contact.local;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.*;
import android.provider.ContactsContract.CommonDataKinds.*;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.stubs.ContactsProvider;
import com.lanvino.stubs.SipEngine;
import com.lanvino.voip.ui.MainAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ContactsControllerTest implements IContactsCtrlObserver {
	/**
	 * Created with each test instance, so every test begins with an empty provider that the
	 * controller's queries reach.
	 */
	private final ContactsProvider mProvider = Robolectric.setupContentProvider(ContactsProvider.class,
			ContactsContract.AUTHORITY);
	private IContactsCtrlEvents mContacts;
	private String mCollected = "";
	private int mListChanges;

	private void start() {
		SipEngine.reset();
		Robolectric.buildActivity(MainAct.class).setup();
		var ctrl = MainAct.getController().getContactsCtrl();
		mContacts = ctrl.getEvents();
		ctrl.getObservable().attachObserver(this);
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
	}

	@Override
	public void onContactListChanged() {
		mListChanges++;
	}

	@Override
	public void onContactsWithPhoneCollected(int aiStatus) {
		// Statuses are appended as digits, so a 1 followed by a 2 reads "12".
		mCollected += aiStatus;
	}

	private void addData(int aRawId, String aMimeType, String aColumn, Object aValue) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, aRawId);
		values.put(Data.MIMETYPE, aMimeType);
		values.putObject(aColumn, aValue);
		mProvider.insert(Data.CONTENT_URI, values);
	}

	private String names(String aFilter) {
		String names = "";
		for (Cursor c = mContacts.getCursorBriaContacts(aFilter); c.moveToNext();)
			names += c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME)) + ",";
		return names;
	}

	@Test
	public void findsReadsAndCountsContactsByNumber() {
		start();
		int alice = mContacts.addContact("Alice", null, "555 0100");
		int bob = mContacts.addContact("Bob", null, "5550100");
		addData(alice, SipAddress.CONTENT_ITEM_TYPE, SipAddress.SIP_ADDRESS, "alice@sip.example.com");
		addData(alice, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme");
		addData(alice, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "alice@example.com");
		addData(bob, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0100");

		// Alice's "555 0100" matches "5550100" despite the space, and she is found ahead of Bob,
		// whose numbers match too.
		var found = mContacts.getContactByNumber("5550100");
		assertEquals(alice, found.getId());
		assertEquals("Alice", found.getDisplayName());
		assertEquals("555 0100", found.getPhones().get(0).getNumber());
		assertEquals("alice@sip.example.com", found.getSipAddress());
		assertEquals("Acme", found.getCompany());
		assertEquals("alice@example.com", found.getEmail());

		assertEquals(bob, mContacts.getContactByNumberAndName("555-0100", "Bob").getId());
		assertNull(mContacts.getContactByNumberAndName("5550100", "Carol"));
		// Bob's two matching numbers count once
		assertEquals(2, mContacts.getNumberOfContactsByPhoneNumber("5550100"));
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

		// Zed has no phone and is not listed; the others come sorted by name.
		assertEquals("Alice,O'Brien,", names(""));
		// A lone apostrophe as filter selects O'Brien rather than breaking the query.
		assertEquals("O'Brien,", names("'"));

		assertTrue(mContacts.deleteContactById(obrien));
		assertEquals(1, mListChanges);
		assertEquals("Alice,", names(""));
		// Deleting also drops the extension: neither the id nor 1002 leads back to a contact.
		assertNull(mContacts.getExtensionAndDomainForUser(obrien));
		assertEquals(-1, mContacts.getContactID("1002"));
		// nothing left to delete, the observers are still told
		assertFalse(mContacts.deleteContactById(obrien));
		assertEquals(2, mListChanges);
	}

	/**
	 * Starts collecting and, if abStop, stops at once; then polls up to 500 times, 10 ms apart,
	 * idling the main looper so posted status reports arrive, until a 2 shows up.
	 */
	private void collect(boolean abStop) throws InterruptedException {
		mCollected = "";
		mContacts.collectContactsWithPhone();
		if (abStop)
			mContacts.stopCollectingContactsThread();
		for (int i = 0; i < 500 && !mCollected.contains("2"); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void collectsContactsWithPhonesUntilStopped() throws Exception {
		start();
		mContacts.addContact("A", null, "111");
		int b = mContacts.addContact("B", null, "222");
		mContacts.addContact("C", null, null);

		collect(false);
		// Only the two contacts with a phone number are collected, reported by a single 2.
		assertEquals("2", mCollected);
		assertEquals(2, mContacts.getContactsWithPhoneCount());
		var phone = mContacts.getCollectedContactsWithPhone().get(b).get(0);
		assertEquals("222", phone.getNumber());
		assertEquals(Phone.TYPE_MOBILE, phone.getType());

		for (int i = 0; i < 30; i++)
			mContacts.addContact("N" + i, null, "70" + i);
		// With 32 contacts and an immediate stop, a 1 comes before the final 2 and not all 32 are
		// collected.
		collect(true);
		assertEquals("12", mCollected);
		assertTrue(mContacts.getContactsWithPhoneCount() < 32);
	}

	/**
	 * The sw600dp qualifier gives a tablet configuration, which caches photos at start, unlike the
	 * phone build of the first test.
	 */
	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletCachesPhotosOfFirstContactsAtStart() {
		for (int i = 1; i <= 3; i++) { // contacts 1 to 3 of the new provider
			ContentValues values = new ContentValues();
			values.put(RawContacts.DISPLAY_NAME_PRIMARY, "N" + i);
			mProvider.insert(RawContacts.CONTENT_URI, values);
			addData(i, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "10" + i);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		addData(2, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, png.toByteArray());

		start();
		// Contact 2 keeps its own 8-pixel-wide photo; contacts 1 and 3 have none and share one
		// 24-pixel-wide avatar, the same instance the cache lookup returns.
		assertEquals(8, mContacts.getCachedMapContacts().get(2).getWidth());
		Bitmap avatar = mContacts.getCachedMapContacts().get(3);
		assertEquals(24, avatar.getWidth());
		assertSame(avatar, mContacts.getBitmapFromCachedMap(3));
		assertSame(avatar, mContacts.getCachedMapContacts().get(1)); // the first by name
	}

	@Test
	public void cutsTheDomainOnlyWithShowUriDomainOff() {
		start();
		Account account = new Account(null);
		account.set(EAccSetting.Nickname, "work");
		account.set(EAccSetting.UserName, "alice");
		// The Account object is kept and changed after adding, and the controller sees the later
		// Domain through it.
		MainAct.getController().getAccountsCtrl().getEvents().addAccount(account);
		// no domain yet: the extension alone
		assertEquals("1000", mContacts.getExtensionAndDomainForUser(mContacts.addContact("NoDomain", "1000", null)));
		account.set(EAccSetting.Domain, "example.com");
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
	public void onlyNumericSipHasNoSeparators() {
		start();
		// A dash, letters or a lone space each fail; digits with +, * and # pass.
		assertFalse(mContacts.isOnlyNumericSip("555-0100") || mContacts.isOnlyNumericSip("alice")
				|| mContacts.isOnlyNumericSip(" "));
		assertTrue(mContacts.isOnlyNumericSip("+1*5550100#"));
	}
}
