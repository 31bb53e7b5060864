package com.velrator.plingd.model;

/**
 * One card of the online store, also the collection an album page shows. cType is the content
 * type: "A" a category page of albums, "AB" an album and "AR" an artist (both named by typeId),
 * anything else a collection of songs. isize is the number of grid slots the card takes.
 */
public class StoreItem {
	Long cid;
	String name;
	String desc;
	String artsm;
	String artbig;
	String cType;
	Long typeId;
	int isize;
	/**
	 * Id of the offer that sponsors the collection; 0 when none.
	 */
	int sponsorId;

	public Long getCid() {
		return cid;
	}
	public void setCid(Long cid) {
		this.cid = cid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getArtsm() {
		return artsm;
	}
	public void setArtsm(String artsm) {
		this.artsm = artsm;
	}
	public void setArtbig(String artbig) {
		this.artbig = artbig;
	}
	public String getcType() {
		return cType;
	}
	public Long getTypeId() {
		return typeId;
	}
	public int getIsize() {
		return isize;
	}
	public int getSponsorId() {
		return sponsorId;
	}
}
