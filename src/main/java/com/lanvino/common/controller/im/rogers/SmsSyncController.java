/*
 * Runs a server-side SMS thread sync. A thread-list request runs on an AsyncTask, a SAX handler
 * parses its XML response into shared result fields, and the fire methods report the outcome to
 * observers. A small state machine (idle, polling, paused, processing) decides which of
 * startSmsSync, pauseSmsSync and resumeSmsSync may act. While the server reports the list as not
 * completed, a one-second timer re-sends the request for as long as the state is still polling.
 * Network events pause and resume polling, and smsSyncSucceeded returns the state to idle.
 * Messages of one thread are fetched through the same request-then-parse path without touching the
 * sync state.
 */
package com.lanvino.common.controller.im.rogers;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.TimeFormatException;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.rogers.HTTPRequest;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SmsSyncController extends RCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> implements ISmsSyncCtrlActions, INetworkCtrlObserver {

	private static final String LOG_TAG = "SmsSyncController";
    private IController mController;
    ISettingsCtrlActions mSettingsCtrl;
    IAccountsCtrlActions mAccountsCtrl;    
    /**
     * Delay before the thread list is requested again while the server says it is not completed. A
     * fresh one-shot timer is made for each retry.
     */
    private static final long SMS_THREADS_POLLING_INTERVAL = 1000;	// in ms
    /**
     * Replaced on each retry. It is cancelled on pause and before a new one is made.
     */
    Timer mSmsSyncPollingTimer;
    /**
     * Stamped at each request, whether for the thread list or for one thread's messages.
     */
    Date mSmsSyncRequestDate;
    Date mSmsSyncSucceededDate;
    /**
     * Set true when polling is paused and cleared by every thread-list response, including empty
     * or unparsable ones. Callers may also set it through setIsSmsSyncScheduled.
     */
    boolean mIsSmsSyncScheduled = false;

    /**
     * requestSmsThreads moves any state to PollingServer. pause and resume switch between
     * PollingServer and PausedPolling. A completed, consistent list moves to
     * ProcessingSyncResults. smsSyncSucceeded, or a completed list whose count and summaries
     * disagree, moves back to Idle.
     */
    private enum ESmsSyncStatus {
    	eSmsSyncState_Idle,
    	eSmsSyncState_PollingServer,
    	eSmsSyncState_PausedPolling,
    	eSmsSyncState_ProcessingSyncResults
    }

    /**
     * Unavailable is reported for an empty thread-list response or an inconsistent count. Unknown
     * is reported when parsing throws.
     */
    public enum ESmsSyncFailureReason {
    	eSmsSyncFailureReason_Unavailable,
    	eSmsSyncFailureReason_Unknown
    }

    public enum ESmsMessageDirection {
    	eSMSMessageDirectionSent,
    	eSMSMessageDirectionReceived
    }
    
    /**
     * doInBackground runs the blocking request off the main thread with the provisioning
     * credentials. onPostExecute runs on the main thread, so parsing and state changes happen
     * there.
     */
    private class SmsThreadsRequestAsync extends AsyncTask<String, String, String> {
 	   @Override 
 	   protected String doInBackground(String... params) {
	 		return HTTPRequest.makeRequest(
	 				params[0], 
	 				mSettingsCtrl.getStr(ESetting.ProvisioningUsername),
	 				mSettingsCtrl.getStr(ESetting.ProvisioningPassword)
	 				);
 	   }
	   
 	   @Override 
 		protected void onPostExecute(String result) {
 	       parseSmsThreadsResponse(result);		
 	   }
	}
    
    /**
     * params[0] is the URL and params[1] the thread id. The id is kept in a field so onPostExecute
     * can tag the result. AsyncTask makes fields written in doInBackground visible in
     * onPostExecute.
     */
    private class SmsMessagesOlderOrEqualRequestAsync extends AsyncTask<String, String, String> {
    	private String mThreadId;
  	   @Override 
  	   protected String doInBackground(String... params) {
  		   	mThreadId = params[1];
	 		return HTTPRequest.makeRequest(
	 				params[0], 
	 				mSettingsCtrl.getStr(ESetting.ProvisioningUsername),
	 				mSettingsCtrl.getStr(ESetting.ProvisioningPassword)
	 				);
  	   }
	   
  	   @Override 
 		protected void onPostExecute(String result) {
  	       parseSmsMessagesOlderOrEqualResponse(result, mThreadId);		
  	   }
	}

    private class SmsMessagesParsedResult {
    	private ArrayList<SmsMessage> mMessages;
    	
    }

    /**
     * mServerSideSyncCompleted stays null when the root has no status attribute. mThreads stays
     * null until the first summary, so null means none arrived. mThreadCount stays 0 when its
     * element is absent.
     */
    private class SmsThreadsParsedResult {
    	private Boolean mServerSideSyncCompleted;
    	private int mThreadCount;
    	private ArrayList<SmsThread> mThreads;
    }

    /**
     * Written by the XML handlers during a parse and read by the parse methods right after it.
     * They are shared across responses.
     */
    private SmsThreadsParsedResult mSmsThreadsParsedResult;
    private SmsMessagesParsedResult mSmsMessagesParsedResult;
    ESmsSyncStatus mSmsSyncState;

	/**
	 * Each boolean marks that its element is currently open. startElement sets it, endElement
	 * clears it, and characters routes text by them.
	 */
	private class SmsThreadsXMLHandler extends DefaultHandler {

        /**
         * Summary under construction. It is appended to the result list when its SMSThreadSummary
         * element closes.
         */
        private SmsThread mWorkingThread;
		private Boolean mNumberOfThreadsInAccount = false;
		private Boolean mContact = false;
		private Boolean mTo = false;
		private Boolean mFrom = false;
		private Boolean mDate = false;
		private Boolean mSubject = false;
		private Boolean mBodySummary = false;
		private Boolean mDirection = false;

	    @Override
	    public void startElement(String uri, String localName, String qName, 
	        Attributes attributes) throws SAXException {
	    	
	    	if (localName.equalsIgnoreCase("SMSThreads")) {
		    	// Each root element replaces the result field, so nothing from an earlier response
		    	// carries over.
		    	mSmsThreadsParsedResult = new SmsThreadsParsedResult();
		    	if (attributes.getValue("status") != null) {
		    			mSmsThreadsParsedResult.mServerSideSyncCompleted = attributes.getValue("status").trim().equalsIgnoreCase("completed");
		    	}
	        }
	    	else if (localName.equalsIgnoreCase("SMSThreadSummary")) {
	    		// Created lazily, so parseSmsThreadsResponse can treat a null list as "no
	    		// summaries in the response".
	    		if (mSmsThreadsParsedResult.mThreads == null) {
	    			mSmsThreadsParsedResult.mThreads = new ArrayList<SmsThread>();
	    		}
		    	mWorkingThread = new SmsThread();
	    		if (attributes.getValue("threadId") != null) {
		    		mWorkingThread.threadId = attributes.getValue("threadId").trim();
	    		}
	    	}
	    	else if (localName.equalsIgnoreCase("mostRecentSMSMessage")) {
	    		// The to, from, date, subject, body and direction text below all write into this
	    		// latest message.
	    		mWorkingThread.latestMessage = new SmsMessage();
	    		mWorkingThread.latestMessage.messageId = attributes.getValue("messageId").trim();
	    	}
	    	else if (localName.equalsIgnoreCase("to")) {
	    		mTo = true;
	    	}
	    	else if (localName.equalsIgnoreCase("from")) {
	    		mFrom = true;
	    	}
	    	else if (localName.equalsIgnoreCase("contact")) {
	    		mContact = true;
	    	}
	    	else if (localName.equalsIgnoreCase("date")) {
	    		mDate = true;
	    	}
	    	else if (localName.equalsIgnoreCase("subject")) {
	    		mSubject = true;
	    	}
	    	else if (localName.equalsIgnoreCase("bodySummary")) {
	    		mBodySummary = true;
	    	}
	    	else if (localName.equalsIgnoreCase("direction")) {
	    		mDirection = true;
	    	}
	    	else if (localName.equalsIgnoreCase("numberOfThreadsInAccount")) {
	    		mNumberOfThreadsInAccount = true;
	    	}
	    }

	    @Override
	    public void endElement(String uri, String localName, String qName) throws SAXException {

	    	if (localName.equalsIgnoreCase("to")) {
	    		mTo = false;
	    	}
	    	else if (localName.equalsIgnoreCase("from")) {
	    		mFrom = false;
	    	}
	    	else if (localName.equalsIgnoreCase("contact")) {
	    		mContact = false;
	    	}
	    	else if (localName.equalsIgnoreCase("date")) {
	    		mDate = false;
	    	}
	    	else if (localName.equalsIgnoreCase("subject")) {
	    		mSubject = false;
	    	}
	    	else if (localName.equalsIgnoreCase("bodySummary")) {
	    		mBodySummary = false;
	    	}
	    	else if (localName.equalsIgnoreCase("direction")) {
	    		mDirection = false;
	    	}
	    	else if (localName.equalsIgnoreCase("SMSThreadSummary")) {
	    		mSmsThreadsParsedResult.mThreads.add(mWorkingThread);
	    		mWorkingThread = null;
	    	}
	    	else if (localName.equalsIgnoreCase("numberOfThreadsInAccount")) {
	    		mNumberOfThreadsInAccount = false;
	    	}
	    }

	    @Override
	    public void characters(char[] ch, int start, int length) 
	            throws SAXException { 
	    	
	    	String value = new String(ch, start, length);

	    	// Addresses are taken only from text inside a contact element nested in to or from.
	    	// Text directly inside to or from, such as whitespace before contact, matches no
	    	// branch and is dropped.
	    	if (mTo && mContact) {
	    		mWorkingThread.latestMessage.to = value;
	    	}
	    	else if (mFrom && mContact) {
	    		mWorkingThread.latestMessage.from = value;
	    	}
	    	else if (mDate) {
	    		mWorkingThread.latestMessage.date = convertDateFromISO8601String(value);
	    	}
	    	else if (mSubject) {
	    		// Appended because SAX may split one element's text across several characters
	    		// calls. The fields start as "" so the first append gives just the text.
	    		mWorkingThread.latestMessage.subject += value;
	    	}
	    	else if (mBodySummary) {
	    		mWorkingThread.latestMessage.body += value;
	    	}
	    	else if (mDirection) {
	    		// Only RECEIVED, in any case, gives Received. Any other text gives Sent.
	    		if (value.equalsIgnoreCase("RECEIVED")) {
	    			mWorkingThread.latestMessage.direction = ESmsMessageDirection.eSMSMessageDirectionReceived;
	    		}
	    		else {
	    			mWorkingThread.latestMessage.direction = ESmsMessageDirection.eSMSMessageDirectionSent;
	    		}
	    	}
	    	else if (mNumberOfThreadsInAccount) {
	    		// For example, text "3" sets a count of 3, which is checked against the summary
	    		// list after parsing.
	    		mSmsThreadsParsedResult.mThreadCount = Integer.parseInt(value);
	    	}
	    }
	}

	
	/**
	 * Same flag scheme as the thread handler, applied to one thread's message list whose root
	 * element is SMSThread.
	 */
	private class SmsMessagesXMLHandler extends DefaultHandler {

        private SmsMessage mWorkingMessage;
		private Boolean mContact = false;
		private Boolean mTo = false;
		private Boolean mFrom = false;
		private Boolean mDate = false;
		private Boolean mSubject = false;
		private Boolean mBodySummary = false;
		private Boolean mDirection = false;

	    @Override
	    public void startElement(String uri, String localName, String qName, 
	        Attributes attributes) throws SAXException {
	    	
	    	if (localName.equalsIgnoreCase("SMSThread")) {
		    	// A new result with an empty list is made per SMSThread root, so a root with no
		    	// SMSMessage children gives a size of 0.
		    	mSmsMessagesParsedResult = new SmsMessagesParsedResult();
		    	mSmsMessagesParsedResult.mMessages = new ArrayList<SmsMessage>();
	        }
	    	else if (localName.equalsIgnoreCase("SMSMessage")) {
		    	mWorkingMessage = new SmsMessage();
	    		mWorkingMessage.messageId = attributes.getValue("messageId").trim();
	    	}
	    	else if (localName.equalsIgnoreCase("to")) {
	    		mTo = true;
	    	}
	    	else if (localName.equalsIgnoreCase("from")) {
	    		mFrom = true;
	    	}
	    	else if (localName.equalsIgnoreCase("contact")) {
	    		mContact = true;
	    	}
	    	else if (localName.equalsIgnoreCase("date")) {
	    		mDate = true;
	    	}
	    	else if (localName.equalsIgnoreCase("subject")) {
	    		mSubject = true;
	    	}
	    	else if (localName.equalsIgnoreCase("bodySummary")) {
	    		mBodySummary = true;
	    	}
	    	else if (localName.equalsIgnoreCase("direction")) {
	    		mDirection = true;
	    	}
	    }

	    @Override
	    public void endElement(String uri, String localName, String qName) throws SAXException {

	    	if (localName.equalsIgnoreCase("to")) {
	    		mTo = false;
	    	}
	    	else if (localName.equalsIgnoreCase("from")) {
	    		mFrom = false;
	    	}
	    	else if (localName.equalsIgnoreCase("contact")) {
	    		mContact = false;
	    	}
	    	else if (localName.equalsIgnoreCase("date")) {
	    		mDate = false;
	    	}
	    	else if (localName.equalsIgnoreCase("subject")) {
	    		mSubject = false;
	    	}
	    	else if (localName.equalsIgnoreCase("bodySummary")) {
	    		mBodySummary = false;
	    	}
	    	else if (localName.equalsIgnoreCase("direction")) {
	    		mDirection = false;
	    	}
	    	else if (localName.equalsIgnoreCase("SMSMessage")) {
	    		// Completed messages are appended in document order.
	    		mSmsMessagesParsedResult.mMessages.add(mWorkingMessage);
	    		mWorkingMessage = null;
	    	}
	    }

	    @Override
	    public void characters(char[] ch, int start, int length) 
	            throws SAXException { 
	    	
	    	String value = new String(ch, start, length);

	    	if (mTo && mContact) {
	    		mWorkingMessage.to = value;
	    	}
	    	else if (mFrom && mContact) {
	    		mWorkingMessage.from = value;
	    	}
	    	else if (mDate) {
	    		mWorkingMessage.date = convertDateFromISO8601String(value);
	    	}
	    	else if (mSubject) {
	    		mWorkingMessage.subject += value;
	    	}
	    	else if (mBodySummary) {
	    		mWorkingMessage.body += value;
	    	}
	    	else if (mDirection) {
	    		if (value.equalsIgnoreCase("RECEIVED")) {
	    			mWorkingMessage.direction = ESmsMessageDirection.eSMSMessageDirectionReceived;
	    		}
	    		else {
	    			mWorkingMessage.direction = ESmsMessageDirection.eSMSMessageDirectionSent;
	    		}
	    	}
	    }
	}
	
	public class SmsMessage {
		public String messageId;
		public String from;
		public String to;
		public Date date;
		public String subject = "";
		public String body = "";
		/**
		 * Stays null until a direction element is seen.
		 */
		public ESmsMessageDirection direction;
	}
	
	public class SmsThread {
		public String threadId;
		public SmsMessage latestMessage;
		/**
		 * Received messages give from, and any other direction, including null, gives to. For
		 * example, a sent message to 555 gives 555.
		 */
		public String otherPartysNumber() {
			return (latestMessage.direction == ESmsMessageDirection.eSMSMessageDirectionReceived) ? latestMessage.from : latestMessage.to;
		}
	}
	
	/**
	 * The network observer registration made here is undone in onRCShuttingDown. The sync starts
	 * idle.
	 */
	public SmsSyncController(IController aController) {
        mController = aController;
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
        mAccountsCtrl = mController.getAccountsCtrl().getEvents();
		mController.getNetworkCtrl().getObservable().attachObserver(this);
		mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
	}
	
    @Override
    public void shutDown() throws Throwable {
    }
	@Override
	public SmsSyncController getEvents() {
		return this;
	}
	
	@Override
	public Date getSmsSyncRequestDate() {
		return mSmsSyncRequestDate;
	}
	
	@Override
	public void smsSyncSucceeded(Date aSyncDate) {
		Log.d(LOG_TAG, "Message threads successfully synchronized");	
		mSmsSyncSucceededDate = aSyncDate;
		mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
		fireOnSmsSyncSucceeded();
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
		mController.getNetworkCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onDataConnected(EConnType aConnType) {

		// A connection of type eNone does not resume. resumeSmsSync itself acts only from the
		// paused state and logs otherwise.
		if (aConnType != EConnType.eNone) {
			resumeSmsSync();
		}
	}

	@Override
	public void onDataDisconnected() {
		// A disconnect while not polling only logs an error.
		pauseSmsSync();
	}

	@Override
	public void startSmsSync() {

		// From Idle, the first page is requested (offset 0, limit 512). From paused, this defers
		// to resumeSmsSync. Polling or processing are rejected.
		if (mSmsSyncState == ESmsSyncStatus.eSmsSyncState_Idle) {
			Log.d(LOG_TAG, "State change from idle to polling");			
			requestSmsThreads(0, 512);
		}
		else if (mSmsSyncState == ESmsSyncStatus.eSmsSyncState_PausedPolling) {
			resumeSmsSync();
		}
		else {
			Log.e(LOG_TAG, "Invalid state change from " + mSmsSyncState + " to polling");			
		}
	}

	@Override
	public void pauseSmsSync() {

		// Only polling can pause. A request already in flight is not cancelled and its response is
		// still parsed. A not-completed answer then schedules no retry, because the state is no
		// longer polling.
		if (mSmsSyncState == ESmsSyncStatus.eSmsSyncState_PollingServer) {
			Log.d(LOG_TAG, "State change from polling to paused");			
			mSmsSyncState = ESmsSyncStatus.eSmsSyncState_PausedPolling;
			cancelSmsThreadsPollingTimer();
			mIsSmsSyncScheduled = true;
			fireOnSmsSyncPaused();
		}
		else {
			Log.e(LOG_TAG, "Invalid state change from " + mSmsSyncState + " to paused");			
		}
	}

	@Override
	public void resumeSmsSync() {

		// Restarts from the first page. If the base URL setting is empty, no request is sent and
		// the state stays paused, but observers are still told it resumed.
		if (mSmsSyncState == ESmsSyncStatus.eSmsSyncState_PausedPolling) {
			Log.d(LOG_TAG, "State change from paused to polling");			
			requestSmsThreads(0, 512);
			fireOnSmsSyncResumed();
		}
		else {
			Log.e(LOG_TAG, "Invalid state change from " + mSmsSyncState + " to polling");			
		}
	}

	@Override
	public Date getLastSuccessfulSyncTime() {
		return mSmsSyncSucceededDate;
	}
	
	@Override
	public boolean getIsSmsSyncScheduled() {
		return mIsSmsSyncScheduled;
	}
	
	@Override
	public void setIsSmsSyncScheduled(boolean aIsSmsSyncScheduled) {
		mIsSmsSyncScheduled = aIsSmsSyncScheduled;
	}
	
	private void parseSmsThreadsResponse(String response) {
		
		// Runs on the main thread from onPostExecute. Every thread-list response clears the
		// scheduled flag, whatever its outcome.
		mIsSmsSyncScheduled = false;
		// An empty response reports Unavailable and does not change the sync state.
		if (TextUtils.isEmpty(response)) {
			Log.e(LOG_TAG, "parseSmsThreadsResponse - response is empty");
			fireOnSmsSyncFailed(ESmsSyncFailureReason.eSmsSyncFailureReason_Unavailable);
		}
		else {

	        try {
	        	SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
	        	// the handlers match on localName, which a parser reports only when namespace aware
	        	saxParserFactory.setNamespaceAware(true);
	        	SAXParser saxParser = saxParserFactory.newSAXParser();
	        	XMLReader xmlReader = saxParser.getXMLReader();
	        	// external entities are never resolved
	        	xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
	        	xmlReader.setContentHandler(new SmsThreadsXMLHandler());
	        	// Cleared so a result left by an earlier response cannot pass the check below.
	        	mSmsThreadsParsedResult = null;
	        	xmlReader.parse(new InputSource(new ByteArrayInputStream(response.getBytes())));
	        	// another root element fills no result: handled as unparsable
	        	if (mSmsThreadsParsedResult == null) throw new SAXException("no SMSThreads element");
	        } catch(Exception e) {
	        	Log.e(LOG_TAG, "parseSmsThreadsResponse - exception while parsing XML", e);
	     		// A parse failure reports both the thread-list failure and a sync failure.
	     		fireOnFailedToRetrieveSmsThreads();
	    		fireOnSmsSyncFailed(ESmsSyncFailureReason.eSmsSyncFailureReason_Unknown);
	    		return;
	        }
	        
	        // A missing or non-completed status means the server is still preparing. A retry is
	        // scheduled only while still polling, so a paused sync waits for resume.
	        if (mSmsThreadsParsedResult.mServerSideSyncCompleted == null ||
	        		!mSmsThreadsParsedResult.mServerSideSyncCompleted) {
	        	if (mSmsSyncState == ESmsSyncStatus.eSmsSyncState_PollingServer) {
	        		Log.d(LOG_TAG, "Server does not have SMS thread list ready; checking back later");
	        		createSmsThreadsPollingTimer();
	        	}
	        }
	        else {
	        	// A count of 0 with no summaries yields an empty list, and a count of 3 with
	        	// summaries yields those summaries. A count of 0 with summaries, or 3 with none,
	        	// goes idle and reports Unavailable.
	        	if (mSmsThreadsParsedResult.mThreadCount == 0 && mSmsThreadsParsedResult.mThreads == null) {
	        		mSmsSyncState = ESmsSyncStatus.eSmsSyncState_ProcessingSyncResults;
	        		fireOnSmsThreadsRetrieved(new ArrayList<SmsThread>());
	        	}
	        	else if (mSmsThreadsParsedResult.mThreadCount > 0 && mSmsThreadsParsedResult.mThreads != null) {
	        		mSmsSyncState = ESmsSyncStatus.eSmsSyncState_ProcessingSyncResults;
		        	fireOnSmsThreadsRetrieved(mSmsThreadsParsedResult.mThreads);
	        	}
	        	else {
	        		Log.d(LOG_TAG, "No threads returned for account - Threads are NULL");
	        		mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
	        		fireOnSmsSyncFailed(ESmsSyncFailureReason.eSmsSyncFailureReason_Unavailable);
	        	}
	        }
		}
	}	

	/**
	 * Leaves the sync state untouched. Every outcome is reported with the thread id it was
	 * requested for.
	 */
	private void parseSmsMessagesOlderOrEqualResponse (String response, String threadId) {
		
		if (TextUtils.isEmpty(response)) {
			Log.e(LOG_TAG, "parseSmsMessagesOlderOrEqualResponse - response is empty");
			fireOnFailedToRetrieveSmsMessagesOlderOrEqual(threadId);
		}
		else {

	        try {
	        	SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
	        	// the handlers match on localName, which a parser reports only when namespace aware
	        	saxParserFactory.setNamespaceAware(true);
	        	SAXParser saxParser = saxParserFactory.newSAXParser();
	        	XMLReader xmlReader = saxParser.getXMLReader();
	        	// external entities are never resolved
	        	xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
	        	xmlReader.setContentHandler(new SmsMessagesXMLHandler());
	        	xmlReader.parse(new InputSource(new ByteArrayInputStream(response.getBytes())));
	        } catch(Exception e) {
	        	Log.e(LOG_TAG, "parseSmsMessagesOlderOrEqualResponse - exception while parsing XML", e);
	        	fireOnFailedToRetrieveSmsMessagesOlderOrEqual(threadId);
	        	return;
	        }
	        
	        // An empty message list is reported as a failure for that thread, not as an empty
	        // success.
	        if (mSmsMessagesParsedResult.mMessages.size() > 0 ) {
        		fireOnSmsMessagesOlderOrEqualRetrieved(mSmsMessagesParsedResult.mMessages, threadId);
	    	}
	    	else {
	    		Log.d(LOG_TAG, "parseSmsMessagesOlderOrEqualResponse - returned empty message list");
	    		fireOnFailedToRetrieveSmsMessagesOlderOrEqual(threadId);
	    	}
		}
	}
	
	/**
	 * With offset 0 and limit 512, this appends "/sms/threads?count=512&offset=0" to the base URL.
	 * Limit goes in count. If the base URL is empty, nothing is sent and the state is unchanged.
	 */
	private void requestSmsThreads(int offset, int limit) {
		
		String serverUrl = mSettingsCtrl.getStr(ESetting.RogersPortalApiBaseURL);
		if (!TextUtils.isEmpty(serverUrl)) {
			serverUrl += String.format("/sms/threads?count=%d&offset=%d", limit, offset);
			mSmsSyncRequestDate = new Date();
			// Set before the task starts, so a response always finds the state as polling unless
			// pause or another call changed it in between.
			mSmsSyncState = ESmsSyncStatus.eSmsSyncState_PollingServer;
			new SmsThreadsRequestAsync().execute(serverUrl);
		}
	}
	
	@Override
	public void requestSmsMessagesOlderOrEqual(String newestMessageId, String threadId, int offset, int limit) {
		
		String serverUrl = mSettingsCtrl.getStr(ESetting.RogersPortalApiBaseURL);
		if (!TextUtils.isEmpty(serverUrl)) {
			// Values are inserted as given. For thread t1, limit 20, offset 0 and newest id m9,
			// the path becomes "/sms/threads/t1?count=20&offset=0&newestMessageId=m9".
			serverUrl += String.format("/sms/threads/%s?count=%d&offset=%d&newestMessageId=%s", threadId, limit, offset, newestMessageId);
			mSmsSyncRequestDate = new Date();
			new SmsMessagesOlderOrEqualRequestAsync().execute(serverUrl, threadId);
		}
	}

	/**
	 * Parses RFC 3339 text with Android's Time. A parse failure is logged and not rethrown, so the
	 * XML parse goes on and a Date is still returned.
	 */
	private Date convertDateFromISO8601String(String aDate) {
		
		Time messageTime = new Time();
		try {
			messageTime.parse3339(aDate);
		} catch (TimeFormatException e) {
			Log.e(LOG_TAG, "Exception caught when converting date:" + aDate);
		}
		return new Date(messageTime.toMillis(false));
	}
	
	/**
	 * Each fire method wraps one observer callback in an INotificationAction and hands it to
	 * notifyObserver from the base class. Arguments are final so the anonymous class can capture
	 * them.
	 */
	private void fireOnFailedToRetrieveSmsThreads() {
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onFailedToRetrieveSmsThreads();
			}
		});
	}
	
	
	private void fireOnSmsThreadsRetrieved(final ArrayList<SmsThread> threads) {
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onSmsThreadsRetrieved(threads);
			}
		});
	}
	
	
	private void fireOnSmsSyncPaused() {
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onSmsSyncPaused();
			}
		});
	}

	
	private void fireOnSmsSyncResumed() {
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onSmsSyncResumed();
			}
		});
	}
	
	private void fireOnSmsMessagesOlderOrEqualRetrieved(final ArrayList<SmsMessage> messages, final String threadId) {
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onSmsMessagesOlderOrEqualRetrieved(messages, threadId);
			}
		});
	}
	
	private void fireOnFailedToRetrieveSmsMessagesOlderOrEqual(final String threadId) {
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onFailedToRetrieveSmsMessagesOlderOrEqual(threadId);
			}
		});
	}

	private void fireOnSmsSyncSucceeded() {
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onSmsSyncSucceeded();
			}
		});
	}
	
	private void fireOnSmsSyncFailed(final ESmsSyncFailureReason aReason) {
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onSmsSyncFailed(aReason);
			}
		});
	}

	/**
	 * A new one-shot Timer is created for each retry; the spent one is cancelled, which ends its
	 * thread. Its task hands the request to the main thread, which drops it once polling was paused.
	 */
	private void createSmsThreadsPollingTimer() {
        // start async timer
		cancelSmsThreadsPollingTimer();
		mSmsSyncPollingTimer = new Timer();
		mSmsSyncPollingTimer.schedule(new TimerTask() {
			
		    @Override
		    public void run () {
				Threading.executeOnMainThread(() -> {
					if (mSmsSyncState == ESmsSyncStatus.eSmsSyncState_PollingServer)
						requestSmsThreads(0, 512);  // start from the beginning
				});
		    }
		}, SMS_THREADS_POLLING_INTERVAL);
		
	}
	
	/**
	 * Repeated Timer.cancel calls have no effect. The field is not cleared, and a new timer
	 * replaces it on the next retry.
	 */
	private void cancelSmsThreadsPollingTimer() {
		if (mSmsSyncPollingTimer != null) {
	        mSmsSyncPollingTimer.cancel();
		}
	}
}
