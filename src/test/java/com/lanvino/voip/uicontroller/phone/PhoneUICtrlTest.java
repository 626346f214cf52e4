/*
 * Drives the phone UI controller against the stub SIP engine, which plays the remote side. The
 * tests place, answer, hold, resume and hang up a call, decline and miss incoming calls, and swap,
 * conference and transfer two calls. startAndListen attaches observers to the phone and log UI
 * controllers. These observers write each event as a short string into mHeard, so a test can
 * compare the whole event sequence in order. Controller callbacks reach observers through the main
 * looper, so the tests call idle() after each action before they check anything. start and idle
 * are public static so that other test classes can reuse them.
 */
package com.lanvino.voip.uicontroller.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.stubs.SipEngine;
import com.lanvino.stubs.SipEngine.ECallState;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.log.ILogUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneUICtrlTest {

	/** What the phone UI and log UI observers heard, in order. */
	private final List<String> mHeard = new ArrayList<String>();
	private SipEngine mEngine;
	private IPhoneUIEvents mPhone;
	private ILogUiCtrlActions mLog;

	/** Starts the program, with account "alice" registered when asked; the activity. */
	public static MainAct start(boolean aRegistered) {
		// Resetting the engine first drops calls and registrations left by other tests.
		SipEngine.reset();
		MainAct activity = Robolectric.buildActivity(MainAct.class).setup().get();
		if (aRegistered) {
			Account alice = new Account(null);
			alice.set(EAccSetting.Nickname, "alice");
			alice.set(EAccSetting.UserName, "alice");
			alice.set(EAccSetting.Domain, "127.0.0.1");
			// Adding the account through the accounts controller's events starts its registration
			// with the stub engine; idle lets that complete before returning.
			MainAct.getController().getAccountsCtrl().getEvents().addAccount(alice);
			idle();
		}
		return activity;
	}

	private void startAndListen(boolean aRegistered) {
		start(aRegistered);
		MainAct.getUIController().getPhoneUICBase().getObservable().attachObserver(new IPhoneUIObserver() {
			public void onPhoneStatusChanged(EPhoneUIState aNewState, Object[] aCalls) {
				// Each state change is written as state/callCount, with " held" appended when the
				// first call is on hold, e.g. eInCall/1 held.
				mHeard.add(aNewState + "/" + aCalls.length + (aCalls.length > 0 && ((CallData) aCalls[0]).isHeld() ? " held" : ""));
			}
			public void onNewCommLog(ICommLog aLog) {
				mHeard.add("log " + aLog.getType() + " " + aLog.getRemoteAddress());
			}
			public void onPhoneUIShutdown() {}
			public void onSetPhoneNumber(String aNumber) {}
			public void onSetAddCallPhoneNumber(String aNumber) {}
			public void onDataConnectionStatusChanged(EConnType aConnType) {}
			public void OnCallVideoStateChanged(CallData aCallData) {}
			public void onPktLossInfo(int aSessionId) {}
			public void onGoodQualityProven() {}
			public void onPoorNetworkQuality(boolean aPoor) {}
			public void onNoAudioFix(CallData aCallData, EConnType aConnType) {}
		});
		// The log UI observer records its argument after "missed"; the expected sequences show it
		// as 1 after one missed call.
		MainAct.getUIController().getLogUICBase().getObservable().attachObserver(c -> mHeard.add("missed " + c));
		mPhone = MainAct.getUIController().getPhoneUICBase().getUICtrlEvents();
		mLog = MainAct.getUIController().getLogUICBase().getUICtrlEvents();
		mEngine = SipEngine.getInstance();
	}

	public static void idle() {
		// Runs every task queued on the main looper, so callbacks posted by the controllers reach
		// the observers before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void callPlacedAnsweredHeldResumedAndHungUp() {
		startAndListen(true);
		// Because || stops at the first true, callVideo runs only after the blank-number call was
		// refused; the error left behind is checked next.
		assertFalse(mPhone.call(" ", "Bob", null) || mPhone.callVideo(null, "Bob"));
		assertEquals(BriaError.EMPTY_NUMBER, mPhone.getLastError().getCode());
		assertTrue(mPhone.call("200", "Bob"));
		idle();
		// The session id is taken from the controller's last call so the test can act as the
		// remote side through the stub engine.
		int id = mPhone.getLastCall().getSessionId();
		assertEquals("200", mPhone.getLastCalled());
		mEngine.remoteAnswer(id);
		assertTrue(mPhone.hold(id));
		idle();
		assertTrue(mPhone.getCallListCopy().get(0).isHeld());
		assertTrue(mPhone.resume(id));
		idle();
		assertEquals(ECallState.Connected, mEngine.getCall(id).state);

		mPhone.showKeypad();
		mPhone.sendDtmf(id, "12#");
		mPhone.toggleMicrophoneMute();
		mPhone.startCallRecording(id);
		mPhone.pauseCallRecording(id);
		// The digits and recording flag are read back from the engine's call record to see what
		// the controller passed down.
		assertEquals("12#", mEngine.getCall(id).dtmf.toString());
		assertEquals(0, mPhone.getCurrentMicrophoneLevelDb());
		assertTrue(mPhone.isCallRecordingActive(id) && mPhone.isCallRecordingPaused(id));
		// The controller reports the recording as both active and paused, while the engine's call
		// shows no recording after the pause.
		assertFalse(mEngine.getCall(id).recording);
		mPhone.removeKeypad();

		assertTrue(mPhone.hangup(0));
		idle();
		// Outside a call the in-call screens are not offered.
		mPhone.showKeypad();
		// The expected list follows the call: ringing after dialling, in call on answer, held,
		// resumed, keypad shown and removed, ended, its outgoing log entry, then idle. The keypad
		// request after hangup adds nothing.
		assertEquals("[eRinging/1, eInCall/1, eInCall/1 held, eInCall/1, eInCallKeypad/1, eInCall/1, eCallEnded/0, log eOutgoing 200, eIdle/0]",
				mHeard.toString());
		assertEquals("Bob", mLog.getCommLogs().get(0).getRemoteDisplayName());
	}

	@Test
	public void callIsRefusedWithoutRegisteredAccount() {
		startAndListen(false);
		// Without a registered account the call is refused with its own error code, and outgoing
		// VoIP calls are reported unavailable.
		assertFalse(mPhone.call("200", "Bob"));
		assertEquals(BriaError.NO_REGISTERED_ACCOUNT, mPhone.getLastError().getCode());
		assertFalse(mPhone.isVoIPOutgoingCallAvailable());
	}

	@Test
	public void incomingCallDeclinedAndOneMissed() throws Throwable {
		startAndListen(true);
		mEngine.remoteIncomingCall("alice", "300", "Carol", false);
		idle();
		// With -1 as the argument the pending incoming call is still declined, as the expected
		// sequence shows.
		mPhone.incomingVoipCallDeclined(-1);
		idle();
		// remoteIncomingCall returns the new call's id, so the remote side can hang up before
		// anyone answers, which makes it a missed call.
		mEngine.remoteHangup(mEngine.remoteIncomingCall("alice", "301", "Dave", false));
		idle();

		// The declined call is logged as incoming, while the unanswered one is logged as missed
		// and raises the missed count to 1.
		assertEquals("[eIncomingVoipCall/1, eCallEnded/0, log eIncoming 300, eIdle/0,"
				+ " eIncomingVoipCall/1, eCallEnded/0, log eMissed 301, missed 1, eIdle/0]", mHeard.toString());
		assertEquals(1, mLog.getMissedCallCount());
		// With no incoming call left, accepting must throw IllegalStateException; reaching the
		// next line fails the test.
		try {
			mPhone.incomingVoipCallAccepted(-1);
			throw new AssertionError("accepted without an incoming call");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void swapConferenceAndTransfer() {
		startAndListen(true);
		// Starting from eQuickStart lets the last assertion check that the controller returns to
		// it once all calls have ended.
		mPhone.switchToState(EPhoneUIState.eQuickStart);
		mPhone.call("200", null);
		mPhone.call("201", null);
		idle();
		// The first listed call is the first one placed, and the last call is the second.
		int a = mPhone.getCallListCopy().get(0).getSessionId();
		int b = mPhone.getLastCall().getSessionId();
		mEngine.remoteAnswer(a);
		mEngine.remoteAnswer(b);
		// Holding a and then swapping should resume a and hold b, which the engine's call states
		// confirm.
		mPhone.hold(a);
		idle();
		mPhone.swap();
		idle();
		assertEquals(ECallState.Connected, mEngine.getCall(a).state);
		assertEquals(ECallState.Held, mEngine.getCall(b).state);

		mPhone.conference(a, b);
		idle();
		// The engine records the conference on a as a list holding b's id.
		assertEquals("[" + b + "]", mEngine.getCall(a).conference.toString());

		mPhone.transfer(a, "202", "Eve");
		idle();
		// After the blind transfer the engine no longer has call a.
		assertNull(mEngine.getCall(a));

		// Attended transfer: the remaining call goes to the far end of a new one; both end here.
		mPhone.call("203", null);
		idle();
		mEngine.remoteAnswer(mPhone.getLastCall().getSessionId());
		// b is joined to the newly answered call and both leave this client, so no calls remain.
		mPhone.transferReplace(b, mPhone.getLastCall().getSessionId());
		idle();
		assertEquals(0, mPhone.getCallCount());
		assertEquals(0, mLog.getMissedCallCount());
		// There is one log entry for each of the three calls placed, and none is missed because
		// all were answered.
		assertEquals(3, mLog.getCommLogs().size());
		assertEquals(EPhoneUIState.eQuickStart, MainAct.getUIController().getPhoneUICBase().getState());
	}
}
