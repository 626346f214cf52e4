package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.branding.EGuiVisibility;

/**
 * The type of a setting's value: a plain value (boolean, integer, string, encrypted string, enum),
 * a list, a key/value pair, a container of any plain value, or an account (a map of EAccSetting
 * values). getInstance() gives an empty value of the type; types are equal when their kinds and
 * parameters are.
 */
public final class SettingType {

	private enum EKind {
		Bool, Int, Str, EncryptedStr, Enumeration, List, KeyValuePair, Container, Account
	}

	private static final String CODE_ENUM = "e/";

	private final EKind mKind;
	@SuppressWarnings("rawtypes")
	private final Class<? extends Enum> mEnumClass;
	/** The item of a list or the key of a pair. */
	private final SettingType mFirst;
	/** The value of a pair. */
	private final SettingType mSecond;

	@SuppressWarnings("rawtypes")
	private SettingType(EKind aKind, Class<? extends Enum> aEnumClass, SettingType aFirst, SettingType aSecond) {
		mKind = aKind;
		mEnumClass = aEnumClass;
		mFirst = aFirst;
		mSecond = aSecond;
	}

	public static SettingType Bool() {
		return new SettingType(EKind.Bool, null, null, null);
	}

	public static SettingType Int() {
		return new SettingType(EKind.Int, null, null, null);
	}

	public static SettingType String() {
		return new SettingType(EKind.Str, null, null, null);
	}

	/** A string stored encrypted with the SettingsStringEncoder's current key. */
	public static SettingType EncryptedString() {
		return new SettingType(EKind.EncryptedStr, null, null, null);
	}

	@SuppressWarnings("rawtypes")
	public static SettingType Enum(Class<? extends Enum> aEnumClass) {
		return new SettingType(EKind.Enumeration, aEnumClass, null, null);
	}

	public static SettingType List(SettingType aItem) {
		return new SettingType(EKind.List, null, aItem, null);
	}

	public static SettingType KeyValuePair(SettingType aKey, SettingType aValue) {
		return new SettingType(EKind.KeyValuePair, null, aKey, aValue);
	}

	/** Holds a plain value of any type, stored with the code of its type. */
	public static SettingType Container() {
		return new SettingType(EKind.Container, null, null, null);
	}

	public static SettingType Account() {
		return new SettingType(EKind.Account, null, null, null);
	}

	/** An account's GUI visibilities: a list of GUI key name / EGuiVisibility pairs. */
	public static SettingType GuiVisibilities() {
		return List(KeyValuePair(String(), Enum(EGuiVisibility.class)));
	}

	public SettingValue getInstance() {
		switch (mKind) {
		case Bool:
			return new SettingBool(this);
		case Int:
			return new SettingInt(this);
		case Str:
			return new SettingString(this);
		case EncryptedStr:
			return new SettingEncryptedString(this);
		case Enumeration:
			return new SettingEnum(this);
		case List:
			return new SettingList(this);
		case KeyValuePair:
			return new SettingKeyValuePair(this);
		case Container:
			return new SettingContainer(this);
		default:
			return new SettingAccount(this);
		}
	}

	@SuppressWarnings("rawtypes")
	Class<? extends Enum> getEnumClass() {
		return mEnumClass;
	}

	SettingType getFirst() {
		return mFirst;
	}

	SettingType getSecond() {
		return mSecond;
	}

	/** How many raw strings one value takes; -1 for a list or an account, which take any number. */
	int getWidth() {
		switch (mKind) {
		case List:
		case Account:
			return -1;
		case KeyValuePair:
			return mFirst.getWidth() + mSecond.getWidth();
		default:
			return 1;
		}
	}

	/** The code a plain value is stored with inside a container or an account. */
	String getCode() {
		switch (mKind) {
		case Bool:
			return "b";
		case Int:
			return "i";
		case Str:
			return "s";
		case EncryptedStr:
			return "x";
		case Enumeration:
			return CODE_ENUM + mEnumClass.getName();
		default:
			throw new IllegalStateException("No code for " + this);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static SettingType fromCode(String aCode) {
		if ("b".equals(aCode))
			return Bool();
		if ("i".equals(aCode))
			return Int();
		if ("s".equals(aCode))
			return String();
		if ("x".equals(aCode))
			return EncryptedString();
		if (aCode != null && aCode.startsWith(CODE_ENUM)) {
			try {
				Class<?> cls = Class.forName(aCode.substring(CODE_ENUM.length()));
				if (cls.isEnum())
					return Enum((Class<? extends Enum>) cls);
			} catch (ClassNotFoundException e) {
				// falls through
			}
		}
		throw new IllegalArgumentException("Unknown type code: " + aCode);
	}

	@Override
	public boolean equals(Object aOther) {
		if (!(aOther instanceof SettingType))
			return false;
		SettingType other = (SettingType) aOther;
		return mKind == other.mKind && same(mEnumClass, other.mEnumClass) && same(mFirst, other.mFirst)
				&& same(mSecond, other.mSecond);
	}

	private static boolean same(Object aOne, Object aTwo) {
		return aOne == null ? aTwo == null : aOne.equals(aTwo);
	}

	@Override
	public int hashCode() {
		int hash = mKind.hashCode();
		if (mEnumClass != null)
			hash = hash * 31 + mEnumClass.hashCode();
		if (mFirst != null)
			hash = hash * 31 + mFirst.hashCode();
		if (mSecond != null)
			hash = hash * 31 + mSecond.hashCode();
		return hash;
	}

	@Override
	public String toString() {
		String params = mEnumClass != null ? mEnumClass.getSimpleName()
				: mFirst == null ? "" : mSecond == null ? mFirst.toString() : mFirst + ", " + mSecond;
		return mKind + "(" + params + ")";
	}
}
