package com.lanvino.common.uicf;

import com.lanvino.common.util.INotificationAction;

/**
 * Base of the real controllers: keeps the observers and runs notifications over them.
 */
public abstract class RCtrlBase<O extends IRealCtrlObserver, E> implements IRealCtrlBase<O, E> {
	private final Observable<O> mObservable = new Observable<O>();

	@Override
	public Observable<O> getObservable() {
		return mObservable;
	}

	@Override
	public void shutDown() throws Throwable {
	}

	protected void notifyObserver(INotificationAction<O> aAction) {
		mObservable.notifyObservers(aAction);
	}
}
