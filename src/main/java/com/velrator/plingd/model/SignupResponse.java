package com.velrator.plingd.model;

/**
 * Answer to signup: the uuid (in BaseResponse), whether the user is new and the server's time.
 */
public class SignupResponse extends BaseResponse {
	boolean isNew;
	long timeStamp;

	public boolean isNew() {
		return isNew;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
}
