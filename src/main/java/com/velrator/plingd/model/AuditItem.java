package com.velrator.plingd.model;

/**
 * One usage record as uploaded: t the action, v1..v3 its values, la/lo where it happened, d the
 * time in seconds.
 */
public class AuditItem {
	String t;
	String v1;
	String v2;
	String v3;
	double la;
	double lo;
	long d;

	public void setT(String t) {
		this.t = t;
	}
	public void setV1(String v1) {
		this.v1 = v1;
	}
	public void setV2(String v2) {
		this.v2 = v2;
	}
	public void setV3(String v3) {
		this.v3 = v3;
	}
	public void setLa(double la) {
		this.la = la;
	}
	public void setLo(double lo) {
		this.lo = lo;
	}
	public void setD(long d) {
		this.d = d;
	}
}
