/*
 * Declares the phone UI controller's operations and the UI states it can be in, extending the
 * common UI controller events type. Each UI state pairs a phone controller state with the screen
 * to show. As a result, several UI states differ only in their screen while sharing one controller
 * state. The operations cover placing, transferring, conferencing, holding and ending calls,
 * recording, audio routing and levels, moving calls between mobile and VoIP, and handling incoming
 * VoIP calls.
 */
package com.lanvino.voip.uicontroller.phone;

import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.BriaError;
import com.lanvino.voip.ui.phone.EPhoneScreen;

import java.util.ArrayList;

public interface IPhoneUIEvents extends IUICtrlEvents {
		
	/**
	 * The mapping to controller states is many-to-one. The in-call state backs five UI states:
	 * in-call, keypad, add, video and quick-start in-call. The idle state backs two: idle and
	 * quick-start.
	 */
	public enum EPhoneUIState implements IUIStateEnum {
    	eIdle(IPhoneCtrlEvents.EPhoneState.eIdle, EPhoneScreen.eIdlePhoneScreen),
    	eInCall(IPhoneCtrlEvents.EPhoneState.eInCall, EPhoneScreen.eInCallPhoneScreen),
    	eInCallKeypad(IPhoneCtrlEvents.EPhoneState.eInCall, EPhoneScreen.eInCallKeypadPhoneScreen),
    	eInCallAdd(IPhoneCtrlEvents.EPhoneState.eInCall, EPhoneScreen.eInCallAddPhoneScreen),
    	eInCallVideo(IPhoneCtrlEvents.EPhoneState.eInCall, EPhoneScreen.eInCallVideoPhoneScreen),
    	eIncomingVoipCall(IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall, EPhoneScreen.eIncomingVoipCallPhoneScreen),
        eRinging(IPhoneCtrlEvents.EPhoneState.eRinging, EPhoneScreen.eOutgoingCallPhoneScreen),
        /**
         * The only state with no screen, so getRelatedScreen returns null here and callers must
         * allow for that.
         */
        eCallEnded(IPhoneCtrlEvents.EPhoneState.eCallEnded, null),
        /**
         * Quick start reports the idle controller state, so code that checks only getPhoneState
         * cannot tell it apart from eIdle.
         */
        eQuickStart(IPhoneCtrlEvents.EPhoneState.eIdle, EPhoneScreen.eQuickStartPhoneScreen),
        eQuickStartInCall(IPhoneCtrlEvents.EPhoneState.eInCall, EPhoneScreen.eQuickStartInCallPhoneScreen),
        ;
        
        /**
         * Both fields are set once by the enum constructor and only read afterwards.
         */
        private IPhoneCtrlEvents.EPhoneState mPhoneState;
        private EPhoneScreen mRelatedPhoneScreenType;
        EPhoneUIState(IPhoneCtrlEvents.EPhoneState aPhoneState, EPhoneScreen aRelatedPhoneScreenType) {
            mPhoneState = aPhoneState;
            mRelatedPhoneScreenType = aRelatedPhoneScreenType;
        }
        
        /**
         * Returns the screen given at declaration, for example eInCallKeypadPhoneScreen for
         * eInCallKeypad and null for eCallEnded.
         */
        public EPhoneScreen getRelatedScreen() {
        	return mRelatedPhoneScreenType;
        }
        
        /**
         * Because the mapping is many-to-one, a controller state cannot be turned back into a
         * single UI state. For example, eInCall comes from five constants.
         */
        public IPhoneCtrlEvents.EPhoneState getPhoneState() {
        	return mPhoneState;
        }
	}

    void switchToState(EPhoneUIState state);
    boolean getHeldByNative();

    boolean call(String number, String displayName);
    boolean call(String number, String displayName, String sipUri);
    boolean callFromDialer(String number, String toAdd);
    String meetMeConference(String toAdd);
    String callGrabber(String toAdd, boolean option);
    boolean callVideo(String toAdd, String toDisplay);
    boolean callVideo(String displayName, String toAdd, String sipUri);
    /**
     * The transfer operations, conference, splitConference, hold, resume, idle, sendDtmf and the
     * recording operations identify calls by an int session id. hangup instead takes a parameter
     * named index.
     */
    void transfer(int sessionId, String replaceToAdd, String replaceToDisplay);
    void transferReplace(int sessionId1, int sessionId2);
    void conference(int id1, int id2);
    boolean resume(int sessionId);
    boolean hold(int sessionId);
    void splitConference(int sessionId1, int sessionId2);
    void idle(int sessionId);
    int getCallCount();
    void changeVolume(float vol);
    boolean hangup(int index);
    boolean hangupAll();
    void swap();
    void toggleMicrophoneMute();
    void setMicrophoneMute(boolean state);
    boolean isMicrophoneMuted();
    void sendDtmf(int sessionId, String dtmf);
    ArrayList<CallData> getCallListCopy();
    String getLastCalled();
    CallData getLastCall();
    BriaError getLastError();
    boolean isNativeCallInProgress();
    boolean isCellServiceAvailable();
    boolean isIncomingVoIPAvailable();
	boolean isAudioOutBT();
	boolean isHeadsetPlugged();
    boolean isWiredHeadsetOn();
	boolean isCallRecordingActive();
	boolean isCallRecordingActive(int sessionId);
	boolean isCallRecordingPaused();
	boolean isCallRecordingPaused(int sessionId);
	int getMaxSpeakerLevelDb();
	int getCurrentSpeakerLevelDb();
	int getMaxMicrophoneLevelDb();
	int getCurrentMicrophoneLevelDb();
	void resetPhoneUIState(EPhoneUIState phoneUIState);
	void changeWakeLockToBright(boolean forceScreenOn);
	void startCallRecording(int sessionId);
	void pauseCallRecording(int sessionId);
	void resumeCallRecording(int sessionId);
	void stopCallRecording(int sessionId);
	void showKeypad();
	void removeKeypad();
	void showAddInCall();
	void removeAddInCall();
	void showVideoInCall();
	void removeVideoInCall();
	void dispositionPushToMobile(int sessionId);
	void dispositionSendToVoicemail(int sessionId);
	String pushToVoIP(String toAdd);
	boolean pushToCell(String uri);
	boolean isPushedToCell();
	boolean isPushedToVoip();
	void cleanupQuietly(int sessionId);
	boolean isVoIPOutgoingCallAvailable();
	boolean isAnyOutgoingCallPermitted();
	boolean tryToFixAudio(CallData callData, INetworkCtrlObserver.EConnType connType);
	void doNotFixAudio(INetworkCtrlObserver.EConnType connType);
	/**
	 * Both incoming-call responses take an int argument and declare Throwable, so callers must
	 * catch or propagate any exception.
	 */
	void incomingVoipCallAccepted(int switchUiState) throws Throwable;
	void incomingVoipCallDeclined(int switchUiState) throws Throwable;
	String getVoiceMailNumber(String startBy);
	String callVoiceMail(String vmNumberToCall);
	void setPoorNetworkIndicatorFlag(boolean poorNetworkQualityDetected);
}
