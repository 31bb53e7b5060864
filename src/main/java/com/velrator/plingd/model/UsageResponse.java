package com.velrator.plingd.model;

/**
 * Answer to a usage upload; status is true when the records were stored.
 */
public class UsageResponse extends BaseResponse {
	boolean status;

	public boolean isStatus() {
		return status;
	}
}
