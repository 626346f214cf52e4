/*
 * Robolectric tests of account registration at startup and after changes, driven by settings
 * written straight to storage. Each test stores accounts in numbered slots, then calls start,
 * which builds the main activity and attaches a recording observer. It then checks what that
 * observer heard, the accounts actions, the stored settings, the stub SIP engine and the posted
 * notification. start must come after the stores, since the stored accounts are read while the
 * activity is created.
 */
package com.lanvino.common.controller.accounts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.kerio.voip.R;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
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

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class AccountsControllerTest {
	/**
	 * Each observer callback appends one line here in call order, so one assertion checks both the
	 * events and their sequence.
	 */
	private final List<String> mHeard = new java.util.ArrayList<>();

	private static void storeAccount(int aSlot, String aNickname, String aDomain) {
		// The nickname doubles as user name, and every stored account subscribes to message
		// waiting, which the voice mail test relies on.
		Map<EAccSetting, Object> acc = new EnumMap<>(Map.of(EAccSetting.Nickname, aNickname, EAccSetting.UserName, aNickname,
				EAccSetting.MwiSubscription, true));
		// Leaving out the domain is how the tests make an account fail to register with 404.
		if (aDomain != null) acc.put(EAccSetting.Domain, aDomain);
		// aSlot must name an existing AccountN constant, otherwise valueOf throws
		// IllegalArgumentException.
		persist(ESetting.valueOf("Account" + aSlot), acc);
	}

	private static void persist(ESetting aSetting, Object aValue) {
		Utils.setContext(RuntimeEnvironment.getApplication());
		// Built and serialized through the setting's own type, so the value is stored in the form
		// the program reads back.
		SettingValue value = aSetting.getType().getInstance();
		value.assign(aValue);
		SettingsPersister.writeRaw(aSetting, value.serialize());
	}

	/** Starts over the stored settings; observes the accounts UI controller before registration. */
	private IAccountsUiCtrlActions start() {
		// The stored revisions are set to the running code's own versions, so the stored accounts
		// carry the versions the code reports.
		persist(ESetting.SettingsRevision, ESetting.getSettingsVersion());
		persist(ESetting.AccSettingsRevision, EAccSetting.getAccSettingsVersion());
		persist(ESetting.BuildRevision, Utils.getRevision());
		SipEngine.reset();
		// Only create: the events it leaves queued on the main looper are delivered at the idle
		// below, after the observer is attached.
		Robolectric.buildActivity(MainAct.class).create();
		var ui = MainAct.getUIController().getAccountsUICBase();
		ui.getObservable().attachObserver(new IAccountsUiCtrlObserver() {
			public void onAccountChangedDeletedOrAdded(Account aAccount) {
				mHeard.add("changed " + aAccount.getNickname());
			}
			public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
				mHeard.add("vm " + aVoiceMail.getAccount().getNickname() + " " + aVoiceMail.getNewMessages());
			}
			public void onAccountStatusChanged(Account aAccount, EAccountStatus aStatus, int aCode, String aMessage) {
				mHeard.add(aAccount.getNickname() + " " + aStatus + " " + aCode);
			}
			public void onPrimaryAccountChanged(Account aPrimaryAccount) {}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return ui.getUICtrlEvents();
	}

	private static Notification notification() {
		// The program posts one notification under this id; the tests check its icon and title.
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(R.id.notificaitonId);
	}

	@Test
	public void accountsInSettingsRegisterAtStartAndObserversHearIt() {
		storeAccount(0, "alice", "127.0.0.1");
		storeAccount(1, "bob", "127.0.0.1");
		persist(ESetting.PrimaryAccountNickname, "bob");
		IAccountsUiCtrlActions accounts = start();
		// Slot order: each account is heard trying with code 0, then registered with 200, before
		// the next one.
		assertEquals("[alice TryingToRegister 0, alice Registered 200, bob TryingToRegister 0, bob Registered 200]", mHeard.toString());
		assertEquals("bob", accounts.getPrimaryAccount().getNickname());
		assertEquals(2, accounts.getNumberActiveAccounts(EAccountType.Sip));
		assertEquals(R.drawable.ic_stat_notify_registered, notification().icon);
	}

	@Test
	public void accountWithoutDomainFailsToRegister() {
		storeAccount(0, "carol", null);
		// No stored primary nickname: the first account is the primary one.
		Account account = start().getPrimaryAccount();
		assertEquals(EAccountStatus.RegistrationFailed, account.getAccountStatus());
		assertEquals("[carol TryingToRegister 0, carol RegistrationFailed 404]", mHeard.toString());
		assertEquals(R.drawable.ic_stat_notify_notregistered, notification().icon);
	}

	@Test
	public void disablingAnAccountDeregistersItAndWritesItBack() {
		storeAccount(0, "alice", "127.0.0.1");
		Account account = start().getPrimaryAccount();
		mHeard.clear();
		account.set(EAccSetting.Enabled, false);
		// Changing the Account object alone does nothing; updateAccount makes the controller apply
		// it, heard as a change followed by deregistration.
		MainAct.getController().getAccountsCtrl().getEvents().updateAccount(account);
		assertEquals("[changed alice, alice Deregistered 200]", mHeard.toString());
		// Reading slot 0 back from the settings shows the change was stored, not only held in
		// memory.
		assertFalse(new Account(MainAct.getController().getSettingsCtrl().getEvents()
				.getMap(ESetting.Account0, EAccSetting.class, SimpleSettingValue.class)).isEnabled());
		assertEquals(R.drawable.ic_stat_notify_notregistered, notification().icon);
	}

	@Test
	public void removingAnAccountMovesTheLaterOnesDownWithTheirVisibilities() {
		storeAccount(0, "alice", "127.0.0.1");
		storeAccount(1, "bob", "127.0.0.1");
		// Visibilities are stored per slot, so bob's ReadOnly Domain must follow him from slot 1
		// to slot 0.
		persist(ESetting.Account1_GuiVisibilities, Map.of("Domain", EGuiVisibility.ReadOnly));
		start();
		IAccountsCtrlActions accounts = MainAct.getController().getAccountsCtrl().getEvents();
		accounts.removeAccount(accounts.getAccount("alice"));
		ISettingsCtrlActions settings = MainAct.getController().getSettingsCtrl().getEvents();
		// Expected: bob primary and now in slot 0, alice no longer registered, the visibility
		// moved along, and slot 1 with its visibilities emptied to null.
		assertEquals(Arrays.asList("bob", "bob", false, EGuiVisibility.ReadOnly, null, null), Arrays.asList(accounts.getPrimaryAccount().getNickname(),
				new Account(settings.getMap(ESetting.Account0, EAccSetting.class, SimpleSettingValue.class)).getNickname(),
				SipEngine.getInstance().isRegistered("alice"), settings.getMap(ESetting.Account0_GuiVisibilities, String.class, EGuiVisibility.class).get("Domain"),
				settings.getMap(ESetting.Account1, EAccSetting.class, SimpleSettingValue.class), settings.getMap(ESetting.Account1_GuiVisibilities, String.class, EGuiVisibility.class)));
	}

	@Test
	public void messageWaitingRaisesVoiceMailCountsOfActiveAccountsOnly() throws Exception {
		storeAccount(0, "alice", "127.0.0.1");
		storeAccount(1, "carol", null);
		IAccountsUiCtrlActions accounts = start();
		mHeard.clear();
		assertFalse(accounts.isThereVMForActiveAccounts());
		// Sent off the main thread, the count and the observers follow on it.
		CompletableFuture.runAsync(() -> SipEngine.getInstance().remoteMessageWaiting("alice", 3)).get();
		// Posted from another thread, the update waits for the main looper, so the count is still
		// 0 here.
		assertEquals(0, accounts.getVMCountForAllMwiSubscribedActiveAccounts());
		shadowOf(Looper.getMainLooper()).idle();
		SipEngine.getInstance().remoteMessageWaiting("carol", 5);
		assertEquals("[vm alice 3, vm carol 5]", mHeard.toString());
		// carol failed to register, so her 5 messages are heard but not counted: the total is
		// alice's 3.
		assertEquals(3, accounts.getVMCountForAllMwiSubscribedActiveAccounts());
		assertTrue(accounts.isThereVMForActiveAccounts());
		assertEquals("3 new voice messages", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
