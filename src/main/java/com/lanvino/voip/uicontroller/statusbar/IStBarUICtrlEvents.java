/*
 * Declares what screens and controllers can ask of the status bar UI controller: the current
 * notification, unread message and missed call counts, a bar update for a given context, and new
 * status messages.
 */
package com.lanvino.voip.uicontroller.statusbar;

import android.app.Notification;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/** Actions of the status bar UI controller. */
public interface IStBarUICtrlEvents extends IUICtrlEvents {
	/**
	 * A single state, so the controller's state can only ever be eIdle.
	 */
	enum EStBarUIState implements IUIStateEnum {
		eIdle
	}

	/** What a status bar update is about. */
	enum EStatusBarContext {
		eAccounts, ePhone, eIm, eLog
	}

	Notification getNotification();
	void updateUnreadMessagesNotification(int aCountOfUnreadMessages, ImSession.ESessionType eSessionType);
	void updateMissedCallNotification(int missedCallsCount);
	/**
	 * aParams is untyped; its meaning goes with aStatusBarContext.
	 */
	void updateStatusBar(EStatusBarContext aStatusBarContext, Object[] aParams);
	void sendNewMsg(StatusMessage msg);
	/**
	 * The error, status and urgent variants match by name the StatusMessage.EStatusMsgType values,
	 * and the overloads with a title add one.
	 */
	void sendNewErrorMsg(String msg, StatusMessage.EStatusMsgCategory cat);
	void sendNewStatusMsg(String msg, StatusMessage.EStatusMsgCategory cat);
	void sendNewUrgentMsg(String msg, StatusMessage.EStatusMsgCategory cat);
	void sendNewErrorMsg(String title, String msg, StatusMessage.EStatusMsgCategory cat);
	void sendNewStatusMsg(String title, String msg, StatusMessage.EStatusMsgCategory cat);
	void sendNewUrgentMsg(String title, String msg, StatusMessage.EStatusMsgCategory cat);
}
