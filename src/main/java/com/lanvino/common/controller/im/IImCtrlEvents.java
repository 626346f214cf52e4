package com.lanvino.common.controller.im;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.Presence;

import java.util.Date;
import java.util.List;

/** The IM controller's actions. */
public interface IImCtrlEvents {

	String getImSessionKey(String aAccountNickname, String aAddress, ImSession.ESessionType aSessionType);

	List<ImSession> getImSessions();

	/** Creates the session when there is none yet; null without an address. */
	ImSession openImSession(Account aAccount, String aAddress, ImSession.ESessionType aSessionType);

	/** An incoming message counts as unread. */
	InstantMessage addInstantMessage(ImSession aImSession, InstantMessage.EInstantMessageType aMessageType, String aMessage, Date aMessageDate);

	void markImSessionRead(ImSession aImSession);

	int getNumberOfUnreadMessages(ImSession.ESessionType aSessionType);

	Presence getPresence();

	void setPresence(Presence.EPresenceStatus aStatus, String aNickname, String aPresenceNote);
}
