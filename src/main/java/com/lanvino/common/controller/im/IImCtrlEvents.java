package com.lanvino.common.controller.im;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.Presence;

import java.util.Date;
import java.util.List;

/**
 * The IM controller's actions: the IM and SMS sessions, their messages and unread counts, and
 * the own presence.
 */
public interface IImCtrlEvents {

	/** The key under which the session of this account, address and type is held. */
	String getImSessionKey(String aAccountNickname, String aAddress, ImSession.ESessionType aSessionType);

	List<ImSession> getImSessions();

	/** The session held under this key, or null. */
	ImSession getImSession(String aSessionKey);

	/** The session of this account, address and type; a new empty one when there is none yet. */
	ImSession openImSession(Account aAccount, String aAddress, ImSession.ESessionType aSessionType);

	/** Adds a message to the session; an incoming one counts as unread. */
	InstantMessage addInstantMessage(ImSession aImSession, InstantMessage.EInstantMessageType aMessageType, String aMessage, Date aMessageDate);

	/** Marks every message of the session read. */
	void markImSessionRead(ImSession aImSession);

	/** The unread messages of all sessions of this type. */
	int getNumberOfUnreadMessages(ImSession.ESessionType aSessionType);

	Presence getPresence();

	void setPresence(Presence.EPresenceStatus aStatus, String aNickname, String aPresenceNote);
}
