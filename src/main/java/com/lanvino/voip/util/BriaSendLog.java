/*
 * Runs the user-triggered upload of application logs, with dialogs for each step. uploadFile shows
 * a yes/no prompt. Confirming writes diagnostic entries, builds a SendLog for the primary account
 * (or placeholders), closes the log files and starts the send. A cancelable progress dialog is
 * shown during the send. SendLog then reports back through the ISendLogObserver callbacks here,
 * which update or dismiss that dialog and show a final notification. mProgressDialog and
 * mAlertDialog are shared by all these steps, so every callback checks them for null before use.
 */
package com.lanvino.voip.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.ISendLogObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.SendLog;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.kerio.voip.R;

public class BriaSendLog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
		DialogInterface.OnClickListener, ISendLogObserver {

	// for logging purposes
	private static final String LOG_TAG = "BriaSendLog";
	
	private Context ctx;
    private AlertDialog mAlertDialog;
    private ProgressDialog mProgressDialog;
	/**
	 * Set false each time a notification dialog is shown and true once its OK button is pressed;
	 * showLogSuccess acts only while it is false.
	 */
	private boolean mLogShown = false;
	private IUIController uictrl;
	private SendLog mSendLog;
	/**
	 * Always this object; it is handed to each SendLog so the upload callbacks land in this class.
	 */
	private ISendLogObserver sendLogObserver;
	private IStBarUICtrlEvents stbar;
	private String httpUserAgent;
	private boolean mSendSimplified = false;
	/**
	 * Caches the simplified-log feature setting; OnSendLogSuccess uses it to pick the success
	 * text.
	 */
	private boolean mFeatureSimplifiedCL = false;

	/**
	 * BriaSendLog
	 * @param context context
	 * @param uictrl UI controller
	 * @param stbar status bar events
	 */
	public BriaSendLog(Context context, IUIController uictrl, IStBarUICtrlEvents stbar) {
		super();
		this.ctx = context;
		this.uictrl = uictrl;
		this.sendLogObserver = this;
		this.stbar = stbar;

		// The user agent is read from settings once, passed through branding, and reused for every
		// upload from this instance.
		String httpUserAgent = uictrl.getSettingsUICBase().getUICtrlEvents().getStr(ESetting.HttpUserAgent);
		this.httpUserAgent = LocalString.getBrandedString(httpUserAgent);
	}

	public BriaSendLog(Context context, IUIController uictrl, IStBarUICtrlEvents stbar, boolean sendSimplifiedLog) {
		this(context, uictrl, stbar);
		mFeatureSimplifiedCL = uictrl.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureSimplifiedClientLog);
		// The simplified upload needs both the caller's request and the feature setting: passing
		// true with the feature off still leaves mSendSimplified false.
		mSendSimplified = sendSimplifiedLog && mFeatureSimplifiedCL;  
	}


	/**
	 * Returns true right after the prompt is shown, before anything is sent. The actual work
	 * starts only from the Yes handler, so the result says nothing about upload success.
	 */
	public boolean uploadFile() {
		Log.d(LOG_TAG, "uploadFile() start");
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				
		builder.setTitle(LocalString.getStr(R.string.tSendingLogTitle))
				.setMessage(LocalString.getStr(R.string.msgSendingLog))
				.setCancelable(false)
				.setPositiveButton(LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// These entries are written before the log files are closed further down
						// in this handler.
						LogUtils.logGeneralInfo();
						LogUtils.logBaseNetworkInfo();
						LogUtils.logAppSettingsToSimplifiedClientLog();

						Account primaryAccount = uictrl.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
						
						if (primaryAccount != null) {
							LogUtils.logAccountInfo(primaryAccount);
						}
						
						// Without a primary account, the upload is labeled with the literal values
						// "default" and "domain".
						String userName, domain;
						if (primaryAccount == null) {
							userName = "default";
						} 
						else {
							userName = primaryAccount.getUserName();
						}
						
						if (primaryAccount == null) {
							domain = "domain";
						}
						else {
							domain = primaryAccount.getDomain();
						}
						
						// A new SendLog is built on each confirmation. The observer must be set
						// before sendLog() so that no callback is missed.
						mSendLog = new SendLog(userName, domain, httpUserAgent, mSendSimplified);
						mSendLog.setObserver(sendLogObserver);
						// Simplified uploads also get a destination URL, domain, user and post
						// credentials, all read from settings at confirmation time.
						if(mSendSimplified) {
							ISettingsUiCtrlActions settingsCtrl = uictrl.getSettingsUICBase().getUICtrlEvents();
							String url4scl = settingsCtrl.getStr(ESetting.LogCustomerPostUrl);
							String domain4scl = settingsCtrl.getStr(ESetting.LogCustomerDomain);
							String user4scl = settingsCtrl.getStr(ESetting.LogCustomerUser);
							String postUsername = settingsCtrl.getStr(ESetting.LogCustomerPostUsername);
							String postPassword = settingsCtrl.getStr(ESetting.LogCustomerPostPassword);
							
							mSendLog.setParams4SimplifiedLog(url4scl, domain4scl, user4scl, postUsername, postPassword);
						}
						// The progress dialog is created before sendLog(), so early callbacks such
						// as OnSendLogArchiveCreated find mProgressDialog set.
						showProgressDialog(ctx);					
						Log.closeFile();
						Log.closeSimplifiedFile();
						mSendLog.sendLog();
					}
				})
				.setNegativeButton(LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						mAlertDialog = null;
					}
				});

		mAlertDialog = builder.create();
		mAlertDialog.show();
		Log.d(LOG_TAG, "uploadFile() end");
		return true;
	}

	private void showProgressDialog(Context ctx) {
		// When the dialog's window is detached, the field is cleared, so later callbacks skip it
		// through their null checks.
		mProgressDialog = new ProgressDialog(ctx) {
			@Override
			public void onDetachedFromWindow() {
				Log.d(LOG_TAG, "onDetachedFromWindow called");
				mProgressDialog = null;
			}
		};
		mProgressDialog.setMessage(LocalString.getStr(R.string.msgPreparingLogProgress));
		mProgressDialog.setIndeterminate(true);
		// Back or an outside tap cancels through onCancel, and the Cancel button goes through
		// onClick; both paths stop the upload.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.setOnDismissListener(this);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocalString.getStr(R.string.tCancel), this);
		mProgressDialog.show();	    
	}
	
	/**
	 * Safe to call repeatedly: a missing dialog is ignored, and the field is cleared even if the
	 * dialog was already hidden.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Only cancellation of the progress dialog stops the upload; mSendLog may still be null if
		// no send was started.
		if(dialog instanceof ProgressDialog) {
			if (mSendLog != null) mSendLog.cancel();
		}
		Log.d(LOG_TAG, "onCancel called");
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface aDlg) {
		Log.d(LOG_TAG, "onDismiss called");
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dlg, int which) {
		// Matches by identity, so clicks are ignored once mProgressDialog has been cleared or
		// replaced.
		if(dlg == mProgressDialog ) {
			if(DialogInterface.BUTTON_NEGATIVE == which) {
				if (mSendLog != null) mSendLog.cancel();
			}
		}

	}
	
	/* (non-Javadoc)
	 * @see com.lanvino.common.util.ISendLogObserver#OnSendLogArchiveCreated()
	 */
	@Override
	public void OnSendLogArchiveCreated() {
		// The dialog stays open; only its text switches from preparing to sending.
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(LocalString.getStr(R.string.msgSendingLogProgress));
		}
	}

	/* (non-Javadoc)
	 * @see com.lanvino.common.util.ISendLogObserver#OnSendLogArchiveCreationFailed()
	 */
	@Override
	public void OnSendLogArchiveCreationFailed() {
		dismissProgressDialog();
		createNotificationDialog(LocalString.getStr(R.string.tSendingLogFailureTitle), 
				LocalString.getStr(R.string.msgPreparingLogFailed));
	}

	/* (non-Javadoc)
	 * @see com.lanvino.common.util.ISendLogObserver#OnSendLogFailed()
	 */
	@Override
	public void OnSendLogFailed() {
		// A null message makes the overload below fall back to the default failure text.
		OnSendLogFailed(null);
	}

	@Override
	public void OnSendLogFailed(String message) {
		dismissProgressDialog();
		// For example, null or "" shows msgSendingLogFailure, while "Timeout" is shown verbatim.
		String failmsg = (message != null && message.length() != 0)? message : LocalString.getStr(R.string.msgSendingLogFailure);
				
		createNotificationDialog(LocalString.getStr(R.string.tSendingLogFailureTitle), failmsg);
	}

	/* (non-Javadoc)
	 * @see com.lanvino.common.util.ISendLogObserver#OnSendLogCanceled()
	 */
	@Override
	public void OnSendLogCanceled() {
		Log.d(LOG_TAG, "Send log cancelled");
		// The progress dialog is not touched here; only a notification is added.
		createNotificationDialog(LocalString.getStr(R.string.tSendingLogTitle), 
				LocalString.getStr(R.string.msgSendingLogCancelled));
	}

	/* (non-Javadoc)
	 * @see com.lanvino.common.util.ISendLogObserver#OnSendLogSuccess(java.lang.String)
	 */
	@Override
	public void OnSendLogSuccess(String refCode) {
		// Chooses the success text. With the feature enabled but a normal upload, the NoSimplified
		// text is used; otherwise the standard one is. The reference code is formatted into the
		// HTML string, and toString() then drops the markup.
		boolean isSetDefaultServer = !mSendSimplified;
		
		Spanned msgStr = Html.fromHtml(String.format(LocalString.getStr(R.string.msgSendingLogSuccess), refCode));
		if(mFeatureSimplifiedCL && isSetDefaultServer) {
			msgStr = Html.fromHtml(String.format(LocalString.getStr(R.string.msgSendingLogSuccessNoSimplified), refCode));
		}

		if (mProgressDialog != null) {
			dismissProgressDialog();
		}
		
		createNotificationDialog(LocalString.getStr(R.string.tSendingLogSuccessTitle), msgStr.toString());
	}
	
	/**
	 * Replaces the mAlertDialog reference with this dialog; any dialog previously stored there is
	 * not dismissed here.
	 */
	public void createNotificationDialog(String title, String message){		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setTitle(title)
	    	.setMessage(message)
	    	.setCancelable(false)
	        .setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	dialog.dismiss();
	            	mAlertDialog = null;
	            	mLogShown = true;
	            }
	        });
	   
		mAlertDialog = builder.create();
	    mAlertDialog.show();
	    mLogShown = false;
	}
	/**
	 * showLogSuccess - show message about log upload
	 */
	public void showLogSuccess(){
		// Hiding and then showing the dialog brings back a notification that is still open and not
		// yet acknowledged; nothing happens if it was closed or the reference is null.
		if (!mLogShown) {
			if(mAlertDialog != null && mAlertDialog.isShowing()){
				mAlertDialog.hide();
				mAlertDialog.show();
			}
		}
	}
}
