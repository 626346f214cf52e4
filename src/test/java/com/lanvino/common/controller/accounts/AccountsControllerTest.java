package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.kerio.voip.R;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Utils;
import com.lanvino.stubs.SipEngine;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountsControllerTest {

	/** What the accounts UI controller's observers heard, in order. */
	private final List<String> mHeard = new ArrayList<String>();
	private final IAccountsUiCtrlObserver mRecorder = new IAccountsUiCtrlObserver() {
		@Override
		public void onAccountChangedDeletedOrAdded(Account aAccount) {
			mHeard.add("changed " + aAccount.getNickname());
		}

		@Override
		public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
			mHeard.add("vm " + aVoiceMail.getAccount().getNickname() + " " + aVoiceMail.getNewMessages()
					+ (Looper.myLooper() == Looper.getMainLooper() ? " main" : " other"));
		}

		@Override
		public void onAccountStatusChanged(Account aAccount, EAccountStatus aNewStatus, int aErrorCode, String aErrorMessage) {
			mHeard.add(aAccount.getNickname() + " " + aNewStatus + (aErrorCode != 0 ? " " + aErrorCode : ""));
		}

		@Override
		public void onPrimaryAccountChanged(Account aPrimaryAccount) {
			mHeard.add("primary " + aPrimaryAccount.getNickname());
		}
	};

	/** Stores an account in a settings slot as a previous run of the program left it. */
	private static void storeAccount(int aSlot, String aNickname, String aUserName, String aDomain) {
		Map<EAccSetting, Object> acc = new EnumMap<EAccSetting, Object>(EAccSetting.class);
		acc.put(EAccSetting.Nickname, aNickname);
		acc.put(EAccSetting.AccountName, aNickname);
		acc.put(EAccSetting.UserName, aUserName);
		acc.put(EAccSetting.Password, "secret");
		if (aDomain != null) {
			acc.put(EAccSetting.Domain, aDomain);
		}
		acc.put(EAccSetting.Enabled, true);
		acc.put(EAccSetting.MwiSubscription, true);
		persist(ESetting.valueOf("Account" + aSlot), acc);
	}

	private static void persist(ESetting aSetting, Object aValue) {
		Utils.setContext(RuntimeEnvironment.getApplication());
		SettingValue value = aSetting.getType().getInstance();
		value.assign(aValue);
		SettingsPersister.writeRaw(aSetting, value.serialize());
	}

	/** Starts the program over the stored settings, with the recorder on the accounts UI controller before registration runs. */
	private IAccountsUiCtrlActions start() {
		persist(ESetting.SettingsRevision, ESetting.getSettingsVersion());
		persist(ESetting.AccSettingsRevision, EAccSetting.getAccSettingsVersion());
		persist(ESetting.BuildRevision, Utils.getRevision());
		SipEngine.reset();
		Robolectric.buildActivity(MainAct.class).create();
		MainAct.getUIController().getAccountsUICBase().getObservable().attachObserver(mRecorder);
		idle();
		return MainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(R.id.notificaitonId);
	}

	@Test
	public void accountsInSettingsRegisterAtStartAndObserversHearIt() {
		storeAccount(0, "alice", "alice", "127.0.0.1");
		storeAccount(1, "bob", "bob", "127.0.0.1");
		persist(ESetting.PrimaryAccountNickname, "bob");

		IAccountsUiCtrlActions accounts = start();

		assertEquals("[alice TryingToRegister, alice Registered 200, bob TryingToRegister, bob Registered 200]", mHeard.toString());
		assertEquals(2, accounts.getAccounts().size());
		assertEquals("bob", accounts.getPrimaryAccount().getNickname());
		assertTrue(SipEngine.getInstance().isRegistered("alice"));
		assertTrue(SipEngine.getInstance().isRegistered("bob"));
		assertEquals(2, accounts.getNumberActiveAccounts(EAccountType.Sip));
		// The status bar, an observer of the accounts UI controller, shows the registration.
		assertEquals(R.drawable.ic_stat_notify_registered, notification().icon);
	}

	@Test
	public void accountWithoutDomainFailsToRegister() {
		storeAccount(0, "nodomain", "carol", null);

		IAccountsUiCtrlActions accounts = start();

		// Without a stored primary nickname the first account is the primary one.
		Account account = accounts.getPrimaryAccount();
		assertEquals("nodomain", account.getNickname());
		assertEquals(EAccountStatus.RegistrationFailed, account.getAccountStatus());
		assertEquals("[nodomain TryingToRegister, nodomain RegistrationFailed 404]", mHeard.toString());
		assertFalse(SipEngine.getInstance().isRegistered("nodomain"));
		assertEquals(R.drawable.ic_stat_notify_notregistered, notification().icon);
	}

	@Test
	public void disablingAnAccountDeregistersItAndWritesItBack() {
		storeAccount(0, "alice", "alice", "127.0.0.1");
		IAccountsUiCtrlActions accounts = start();
		Account account = accounts.getPrimaryAccount();
		assertEquals(EAccountStatus.Registered, account.getAccountStatus());
		mHeard.clear();

		account.set(EAccSetting.Enabled, false);
		accounts.updateAccount(account);

		assertFalse(SipEngine.getInstance().isRegistered("alice"));
		assertEquals(EAccountStatus.Deregistered, account.getAccountStatus());
		assertEquals("[changed alice, alice Deregistered 200]", mHeard.toString());
		ISettingsCtrlActions settings = MainAct.getController().getSettingsCtrl().getEvents();
		Map<EAccSetting, SimpleSettingValue> stored = settings.getMap(ESetting.Account0, EAccSetting.class, SimpleSettingValue.class);
		assertEquals(Boolean.FALSE, stored.get(EAccSetting.Enabled).getValue());
		assertEquals(R.drawable.ic_stat_notify_notregistered, notification().icon);
	}

	@Test
	public void messageWaitingRaisesVoiceMailCountsOfActiveAccountsOnly() throws Exception {
		storeAccount(0, "alice", "alice", "127.0.0.1");
		storeAccount(1, "nodomain", "carol", null);
		IAccountsUiCtrlActions accounts = start();
		mHeard.clear();
		assertFalse(accounts.isThereVMForActiveAccounts());

		// The engine may call from its own thread: the count and the observers follow on the main thread.
		Thread engineThread = new Thread(new Runnable() {
			@Override
			public void run() {
				SipEngine.getInstance().remoteMessageWaiting("alice", 3);
			}
		});
		engineThread.start();
		engineThread.join(5000);
		assertEquals(0, accounts.getVMCountForAllMwiSubscribedActiveAccounts());
		idle();
		SipEngine.getInstance().remoteMessageWaiting("nodomain", 5);

		assertEquals("[vm alice 3 main, vm nodomain 5 main]", mHeard.toString());
		assertEquals(3, accounts.getVMCountForAllMwiSubscribedActiveAccounts());
		assertTrue(accounts.isThereVMForActiveAccounts());
		assertEquals("3 new voice messages", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
