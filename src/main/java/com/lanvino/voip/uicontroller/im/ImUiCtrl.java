/*
 * Caches the unread IM and SMS message counts taken from the IM controller and pushes each change
 * to the status bar UI controller. It attaches to the IM controller and counts once in its
 * constructor. After that, every sessions-changed callback recounts both types and compares them
 * with the cached values. Shutting down detaches it and clears the reference, as does the IM
 * controller reporting its own shutdown; recounts then stop and the getters keep the last counts.
 */
package com.lanvino.voip.uicontroller.im;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

/** Keeps the unread IM and SMS counts and tells the status bar when one changes. */
public class ImUiCtrl extends SpecUICtrl<IImUiCtrlObserver, IImUiCtrlActions, IUIStateEnum>
		implements IImUiCtrlActions, IUIBaseType.Im, IImCtrlObserver {

	private final IUIController mUiCtrl;
	/**
	 * Not final: it is set to null on detach, and null means no further recounts.
	 */
	private IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> mImCtrl;
	private int mUnreadImCount;
	private int mUnreadSmsCount;

	public ImUiCtrl(IUIController aUiCtrl, Controller aController) {
		mUiCtrl = aUiCtrl;
		mImCtrl = aController.getImCtrl();
		mImCtrl.getObservable().attachObserver(this);
		// Counted here so the getters are right at once. When built by UIController the status bar
		// field is not yet assigned, so getStatusBarUICBase() returns null and no notice goes out.
		onImSessionsChanged();
	}

	@Override
	public IImUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return new Object[] { mUnreadImCount, mUnreadSmsCount };
	}

	@Override
	public int getNumberOfUnreadIMMessages() {
		return mUnreadImCount;
	}

	@Override
	public int getNumberOfUnreadSMSMessages() {
		return mUnreadSmsCount;
	}

	/** Recounts; the status bar (created after this) hears of each changed count. */
	@Override
	public void onImSessionsChanged() {
		if (mImCtrl != null) {
			// For example, IM staying at 2 sends nothing for eIM, while SMS going from 0 to 1
			// sends 1 for eSMS.
			int liOldIm = mUnreadImCount, liOldSms = mUnreadSmsCount;
			mUnreadImCount = mImCtrl.getEvents().getNumberOfUnreadMessages(ESessionType.eIM);
			mUnreadSmsCount = mImCtrl.getEvents().getNumberOfUnreadMessages(ESessionType.eSMS);
			notifyStatusBar(liOldIm, mUnreadImCount, ESessionType.eIM);
			notifyStatusBar(liOldSms, mUnreadSmsCount, ESessionType.eSMS);
		}
	}

	private void notifyStatusBar(int aOld, int aCount, ESessionType aType) {
		if (aOld != aCount && mUiCtrl.getStatusBarUICBase() != null) {
			mUiCtrl.getStatusBarUICBase().getUICtrlEvents().updateUnreadMessagesNotification(aCount, aType);
		}
	}

	@Override
	public void onUiCtrlShutDown() {
		onRCShuttingDown(mImCtrl);
	}

	@Override
	public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
		// A repeated call, such as onUiCtrlShutDown after the IM controller's own shutdown, finds
		// mImCtrl null and does nothing.
		if (aRealCtrl == mImCtrl && mImCtrl != null) {
			mImCtrl.getObservable().detachObserver(this);
			mImCtrl = null;
		}
	}
}
