package com.velrator.plingd.model;

/**
 * Registers the install (signup endpoint); uuid is sent only when one is already stored.
 */
public class SignupRequest extends BaseResponse {
	String email;
	String deviceId;
	String gcmToken;
	String referrer;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setGcmToken(String gcmToken) {
		this.gcmToken = gcmToken;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
}
