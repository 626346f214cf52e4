package com.lanvino.voip.uicontroller.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.kerio.voip.R;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.stubs.SipEngine;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.log.ILogUiCtrlActions;
import com.lanvino.voip.uicontroller.log.ILogUiCtrlObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneUICtrlTest {

	/** What the phone UI and log UI observers heard, in order. */
	private final List<String> mHeard = new ArrayList<String>();

	private final IPhoneUIObserver mPhoneRecorder = new IPhoneUIObserver() {
		public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState aNewState, Object[] aCalls) {
			mHeard.add(aNewState + "/" + aCalls.length);
		}
		public void onNewCommLog(ICommLog aLog) {
			mHeard.add("log " + aLog.getType() + " " + aLog.getRemoteAddress());
		}
		public void onPhoneUIShutdown() {}
		public void onSetPhoneNumber(String aNumber) {}
		public void onSetAddCallPhoneNumber(String aNumber) {}
		public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType aConnType) {}
		public void OnCallVideoStateChanged(CallData aCallData) {}
		public void onPktLossInfo(int aSessionId) {}
		public void onGoodQualityProven() {}
		public void onPoorNetworkQuality(boolean aPoor) {}
		public void onNoAudioFix(CallData aCallData, INetworkCtrlObserver.EConnType aConnType) {}
	};

	private final ILogUiCtrlObserver mLogRecorder = new ILogUiCtrlObserver() {
		public void onNewCommLog(ICommLog aLog) {}
		public void onMissedCallCountChanged(int aCount) {
			mHeard.add("missed " + aCount);
		}
	};

	private final SipEngine mEngine = startEngine();

	private static SipEngine startEngine() {
		SipEngine.reset();
		return SipEngine.getInstance();
	}

	/** Starts the program, with account "alice" registered when asked, and the recorders attached. */
	private IPhoneUIEvents start(boolean aRegistered) {
		Robolectric.buildActivity(MainAct.class).setup();
		if (aRegistered) {
			Account alice = new Account(null);
			alice.set(EAccSetting.Nickname, "alice");
			alice.set(EAccSetting.UserName, "alice");
			alice.set(EAccSetting.Domain, "127.0.0.1");
			alice.set(EAccSetting.Enabled, true);
			MainAct.getController().getAccountsCtrl().getEvents().addAccount(alice);
			idle();
		}
		MainAct.getUIController().getPhoneUICBase().getObservable().attachObserver(mPhoneRecorder);
		MainAct.getUIController().getLogUICBase().getObservable().attachObserver(mLogRecorder);
		return MainAct.getUIController().getPhoneUICBase().getUICtrlEvents();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static IPhoneUIEvents.EPhoneUIState uiState() {
		return MainAct.getUIController().getPhoneUICBase().getState();
	}

	@Test
	public void callPlacedAnsweredHeldResumedAndHungUp() {
		IPhoneUIEvents phone = start(true);

		assertTrue(phone.call("200", "Bob"));
		idle();
		int id = phone.getCallListCopy().get(0).getSessionId();
		assertEquals("200", phone.getLastCalled());
		mEngine.remoteAnswer(id);
		idle();
		assertEquals(IPhoneUIEvents.EPhoneUIState.eInCall, uiState());

		assertTrue(phone.hold(id));
		idle();
		assertEquals(SipEngine.ECallState.Held, mEngine.getCall(id).state);
		assertTrue(phone.getCallListCopy().get(0).isHeld());
		assertFalse(phone.hold(id));
		assertTrue(phone.resume(id));
		idle();
		assertEquals(SipEngine.ECallState.Connected, mEngine.getCall(id).state);

		// The keypad is an in-call screen of its own; leaving it returns to the plain in-call one.
		phone.showKeypad();
		phone.sendDtmf(id, "12#");
		phone.toggleMicrophoneMute();
		phone.startCallRecording(id);
		phone.pauseCallRecording(id);
		assertEquals("12#", mEngine.getCall(id).dtmf.toString());
		assertTrue(mEngine.isMicrophoneMuted());
		assertEquals(0, phone.getCurrentMicrophoneLevelDb());
		assertTrue(phone.isCallRecordingActive(id) && phone.isCallRecordingPaused(id));
		assertFalse(mEngine.getCall(id).recording);
		phone.removeKeypad();

		assertTrue(phone.hangup(0));
		idle();
		assertEquals("[eRinging/1, eInCall/1, eInCallKeypad/1, eInCall/1, eCallEnded/0, log eOutgoing 200, eIdle/0]",
				mHeard.toString());
		List<ICommLog> log = MainAct.getUIController().getLogUICBase().getUICtrlEvents().getCommLogs();
		assertEquals(1, log.size());
		assertEquals("Bob", log.get(0).getRemoteDisplayName());
		assertEquals(0, phone.getCallCount());
		// Outside a call the in-call screens are not offered.
		phone.showKeypad();
		assertEquals(IPhoneUIEvents.EPhoneUIState.eIdle, uiState());
	}

	@Test
	public void callIsRefusedWithoutRegisteredAccountOrNumber() {
		IPhoneUIEvents phone = start(false);
		assertFalse(phone.call("200", "Bob"));
		assertEquals(BriaError.NO_REGISTERED_ACCOUNT, phone.getLastError().getCode());
		assertFalse(phone.isVoIPOutgoingCallAvailable());

		phone = start(true);
		assertFalse(phone.call("", "Bob"));
		assertFalse(phone.call(" ", "Bob", null));
		assertFalse(phone.callVideo(null, "Bob"));
		idle();
		assertTrue(mEngine.getCalls().isEmpty());
		assertEquals(IPhoneUIEvents.EPhoneUIState.eIdle, uiState());
		assertTrue(mHeard.isEmpty());
	}

	@Test
	public void incomingCallDeclinedAndOneMissed() throws Throwable {
		IPhoneUIEvents phone = start(true);
		ILogUiCtrlActions logUi = MainAct.getUIController().getLogUICBase().getUICtrlEvents();

		mEngine.remoteIncomingCall("alice", "300", "Carol", false);
		idle();
		assertEquals(IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall, uiState());
		phone.incomingVoipCallDeclined(-1);
		idle();

		int missed = mEngine.remoteIncomingCall("alice", "301", "Dave", false);
		idle();
		mEngine.remoteHangup(missed);
		idle();

		assertEquals("[eIncomingVoipCall/1, eCallEnded/0, log eIncoming 300, eIdle/0,"
				+ " eIncomingVoipCall/1, eCallEnded/0, log eMissed 301, missed 1, eIdle/0]", mHeard.toString());
		assertEquals(1, logUi.getMissedCallCount());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(R.id.notificaitonId);
		assertEquals("Missed calls: 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		try {
			phone.incomingVoipCallAccepted(-1);
			fail("accepted without an incoming call");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void swapConferenceAndTransfer() {
		IPhoneUIEvents phone = start(true);
		phone.call("200", null);
		phone.call("201", null);
		idle();
		int a = phone.getCallListCopy().get(0).getSessionId();
		int b = phone.getCallListCopy().get(1).getSessionId();
		mEngine.remoteAnswer(a);
		mEngine.remoteAnswer(b);
		phone.hold(a);
		idle();

		phone.swap();
		idle();
		assertEquals(SipEngine.ECallState.Connected, mEngine.getCall(a).state);
		assertEquals(SipEngine.ECallState.Held, mEngine.getCall(b).state);

		phone.conference(a, b);
		idle();
		assertEquals("[" + b + "]", mEngine.getCall(a).conference.toString());
		assertEquals(SipEngine.ECallState.Connected, mEngine.getCall(b).state);

		phone.transfer(a, "202", "Eve");
		idle();
		assertNull(mEngine.getCall(a));
		assertEquals(1, phone.getCallCount());
		assertEquals(IPhoneUIEvents.EPhoneUIState.eInCall, uiState());

		// Attended transfer: the remaining call goes to the far end of a new one; both end here.
		phone.call("203", null);
		idle();
		int c = phone.getLastCall().getSessionId();
		mEngine.remoteAnswer(c);
		phone.transferReplace(b, c);
		idle();
		assertEquals(0, phone.getCallCount());
		assertEquals(IPhoneUIEvents.EPhoneUIState.eIdle, uiState());
		assertEquals(0, MainAct.getUIController().getLogUICBase().getUICtrlEvents().getMissedCallCount());
		assertEquals(3, MainAct.getUIController().getLogUICBase().getUICtrlEvents().getCommLogs().size());
	}
}
