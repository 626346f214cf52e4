package com.lanvino.common.controller.contact.local;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map of at most a given number of entries; putting one more drops the least recently used. */
public class CachedMap<K, V> {
	private final LinkedHashMap<K, V> mMap;

	public CachedMap(final int aiCapacity) {
		mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> aEldest) {
				return size() > aiCapacity;
			}
		};
	}

	public synchronized V put(K aKey, V aValue) {
		return mMap.put(aKey, aValue);
	}

	public synchronized V get(K aKey) {
		return mMap.get(aKey);
	}
}
