package com.velrator.plingd.model;

import java.util.List;

/**
 * Wrapper holding the audits list; DeviceAuditRS nests it.
 */
public class AuditList {
	List<Audit2> audits;

	public List<Audit2> getAudits() {
		return audits;
	}

	public void setAudits(List<Audit2> audits) {
		this.audits = audits;
	}
	

}
