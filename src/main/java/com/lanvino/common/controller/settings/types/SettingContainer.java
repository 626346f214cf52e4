/*
 * Wraps one plain value of any type and keeps its type with it, so a reader needs no outside type
 * information. SettingAccount reuses its text and parse helpers for each entry.
 */
package com.lanvino.common.controller.settings.types;

/** One plain value of any type, stored as "code:text": its type's code and its own text. */
public class SettingContainer extends SettingValue {

	private SimpleSettingValue mValue;

	public SettingContainer(SettingType aType) {
		super(aType);
	}

	static String text(SimpleSettingValue aValue) {
		return aValue.getType().getCode() + ":" + aValue.toText();
	}

	/** Null for "". */
	static SimpleSettingValue parse(String aText) {
		if (aText == null || aText.length() == 0)
			return null;
		// Splits at the first colon, so the value text may contain colons. "s:a:b" is the string
		// "a:b", and "i:42" becomes the integer 42 through the type's fromText.
		int colon = aText.indexOf(':');
		if (colon < 0)
			throw new IllegalArgumentException("No type code in: " + aText);
		SimpleSettingValue value = (SimpleSettingValue) SettingType.fromCode(aText.substring(0, colon)).getInstance();
		value.fromText(aText.substring(colon + 1));
		return value;
	}

	@Override
	public String[] serialize() {
		return new String[] { mValue == null ? "" : text(mValue) };
	}

	@Override
	public void deserialize(String[] aRaw) {
		if (aRaw == null || aRaw.length != 1)
			throw new IllegalArgumentException("A container needs one string");
		mValue = parse(aRaw[0]);
	}

	/** Takes a SimpleSettingValue (which knows its type) or another container. */
	@Override
	public void assign(Object aValue) {
		if (aValue instanceof SettingContainer)
			aValue = ((SettingContainer) aValue).mValue;
		if (aValue != null && !(aValue instanceof SimpleSettingValue))
			throw new IllegalArgumentException("Not a plain setting value: " + aValue);
		// Stores a clone, so the container keeps its own instance. Null clears it, and it then
		// serializes to a single empty string.
		mValue = aValue == null ? null : ((SimpleSettingValue) aValue).clone();
	}

	@Override
	public Object getValue() {
		return mValue == null ? null : mValue.getValue();
	}

	@Override
	public Object convert(Object aDefault, Class<?> aTarget, Class<?>... aParams) {
		if (mValue == null)
			return aDefault;
		// Asking for a class the wrapped value is an instance of returns that value object itself.
		// Other targets go to the wrapped value's own conversion.
		return aTarget.isInstance(mValue) ? mValue : mValue.convert(aDefault, aTarget, aParams);
	}
}
