package com.lanvino.voip.uicontroller.im;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * The IM UI controller: follows the IM controller's sessions, keeps the unread IM and SMS counts
 * and tells the status bar and its observers when one changes.
 */
public class ImUiCtrl extends SpecUICtrl<IImUiCtrlObserver, IImUiCtrlActions, IImUiCtrlActions.EImUiState>
		implements IImUiCtrlActions, IUIBaseType.Im, IImCtrlObserver {

	private IUIController mUiCtrl;
	private IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> mImCtrl;
	private int mUnreadImCount;
	private int mUnreadSmsCount;

	public ImUiCtrl(IUIController aUiCtrl, Controller aController) {
		super();
		mUiCtrl = aUiCtrl;
		mImCtrl = aController.getImCtrl();
		mImCtrl.getObservable().attachObserver(this);
		mUnreadImCount = mImCtrl.getEvents().getNumberOfUnreadMessages(ImSession.ESessionType.eIM);
		mUnreadSmsCount = mImCtrl.getEvents().getNumberOfUnreadMessages(ImSession.ESessionType.eSMS);
		updateState();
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

	/**
	 * Recounts; for each count that changed the status bar is told. The status bar is created
	 * after this controller, so it is looked up each time.
	 */
	@Override
	public void onImSessionsChanged() {
		if (mImCtrl == null) {
			return;
		}
		int liUnreadIm = mImCtrl.getEvents().getNumberOfUnreadMessages(ImSession.ESessionType.eIM);
		int liUnreadSms = mImCtrl.getEvents().getNumberOfUnreadMessages(ImSession.ESessionType.eSMS);
		boolean lbImChanged = liUnreadIm != mUnreadImCount;
		boolean lbSmsChanged = liUnreadSms != mUnreadSmsCount;
		if (!lbImChanged && !lbSmsChanged) {
			return;
		}
		mUnreadImCount = liUnreadIm;
		mUnreadSmsCount = liUnreadSms;
		updateState();
		if (mUiCtrl != null && mUiCtrl.getStatusBarUICBase() != null) {
			if (lbImChanged) {
				mUiCtrl.getStatusBarUICBase().getUICtrlEvents().updateUnreadMessagesNotification(liUnreadIm, ImSession.ESessionType.eIM);
			}
			if (lbSmsChanged) {
				mUiCtrl.getStatusBarUICBase().getUICtrlEvents().updateUnreadMessagesNotification(liUnreadSms, ImSession.ESessionType.eSMS);
			}
		}
		fireOnUnreadMessagesCountChanged(liUnreadIm, liUnreadSms);
	}

	@Override
	public void onUiCtrlShutDown() {
		if (mImCtrl != null) {
			mImCtrl.getObservable().detachObserver(this);
		}
		mImCtrl = null;
		mUiCtrl = null;
	}

	@Override
	public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
		if (aRealCtrl == mImCtrl) {
			mImCtrl.getObservable().detachObserver(this);
			mImCtrl = null;
		}
	}

	private void updateState() {
		mState = (mUnreadImCount + mUnreadSmsCount) > 0 ? EImUiState.eUnreadMessages : EImUiState.eNoUnreadMessages;
	}

	private void fireOnUnreadMessagesCountChanged(final int aUnreadImCount, final int aUnreadSmsCount) {
		notifyObserver(new INotificationAction<IImUiCtrlObserver>() {
			@Override
			public void execute(IImUiCtrlObserver a_observer) {
				a_observer.onUnreadMessagesCountChanged(aUnreadImCount, aUnreadSmsCount);
			}
		});
	}
}
