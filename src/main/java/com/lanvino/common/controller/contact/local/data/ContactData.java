/*
 * Adds to the row data of ContactDataBase a contact's phone number list, SIP address, first and
 * last name, company and email, all held in plain fields.
 */
package com.lanvino.common.controller.contact.local.data;

import java.util.ArrayList;
import java.util.List;

/** A contact with its details: phone numbers, SIP address, names, company and email. */
public class ContactData extends ContactDataBase {
	/**
	 * Final and never replaced, so numbers are added through getPhones.
	 */
	private final List<PhoneNumber> mPhones = new ArrayList<PhoneNumber>();
	private String mSipAddress;
	private String mFirstName;
	private String mLastName;
	private String mCompany;
	private String mEmail;

	public ContactData() {
	}

	/**
	 * Copies only the four base fields; the phone list starts empty and the other details start
	 * null.
	 */
	public ContactData(ContactDataBase aBase) {
		setId(aBase.getId());
		setRawContactId(aBase.getRawContactId());
		setDisplayName(aBase.getDisplayName());
		setHasPhoto(aBase.hasPhoto());
	}

	/** The live list. */
	public List<PhoneNumber> getPhones() {
		return mPhones;
	}

	public String getSipAddress() {
		return mSipAddress;
	}

	public void setSipAddress(String aSipAddress) {
		mSipAddress = aSipAddress;
	}

	public void setFirstName(String aFirstName) {
		mFirstName = aFirstName;
	}

	public void setLastName(String aLastName) {
		mLastName = aLastName;
	}

	public String getCompany() {
		return mCompany;
	}

	public void setCompany(String aCompany) {
		mCompany = aCompany;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String aEmail) {
		mEmail = aEmail;
	}
}
