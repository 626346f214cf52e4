package com.lanvino.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the carrier portal's SMS API, built from the messages its user adds. After each
 * change the thread list is "pending" a set number of times, then "completed".
 */
public class SmsPortalHandler implements HttpHandler {

	private record Message(String id, String from, String to, Date date, String body, boolean received) {
	}

	private final String mUser;
	private final String mPassword;
	private final int mPendingAfterChange;
	private int mPendingLeft;
	private int mMessageCount;
	private int mThreadListRequests;
	/** Thread id to its messages, oldest first. */
	private final Map<String, List<Message>> mThreads = new LinkedHashMap<String, List<Message>>();

	/** A new portal under /sms of the server. */
	public SmsPortalHandler(StubHttpServer aServer, String aUser, String aPassword, int aPendingAfterChange) {
		mUser = aUser;
		mPassword = aPassword;
		mPendingAfterChange = aPendingAfterChange;
		aServer.addHandler("/sms", this);
	}

	/** Adds a message to the thread (created when new) and returns the message's id. */
	public synchronized String addMessage(String aThreadId, String aFrom, String aTo, Date aDate, String aBody, boolean aReceived) {
		Message lMessage = new Message("M" + (++mMessageCount), aFrom, aTo, aDate, aBody, aReceived);
		List<Message> lMessages = mThreads.computeIfAbsent(aThreadId, k -> new ArrayList<Message>());
		lMessages.add(lMessage);
		lMessages.sort(Comparator.comparing(Message::date));
		mPendingLeft = mPendingAfterChange;
		return lMessage.id();
	}

	public synchronized int getThreadListRequests() {
		return mThreadListRequests;
	}

	/** Wrong Basic credentials are 401; an unknown thread, message or path is 404. */
	@Override
	public synchronized void handle(HttpExchange aExchange) throws IOException {
		String[] laCredentials = StubHttpServer.basicCredentials(aExchange);
		if (laCredentials == null || !laCredentials[0].equals(mUser) || !laCredentials[1].equals(mPassword)) {
			StubHttpServer.send(aExchange, 401, null);
			return;
		}
		String lsQuery = aExchange.getRequestURI().getRawQuery();
		int liOffset = intParam(lsQuery, "offset"), liCount = intParam(lsQuery, "count");
		String[] laPath = aExchange.getRequestURI().getPath().split("/");
		List<Message> lMessages = laPath.length == 4 ? mThreads.get(laPath[3]) : null;
		String lsAnswer = null;
		if (laPath.length == 3 && laPath[2].equals("threads")) {
			mThreadListRequests++;
			boolean lbPending = mPendingLeft > 0;
			mPendingLeft -= lbPending ? 1 : 0;
			lsAnswer = "<SMSThreads status=\"" + (lbPending ? "pending" : "completed") + "\"><numberOfThreadsInAccount>"
					+ mThreads.size() + "</numberOfThreadsInAccount>";
			List<String> lIds = new ArrayList<String>(lbPending ? List.of() : mThreads.keySet());
			lIds.sort(Comparator.comparing((String t) -> latest(t).date()).reversed());
			for (int i = liOffset; i < lIds.size() && i < liOffset + liCount; i++) {
				lsAnswer += "<SMSThreadSummary threadId=\"" + lIds.get(i) + "\">" + xml("mostRecentSMSMessage", latest(lIds.get(i)))
						+ "</SMSThreadSummary>";
			}
			lsAnswer += "</SMSThreads>";
		} else if (lMessages != null && laPath[2].equals("threads")) {
			// the messages from the given one back, newest first
			int liNewest = lMessages.size() - 1;
			while (liNewest >= 0 && !lMessages.get(liNewest).id().equals(param(lsQuery, "newestMessageId"))) {
				liNewest--;
			}
			if (liNewest >= 0) {
				lsAnswer = "<SMSThread threadId=\"" + laPath[3] + "\">";
				for (int i = liNewest - liOffset; i >= 0 && i > liNewest - liOffset - liCount; i--) {
					lsAnswer += xml("SMSMessage", lMessages.get(i));
				}
				lsAnswer += "</SMSThread>";
			}
		}
		StubHttpServer.send(aExchange, lsAnswer == null ? 404 : 200, lsAnswer);
	}

	private Message latest(String aThreadId) {
		List<Message> lMessages = mThreads.get(aThreadId);
		return lMessages.get(lMessages.size() - 1);
	}

	private static String xml(String aElement, Message aMessage) {
		return String.format("<%s messageId=\"%s\"><to><contact>%s</contact></to><from><contact>%s</contact></from><date>%s</date>"
				+ "<subject></subject><bodySummary>%s</bodySummary><direction>%s</direction></%1$s>", aElement, aMessage.id(),
				escape(aMessage.to()), escape(aMessage.from()), aMessage.date().toInstant(), escape(aMessage.body()),
				aMessage.received() ? "RECEIVED" : "SENT");
	}

	private static String escape(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String param(String aQuery, String aName) {
		Matcher lMatcher = Pattern.compile("(?:^|&)" + aName + "=([^&]*)").matcher(aQuery == null ? "" : aQuery);
		return lMatcher.find() ? lMatcher.group(1) : null;
	}

	private static int intParam(String aQuery, String aName) {
		try {
			return Integer.parseInt(param(aQuery, aName));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
