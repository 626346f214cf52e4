/*
 * Keeps the IM and SMS sessions and the user's own presence, and saves them through the session
 * history after each change. start() loads the saved sessions, attaches to the SMS sync and
 * settings controllers, and starts the sync once the portal URL is set. SMS threads from the sync
 * become sessions of the primary account, keyed by nickname, address and type. Each thread's id is
 * stored as the session id, which later matches batches of older messages. Every change to the
 * sessions goes through changed(), which saves the whole table and then notifies observers.
 * start() must run before anything that saves, because the history is only fetched there.
 */
package com.lanvino.common.controller.im;

import android.text.TextUtils;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/** Holds the IM and SMS sessions and the own presence, kept in the IM history. */
public class ImController extends RCtrlBase<IImCtrlObserver, IImCtrlEvents> implements IImCtrlEvents, ISmsSyncCtrlObserver, ISettingsCtrlObserver {

	private static final String LOG_TAG = "ImController";
	private final Controller mController;
	/**
	 * One session per key from getImSessionKey; Hashtable gives no iteration order, so
	 * getImSessions and the saved array come in no set order.
	 */
	private final Hashtable<String, ImSession> mImSessions = new Hashtable<>();
	private final Presence mPresence = new Presence();
	/**
	 * Null until start(); saveHistory uses it, so no change can be saved before start().
	 */
	private IImSessionHistory mImSessionHistory;

	public ImController(Controller aController) {
		mController = aController;
	}

	/** Called by the Controller once the SMS sync controller exists. */
	public void start() {
		mImSessionHistory = ImSessionHistory.getInstance(mController);
		// Loaded before the observers attach, so SMS callbacks already find the restored sessions
		// and their thread ids.
		mImSessionHistory.loadImSessionList(mImSessions, mPresence);
		mController.getSmsSyncCtrl().getObservable().attachObserver(this);
		mController.getSettingsCtrl().getObservable().attachObserver(this);
		// A direct call with the portal setting, so a URL that is already configured starts the
		// sync now and not only when the setting later changes.
		onSettingChanged(ESetting.RogersPortalApiBaseURL);
	}

	@Override
	public void onSettingChanged(ESetting aSetting) {
		// Only the portal base URL setting counts, and an empty value leaves the sync unstarted.
		if (aSetting == ESetting.RogersPortalApiBaseURL && !TextUtils.isEmpty(mController.getSettingsCtrl().getEvents().getStr(aSetting))) {
			mController.getSmsSyncCtrl().getEvents().startSmsSync();
		}
	}

	@Override
	public IImCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void shutDown() {
		// Only the settings observer is detached here; the SMS sync observer is detached in
		// onRCShuttingDown.
		mController.getSettingsCtrl().getObservable().detachObserver(this);
		saveHistory();
	}

	@Override
	public String getImSessionKey(String aAccountNickname, String aAddress, ImSession.ESessionType aSessionType) {
		// For example, nickname "work", address "100" and eSMS give "work|100|eSMS".
		return aAccountNickname + "|" + aAddress + "|" + aSessionType;
	}

	@Override
	public List<ImSession> getImSessions() {
		// A copy, so callers can loop over it while sessions are added.
		return new ArrayList<>(mImSessions.values());
	}

	@Override
	public ImSession openImSession(Account aAccount, String aAddress, ImSession.ESessionType aSessionType) {
		String lsKey = getImSessionKey(aAccount.getNickname(), aAddress, aSessionType);
		// A repeat call returns the stored session without saving or notifying, and an empty
		// address stores nothing; aAccount must not be null, because its nickname is read first.
		if (!TextUtils.isEmpty(aAddress) && !mImSessions.containsKey(lsKey)) {
			mImSessions.put(lsKey, new ImSession(aAccount, aAddress, aSessionType, 0));
			changed();
		}
		return mImSessions.get(lsKey);
	}

	@Override
	public InstantMessage addInstantMessage(ImSession aImSession, InstantMessage.EInstantMessageType aMessageType, String aMessage, Date aMessageDate) {
		// Passes no id, so findInstantMessage can never match this message, and an incoming one
		// always adds one unread.
		InstantMessage lInstantMessage = add(aImSession, aMessageType == InstantMessage.EInstantMessageType.Incoming, aMessage, aMessageDate, null, true);
		changed();
		return lInstantMessage;
	}

	@Override
	public void markImSessionRead(ImSession aImSession) {
		// Skips the save and the notification when the count is already zero.
		if (aImSession.getNumberOfUnreadMessages() != 0) {
			aImSession.setNumberOfUnreadMessages(0);
			changed();
		}
	}

	@Override
	public int getNumberOfUnreadMessages(ImSession.ESessionType aSessionType) {
		int liCount = 0;
		for (ImSession lImSession : getImSessions()) {
			if (lImSession.getSessionType() == aSessionType) {
				liCount += lImSession.getNumberOfUnreadMessages();
			}
		}
		return liCount;
	}

	@Override
	public Presence getPresence() {
		return mPresence;
	}

	@Override
	public void setPresence(Presence.EPresenceStatus aStatus, String aNickname, String aPresenceNote) {
		// Changes the shared presence object in place and saves it, but observers are not told.
		mPresence.setStatus(aStatus);
		mPresence.setNickname(aNickname);
		mPresence.setPresenceNote(aPresenceNote);
		saveHistory();
	}

	/** Threads become SMS sessions of the primary account; then the sync returns to Idle. */
	@Override
	public void onSmsThreadsRetrieved(ArrayList<SmsSyncController.SmsThread> aSmsThreads) {
		Account lAccount = mController.getAccountsCtrl().getEvents().getPrimaryAccount();
		// Without a primary account the threads are dropped, yet the sync is still marked as
		// succeeded below.
		if (lAccount == null) {
			Log.e(LOG_TAG, "onSmsThreadsRetrieved - no account for the SMS sessions");
		} else {
			for (SmsSyncController.SmsThread lThread : aSmsThreads) {
				ImSession lImSession = openImSession(lAccount, lThread.otherPartysNumber(), ImSession.ESessionType.eSMS);
				if (lImSession != null) {
					// Stores the thread id, which onSmsMessagesOlderOrEqualRetrieved matches
					// against later.
					lImSession.setSessionId(lThread.threadId);
					// The latest message counts as unread if it is received and not already in the
					// session.
					addSms(lImSession, lThread.latestMessage, true);
				}
			}
			// One save and one notification for the whole batch, even when it is empty.
			changed();
		}
		// Runs on both branches and returns the sync to Idle.
		mController.getSmsSyncCtrl().getEvents().smsSyncSucceeded(new Date());
	}

	@Override
	public void onSmsMessagesOlderOrEqualRetrieved(ArrayList<SmsSyncController.SmsMessage> aSmsMessages, String aFromSmsThreadId) {
		for (ImSession lImSession : getImSessions()) {
			// The first SMS session with this thread id takes the batch; aFromSmsThreadId must not
			// be null.
			if (lImSession.getSessionType() == ImSession.ESessionType.eSMS && aFromSmsThreadId.equals(lImSession.getSessionId())) {
				for (SmsSyncController.SmsMessage lSmsMessage : aSmsMessages) {
					// Older messages never raise the unread count.
					addSms(lImSession, lSmsMessage, false);
				}
				changed();
				return;
			}
		}
		Log.e(LOG_TAG, "onSmsMessagesOlderOrEqualRetrieved - no session for thread " + aFromSmsThreadId);
	}

	/** A failed sync is paused, so that the next start or data connection runs it again. */
	@Override
	public void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason aReason) {
		mController.getSmsSyncCtrl().getEvents().pauseSmsSync();
	}

	// The SMS sync controller logs these itself.
	@Override public void onSmsSyncSucceeded() {}
	@Override public void onSmsSyncPaused() {}
	@Override public void onSmsSyncResumed() {}
	@Override public void onFailedToRetrieveSmsThreads() {}
	@Override public void onFailedToRetrieveSmsMessagesOlderOrEqual(String aFromSmsThreadId) {}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
		// Ignores which controller is shutting down and detaches from the SMS sync on any such
		// call.
		mController.getSmsSyncCtrl().getObservable().detachObserver(this);
	}

	private void addSms(ImSession aImSession, SmsSyncController.SmsMessage aSms, boolean aCountUnread) {
		// Removes duplicates by the portal message id, so a repeated sync adds nothing twice; a
		// null id never matches, so such a message is always added.
		if (aImSession.findInstantMessage(aSms.messageId) == null) {
			add(aImSession, aSms.direction == SmsSyncController.ESmsMessageDirection.eSMSMessageDirectionReceived,
					aSms.body, aSms.date, aSms.messageId, aCountUnread);
		}
	}

	private InstantMessage add(ImSession aImSession, boolean aIncoming, String aText, Date aDate, String aId, boolean aCountUnread) {
		// The message date is used as the delivered date as well.
		InstantMessage lInstantMessage = new InstantMessage(aImSession,
				aIncoming ? InstantMessage.EInstantMessageType.Incoming : InstantMessage.EInstantMessageType.Outgoing, aText, aDate, aDate);
		lInstantMessage.setInstantMessageId(aId);
		aImSession.addInstantMessageToSession(lInstantMessage);
		// Only received messages are counted, and only when the caller asks for it.
		if (aIncoming && aCountUnread) {
			aImSession.setNumberOfUnreadMessages(aImSession.getNumberOfUnreadMessages() + 1);
		}
		return lInstantMessage;
	}

	private void saveHistory() {
		// Writes every session and the presence on each call.
		mImSessionHistory.saveImSessionList(mImSessions.values().toArray(), mPresence);
	}

	private void changed() {
		saveHistory();
		// Observers are told after the save, so they see state that is already stored.
		notifyObserver(o -> o.onImSessionsChanged());
	}
}
