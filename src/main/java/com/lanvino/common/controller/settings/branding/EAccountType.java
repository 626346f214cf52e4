package com.lanvino.common.controller.settings.branding;

/** The kinds of account. */
public enum EAccountType {
	Sip,
	Xmpp
}
