package com.lanvino.common.util;

/** A small value naming what went wrong: a code and a text. */
public class BriaError {
	public static final int NO_REGISTERED_ACCOUNT = 1;
	public static final int EMPTY_NUMBER = 2;
	public static final int CALL_FAILED = 3;

	private final int mCode;
	private final String mText;

	public BriaError(int aCode, String aText) {
		mCode = aCode;
		mText = aText;
	}

	public int getCode() {
		return mCode;
	}

	public String getText() {
		return mText;
	}
}
