/*
 * Song table row holding metadata, download state, counters and a key. The key is stored shifted
 * by the digits of externalId: setKey shifts it and getKey reverses the shift. Both depend on
 * externalId, so it must be set before setKey and must not change afterwards for getKey to return
 * the original key.
 */
package com.velrator.plingd.domain;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Song")
public class Song extends Model{

    @Column(name="ExternalId")
    public long externalId;

    @Column(name="Title")
    public String title;

    @Column(name="Artist")
    public String artist;

    @Column(name="path")
    public String path;

    @Column(name="rqkey")
    public String rqKey;

    @Column(name="lp")
    public int lastPlayedDate;

    @Column(name="IsDownloaded")
    public int downloaded;

    @Column(name="IsLiked")
    public boolean liked;

    @Column(name="c")
    public String checksums;

    @Column(name="q")
    public String quality;

    @Column(name="l")
    public String lengths;

    @Column(name="album",onDelete = Column.ForeignKeyAction.CASCADE)
    public Album album;

    @Column(name="lyrics")
    public String lyrics;

    @Column(name="lc")
    public int playCount;

    @Column(name="e")
    public int explicitFlag;

    @Column(name="max")
    public long totalBytes;

    // Decode before use
    @Column(name="k")
    private String scrambledKey;

    /**
     * Subtracts from each char the digit char of externalId at the same position, cycling through
     * the digits; returns null when nothing is stored.
     */
    public String getKey()
    {
        if(scrambledKey!=null)
        {
            StringBuffer sb=new StringBuffer();
            String SEED = String.valueOf(externalId);
            int len = SEED.length();

            for (int i = 0; i < scrambledKey.length(); i++) {
                // Char arithmetic wraps modulo 65536, so this subtraction exactly undoes the
                // addition in setKey.
                sb.append((char) (scrambledKey.charAt(i) - SEED.charAt(i % len)));
            }

            return sb.toString();
        }else
        {
            return null;
        }

    }


    /**
     * Adds to each char the matching char of externalId's decimal string. With externalId 42 and
     * key "ab", 'a' (97) + '4' (52) gives 149, and 'b' (98) + '2' (50) gives 148.
     */
    public void setKey(String rqKey)
    {

        if(rqKey!=null)
        {
            StringBuffer sb=new StringBuffer();

            String SEED = String.valueOf(externalId);

            int len = SEED.length();

            for (int i = 0; i < rqKey.length(); i++) {
                sb.append((char) (rqKey.charAt(i) + SEED.charAt(i % len)));
            }

            scrambledKey= sb.toString();

        }else
        {
            // A null key clears the stored value.
            scrambledKey=null;
        }

    }

    @Override
    public String toString() {
        // Prints the rqKey column, not the value returned by getKey.
        return "Song{" +
                "externalId=" + externalId +
                ", title='" + title + '\'' +
                ", artist='" + artist + '\'' +
                ", path='" + path + '\'' +
                ", rqKey='" + rqKey + '\'' +
                ", isDownloaded=" + downloaded +
                '}';
    }
}
