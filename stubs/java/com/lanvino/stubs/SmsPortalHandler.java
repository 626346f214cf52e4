package com.lanvino.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * STAND-IN for the carrier portal's SMS API (the thread list and the messages of a thread), which
 * cannot be reached here. Its user puts messages in with {@link #addMessage}; the answers are built
 * from them. After each change the thread list is answered "pending" a set number of times, then
 * "completed", as a portal that first has to gather the threads. Basic credentials are checked
 * against those it was given (401 otherwise); an unknown thread or path is 404.
 */
public class SmsPortalHandler implements HttpHandler {

	/** One SMS as the portal holds it. */
	private static class Message {
		String mId;
		String mFrom;
		String mTo;
		Date mDate;
		String mBody;
		boolean mReceived;
	}

	private final String mUser;
	private final String mPassword;
	private final int mPendingAfterChange;
	private int mPendingLeft;
	private int mMessageCount;
	private int mThreadListRequests;
	/** Thread id to its messages, oldest first. */
	private final Map<String, List<Message>> mThreads = new LinkedHashMap<String, List<Message>>();

	public SmsPortalHandler(String aUser, String aPassword, int aPendingAfterChange) {
		mUser = aUser;
		mPassword = aPassword;
		mPendingAfterChange = aPendingAfterChange;
	}

	/** Registers a new portal under /sms of the server. */
	public static SmsPortalHandler register(StubHttpServer aServer, String aUser, String aPassword, int aPendingAfterChange) {
		SmsPortalHandler lHandler = new SmsPortalHandler(aUser, aPassword, aPendingAfterChange);
		aServer.addHandler("/sms", lHandler);
		return lHandler;
	}

	/** Adds a message to the thread (created when new) and returns the message's id. */
	public synchronized String addMessage(String aThreadId, String aFrom, String aTo, Date aDate, String aBody, boolean aReceived) {
		Message lMessage = new Message();
		lMessage.mId = "M" + (++mMessageCount);
		lMessage.mFrom = aFrom;
		lMessage.mTo = aTo;
		lMessage.mDate = aDate;
		lMessage.mBody = aBody;
		lMessage.mReceived = aReceived;
		List<Message> lMessages = mThreads.get(aThreadId);
		if (lMessages == null) {
			lMessages = new ArrayList<Message>();
			mThreads.put(aThreadId, lMessages);
		}
		int liIndex = lMessages.size();
		while (liIndex > 0 && lMessages.get(liIndex - 1).mDate.after(aDate)) {
			liIndex--;
		}
		lMessages.add(liIndex, lMessage);
		mPendingLeft = mPendingAfterChange;
		return lMessage.mId;
	}

	/** How many thread-list requests were answered. */
	public synchronized int getThreadListRequests() {
		return mThreadListRequests;
	}

	@Override
	public void handle(HttpExchange aExchange) throws IOException {
		String[] laCredentials = StubHttpServer.basicCredentials(aExchange);
		if (laCredentials == null || !laCredentials[0].equals(mUser) || !laCredentials[1].equals(mPassword)) {
			StubHttpServer.send(aExchange, 401, null);
			return;
		}
		Map<String, String> lQuery = query(aExchange.getRequestURI().getRawQuery());
		String[] laPath = aExchange.getRequestURI().getPath().split("/");
		String lsAnswer = null;
		synchronized (this) {
			if (laPath.length == 3 && laPath[2].equals("threads")) {
				lsAnswer = threads(intOf(lQuery.get("offset")), intOf(lQuery.get("count")));
			} else if (laPath.length == 4 && laPath[2].equals("threads")) {
				lsAnswer = thread(laPath[3], intOf(lQuery.get("offset")), intOf(lQuery.get("count")), lQuery.get("newestMessageId"));
			}
		}
		StubHttpServer.send(aExchange, lsAnswer == null ? 404 : 200, lsAnswer);
	}

	/** The thread list, the newest thread first, or only the status while still pending. */
	private String threads(int aOffset, int aCount) {
		mThreadListRequests++;
		StringBuilder lXml = new StringBuilder();
		boolean lbPending = mPendingLeft > 0;
		if (lbPending) {
			mPendingLeft--;
		}
		lXml.append("<SMSThreads status=\"").append(lbPending ? "pending" : "completed").append("\">");
		lXml.append("<numberOfThreadsInAccount>").append(mThreads.size()).append("</numberOfThreadsInAccount>");
		if (!lbPending) {
			List<String> lIds = new ArrayList<String>(mThreads.keySet());
			lIds.sort((a, b) -> latest(b).mDate.compareTo(latest(a).mDate));
			for (int i = aOffset; i < lIds.size() && i < aOffset + aCount; i++) {
				lXml.append("<SMSThreadSummary threadId=\"").append(lIds.get(i)).append("\">");
				appendMessage(lXml, "mostRecentSMSMessage", latest(lIds.get(i)));
				lXml.append("</SMSThreadSummary>");
			}
		}
		return lXml.append("</SMSThreads>").toString();
	}

	/** The messages of the thread from the given one back, newest first; null for an unknown thread or id. */
	private String thread(String aThreadId, int aOffset, int aCount, String aNewestMessageId) {
		List<Message> lMessages = mThreads.get(aThreadId);
		if (lMessages == null) {
			return null;
		}
		int liNewest = -1;
		for (int i = 0; i < lMessages.size(); i++) {
			if (lMessages.get(i).mId.equals(aNewestMessageId)) {
				liNewest = i;
			}
		}
		if (liNewest < 0) {
			return null;
		}
		StringBuilder lXml = new StringBuilder("<SMSThread threadId=\"" + aThreadId + "\">");
		for (int i = liNewest - aOffset; i >= 0 && i > liNewest - aOffset - aCount; i--) {
			appendMessage(lXml, "SMSMessage", lMessages.get(i));
		}
		return lXml.append("</SMSThread>").toString();
	}

	private Message latest(String aThreadId) {
		List<Message> lMessages = mThreads.get(aThreadId);
		return lMessages.get(lMessages.size() - 1);
	}

	private static void appendMessage(StringBuilder aXml, String aElement, Message aMessage) {
		SimpleDateFormat lFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		lFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		aXml.append('<').append(aElement).append(" messageId=\"").append(aMessage.mId).append("\">")
			.append("<to><contact>").append(escape(aMessage.mTo)).append("</contact></to>")
			.append("<from><contact>").append(escape(aMessage.mFrom)).append("</contact></from>")
			.append("<date>").append(lFormat.format(aMessage.mDate)).append("</date>")
			.append("<subject></subject>")
			.append("<bodySummary>").append(escape(aMessage.mBody)).append("</bodySummary>")
			.append("<direction>").append(aMessage.mReceived ? "RECEIVED" : "SENT").append("</direction>")
			.append("</").append(aElement).append('>');
	}

	private static String escape(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> query(String aRawQuery) {
		Map<String, String> lQuery = new HashMap<String, String>();
		if (aRawQuery != null) {
			for (String lPair : aRawQuery.split("&")) {
				int liEq = lPair.indexOf('=');
				if (liEq > 0) {
					lQuery.put(lPair.substring(0, liEq), lPair.substring(liEq + 1));
				}
			}
		}
		return lQuery;
	}

	private static int intOf(String aValue) {
		try {
			return Integer.parseInt(aValue);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
