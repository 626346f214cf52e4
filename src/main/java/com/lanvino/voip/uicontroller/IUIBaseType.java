package com.lanvino.voip.uicontroller;

/**
 * Marker interfaces, one for each kind of UI controller.
 */
public interface IUIBaseType {
	interface Settings {}
	interface License {}
	interface Accounts {}
	interface Phone {}
	interface Log {}
	interface Im {}
	interface VideoInterface {}
	interface Provisioning {}
	interface StatusBar {}
}
