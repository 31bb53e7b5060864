package com.velrator.plingd.model;

/**
 * An album as the server lists it (store carousel, search results, album answer). type tells what
 * the entry opens: "A" album, "AR" artist, "S" store collection. Two entries are equal when their
 * ids are.
 */
public class AlbumItem {
	String id;
	String name;
	String artS;
	String artB;
	String type;
	/**
	 * Id of the offer that sponsors the album; 0 when none.
	 */
	int sponsorId;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getArtS() {
		return artS;
	}
	public void setArtS(String artS) {
		this.artS = artS;
	}
	public String getArtB() {
		return artB;
	}
	public void setArtB(String artB) {
		this.artB = artB;
	}
	public String getType() {
		return type;
	}
	public int getSponsorId() {
		return sponsorId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AlbumItem)) return false;
		AlbumItem other = (AlbumItem) o;
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
