/*
 * Callback contract for instant-messaging events: connection state, incoming messages and their
 * errors, typing notices, roster item changes, subscription requests, vCards and presence changes.
 * Every callback except onVCard and onRemotePartyList names the account it concerns by accountId
 * as its first argument.
 */
package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaError;

import java.util.Date;

public interface IImManagerObserver {

	/**
	 * imdn arrives as a String and imId as an int.
	 */
	public void onError(String accountId, String message, String imdn, int imId, BriaError error);
	public void onConnect(String accountId);
	/**
	 * The disconnect cause arrives as an int resource id rather than as message text.
	 */
	public void onDisconnect(String accountId, int errorResId);
	public void onImArrived(String accountId, String remoteParty, String displayName, String body, Date arrivedAt, String imid);
	/**
	 * Here the imdn id is an int and imid is a String, the reverse of the pairing in onError.
	 */
	public void onImErrorResponse(String accountId, int imdnId, String error, String imid);
	public void onTypingMessage(String accountId, String remoteParty, int stateResId, String imid);
	public void onItemAdded(String accountId, XmppBuddy buddy, String newSubscrip, int groupResId);
	/**
	 * Unlike onItemAdded, only the jid is passed, together with the subscription value before and
	 * after the change.
	 */
	public void onItemUpdated(String accountId, String jid, String oldSubscrip , String newSubscrip, int groupResId);
	public void onItemSubscribed(String accountId, String remoteParty);
	public void onItemRemoved(String accountId, String jid);
	public void onVCard(String remoteParty, VCard vCard);
	public void onRemotePartyList(String broadcastParty, XmppBuddy buddy);
	public void onSubscriptionRequest(String accountId, String remoteParty, String imdnId);
	public void onSelfPresenceStatusChanged(String accountId, Presence.EPresenceStatus status, String note, EAccountType accountType);
	/**
	 * Same shape as the self-presence callback, plus the remote party whose status changed.
	 */
	public void onRemotePartyPresenceStatusChanged(String accountId, String remoteParty, Presence.EPresenceStatus status, String note, EAccountType accountType);

}
