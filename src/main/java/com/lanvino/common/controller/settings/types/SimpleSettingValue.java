/*
 * Holds one boolean, integer, enum constant or string, chosen by the type's kind, and converts it
 * to and from text. parse checks the text against the kind, and assign takes typed values as they
 * are and parses the rest. Subclasses change only the text form, through toText and fromText.
 */
package com.lanvino.common.controller.settings.types;

/** A boolean (first false), integer (0), enum constant (null) or string. */
public class SimpleSettingValue extends SettingValue implements Cloneable {

	protected Object mValue;

	SimpleSettingValue(SettingType aType) {
		super(aType);
		mValue = aType.mKind == SettingType.EKind.Bool ? Boolean.FALSE : aType.mKind == SettingType.EKind.Int ? (Object) 0 : null;
	}

	protected String toText() {
		return mValue instanceof Enum ? ((Enum<?>) mValue).name() : toString();
	}

	protected void fromText(String aText) {
		parse(aText);
	}

	/** A boolean or an enum name is read in any case. */
	void parse(String aText) {
		switch (mType.mKind) {
		case Bool:
			if (!"true".equalsIgnoreCase(aText) && !"false".equalsIgnoreCase(aText))
				throw new IllegalArgumentException("Not a boolean: " + aText);
			mValue = Boolean.valueOf(aText);
			break;
		case Int:
			// String.valueOf turns null into "null", so a missing number fails too.
			// NumberFormatException is an IllegalArgumentException, so it fits SettingValue's
			// contract.
			mValue = Integer.valueOf(String.valueOf(aText).trim());
			break;
		case Enumeration:
			mValue = null;
			if (aText == null || aText.length() == 0)
				return;
			for (Object constant : mType.mEnumClass.getEnumConstants()) {
				// Matched after trimming, so " visible " finds Visible for EGuiVisibility.
				if (((Enum<?>) constant).name().equalsIgnoreCase(aText.trim())) {
					mValue = constant;
					return;
				}
			}
			throw new IllegalArgumentException("Not a " + mType.mEnumClass.getSimpleName() + ": " + aText);
		default:
			// Strings, encrypted strings and any other kind store the text, with null stored as
			// "".
			mValue = aText == null ? "" : aText;
		}
	}

	@Override
	public String[] serialize() {
		return new String[] { toText() };
	}

	@Override
	public void deserialize(String[] aRaw) {
		if (aRaw == null || aRaw.length != 1)
			throw new IllegalArgumentException(mType + " needs one string");
		fromText(aRaw[0]);
	}

	@Override
	public void assign(Object aValue) {
		if (aValue instanceof SettingValue)
			aValue = ((SettingValue) aValue).getValue();
		SettingType.EKind kind = mType.mKind;
		// A Number is truncated to int, so 3.9 stores 3. Anything else of the wrong class is
		// parsed from its text, so "42" works too.
		if (kind == SettingType.EKind.Int && aValue instanceof Number)
			mValue = ((Number) aValue).intValue();
		else if (kind == SettingType.EKind.Bool && aValue instanceof Boolean || kind == SettingType.EKind.Enumeration && mType.mEnumClass.isInstance(aValue))
			mValue = aValue;
		else
			parse(aValue == null ? null : aValue.toString());
	}

	@Override
	public Object getValue() {
		return mValue;
	}

	@Override
	public SimpleSettingValue clone() {
		// getInstance keeps the subclass, so an encrypted string clones as one. The value itself
		// is shared, which is harmless for immutable Boolean, Integer, String and enum values.
		SimpleSettingValue copy = (SimpleSettingValue) mType.getInstance();
		copy.mValue = mValue;
		return copy;
	}

	@Override
	public String toString() {
		return mValue == null ? "" : mValue.toString();
	}
}
