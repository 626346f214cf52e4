package com.lanvino.common.uicf;

import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.util.INotificationAction;

/**
 * Base of the UI controllers: the UI state, the UI observers and the UI controllers it depends on.
 * It observes the Controller for real controllers created and shut down.
 */
public abstract class SpecUICtrl<O extends IUICtrlObserver, E extends IUICtrlEvents, S extends IUIStateEnum>
		implements IControllerObserver {
	protected S mState;
	@SuppressWarnings("rawtypes")
	protected Class[] mDependentUics;
	private final Observable<O> mObservable = new Observable<O>();

	public SpecUICtrl() {
	}

	public S getState() {
		return mState;
	}

	public Observable<O> getObservable() {
		return mObservable;
	}

	protected void notifyObserver(INotificationAction<O> aAction) {
		mObservable.notifyObservers(aAction);
	}

	public abstract E getUICtrlEvents();

	public abstract Object[] getParams();

	public abstract void onUiCtrlShutDown();

	@Override
	public abstract void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl);

	@Override
	public abstract void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl);
}
