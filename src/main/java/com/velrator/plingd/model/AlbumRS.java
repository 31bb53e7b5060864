/*
 * Response holding one album and its song list on top of the fields BaseResponse carries; toString
 * prints only the songs.
 */
package com.velrator.plingd.model;

import java.util.List;

public class AlbumRS extends BaseResponse {
	AlbumItem album;
	List<MediaItem> songs;
	
	public AlbumItem getAlbum() {
		return album;
	}
	public void setAlbum(AlbumItem album) {
		this.album = album;
	}
	public List<MediaItem> getSongs() {
		return songs;
	}
	public void setSongs(List<MediaItem> songs) {
		this.songs = songs;
	}
	@Override
	public String toString() {
		return "AlbumRS [songs=" + songs + "]";
	}
	
	
}
