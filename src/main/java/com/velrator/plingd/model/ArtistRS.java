package com.velrator.plingd.model;

import java.util.List;

/**
 * Response for one artist view, carrying the artist record, its songs and albums, a store item and
 * two plain strings named cid and type.
 */
public class ArtistRS extends BaseResponse {
	List<MediaItem> songs;
	List<AlbumItem> albums;
	String cid;
	String type;
	ArtistInfo artist;
	/**
	 * Fields have package access, so classes in this package can set them directly without going
	 * through the setters.
	 */
	StoreItem storeItem;
	public List<MediaItem> getSongs() {
		return songs;
	}
	public void setSongs(List<MediaItem> songs) {
		this.songs = songs;
	}
	public List<AlbumItem> getAlbums() {
		return albums;
	}
	public void setAlbums(List<AlbumItem> albums) {
		this.albums = albums;
	}
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public ArtistInfo getArtist() {
		return artist;
	}
	public void setArtist(ArtistInfo artist) {
		this.artist = artist;
	}
	public StoreItem getStoreItem() {
		return storeItem;
	}
	public void setStoreItem(StoreItem storeItem) {
		this.storeItem = storeItem;
	}
}
