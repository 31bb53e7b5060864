/*
 * Serializable record of one artist: an id, a name, two art strings and sponsor details, all set
 * and read through plain getters and setters.
 */
package com.velrator.plingd.model;

import java.io.Serializable;

public class ArtistInfo implements Serializable {

    /**
     * Java serialization checks this value against the one in a stream, so changing it makes
     * earlier serialized instances fail to load.
     */
    private static final long serialVersionUID = -3534466490656068702L;
    String id;
    String name;
    String artB;
    String artS;
    /**
     * A primitive int, so an unset sponsor id reads as 0 rather than null.
     */
    int sponsorId;
    String sponsorText;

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

    public String getArtB() {
        return artB;
    }

    public void setArtB(String artB) {
        this.artB = artB;
    }

    public String getArtS() {
        return artS;
    }

    public void setArtS(String artS) {
        this.artS = artS;
    }

    public int getSponsorId() {
        return sponsorId;
    }

    public void setSponsorId(int sponsorId) {
        this.sponsorId = sponsorId;
    }

    public String getSponsorText() {
        return sponsorText;
    }

    public void setSponsorText(String sponsorText) {
        this.sponsorText = sponsorText;
    }


}
