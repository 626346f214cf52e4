package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;
import java.util.List;

/** The phone controller's actions. */
public interface IPhoneCtrlEvents {

	/** The phone state the calls make; eCallEnded is passed through when a call ends. */
	enum EPhoneState { eIdle, eRinging, eIncomingVoipCall, eInCall, eCallEnded }

	/** The session id, or -1 with the reason in getLastError(). */
	int call(String aNumber, String aDisplayName, boolean aVideo);
	boolean answer(int aSessionId);
	/** Hang up, decline, or cancel while ringing. */
	boolean hangup(int aSessionId);
	boolean hold(int aSessionId);
	boolean resume(int aSessionId);
	boolean transfer(int aSessionId, String aTarget);
	/** Hands the far end of the first call to the far end of the second; both end here. */
	boolean transferReplace(int aSessionId1, int aSessionId2);
	boolean conference(int aSessionId1, int aSessionId2);
	boolean splitConference(int aSessionId1, int aSessionId2);
	boolean sendDtmf(int aSessionId, String aDigits);

	void setMicrophoneMute(boolean aMuted);
	boolean isMicrophoneMuted();
	void setSpeakerVolume(float aVolume);
	/** Of the speaker at full volume and of an unmuted microphone. */
	int getMaxLevelDb();
	int getCurrentSpeakerLevelDb();
	int getCurrentMicrophoneLevelDb();
	/** The engine records while recording and not paused. */
	boolean setRecording(int aSessionId, boolean aRecording, boolean aPaused);

	CallData getCall(int aSessionId);
	ArrayList<CallData> getCallListCopy();
	String getLastCalled();
	CallData getLastCall();
	BriaError getLastError();
	/** The call-log entries, the newest last. */
	List<ICommLog> getCommLogs();
}
