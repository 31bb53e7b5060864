package com.velrator.plingd.event;

/**
 * An outcome the screens must tell the user about: the app should be updated or is no longer
 * supported, a song has expired, or the device is not yet synced.
 */
public class ResponseResult {

	public enum ErrorCode {
		UPDATEAPP, VERSIONUNSUPPORTED, EXPIREDSONG, NOTSYNCED
	}

	public ErrorCode errorCode;
}
