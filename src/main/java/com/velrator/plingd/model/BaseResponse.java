package com.velrator.plingd.model;

/**
 * The envelope shared by requests and responses: the device's uuid and the app's API version go
 * out with every request (null fields are left out of the JSON), the error code comes back.
 */
public class BaseResponse extends ErrorResponse {
	String uuid;
	String version;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
