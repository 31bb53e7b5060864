package com.velrator.plingd.model;

import java.util.List;

/**
 * Sends the offers held on the device with their counters (offer endpoint).
 */
public class OffersRequest extends BaseResponse {
	List<Offer> current;

	public void setCurrent(List<Offer> current) {
		this.current = current;
	}
}
