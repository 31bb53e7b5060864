/*
 * One feed entry: a type string alongside optional album, song, store item, artist, news and offer
 * fields.
 */
package com.velrator.plingd.model;

public class FeedItem extends BaseResponse {
	/**
	 * The type is stored as given; nothing here ties it to which of the other fields is set, so
	 * any of them may be null.
	 */
	String type;
	AlbumItem album;
	MediaItem song;
	StoreItem storeItem;
	ArtistInfo artist;
	News news;
	Offer offer;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public StoreItem getStoreItem() {
		return storeItem;
	}
	public void setStoreItem(StoreItem storeItem) {
		this.storeItem = storeItem;
	}
	public AlbumItem getAlbum() {
		return album;
	}
	public void setAlbum(AlbumItem album) {
		this.album = album;
	}
	public MediaItem getSong() {
		return song;
	}
	public void setSong(MediaItem song) {
		this.song = song;
	}
	public ArtistInfo getArtist() {
		return artist;
	}
	public void setArtist(ArtistInfo artist) {
		this.artist = artist;
	}

	public News getNews() {
		return news;
	}

	public void setNews(News news) {
		this.news = news;
	}

	public Offer getOffer() {
		return offer;
	}

	public void setOffer(Offer offer) {
		this.offer = offer;
	}
}
