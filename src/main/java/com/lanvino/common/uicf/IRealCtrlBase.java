package com.lanvino.common.uicf;

/**
 * A real controller: its actions ({@link #getEvents()}) and its observers ({@link #getObservable()}).
 */
public interface IRealCtrlBase<O extends IRealCtrlObserver, E> {
	E getEvents();
	Observable<O> getObservable();
	void shutDown() throws Throwable;
}
