/*
 * Describes a setting value's type as a small tree: a kind, plus an enum class or the types of a
 * list item or of a pair's key and value. getInstance creates the matching empty value, and
 * getWidth tells list and pair parsing how many raw strings one value uses. getCode and fromCode
 * give the type code that SettingContainer writes in front of a plain value. Each factory call
 * makes a new object, so types compare by their text.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.branding.EGuiVisibility;

/** The type of a setting's value; getInstance() gives an empty value of it. */
public final class SettingType {

	/** The first four are stored with the codes in CODES. */
	enum EKind {
		/**
		 * The order is part of the stored format. The first four ordinals index CODES, so
		 * reordering them changes which type a stored code means.
		 */
		Bool, Int, Str, EncryptedStr, Enumeration, List, KeyValuePair, Container, Account
	}

	private static final String CODES = "bisx";
	private static final String CODE_ENUM = "e/";

	final EKind mKind;
	final Class<?> mEnumClass;
	/** A list's item, or a pair's key and value. */
	final SettingType mFirst, mSecond;

	private SettingType(EKind aKind, Class<?> aEnumClass, SettingType aFirst, SettingType aSecond) {
		mKind = aKind;
		mEnumClass = aEnumClass;
		mFirst = aFirst;
		mSecond = aSecond;
	}

	private static SettingType of(EKind aKind) {
		return new SettingType(aKind, null, null, null);
	}

	public static SettingType Bool() {
		return of(EKind.Bool);
	}

	public static SettingType Int() {
		return of(EKind.Int);
	}

	public static SettingType String() {
		return of(EKind.Str);
	}

	public static SettingType EncryptedString() {
		return of(EKind.EncryptedStr);
	}

	public static SettingType Enum(Class<?> aEnumClass) {
		return new SettingType(EKind.Enumeration, aEnumClass, null, null);
	}

	public static SettingType List(SettingType aItem) {
		return new SettingType(EKind.List, null, aItem, null);
	}

	public static SettingType KeyValuePair(SettingType aKey, SettingType aValue) {
		return new SettingType(EKind.KeyValuePair, null, aKey, aValue);
	}

	public static SettingType Container() {
		return of(EKind.Container);
	}

	public static SettingType Account() {
		return of(EKind.Account);
	}

	public static SettingType GuiVisibilities() {
		// A list of string-to-visibility pairs, in which each item takes two raw strings.
		return List(KeyValuePair(String(), Enum(EGuiVisibility.class)));
	}

	/**
	 * Bool, Int and Enumeration have no subclass and fall through to SimpleSettingValue.
	 */
	public SettingValue getInstance() {
		switch (mKind) {
		case Str:
			return new SettingString(this);
		case EncryptedStr:
			return new SettingEncryptedString(this);
		case List:
			return new SettingList(this);
		case KeyValuePair:
			return new SettingKeyValuePair(this);
		case Container:
			return new SettingContainer(this);
		case Account:
			return new SettingAccount(this);
		default:
			return new SimpleSettingValue(this);
		}
	}

	/** Raw strings a value takes; -1 for any number. */
	int getWidth() {
		// A pair adds its parts: a string key and an enum value give 1 + 1 = 2.
		return mKind == EKind.List || mKind == EKind.Account ? -1
				: mKind == EKind.KeyValuePair ? mFirst.getWidth() + mSecond.getWidth() : 1;
	}

	String getCode() {
		if (mKind == EKind.Enumeration)
			return CODE_ENUM + mEnumClass.getName();
		// One character of CODES at the kind's ordinal, so Bool is "b" and EncryptedStr is "x".
		return CODES.substring(mKind.ordinal(), mKind.ordinal() + 1);
	}

	static SettingType fromCode(String aCode) {
		// The length check keeps enum codes and an empty code out of the one-character lookup,
		// since indexOf("") would return 0.
		int plain = aCode.length() == 1 ? CODES.indexOf(aCode) : -1;
		if (plain >= 0)
			return of(EKind.values()[plain]);
		try {
			// An enum code names the class after the prefix. A class that cannot be loaded or is
			// not an enum ends in IllegalArgumentException.
			Class<?> enumClass = aCode.startsWith(CODE_ENUM) ? Class.forName(aCode.substring(CODE_ENUM.length())) : null;
			if (enumClass != null && enumClass.isEnum())
				return Enum(enumClass);
		} catch (ClassNotFoundException e) {
			// unknown code
		}
		throw new IllegalArgumentException("Unknown type code: " + aCode);
	}

	@Override
	public boolean equals(Object aOther) {
		// Structural equality, so SettingType.Bool().equals(SettingType.Bool()) is true although
		// each call makes a new object.
		return aOther instanceof SettingType && toString().equals(aOther.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/** Equal types have equal texts. */
	@Override
	public String toString() {
		return mKind + (mEnumClass != null ? "(" + mEnumClass.getName() + ")"
				: mFirst == null ? "" : "(" + mFirst + (mSecond == null ? "" : ", " + mSecond) + ")");
	}
}
