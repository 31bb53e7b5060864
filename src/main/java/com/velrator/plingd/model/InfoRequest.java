package com.velrator.plingd.model;

/**
 * Asks for the credits of an album (type "A") or a song (type "S") by its id (info endpoint).
 */
public class InfoRequest extends BaseResponse {
	String id;
	String type;

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}
}
