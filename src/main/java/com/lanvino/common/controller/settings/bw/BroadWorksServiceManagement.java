/*
 * Caches one user's BroadWorks service settings, fetched through BroadWorksConnectionManager from
 * the XSI server: the three call forwarding modes, do not disturb, remote office, simultaneous
 * ring and Anywhere. It also writes changes to those settings back to the server. Each load method
 * starts a background thread that fills its cache field, each getter throws BroadWorksException
 * while that field is null, and each setter pushes to the server on the caller's thread before
 * updating the cache. Every server call takes the user name, domain and password from the
 * BroadWorks account and the XSI server address from the settings at the moment it runs. Failures
 * on background threads reach the user only as toasts posted to the main thread.
 */
package com.lanvino.common.controller.settings.bw;

import android.content.Context;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

public class BroadWorksServiceManagement {
	
	/**
	 * Supplies the BroadWorks account and the XSI server address; both are read again on every
	 * server call, so a change to them applies from the next load or set.
	 */
	private ISettingsCtrlActions settingsCtrl;
	/**
	 * Used only to show toasts, both here and from the main-thread runnables posted by the
	 * background loads.
	 */
	private Context context;
	
	/**
	 * Cached service data. Each field starts null, is filled by its load thread or by a successful
	 * set, and is reset to null when a load fails; the getters treat null as meaning no data.
	 */
	private CallForwardingAlways callForwardingAlways = null;
	private CallForwardingBusy callForwardingBusy = null;
	private CallForwardingNoAnswer callForwardingNoAnswer = null;
	private DoNotDisturb doNotDisturb = null;
	private RemoteOffice remoteOffice = null;
	private SimultaneousRingPersonal simultaneousRingPersonal = null;
	private BroadWorksAnywhere broadWorksAnywhere = null;
	
	public BroadWorksServiceManagement(final ISettingsCtrlActions settingsCtrl, final Context context) {
		this.settingsCtrl = settingsCtrl;
		this.context = context;
	}
	
	/**
	 * Each load call only spawns a thread and returns, so the seven fetches run concurrently and
	 * this method returns before any data has arrived. The order below only sets when each thread
	 * starts, and server failures inside those threads are reported by the threads' own toasts.
	 */
	public void load() {
		try {
			loadBroadWorksAnywhere();
			loadCallForwardingAlways();			
			loadCallForwardingBusy();		
			loadCallForwardingNoAnswer();
			loadDoNotDisturb();
			loadRemoteOffice();
			loadSimultaneousRingPersonal();
		} catch (BroadWorksException e) {
			// An exception thrown from one of the calls above stops the later loads in the
			// sequence from starting, and the toast shows only that one message.
			Toast.makeText(context, "BroadWorks Service Management loading  has failed.\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Throws instead of returning null when nothing has loaded yet or the last load failed, so a
	 * caller that reads right after load() can get this exception while the fetch thread is still
	 * running.
	 */
	public BroadWorksAnywhere getBroadWorksAnywhere() throws BroadWorksException {
		if (broadWorksAnywhere == null)
			throw new BroadWorksException ("Data is empty.");

		return broadWorksAnywhere;
	}

	/**
	 * Blocks the calling thread for the server round trip. The cache is replaced only after the
	 * call returns, so a thrown exception leaves the earlier cached value in place.
	 */
	public void setBroadWorksAnywhere(final BroadWorksAnywhere broadWorksAnywhere)
			throws BroadWorksException {		
		Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		BroadWorksConnectionManager.setBroadWorksAnywhere(broadWorksAnywhere,
				broadWorksAccount.getStr(EAccSetting.BwUserName),
				broadWorksAccount.getDomain(),
				broadWorksAccount.getStr(EAccSetting.BwPassword),
				settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
		this.broadWorksAnywhere = broadWorksAnywhere;
	}

	/**
	 * The account object is fetched here on the caller's thread, but its credentials and the XSI
	 * server setting are read inside the thread when it runs.
	 */
	public void loadBroadWorksAnywhere() throws BroadWorksException  {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Assigned from the worker thread; nothing in this class tells callers that
					// the data has arrived, so they learn of it only through a later getter call.
					broadWorksAnywhere = BroadWorksConnectionManager.loadBroadWorksAnywhere(
							broadWorksAccount.getStr(EAccSetting.BwUserName),
							broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (final BroadWorksException e) {
					final String exceptionMessage = e.getMessage();
					// The reset and the toast are posted to the main thread, since Android shows a
					// Toast only from a thread with a Looper. The reset also discards data from
					// any earlier successful load, so the getter throws from then on.
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							broadWorksAnywhere = null;
							Toast.makeText(context,	"BroadWorks Anywhere loading  has failed.\n"
									+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		new Thread(runnable).start();
	}
	/**
	 * Deletes the Anywhere location identified by number on the calling thread, then starts a
	 * reload so the cache catches up with the server. Until that reload finishes,
	 * getBroadWorksAnywhere still returns the data from before the delete. If the delete throws,
	 * no reload starts.
	 */
	public void deleteBWBroadWorksAnywhereLocation(String number) throws BroadWorksException {
        Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
        BroadWorksConnectionManager.deleteBroadWorksAnywhereLocation(broadWorksAccount.getStr(EAccSetting.BwUserName), 
										                               broadWorksAccount.getDomain(), 
										                               broadWorksAccount.getStr(EAccSetting.BwPassword), 
										                               settingsCtrl.getStr(ESetting.BroadWorksXsiServer), 
										                               number);
        
        loadBroadWorksAnywhere();
    }

    /**
     * Creates the location on the calling thread, then starts a background reload. The new
     * location appears in the cache only once that reload completes, and if the create call
     * throws, the reload is skipped.
     */
    public void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation location) throws BroadWorksException {
        Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
        BroadWorksConnectionManager.createBroadWorksAnywhereLocation(location, 
                                                                    broadWorksAccount.getStr(EAccSetting.BwUserName),
                                                                    broadWorksAccount.getDomain(), 
                                                                    broadWorksAccount.getStr(EAccSetting.BwPassword),
                                                                    settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
        loadBroadWorksAnywhere();
    }

	/**
	 * Same null-means-no-data rule as the Anywhere getter.
	 */
	public CallForwardingAlways getCallForwardingAlways() throws BroadWorksException {
		if (callForwardingAlways == null)
			throw new BroadWorksException ("Data is empty.");

		return callForwardingAlways;
	}

	/**
	 * Server first, cache second, so the cached value changes only if the push succeeds.
	 */
	public void setCallForwardingAlways(final CallForwardingAlways callForwardingAlways)
			throws BroadWorksException {		
		Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		BroadWorksConnectionManager.setCallForwardingAlways(callForwardingAlways,
				broadWorksAccount.getStr(EAccSetting.BwUserName),
				broadWorksAccount.getDomain(),
				broadWorksAccount.getStr(EAccSetting.BwPassword),
				settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
		this.callForwardingAlways = callForwardingAlways;
	}
	
	/**
	 * Same thread-per-load pattern as loadBroadWorksAnywhere; its failure toast names Call
	 * Forwarding Always, and only this field is cleared.
	 */
	public void loadCallForwardingAlways() throws BroadWorksException  {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					callForwardingAlways = BroadWorksConnectionManager.loadCallForwardingAlways(
							broadWorksAccount.getStr(EAccSetting.BwUserName),
							broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (final BroadWorksException e) {
					final String exceptionMessage = e.getMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							callForwardingAlways = null;
							Toast.makeText(context,	"Call Forwarding Always loading  has failed.\n"
									+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Throws until a busy-forwarding load or set has filled the cache.
	 */
	public CallForwardingBusy getCallForwardingBusy() throws BroadWorksException {
		if (callForwardingBusy == null)
			throw new BroadWorksException ("Data is empty.");

		return callForwardingBusy;
	}

	/**
	 * The cache takes the caller's object itself once the server call returns without an
	 * exception.
	 */
	public void setCallForwardingBusy(final CallForwardingBusy callForwardingBusy)
			throws BroadWorksException {		
		Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		BroadWorksConnectionManager.setCallForwardingBusy(callForwardingBusy,
				broadWorksAccount.getStr(EAccSetting.BwUserName),
				broadWorksAccount.getDomain(),
				broadWorksAccount.getStr(EAccSetting.BwPassword),
				settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
		this.callForwardingBusy = callForwardingBusy;
	}
	
	/**
	 * Runs independently of the other loads, so this field can be filled while the others are
	 * still null, or the reverse.
	 */
	public void loadCallForwardingBusy() throws BroadWorksException  {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					callForwardingBusy = BroadWorksConnectionManager.loadCallForwardingBusy(
							broadWorksAccount.getStr(EAccSetting.BwUserName),
							broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (final BroadWorksException e) {
					final String exceptionMessage = e.getMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							callForwardingBusy = null;
							Toast.makeText(context,	"Call Forwarding Busy loading  has failed.\n"
									+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Throws until a no-answer forwarding load or set has filled the cache.
	 */
	public CallForwardingNoAnswer getCallForwardingNoAnswer() throws BroadWorksException {
		if (callForwardingNoAnswer == null)
			throw new BroadWorksException ("Data is empty.");

		return callForwardingNoAnswer;
	}

	/**
	 * A failure on the server leaves the previous no-answer value cached and propagates to the
	 * caller.
	 */
	public void setCallForwardingNoAnswer(final CallForwardingNoAnswer callForwardingNoAnswer)
			throws BroadWorksException {		
		Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		BroadWorksConnectionManager.setCallForwardingNoAnswer(callForwardingNoAnswer,
				broadWorksAccount.getStr(EAccSetting.BwUserName),
				broadWorksAccount.getDomain(),
				broadWorksAccount.getStr(EAccSetting.BwPassword),
				settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
		this.callForwardingNoAnswer = callForwardingNoAnswer;
	}
	
	/**
	 * A failed fetch clears only this field and shows its own toast, separate from any other load
	 * that fails at the same time.
	 */
	public void loadCallForwardingNoAnswer() throws BroadWorksException  {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					callForwardingNoAnswer = BroadWorksConnectionManager.loadCallForwardingNoAnswer(
							broadWorksAccount.getStr(EAccSetting.BwUserName),
							broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (final BroadWorksException e) {
					final String exceptionMessage = e.getMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							callForwardingNoAnswer = null;
							Toast.makeText(context,	"Call Forwarding No Answer loading  has failed.\n"
									+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Throws until do not disturb data has been loaded or set.
	 */
	public DoNotDisturb getDoNotDisturb() throws BroadWorksException {
		if (doNotDisturb == null)
			throw new BroadWorksException ("Data is empty.");

		return doNotDisturb;
	}

	/**
	 * Blocks on the server call; afterwards the cache holds exactly what was sent, not a fresh
	 * read from the server.
	 */
	public void setDoNotDisturb(final DoNotDisturb doNotDisturb)
			throws BroadWorksException {		
		Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		BroadWorksConnectionManager.setDoNotDisturb(doNotDisturb,
				broadWorksAccount.getStr(EAccSetting.BwUserName),
				broadWorksAccount.getDomain(),
				broadWorksAccount.getStr(EAccSetting.BwPassword),
				settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
		this.doNotDisturb = doNotDisturb;
	}
	
	/**
	 * Background fetch of do not disturb; a failure nulls the cache and shows a toast on the main
	 * thread.
	 */
	public void loadDoNotDisturb() throws BroadWorksException  {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					doNotDisturb = BroadWorksConnectionManager.loadDoNotDisturb(
							broadWorksAccount.getStr(EAccSetting.BwUserName),
							broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (final BroadWorksException e) {
					final String exceptionMessage = e.getMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							doNotDisturb = null;
							Toast.makeText(context,	"Do Not Disturb loading  has failed.\n"
									+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Throws until remote office data has been loaded or set.
	 */
	public RemoteOffice getRemoteOffice() throws BroadWorksException {
		if (remoteOffice == null)
			throw new BroadWorksException ("Data is empty.");

		return remoteOffice;
	}

	/**
	 * The remote office cache is updated only after the server accepts the change.
	 */
	public void setRemoteOffice(final RemoteOffice remoteOffice)
			throws BroadWorksException {
		Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		BroadWorksConnectionManager.setRemoteOffice(remoteOffice,
				broadWorksAccount.getStr(EAccSetting.BwUserName),
				broadWorksAccount.getDomain(),
				broadWorksAccount.getStr(EAccSetting.BwPassword),
				settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
		this.remoteOffice = remoteOffice;
	}
	
	/**
	 * The remote office fetch runs on its own thread; this method returns before the fetch
	 * completes.
	 */
	public void loadRemoteOffice() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					remoteOffice = BroadWorksConnectionManager.loadRemoteOffice(
							broadWorksAccount.getStr(EAccSetting.BwUserName),
							broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (final BroadWorksException e) {
					final String exceptionMessage = e.getMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							remoteOffice = null;
							Toast.makeText(context,	"Remote Office loading  has failed.\n"
									+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Throws until simultaneous ring data has been loaded or set.
	 */
	public SimultaneousRingPersonal getSimultaneousRingPersonal() throws BroadWorksException {
		if (simultaneousRingPersonal == null)
			throw new BroadWorksException ("Data is empty.");

		return simultaneousRingPersonal;
	}

	/**
	 * On success the caller's object becomes the cached value; on failure the exception reaches
	 * the caller and the cache is unchanged.
	 */
	public void setSimultaneousRingPersonal(final SimultaneousRingPersonal simultaneousRingPersonal)
			throws BroadWorksException {
		Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		BroadWorksConnectionManager.setSimultaneousRingPersonal(simultaneousRingPersonal,
				broadWorksAccount.getStr(EAccSetting.BwUserName),
				broadWorksAccount.getDomain(),
				broadWorksAccount.getStr(EAccSetting.BwPassword),
				settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
		this.simultaneousRingPersonal = simultaneousRingPersonal;
	}
	
	/**
	 * Last of the seven loads started by load(); its failure toast says Simultaneous Ring.
	 */
	public void loadSimultaneousRingPersonal() throws BroadWorksException {
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					simultaneousRingPersonal = BroadWorksConnectionManager.loadSimultaneousRingPersonal(
							broadWorksAccount.getStr(EAccSetting.BwUserName),
							broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (final BroadWorksException e) {
					final String exceptionMessage = e.getMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							simultaneousRingPersonal = null;
							Toast.makeText(context,	"Simultaneous Ring loading  has failed.\n"
									+ exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Asks the server to place a call to phoneNumber on a background thread and returns at once
	 * with no result. Nothing is cached, and the only feedback is a failure toast built from the
	 * tBroadWorksEnterpriseCallCannotBeCompleted resource string and the exception message.
	 */
	public void callEnterpriseNumber(final String phoneNumber) throws BroadWorksException {
		// Fetched before the thread starts; phoneNumber is final so the runnable can capture it.
		final Account broadWorksAccount = settingsCtrl.getBroadWorksAccount();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.callEnterpriseNumber(
							phoneNumber,
							broadWorksAccount.getStr(EAccSetting.BwUserName),
							broadWorksAccount.getDomain(),
							broadWorksAccount.getStr(EAccSetting.BwPassword),
							settingsCtrl.getStr(ESetting.BroadWorksXsiServer));
				} catch (final BroadWorksException e) {
					final String exceptionMessage = e.getMessage();
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							// Unlike the load failures, this path has no field to clear, so it
							// only shows the message.
							Toast.makeText(context,	Utils.getResourceString("tBroadWorksEnterpriseCallCannotBeCompleted") 
									+ "\n" + exceptionMessage, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		new Thread(runnable).start();
	}

}
