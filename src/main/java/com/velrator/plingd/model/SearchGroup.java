package com.velrator.plingd.model;

import java.util.List;
import java.util.Map;

/**
 * Groups lists of artists under String keys together with one album.
 */
public class SearchGroup {
	Map<String, List<ArtistInfo>> artistMap;
	Album2 album;

	public Map<String, List<ArtistInfo>> getArtistMap() {
		return artistMap;
	}

	public void setArtistMap(Map<String, List<ArtistInfo>> artistMap) {
		this.artistMap = artistMap;
	}

	public Album2 getAlbum() {
		return album;
	}

	public void setAlbum(Album2 album) {
		this.album = album;
	}
	
	

}
