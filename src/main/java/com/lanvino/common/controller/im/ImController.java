package com.lanvino.common.controller.im;

import android.text.TextUtils;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds the IM and SMS sessions and the own presence, loaded from and saved to the IM history.
 * Follows the SMS sync controller: the retrieved SMS threads become SMS sessions, one for each
 * other party, and older messages of a thread join its session.
 */
public class ImController extends RCtrlBase<IImCtrlObserver, IImCtrlEvents> implements IImCtrlEvents, ISmsSyncCtrlObserver, ISettingsCtrlObserver {

	private static final String LOG_TAG = "ImController";

	private final Controller mController;
	private final Hashtable<String, ImSession> mImSessions = new Hashtable<String, ImSession>();
	private final Presence mPresence = new Presence();
	private IImSessionHistory mImSessionHistory;
	private IRealCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> mSmsSyncCtrl;

	public ImController(Controller aController) {
		mController = aController;
	}

	/**
	 * Called by the Controller once the SMS sync controller exists (it is created after this one,
	 * and the history asks the Controller for this controller while it loads): loads the history,
	 * follows the SMS sync and starts it when the portal is set.
	 */
	public void start() {
		mImSessionHistory = ImSessionHistory.getInstance(mController);
		mImSessionHistory.loadImSessionList(mImSessions, mPresence);
		Log.d(LOG_TAG, "start - " + mImSessions.size() + " sessions loaded");
		mSmsSyncCtrl = mController.getSmsSyncCtrl();
		mSmsSyncCtrl.getObservable().attachObserver(this);
		mController.getSettingsCtrl().getObservable().attachObserver(this);
		startSmsSyncIfPortalSet();
	}

	/** The portal URL set (or changed) starts the SMS sync. */
	@Override
	public void onSettingChanged(ESetting aSetting) {
		if (aSetting == ESetting.RogersPortalApiBaseURL) {
			startSmsSyncIfPortalSet();
		}
	}

	private void startSmsSyncIfPortalSet() {
		if (!TextUtils.isEmpty(mController.getSettingsCtrl().getEvents().getStr(ESetting.RogersPortalApiBaseURL))) {
			mSmsSyncCtrl.getEvents().startSmsSync();
		}
	}

	@Override
	public IImCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void shutDown() throws Throwable {
		if (mSmsSyncCtrl != null) {
			mSmsSyncCtrl.getObservable().detachObserver(this);
		}
		mController.getSettingsCtrl().getObservable().detachObserver(this);
		saveHistory();
	}

	@Override
	public String getImSessionKey(String aAccountNickname, String aAddress, ImSession.ESessionType aSessionType) {
		return String.format("%s|%s|%s", aAccountNickname, aAddress, aSessionType);
	}

	@Override
	public List<ImSession> getImSessions() {
		return new ArrayList<ImSession>(mImSessions.values());
	}

	@Override
	public ImSession getImSession(String aSessionKey) {
		return mImSessions.get(aSessionKey);
	}

	@Override
	public ImSession openImSession(Account aAccount, String aAddress, ImSession.ESessionType aSessionType) {
		String lsKey = getImSessionKey(aAccount.getNickname(), aAddress, aSessionType);
		ImSession lImSession = mImSessions.get(lsKey);
		if (lImSession == null) {
			lImSession = new ImSession(aAccount, aAddress, aSessionType, 0);
			mImSessions.put(lsKey, lImSession);
			saveHistory();
			fireOnImSessionsChanged();
		}
		return lImSession;
	}

	@Override
	public InstantMessage addInstantMessage(ImSession aImSession, InstantMessage.EInstantMessageType aMessageType, String aMessage, Date aMessageDate) {
		InstantMessage lInstantMessage = new InstantMessage(aImSession, aMessageType, aMessage, aMessageDate, aMessageDate);
		aImSession.addInstantMessageToSession(lInstantMessage);
		if (aMessageType == InstantMessage.EInstantMessageType.Incoming) {
			aImSession.setNumberOfUnreadMessages(aImSession.getNumberOfUnreadMessages() + 1);
		}
		saveHistory();
		fireOnImSessionsChanged();
		return lInstantMessage;
	}

	@Override
	public void markImSessionRead(ImSession aImSession) {
		if (aImSession.getNumberOfUnreadMessages() != 0) {
			aImSession.setNumberOfUnreadMessages(0);
			saveHistory();
			fireOnImSessionsChanged();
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
		mPresence.setStatus(aStatus);
		mPresence.setNickname(aNickname);
		mPresence.setPresenceNote(aPresenceNote);
		saveHistory();
	}

	// ---- SMS sync ----

	/**
	 * Each thread becomes the SMS session of the primary account with the other party, holding the
	 * thread's id; its latest message is added unless the session has it already, unread when it
	 * was received. Then the sync is reported done, which returns it to Idle.
	 */
	@Override
	public void onSmsThreadsRetrieved(ArrayList<SmsSyncController.SmsThread> aSmsThreads) {
		Account lAccount = mController.getAccountsCtrl().getEvents().getPrimaryAccount();
		if (lAccount == null) {
			Log.e(LOG_TAG, "onSmsThreadsRetrieved - no account for the SMS sessions");
		} else {
			for (SmsSyncController.SmsThread lThread : aSmsThreads) {
				String lsKey = getImSessionKey(lAccount.getNickname(), lThread.otherPartysNumber(), ImSession.ESessionType.eSMS);
				ImSession lImSession = mImSessions.get(lsKey);
				if (lImSession == null) {
					lImSession = new ImSession(lAccount, lThread.otherPartysNumber(), ImSession.ESessionType.eSMS, 0);
					mImSessions.put(lsKey, lImSession);
				}
				lImSession.setSessionId(lThread.threadId);
				if (lImSession.findInstantMessage(lThread.latestMessage.messageId) == null) {
					addSmsMessage(lImSession, lThread.latestMessage, true);
				}
			}
			saveHistory();
			fireOnImSessionsChanged();
		}
		mSmsSyncCtrl.getEvents().smsSyncSucceeded(new Date());
	}

	/** Older messages join the session of their thread; they count as read. */
	@Override
	public void onSmsMessagesOlderOrEqualRetrieved(ArrayList<SmsSyncController.SmsMessage> aSmsMessages, String aFromSmsThreadId) {
		ImSession lImSession = null;
		for (ImSession tImSession : getImSessions()) {
			if (tImSession.getSessionType() == ImSession.ESessionType.eSMS && aFromSmsThreadId.equals(tImSession.getSessionId())) {
				lImSession = tImSession;
			}
		}
		if (lImSession == null) {
			Log.e(LOG_TAG, "onSmsMessagesOlderOrEqualRetrieved - no session for thread " + aFromSmsThreadId);
			return;
		}
		for (SmsSyncController.SmsMessage lSmsMessage : aSmsMessages) {
			if (lImSession.findInstantMessage(lSmsMessage.messageId) == null) {
				addSmsMessage(lImSession, lSmsMessage, false);
			}
		}
		saveHistory();
		fireOnImSessionsChanged();
	}

	@Override
	public void onSmsSyncSucceeded() {
		Log.d(LOG_TAG, "SMS sync succeeded");
	}

	@Override
	public void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason aReason) {
		Log.e(LOG_TAG, "SMS sync failed: " + aReason);
	}

	@Override
	public void onSmsSyncPaused() {
		Log.d(LOG_TAG, "SMS sync paused");
	}

	@Override
	public void onSmsSyncResumed() {
		Log.d(LOG_TAG, "SMS sync resumed");
	}

	@Override
	public void onFailedToRetrieveSmsThreads() {
		Log.e(LOG_TAG, "Failed to retrieve SMS threads");
	}

	@Override
	public void onFailedToRetrieveSmsMessagesOlderOrEqual(String aFromSmsThreadId) {
		Log.e(LOG_TAG, "Failed to retrieve older SMS messages of thread " + aFromSmsThreadId);
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
		if (aRealCtrl == mSmsSyncCtrl) {
			mSmsSyncCtrl.getObservable().detachObserver(this);
		} else if (aRealCtrl == mController.getSettingsCtrl()) {
			mController.getSettingsCtrl().getObservable().detachObserver(this);
		}
	}

	private void addSmsMessage(ImSession aImSession, SmsSyncController.SmsMessage aSmsMessage, boolean aCountUnread) {
		boolean lbReceived = aSmsMessage.direction == SmsSyncController.ESmsMessageDirection.eSMSMessageDirectionReceived;
		InstantMessage lInstantMessage = new InstantMessage(aImSession,
				lbReceived ? InstantMessage.EInstantMessageType.Incoming : InstantMessage.EInstantMessageType.Outgoing,
				aSmsMessage.body, aSmsMessage.date, aSmsMessage.date);
		lInstantMessage.setInstantMessageId(aSmsMessage.messageId);
		aImSession.addInstantMessageToSession(lInstantMessage);
		if (lbReceived && aCountUnread) {
			aImSession.setNumberOfUnreadMessages(aImSession.getNumberOfUnreadMessages() + 1);
		}
	}

	private void saveHistory() {
		if (mImSessionHistory != null) {
			mImSessionHistory.saveImSessionList(mImSessions.values().toArray(), mPresence);
		}
	}

	private void fireOnImSessionsChanged() {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver a_observer) {
				a_observer.onImSessionsChanged();
			}
		});
	}
}
