/*
 * Search result split by kind: albums, songs, songs matched by lyrics, artists and playlists, each
 * list with its own float score, plus a consolidated flag. Playlists are typed as AlbumItem, so
 * they share the album shape.
 */
package com.velrator.plingd.model;

import java.util.List;

public class SearchRS extends BaseResponse {
	/**
	 * Starts true, so a result reports itself consolidated unless setConsolidated(false) is
	 * called.
	 */
	boolean isConsolidated = true;
	List<AlbumItem> albums;
	List<MediaItem> songs;
	List<MediaItem> lyricSongs;
	List<ArtistInfo> artists;
	List<AlbumItem> playlists;
	/**
	 * Scores are primitive floats that read 0.0 until set, so an unscored group cannot be told
	 * apart from one scored zero.
	 */
	float albumsScore;
	float songScore;
	float lyricScore;
	float artistScore;
	float playlistScore;
	
	/**
	 * The accessors follow the boolean bean pattern isConsolidated and setConsolidated, not
	 * getIsConsolidated.
	 */
	public boolean isConsolidated() {
		return isConsolidated;
	}

	public void setConsolidated(boolean isConsolidated) {
		this.isConsolidated = isConsolidated;
	}

	public List<AlbumItem> getAlbums() {
		return albums;
	}

	public void setAlbums(List<AlbumItem> albums) {
		this.albums = albums;
	}

	public List<MediaItem> getSongs() {
		return songs;
	}

	public void setSongs(List<MediaItem> songs) {
		this.songs = songs;
	}

	public List<MediaItem> getLyricSongs() {
		return lyricSongs;
	}

	public void setLyricSongs(List<MediaItem> lyricSongs) {
		this.lyricSongs = lyricSongs;
	}

	public List<ArtistInfo> getArtists() {
		return artists;
	}

	public void setArtists(List<ArtistInfo> artists) {
		this.artists = artists;
	}

	public List<AlbumItem> getPlaylists() {
		return playlists;
	}

	public void setPlaylists(List<AlbumItem> playlists) {
		this.playlists = playlists;
	}

	public float getAlbumsScore() {
		return albumsScore;
	}

	public void setAlbumsScore(float albumsScore) {
		this.albumsScore = albumsScore;
	}

	public float getSongScore() {
		return songScore;
	}

	public void setSongScore(float songScore) {
		this.songScore = songScore;
	}

	public float getLyricScore() {
		return lyricScore;
	}

	public void setLyricScore(float lyricScore) {
		this.lyricScore = lyricScore;
	}

	public float getArtistScore() {
		return artistScore;
	}

	public void setArtistScore(float artistScore) {
		this.artistScore = artistScore;
	}

	public float getPlaylistScore() {
		return playlistScore;
	}

	public void setPlaylistScore(float playlistScore) {
		this.playlistScore = playlistScore;
	}

	/**
	 * Leaves out lyricSongs and every score, so a logged result does not show them.
	 */
	@Override
	public String toString() {
		return "SearchRS [isConsolidated=" + isConsolidated + ", albums="
				+ albums + ", songs=" + songs + ", artists=" + artists
				+ ", playlists=" + playlists + "]";
	}
}
