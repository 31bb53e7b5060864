package com.velrator.plingd.model;

import java.util.List;
import java.util.Map;

/**
 * Groups one album with a map from string keys to lists of artists.
 */
public class SearchGroup {
	/**
	 * Each key maps to a list, so one key can hold several artists; the map stays null until it is
	 * set.
	 */
	Map<String, List<ArtistInfo>> artistMap;
	AlbumItem album;

	public Map<String, List<ArtistInfo>> getArtistMap() {
		return artistMap;
	}

	public void setArtistMap(Map<String, List<ArtistInfo>> artistMap) {
		this.artistMap = artistMap;
	}

	public AlbumItem getAlbum() {
		return album;
	}

	public void setAlbum(AlbumItem album) {
		this.album = album;
	}
	
	

}
