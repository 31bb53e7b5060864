package com.velrator.plingd.model;

/**
 * What every server answer can carry: an error code such as "ERR_UNSUPPORTED_VERSION" or
 * "WARN_VERSION", null or empty when the call went through. ApiClient reads it from each response.
 */
public class ErrorResponse {
	String errorCode;

	public String getErrorCode() {
		return errorCode;
	}
}
