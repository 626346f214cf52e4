package com.lanvino.common.controller.im.protocols;

/** An IM protocol manager; the history file stores the ordinal of a message's error. */
public interface IImManager {

	enum EImErrorType { eNoError }
}
