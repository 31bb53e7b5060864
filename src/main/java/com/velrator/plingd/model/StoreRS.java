package com.velrator.plingd.model;

import java.util.List;

/**
 * Store response with items, a position string and carousel albums.
 */
public class StoreRS extends BaseResponse {
	List<StoreItem> item;
	String mySongPos;
	List<Album2> carousel;
	public List<StoreItem> getItem() {
		return item;
	}
	public void setItem(List<StoreItem> item) {
		this.item = item;
	}
	public String getMySongPos() {
		return mySongPos;
	}
	public void setMySongPos(String mySongPos) {
		this.mySongPos = mySongPos;
	}
	public List<Album2> getCarousel() {
		return carousel;
	}
	public void setCarousel(List<Album2> carousel) {
		this.carousel = carousel;
	}
	/**
	 * carousel is left out of this text.
	 */
	@Override
	public String toString() {
		return "StoreRS [item=" + item + ", mySongPos=" + mySongPos + "]";
	}
}
