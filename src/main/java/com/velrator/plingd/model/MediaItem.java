package com.velrator.plingd.model;

import java.util.Map;

/**
 * A song as the server lists it. key is the song's media URL base (rqKey) and skey its scrambling
 * key; cksum holds the MD5 of the file per quality and len its length per quality. expiry is a
 * whole number written as a string.
 */
public class MediaItem {
	long id;
	String title;
	String artist;
	String albumName;
	String albumId;
	String artS;
	String artB;
	String key;
	String skey;
	String lyrics;
	String expiry;
	Map<String, String> cksum;
	Map<String, Long> len;

	public long getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getArtist() {
		return artist;
	}
	public String getAlbumName() {
		return albumName;
	}
	public String getAlbumId() {
		return albumId;
	}
	public String getArtS() {
		return artS;
	}
	public String getArtB() {
		return artB;
	}
	public String getKey() {
		return key;
	}
	public String getSkey() {
		return skey;
	}
	public String getLyrics() {
		return lyrics;
	}
	public String getExpiry() {
		return expiry;
	}
	public Map<String, String> getCksum() {
		return cksum;
	}
	public Map<String, Long> getLen() {
		return len;
	}
}
