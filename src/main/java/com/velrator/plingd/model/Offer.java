package com.velrator.plingd.model;

import java.util.Map;

/**
 * An offer both ways: the server sends its content (version -1 withdraws it; startDate and endDate
 * in ms; max and vmax the limits of its audio plays and views), the device sends back only the id
 * and its counters (aCount audio plays, dCount, vCount, like, recommended).
 */
public class Offer {
	String id;
	int version;
	String image;
	String name;
	String text;
	String audio;
	String stamp;
	String std;
	long startDate;
	long endDate;
	int max;
	int vmax;
	Map<String, Object> extras;
	int aCount;
	int dCount;
	int vCount;
	int like;
	boolean recommended;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getVersion() {
		return version;
	}
	public String getImage() {
		return image;
	}
	public String getName() {
		return name;
	}
	public String getText() {
		return text;
	}
	public String getAudio() {
		return audio;
	}
	public String getStamp() {
		return stamp;
	}
	public String getStd() {
		return std;
	}
	public long getStartDate() {
		return startDate;
	}
	public long getEndDate() {
		return endDate;
	}
	public int getMax() {
		return max;
	}
	public int getVmax() {
		return vmax;
	}
	public Map<String, Object> getExtras() {
		return extras;
	}
	public void setaCount(int aCount) {
		this.aCount = aCount;
	}
	public void setdCount(int dCount) {
		this.dCount = dCount;
	}
	public void setvCount(int vCount) {
		this.vCount = vCount;
	}
	public void setLike(int like) {
		this.like = like;
	}
	public void setRecommended(boolean recommended) {
		this.recommended = recommended;
	}
}
