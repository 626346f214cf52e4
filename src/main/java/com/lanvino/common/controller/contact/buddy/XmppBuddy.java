package com.lanvino.common.controller.contact.buddy;

/** A buddy of an XMPP roster as the IM manager reports it. */
public class XmppBuddy {
}
