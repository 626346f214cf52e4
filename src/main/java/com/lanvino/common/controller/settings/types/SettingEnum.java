package com.lanvino.common.controller.settings.types;

/**
 * A constant of the type's enum class, stored by name (read in any case); null when none is set.
 */
public class SettingEnum extends SimpleSettingValue {

	@SuppressWarnings("rawtypes")
	private Enum mValue;

	public SettingEnum(SettingType aType) {
		super(aType);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Enum getValue() {
		return mValue;
	}

	@Override
	protected String toText() {
		return mValue == null ? "" : mValue.name();
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void fromText(String aText) {
		if (aText == null || aText.length() == 0) {
			mValue = null;
			return;
		}
		for (Enum constant : mType.getEnumClass().getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(aText.trim())) {
				mValue = constant;
				return;
			}
		}
		throw new IllegalArgumentException("Not a " + mType.getEnumClass().getSimpleName() + ": " + aText);
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void assignPlain(Object aValue) {
		if (aValue == null)
			mValue = null;
		else if (mType.getEnumClass().isInstance(aValue))
			mValue = (Enum) aValue;
		else
			fromText(aValue.toString());
	}
}
