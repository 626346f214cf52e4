package com.lanvino.voip.ui.phone;

/** The phone screens a phone UI state names. */
public enum EPhoneScreen {
	eIdlePhoneScreen,
	eInCallPhoneScreen,
	eInCallKeypadPhoneScreen,
	eInCallAddPhoneScreen,
	eInCallVideoPhoneScreen,
	eIncomingVoipCallPhoneScreen,
	eOutgoingCallPhoneScreen,
	eQuickStartPhoneScreen,
	eQuickStartInCallPhoneScreen,
}
