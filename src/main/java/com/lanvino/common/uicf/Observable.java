package com.lanvino.common.uicf;

import com.lanvino.common.util.INotificationAction;

import java.util.ArrayList;
import java.util.List;

/**
 * The observers of one controller. Notification runs over a copy of the list, so an observer may
 * attach or detach while it is notified.
 */
public class Observable<O> {
	private final List<O> mObservers = new ArrayList<O>();

	public synchronized void attachObserver(O aObserver) {
		if (aObserver != null && !mObservers.contains(aObserver)) {
			mObservers.add(aObserver);
		}
	}

	public synchronized void detachObserver(O aObserver) {
		mObservers.remove(aObserver);
	}

	public void notifyObservers(INotificationAction<O> aAction) {
		List<O> copy;
		synchronized (this) {
			copy = new ArrayList<O>(mObservers);
		}
		for (O observer : copy) {
			aAction.execute(observer);
		}
	}
}
