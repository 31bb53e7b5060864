package com.velrator.plingd.model;

/**
 * Response pairing a device id with its audits, held in an AuditList wrapper rather than a bare
 * list.
 */
public class DeviceAuditRS extends BaseResponse {
	AuditList audits;
	String deviceId;
	public AuditList getAudits() {
		return audits;
	}
	public void setAudits(AuditList audits) {
		this.audits = audits;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

}
