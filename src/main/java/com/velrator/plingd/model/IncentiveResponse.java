package com.velrator.plingd.model;

/**
 * The invite contest: its uid, description and image, and how many tickets the user holds. A
 * blank description means there is no running contest.
 */
public class IncentiveResponse extends BaseResponse {
	String incentiveUid;
	String description;
	String imageUrl;
	int referCount;

	public String getIncentiveUid() {
		return incentiveUid;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getReferCount() {
		return referCount;
	}
}
