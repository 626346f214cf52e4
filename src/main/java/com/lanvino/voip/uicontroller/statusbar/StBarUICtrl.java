package com.lanvino.voip.uicontroller.statusbar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.ImageView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.AccountsUiCtrl;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;
import com.kerio.voip.R;

/**
 * Drives the single ongoing status bar notification. Account, phone, IM and log state decide which
 * one of six notification kinds is shown, and status messages are forwarded to observers.
 */
public class StBarUICtrl extends SpecUICtrl<IStBarUICtrlObserver, IStBarUICtrlEvents, IStBarUICtrlEvents.EStBarUIState> implements
IStBarUICtrlEvents, IUIBaseType.StatusBar, IAccountsUiCtrlObserver, IPhoneUIObserver {

	private static final String LOG_TAG = "StBarUiCtrl";

	private IUIController                mUICtrl;
	private IAccountsUiCtrlActions mAccountsUICtrl;
	private Context             mAppContext;

	private int                   mStatusBarIcon        = R.drawable.ic_stat_notify_notregistered;
	String                        mStatusBarMessagePermanent = "";
	String                        mStatusBarMessage     = LocalString.getStr(R.string.tStatusBarMessageInitializing);
	String                        mContentTitle         = "";
	String                        mContentMsg           = "";
	String						  mVoiceMailNickname;
	String						  tempSBMessage;
	IStBarUICtrlEvents.EStBarUIState tempState;
	// Voice mail count
	int                           mVoiceMailCount       = 0;
	String   					  mStatusBarPresence;
	private NotificationParams mAccountsNotificationParams     	= new NotificationParams();
	private NotificationParams mVoiceMailNotificationParams		= new NotificationParams();
	private NotificationParams mPhoneNotificationParams			= new NotificationParams();
	private NotificationParams mMissedCallsNotificationParams   = new NotificationParams();
	private NotificationParams mUnreadImNotificationParams		= new NotificationParams();
	private NotificationParams mUnreadSmsNotificationParams		= new NotificationParams();

	private Notification          mNotification;
	private NotificationManager   mNotificationManager;
	/**CONSTRUCTORS**/
	public StBarUICtrl(IUIController uic, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		super();
		mUICtrl = uic;
		// The application context is kept, not the caller's context, because it is held for the
		// controller's lifetime to build notification intents.
		mAppContext = mUICtrl.getContext().getApplicationContext();
		mDependentUics = new Class[] {
				AccountsUiCtrl.class,
				PhoneUICtrl.class
		};
		mNotificationManager = (NotificationManager)Utils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mAccountsUICtrl =mUICtrl.getAccountsUICBase().getUICtrlEvents();
		// Registers for account and phone callbacks. Each one re-runs notificationTypeChooser().
		// These must be detached in onUiCtrlShutDown().
		mUICtrl.getAccountsUICBase().getObservable().attachObserver(this);
		mUICtrl.getPhoneUICBase().getObservable().attachObserver(this);
		// Must run after mAccountsUICtrl and mNotificationManager are set, because it posts a
		// notification.
		updateNotificationParamsOnStart();
	}

	/**FIRE EVENTS**/
	void fireStatusMessageChanged(final String statusBarMessage){
		notifyObserver(new INotificationAction<IStBarUICtrlObserver>(){

			@Override
			public void execute(IStBarUICtrlObserver a_observer) {
				a_observer.onBarStatusMessageChanged(statusBarMessage);

			}});
	}
	void fireStatusIconChanged(){
		notifyObserver(new INotificationAction<IStBarUICtrlObserver>(){

			@Override
			public void execute(IStBarUICtrlObserver a_observer) {
				a_observer.onBarStatusIconChanged(mStatusBarIcon);

			}});
	}
	void fireStatusPresenceChanged(){
		notifyObserver(new INotificationAction<IStBarUICtrlObserver>(){

			@Override
			public void execute(IStBarUICtrlObserver a_observer) {
				a_observer.onBarStatusPresenceChanged(mStatusBarPresence);

			}});
	}

	void fireOnNewStatusMessage ( final StatusMessage msg )
	{
		notifyObserver( new INotificationAction<IStBarUICtrlObserver>()
		{
			@Override
			public void execute( IStBarUICtrlObserver a_observer )
			{
				a_observer.onNewStatusMessage( msg );
			}
		} );
	}

	/**INTERFACE METHODS**/
	@Override
	public Object[] getParams() {
		// Order is fixed: [status message, icon resource id].
		return new Object[]{mStatusBarMessage,mStatusBarIcon};
	}

	@Override
	public IStBarUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mUICtrl.getAccountsUICBase().getObservable().detachObserver(this);
		mUICtrl.getPhoneUICBase().getObservable().detachObserver(this);
		mAccountsUICtrl			= null;
		mNotificationManager.cancelAll();
		mNotificationManager	= null;
		mAppContext				= null;
		mUICtrl					= null;
	}

	@Override
	public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrlBase) {}

	// Show the initial "not registered" notification
	private void updateNotificationParamsOnStart(){
		int iconResId = R.drawable.ic_stat_notify_notregistered;
		String tickerText = null;
		String contentTitle = LocalString.getExtStr(R.string.tTitleLogout);
		String contentText = null;
		updateUnRegisteredAccountNotificationParams(iconResId, tickerText, contentTitle, contentText);
		updateStatusBarNotification();
	}

	// Prepare the parameters for drawing corresponding notification
	private void notificationTypeChooser() {
		int iconResId = 0;
		String tickerText = null;
		String contentTitle = null;
		String contentText = null;
		int missedCallsCount = mUICtrl.getLogUICBase().getUICtrlEvents().getMissedCallCount();
		int unreadIM = 0;
		int unreadSMS = 0;
		// The IM controller can be absent. The IM and SMS counts then stay 0 and those branches
		// are skipped.
		if ( mUICtrl.getImUICBase() != null){
			unreadIM = mUICtrl.getImUICBase().getUICtrlEvents().getNumberOfUnreadIMMessages();
			unreadSMS = mUICtrl.getImUICBase().getUICtrlEvents().getNumberOfUnreadSMSMessages();
		}
		int newMessageCount = mUICtrl.getAccountsUICBase().getUICtrlEvents().getVMCountForAllMwiSubscribedActiveAccounts();
		boolean isThereVMForActiveAccount = mUICtrl.getAccountsUICBase().getUICtrlEvents().isThereVMForActiveAccounts();
		Account acct = mAccountsUICtrl.getPrimaryAccount();
		// SIP and XMPP active accounts are counted together. Only when both are zero does the
		// primary account's status decide the "not registered" case.
		final int numberOfActiveAccounts = (mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Sip)+mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Xmpp));

		//check if all accounts is unregistered
		if( numberOfActiveAccounts == 0 &&
				(acct == null ||
				acct.getAccountStatus() == EAccountStatus.Disabled ||
				acct.getAccountStatus() == EAccountStatus.Deregistered ||
				acct.getAccountStatus() == EAccountStatus.Unregistered ||
				acct.getAccountStatus() == EAccountStatus.RegistrationFailed ||
				acct.getAccountStatus() == EAccountStatus.TryingToRegister)){

			Log.d(LOG_TAG, "Account reg changed");
			mAccountsNotificationParams.bParamsHaveMeaning = true;
			mPhoneNotificationParams.bParamsHaveMeaning = false;
			mMissedCallsNotificationParams.bParamsHaveMeaning = false;
			mVoiceMailNotificationParams.bParamsHaveMeaning = false;
			mUnreadImNotificationParams.bParamsHaveMeaning = false;
			mUnreadSmsNotificationParams.bParamsHaveMeaning = false;

			iconResId = R.drawable.ic_stat_notify_notregistered;
			tickerText = null;
			contentText = null;
			contentTitle = LocalString.getExtStr(R.string.tTitleLogout);

			updateUnRegisteredAccountNotificationParams(iconResId, tickerText, contentTitle, contentText);
			// if phone in call
		} else if( mUICtrl.getPhoneUICBase().getState() == IPhoneUIEvents.EPhoneUIState.eInCall ||
				mUICtrl.getPhoneUICBase().getState() == IPhoneUIEvents.EPhoneUIState.eInCallAdd ||
				mUICtrl.getPhoneUICBase().getState() == IPhoneUIEvents.EPhoneUIState.eInCallKeypad ||
				mUICtrl.getPhoneUICBase().getState() == IPhoneUIEvents.EPhoneUIState.eInCallVideo){
			Log.d(LOG_TAG, "Phone state changed");
			mAccountsNotificationParams.bParamsHaveMeaning = false;
			mPhoneNotificationParams.bParamsHaveMeaning = true;
			mMissedCallsNotificationParams.bParamsHaveMeaning = false;
			mVoiceMailNotificationParams.bParamsHaveMeaning = false;
			mUnreadImNotificationParams.bParamsHaveMeaning = false;
			mUnreadSmsNotificationParams.bParamsHaveMeaning = false;

			iconResId = R.drawable.ic_stat_notify_incall;
			tickerText = null;
			contentTitle = LocalString.getExtStr(R.string.tCallInProgress);
			contentText = null;

			updatePhoneStatusNotification(iconResId, tickerText, contentTitle,	contentText);
		}else if (unreadIM > 0 && mUICtrl.getImUICBase() != null) {
			Log.d(LOG_TAG, "IM status changed");

			mAccountsNotificationParams.bParamsHaveMeaning = false;
			mPhoneNotificationParams.bParamsHaveMeaning = false;
			mMissedCallsNotificationParams.bParamsHaveMeaning = false;
			mVoiceMailNotificationParams.bParamsHaveMeaning = false;
			mUnreadImNotificationParams.bParamsHaveMeaning = true;
			mUnreadSmsNotificationParams.bParamsHaveMeaning = false;

			iconResId = R.drawable.ic_stat_notify_im;
			tickerText = null;
			contentTitle = LocalString.getStr(R.string.tImStatusBarContent) + ": " + unreadIM;
			contentText = null;

			updateIMNotificationParams(iconResId, tickerText, contentTitle,	contentText);
		} else if(unreadSMS > 0 && mUICtrl.getImUICBase() != null) {
			Log.d(LOG_TAG, "SMS status changed");

			mAccountsNotificationParams.bParamsHaveMeaning = false;
			mPhoneNotificationParams.bParamsHaveMeaning = false;
			mMissedCallsNotificationParams.bParamsHaveMeaning = false;
			mVoiceMailNotificationParams.bParamsHaveMeaning = false;
			mUnreadImNotificationParams.bParamsHaveMeaning = false;
			mUnreadSmsNotificationParams.bParamsHaveMeaning = true;

			iconResId = R.drawable.ic_stat_notify_sms;
			tickerText = null;
			contentTitle = LocalString.getStr(R.string.tSmsStatusBarContent) + ": " + unreadSMS;
			contentText = null;

			updateSMSNotificationParams(iconResId, tickerText, contentTitle, contentText);
		} else if (missedCallsCount > 0) {
			Log.d(LOG_TAG, "missed call status changed");

			mAccountsNotificationParams.bParamsHaveMeaning = false;
			mPhoneNotificationParams.bParamsHaveMeaning = false;
			mMissedCallsNotificationParams.bParamsHaveMeaning = true;
			mVoiceMailNotificationParams.bParamsHaveMeaning = false;
			mUnreadImNotificationParams.bParamsHaveMeaning = false;
			mUnreadSmsNotificationParams.bParamsHaveMeaning = false;

			tickerText = null;
			contentTitle = LocalString.getExtStr(R.string.tEventCountMissedCalls) + ": " + missedCallsCount;
			contentText = null;
			iconResId = R.drawable.ic_stat_notify_call_missed;
			updateMissedCallsNotificationParams(iconResId, tickerText, contentTitle, contentText);
		} else if (isThereVMForActiveAccount){
			Log.d(LOG_TAG, "VM status changed");

			mAccountsNotificationParams.bParamsHaveMeaning = false;
			mPhoneNotificationParams.bParamsHaveMeaning = false;
			mMissedCallsNotificationParams.bParamsHaveMeaning = false;
			mVoiceMailNotificationParams.bParamsHaveMeaning = true;
			mUnreadImNotificationParams.bParamsHaveMeaning = false;
			mUnreadSmsNotificationParams.bParamsHaveMeaning = false;

			// Examples: 3 messages gives "3 " plus the plural text, 1 gives "1 " plus the singular
			// text. A count of 0, with voice mail still flagged, gives the singular text with no
			// number.
			StringBuffer contentTextBuffer = new StringBuffer();
			if (newMessageCount > 0) {
				contentTextBuffer.append(newMessageCount);
				contentTextBuffer.append(" ");
				if (newMessageCount == 1) {
					contentTextBuffer.append(LocalString.getStr(R.string.newVoiceMessage));
				} else {
					contentTextBuffer.append(LocalString.getStr(R.string.newVoiceMessages));
				}
			} else {
				contentTextBuffer.append(LocalString.getStr(R.string.newVoiceMessage));
			}
			iconResId = R.drawable.ic_stat_notify_vm;
			tickerText = null;
			contentTitle = contentTextBuffer.toString();
			contentText = null;

			updateVoiceMailNotificationParams(iconResId, tickerText, contentTitle,	contentText);
		} else {
			Log.d(LOG_TAG, "Account registered, without other notifications");

			mAccountsNotificationParams.bParamsHaveMeaning = true;
			mPhoneNotificationParams.bParamsHaveMeaning = false;
			mMissedCallsNotificationParams.bParamsHaveMeaning = false;
			mVoiceMailNotificationParams.bParamsHaveMeaning = false;
			mUnreadImNotificationParams.bParamsHaveMeaning = false;
			mUnreadSmsNotificationParams.bParamsHaveMeaning = false;

			iconResId = R.drawable.ic_stat_notify_registered;
			tickerText = null;
			contentText = null;
			contentTitle = LocalString.getExtStr(R.string.tTitleLogin);
			updateRegisteredAccountNotificationParams(iconResId, tickerText, contentTitle,	contentText);
		}

		// Runs after the flags above are set. It reads the flags, not the branch taken.
		updateStatusBarNotification();
	}

	/**
	 * Also sets the accounts flag, which is what makes the start-up path show this notification.
	 */
	private void updateUnRegisteredAccountNotificationParams(int iconResId,	String tickerText, String contentTitle, String contentText) {
		mAccountsNotificationParams.now = System.currentTimeMillis();
		mAccountsNotificationParams.iconResId = iconResId;
		mAccountsNotificationParams.tickerText = tickerText;
		mAccountsNotificationParams.contentTitle = contentTitle;
		mAccountsNotificationParams.contentText = contentText;
		mAccountsNotificationParams.action = "NOTIFICATION_UNREGISTERED_ACCOUNT";
		mAccountsNotificationParams.bParamsHaveMeaning = true;
	}

	private void updateRegisteredAccountNotificationParams(int iconResId, String tickerText, String contentTitle, String contentText) {
		mAccountsNotificationParams.now = System.currentTimeMillis();
		mAccountsNotificationParams.iconResId = iconResId;
		mAccountsNotificationParams.tickerText = tickerText;
		mAccountsNotificationParams.contentTitle = contentTitle;
		mAccountsNotificationParams.contentText = contentText;
		mAccountsNotificationParams.action = "NOTIFICATION_REGISTERED_ACCOUNT";
		mAccountsNotificationParams.bParamsHaveMeaning = true;
	}

	private void updatePhoneStatusNotification(int iconResId, String tickerText, String contentTitle,	String contentText){
		mPhoneNotificationParams.action = "com.lanvino.voip.action.PHONE_TAB";
		mPhoneNotificationParams.iconResId = iconResId;
		mPhoneNotificationParams.tickerText = tickerText;
		mPhoneNotificationParams.contentTitle = contentTitle;
		mPhoneNotificationParams.contentText = contentText;
		mPhoneNotificationParams.now = System.currentTimeMillis();
		mPhoneNotificationParams.bParamsHaveMeaning = true;
	}

	private void updateIMNotificationParams(int iconResId, String tickerText, String contentTitle, String contentText) {
		mUnreadImNotificationParams.now = System.currentTimeMillis();
		mUnreadImNotificationParams.iconResId = iconResId;
		mUnreadImNotificationParams.tickerText = tickerText;
		mUnreadImNotificationParams.contentTitle = contentTitle;
		mUnreadImNotificationParams.contentText = contentText;
		mUnreadImNotificationParams.action = "NOTIFICATION_UNREAD_IM";
		mUnreadImNotificationParams.bParamsHaveMeaning = true;
	}

	private void updateSMSNotificationParams(int iconResId, String tickerText, String contentTitle, String contentText) {
		mUnreadSmsNotificationParams.now = System.currentTimeMillis();
		mUnreadSmsNotificationParams.iconResId = iconResId;
		mUnreadSmsNotificationParams.tickerText = tickerText;
		mUnreadSmsNotificationParams.contentTitle = contentTitle;
		mUnreadSmsNotificationParams.contentText = contentText;
		mUnreadSmsNotificationParams.action = "NOTIFICATION_UNREAD_SMS";
		mUnreadSmsNotificationParams.bParamsHaveMeaning = true;
	}

	private void updateMissedCallsNotificationParams(int iconResId, String tickerText, String contentTitle, String contentText) {
		mMissedCallsNotificationParams.now = System.currentTimeMillis();
		mMissedCallsNotificationParams.iconResId = iconResId;
		mMissedCallsNotificationParams.tickerText = tickerText;
		mMissedCallsNotificationParams.contentTitle = contentTitle;
		mMissedCallsNotificationParams.contentText = contentText;
		mMissedCallsNotificationParams.action = "NOTIFICATION_VOIP_MISSED_CALL";
		mMissedCallsNotificationParams.bParamsHaveMeaning = true;
	}

	private void updateVoiceMailNotificationParams(int iconResId, String tickerText, String contentTitle, String contentText) {
		mVoiceMailNotificationParams.action = "NOTIFICATION_VOIP_VOICE_MAIL";
		mVoiceMailNotificationParams.iconResId = iconResId;
		mVoiceMailNotificationParams.tickerText = tickerText;
		mVoiceMailNotificationParams.contentTitle = contentTitle;
		mVoiceMailNotificationParams.contentText = contentText;
		mVoiceMailNotificationParams.now = System.currentTimeMillis();
		mVoiceMailNotificationParams.bParamsHaveMeaning = true;
	}

	/**
	 * The check order matches the priority in notificationTypeChooser(). Since only one flag is
	 * true after that method or after start-up, the order only matters if more flags are ever set
	 * together.
	 */
	private void updateStatusBarNotification() {
		NotificationParams notifParams = null;
		if (mAccountsNotificationParams.bParamsHaveMeaning) {
			notifParams = mAccountsNotificationParams;
		} else if(mPhoneNotificationParams.bParamsHaveMeaning){
			notifParams = mPhoneNotificationParams;
		} else if (mUnreadImNotificationParams.bParamsHaveMeaning ) {
			notifParams = mUnreadImNotificationParams;
		} else if (mUnreadSmsNotificationParams.bParamsHaveMeaning) {
			notifParams = mUnreadSmsNotificationParams;
		} else if (mMissedCallsNotificationParams.bParamsHaveMeaning) {
			notifParams = mMissedCallsNotificationParams;
		} else if (mVoiceMailNotificationParams.bParamsHaveMeaning) {
			notifParams = mVoiceMailNotificationParams;
		}

		updateStatusBarNotification(notifParams);
	}

	/**
	 * The Notification object is created once and reused. Posting it again under the same id
	 * replaces the visible notification instead of adding a new one.
	 */
	private void updateStatusBarNotification(NotificationParams notifParams) {
		if (mNotification == null) {
			mNotification = new Notification();
			// No-clear and ongoing, so the user cannot swipe the status icon away. Only
			// cancelAll() in onUiCtrlShutDown() removes it.
			mNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		}

		// The shown time moves to when these params were last rebuilt, which happens on every
		// chooser run.
		mNotification.when = notifParams.now;

		Intent notificationIntent = new Intent(mAppContext, MainAct.class);
		// The action string is what tells the intents of the different notification kinds apart.
		notificationIntent.setAction(notifParams.action);

		// Request code 0 is shared by all kinds. FLAG_CANCEL_CURRENT drops a matching existing
		// PendingIntent so the new one is used.
		PendingIntent contentIntent = PendingIntent.getActivity(
				mAppContext, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		mNotification.icon = notifParams.iconResId;
		mNotification.tickerText = notifParams.tickerText;
		mNotification.extras.putCharSequence(Notification.EXTRA_TITLE, notifParams.contentTitle);
		mNotification.extras.putCharSequence(Notification.EXTRA_TEXT, notifParams.contentText);
		mNotification.contentIntent = contentIntent;

		mNotificationManager.notify(R.id.notificaitonId, mNotification);
	}

	@Override
	public Notification getNotification() {
		return mNotification;
	}

	@Override
	public void updateUnreadMessagesNotification(int aCountOfUnreadMessages, ImSession.ESessionType eSessionType) {
		notificationTypeChooser();
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount) {
		notificationTypeChooser();
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
		notificationTypeChooser();
	}

	@Override
	public void updateMissedCallNotification(int missedCallsCount) {
		notificationTypeChooser();
	}

	@Override
	public void onAccountStatusChanged(Account account,	EAccountStatus newAccountStatus, int errorCode, String errorMessage) {
		if(account.getAccountStatus() != EAccountStatus.TryingToRegister) {
			notificationTypeChooser();
		}
	}

	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {
		notificationTypeChooser();
	}

	static ImageView presenceIcon1;

	enum ENotificationType{
		NOTIFY_VOICEMAIL, NOTIFY_MISSED_CALL, NOTIFY_NEW_BUDDY_REQUEST
	}

	@Override
	public void onGoodQualityProven() {
	}
	@Override
	public void OnCallVideoStateChanged(CallData callData) {
	}
	@Override
	public void onSetPhoneNumber(String aPhoneNumber) {
	}

	@Override
	public void onNewCommLog(ICommLog aCommLog) {

	}

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType aConnType) {

	}

	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState aPhoneUiState, Object[] aPhoneParams) {
		notificationTypeChooser();
	}

	@Override
	public void onPktLossInfo(int aPer) {

	}

	@Override
	public void onNoAudioFix( CallData callData, INetworkCtrlObserver.EConnType connType ) {

	}

	@Override
	public void sendNewMsg( StatusMessage msg ) {
		fireOnNewStatusMessage(msg);
	}

	@Override
	public void sendNewErrorMsg( String msg, StatusMessage.EStatusMsgCategory cat) {
		// StatusMessage takes the text first and the title second. These single-text variants use
		// the application name as the title.
		sendNewMsg( new StatusMessage( msg, Utils.getApplicationName(),  cat, StatusMessage.EStatusMsgType.MSG_TYPE_ERROR ) );
	}

	@Override
	public void sendNewStatusMsg( String msg, StatusMessage.EStatusMsgCategory cat) {
		sendNewMsg( new StatusMessage( msg, Utils.getApplicationName(),  cat, StatusMessage.EStatusMsgType.MSG_TYPE_STATUS ) );
	}

	@Override
	public void sendNewUrgentMsg( String msg, StatusMessage.EStatusMsgCategory cat) {
		sendNewMsg( new StatusMessage( msg, Utils.getApplicationName(),  cat, StatusMessage.EStatusMsgType.MSG_TYPE_URGENT ) );

	}

	@Override
	public void sendNewErrorMsg( String title, String msg, StatusMessage.EStatusMsgCategory cat ) {
		// The title is passed second, after msg, to match the StatusMessage argument order.
		sendNewMsg( new StatusMessage( msg, title, cat, StatusMessage.EStatusMsgType.MSG_TYPE_ERROR ) );
	}

	@Override
	public void sendNewStatusMsg( String title, String msg , StatusMessage.EStatusMsgCategory cat) {
		sendNewMsg( new StatusMessage( msg, title, cat, StatusMessage.EStatusMsgType.MSG_TYPE_STATUS ) );

	}

	@Override
	public void sendNewUrgentMsg( String title, String msg, StatusMessage.EStatusMsgCategory cat ) {
		sendNewMsg( new StatusMessage( msg, title, cat, StatusMessage.EStatusMsgType.MSG_TYPE_URGENT ) );

	}

	@Override
	public void onPoorNetworkQuality( boolean poor ) {

	}

	@Override
	public void onPhoneUIShutdown() {

	}

	@Override
	public void updateStatusBar(EStatusBarContext aStatusBarContext, Object[] aParams) {}

    @Override
    public void onSetAddCallPhoneNumber(String aPhoneNumber) {

    }
}
