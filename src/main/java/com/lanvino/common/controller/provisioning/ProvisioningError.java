/*
 * Describes one failed provisioning step as a fixed kind and detail object plus a message that can
 * be replaced after construction. toString joins all three into one line.
 */
package com.lanvino.common.controller.provisioning;

/** A provisioning login's error: its kind, details (a licence refusal's reason) and the message shown. */
public class ProvisioningError {

	public enum EProvisioningError {
		ErrorContactingProvServer, UnableToRetreiveProvData, ErrorParsingProvResponse, Unauthorized,
		LicenseVerificationError, RequiredFieldMissing
	}

	private final EProvisioningError mError;
	private final Object mMoreDetails;
	private String mErrorMsg;

	public ProvisioningError(EProvisioningError aError, Object aMoreDetails, String aErrorMsg) {
		mError = aError;
		mMoreDetails = aMoreDetails;
		mErrorMsg = aErrorMsg;
	}

	public EProvisioningError getError() {
		return mError;
	}

	public Object getMoreDetails() {
		return mMoreDetails;
	}

	public String getErrorMsg() {
		return mErrorMsg;
	}

	/**
	 * The message is the only field that can change, so a caller can reword it while the kind and
	 * details stay as constructed.
	 */
	public void setErrorMsg(String aErrorMsg) {
		mErrorMsg = aErrorMsg;
	}

	@Override
	public String toString() {
		// With kind Unauthorized, details null and message "x" this gives "Unauthorized: x".
		// Non-null details add " (details)" before the colon, and a null message prints as "null".
		return mError + (mMoreDetails != null ? " (" + mMoreDetails + ")" : "") + ": " + mErrorMsg;
	}
}
