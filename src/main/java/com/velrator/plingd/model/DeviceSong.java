package com.velrator.plingd.model;

import java.util.Map;

/**
 * A song file found on the phone (MediaStore), imported into my songs. Only the id, title, path
 * and album name are kept. It has no server key, scrambling key, checksums, lengths or lyrics:
 * those getters return null.
 */
public class DeviceSong {
	long id;
	String title;
	String path;
	public String albumName;

	public DeviceSong(long id, int albumId, String artist, String title, String path, String displayName, String duration, String albumName) {
		this.id = id;
		this.title = title;
		this.path = path;
		this.albumName = albumName;
	}

	public long getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getPath() {
		return path;
	}
	public String getKey() {
		return null;
	}
	public String getSkey() {
		return null;
	}
	public Map<String, String> getCksum() {
		return null;
	}
	public Map<String, Long> getLen() {
		return null;
	}
	public String getLyrics() {
		return null;
	}
}
