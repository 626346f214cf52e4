package com.lanvino.common.util.broadworks;

/** A BroadWorks XSI request that failed: no connection, an error answer, or XML that cannot be read. */
public class BroadWorksException extends Exception {
	public BroadWorksException(String aMessage) {
		super(aMessage);
	}
}
