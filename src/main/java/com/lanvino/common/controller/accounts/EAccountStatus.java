package com.lanvino.common.controller.accounts;

/** The registration status of an account, held in memory (not a setting). */
public enum EAccountStatus {
	Disabled, Deregistered, Unregistered, RegistrationFailed, TryingToRegister, Registered
}
