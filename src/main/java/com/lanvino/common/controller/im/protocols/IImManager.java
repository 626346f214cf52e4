package com.lanvino.common.controller.im.protocols;

/**
 * An IM protocol manager. Holds the error kinds a message can end with; the history file stores
 * their ordinals, eNoError first.
 */
public interface IImManager {

	public static enum EImErrorType {
		eNoError,
		eNotSent,
		eNotDelivered
	}
}
