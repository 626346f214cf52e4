package com.lanvino.common.controller.contact.local;

import com.lanvino.common.uicf.IRealCtrlObserver;

/** Observer of the contacts controller. */
public interface IContactsCtrlObserver extends IRealCtrlObserver {
	/** A contact was deleted, or a change announced. */
	void onContactListChanged();

	/** Collecting the contacts with phone numbers: 1 interrupted, 2 finished. */
	void onContactsWithPhoneCollected(int aiStatus);
}
