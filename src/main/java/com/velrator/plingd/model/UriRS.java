package com.velrator.plingd.model;

/**
 * Response carrying one uri string on top of BaseResponse.
 */
public class UriRS extends BaseResponse {
	String uri;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
