package com.velrator.plingd.model;

/**
 * Joins the invite contest or updates the contact; incentiveUid is the one an earlier answer gave
 * (incentive endpoint).
 */
public class IncentiveRequest extends BaseResponse {
	String incentiveUid;
	String name;
	String phoneNumber;

	public void setIncentiveUid(String incentiveUid) {
		this.incentiveUid = incentiveUid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
