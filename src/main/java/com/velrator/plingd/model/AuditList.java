package com.velrator.plingd.model;

import java.util.List;

/**
 * Wraps a list of audit items so it can be nested as one object, as DeviceAuditRS does.
 */
public class AuditList {
	List<AuditItem> audits;

	public List<AuditItem> getAudits() {
		return audits;
	}

	public void setAudits(List<AuditItem> audits) {
		this.audits = audits;
	}
	

}
