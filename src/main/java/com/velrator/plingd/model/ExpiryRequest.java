package com.velrator.plingd.model;

import java.util.List;

/**
 * Asks for the current expiry of the listed songs (their external ids), expiry endpoint.
 */
public class ExpiryRequest extends BaseResponse {
	List<Long> songIds;

	public void setSongIds(List<Long> songIds) {
		this.songIds = songIds;
	}
}
