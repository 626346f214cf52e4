package com.lanvino.common.controller.license;

/** The reasons a licence is refused. */
public enum ELicenseVerificationError {
	LicenseInvalid, LicenseExpired, LicenseRevoked, TooManyDevices, VerificationFailed
}
