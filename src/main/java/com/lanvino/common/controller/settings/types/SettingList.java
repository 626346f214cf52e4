/*
 * Holds a list of values of one item type and stores them flat, each item's strings following the
 * previous item's. With pairs as items, convert builds a Map, and assign accepts a Map by taking
 * its entries.
 */
package com.lanvino.common.controller.settings.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A list of values of the item type; a list of pairs converts to and from a Map. */
public class SettingList extends SettingValue {

	private final ArrayList<SettingValue> mItems = new ArrayList<>();

	public SettingList(SettingType aType) {
		super(aType);
	}

	@Override
	public String[] serialize() {
		return mItems.stream().flatMap(item -> Arrays.stream(item.serialize())).toArray(String[]::new);
	}

	@Override
	public void deserialize(String[] aRaw) {
		int width = mType.mFirst.getWidth();
		// With pair items of width 2, six strings make three items and five throw. An empty array
		// gives an empty list.
		if (aRaw.length % width != 0)
			throw new IllegalArgumentException("A list of " + mType.mFirst + " needs a multiple of " + width + " strings");
		mItems.clear();
		for (int i = 0; i < aRaw.length; i += width) {
			SettingValue item = mType.mFirst.getInstance();
			item.deserialize(Arrays.copyOfRange(aRaw, i, i + width));
			mItems.add(item);
		}
	}

	@Override
	public void assign(Object aValue) {
		if (aValue instanceof SettingList)
			aValue = ((SettingList) aValue).mItems;
		if (aValue instanceof Map)
			aValue = ((Map<?, ?>) aValue).entrySet();
		if (!(aValue instanceof Collection))
			throw new IllegalArgumentException("Not a list: " + aValue);
		// New items are built before the old ones are cleared, so a failing item leaves the list
		// unchanged, and assigning the list to itself still works.
		ArrayList<SettingValue> items = new ArrayList<>();
		for (Object object : (Collection<?>) aValue) {
			SettingValue item = mType.mFirst.getInstance();
			item.assign(object);
			items.add(item);
		}
		mItems.clear();
		mItems.addAll(items);
	}

	@Override
	public List<SettingValue> getValue() {
		return mItems;
	}

	@Override
	public Object convert(Object aDefault, Class<?> aTarget, Class<?>... aParams) {
		// Only a target that a LinkedHashMap fits, such as Map, with both key and value classes
		// given, builds a map. Anything else uses the base conversion.
		if (!aTarget.isAssignableFrom(LinkedHashMap.class) || aParams.length != 2)
			return super.convert(aDefault, aTarget, aParams);
		Map<Object, Object> map = new LinkedHashMap<>();
		for (SettingValue item : mItems) {
			if (!(item instanceof SettingKeyValuePair))
				throw new IllegalArgumentException("Not a list of pairs: " + mType);
			SettingKeyValuePair pair = (SettingKeyValuePair) item;
			// Keys and values convert with no default. A repeated key keeps its first position but
			// takes the last value.
			map.put(pair.mKey.convert(null, aParams[0]), pair.mValue.convert(null, aParams[1]));
		}
		return map;
	}
}
