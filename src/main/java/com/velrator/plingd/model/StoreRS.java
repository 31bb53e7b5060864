package com.velrator.plingd.model;

import java.util.List;

/**
 * Store page response: a list of store items, a carousel of albums and a mySongPos string.
 */
public class StoreRS extends BaseResponse {
	List<StoreItem> item;
	/**
	 * Kept as a String, not a number, so any parsing is left to the code that reads it.
	 */
	String mySongPos;
	List<AlbumItem> carousel;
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
	public List<AlbumItem> getCarousel() {
		return carousel;
	}
	public void setCarousel(List<AlbumItem> carousel) {
		this.carousel = carousel;
	}
	/**
	 * Prints the items and mySongPos but not the carousel.
	 */
	@Override
	public String toString() {
		return "StoreRS [item=" + item + ", mySongPos=" + mySongPos + "]";
	}
}
