package com.lanvino.common.controller.settings.types;

/**
 * Holds one plain value of any type. It is stored as one string: the code of the value's type, a
 * colon, and the value's own stored text.
 */
public class SettingContainer extends SettingValue {

	private SimpleSettingValue mValue;

	public SettingContainer(SettingType aType) {
		super(aType);
	}

	@Override
	public String[] serialize() {
		if (mValue == null)
			return new String[] { "" };
		return new String[] { mValue.getType().getCode() + ":" + mValue.toText() };
	}

	@Override
	public void deserialize(String[] aRaw) {
		if (aRaw == null || aRaw.length != 1)
			throw new IllegalArgumentException("A container needs one string");
		mValue = parse(aRaw[0]);
	}

	/** A plain value from "code:text"; null for an empty string. */
	static SimpleSettingValue parse(String aText) {
		if (aText == null || aText.length() == 0)
			return null;
		int colon = aText.indexOf(':');
		if (colon < 0)
			throw new IllegalArgumentException("No type code in: " + aText);
		SettingValue value = SettingType.fromCode(aText.substring(0, colon)).getInstance();
		((SimpleSettingValue) value).fromText(aText.substring(colon + 1));
		return (SimpleSettingValue) value;
	}

	@Override
	public void assign(Object aValue) {
		if (aValue instanceof SettingContainer)
			aValue = ((SettingContainer) aValue).mValue;
		if (aValue == null) {
			mValue = null;
		} else if (aValue instanceof SimpleSettingValue) {
			mValue = ((SimpleSettingValue) aValue).clone();
		} else {
			SettingType type = aValue instanceof Boolean ? SettingType.Bool()
					: aValue instanceof Integer ? SettingType.Int()
					: aValue instanceof Enum ? SettingType.Enum(((Enum<?>) aValue).getDeclaringClass())
					: SettingType.String();
			mValue = (SimpleSettingValue) type.getInstance();
			mValue.assignPlain(aValue);
		}
	}

	@Override
	public Object getValue() {
		return mValue == null ? null : mValue.getValue();
	}

	/** The held value itself when aTarget is a SettingValue class, else its plain value. */
	@Override
	public Object convert(Object aDefault, Class<?> aTarget, Class<?>... aParams) {
		if (mValue == null)
			return aDefault;
		if (aTarget.isInstance(mValue))
			return mValue;
		return mValue.convert(aDefault, aTarget, aParams);
	}
}
