package com.lanvino.voip.ui.phone;

/**
 * The phone screens a phone UI state names. No screen classes belong to them here.
 */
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
