package com.velrator.plingd.model.api;

import com.velrator.plingd.model.BaseResponse;

/**
 * Request for one album and its songs (album endpoint).
 */
public class AlbumRQ extends BaseResponse {
	int id;

	public void setId(int id) {
		this.id = id;
	}
}
