/*
 * Offer table row whose counters and dates drive ad selection in AudioAds. computeChecksum hashes
 * a subset of the fields into the checksum column. saveWithChecksum recomputes that hash before
 * each save, so the stored checksum reflects the values being written. getLocalOrRemoteUri picks a
 * local image file when one exists.
 */
package com.velrator.plingd.domain;

import android.net.Uri;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velrator.plingd.util.AppSettings;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

@Table(name = "offer")
public class OfferDn extends Model {

    @Column(name = "eid")
    public int       externalId;

    @Column(name = "v")
    public int       version;

    @Column(name = "nm")
    public String    name;

    @Column(name = "tx")
    public String    text;

    @Column(name = "au")
    public String    audioUrl;

    @Column(name = "im")
    public String    imageUrl;

    /**
     * AudioAds selects an offer only when sd is at or before now.
     */
    @Column(name = "sd")
    public long      startDate;

    /**
     * AudioAds also requires ed to be at least 24 hours after now.
     */
    @Column(name = "ed")
    public long      endDate;

    @Column(name = "vx")
    public int vMax;

    /**
     * AudioAds skips an offer once aCount reaches aMax.
     */
    @Column(name = "ax")
    public int aMax;

    @Column(name = "stamp")
    public String    stamp;

    @Column(name = "std")
    public String    stdInfo;

    @Column(name = "extras")
    public String    extras;

    @Column(name="li")
    public int likeCount;

    @Column(name="d_c")
    public int dCount;

    /**
     * AudioAds increments this each time it returns the offer, then saves with a new checksum.
     */
    @Column(name="a_c")
    public int aCount;

    @Column(name="v_c")
    public int vCount;

    @Column(name="IsDownloaded")
    public boolean downloaded;

    /**
     * AudioAds requires both downloaded and ready to be true.
     */
    @Column(name = "r")
    public boolean ready;

    @Column(name="c")
    public String checksum;


    public void computeChecksum()
    {
        // Fields are joined with no separator, and version, text, URLs, stamp, extras and the
        // flags are left out. For example, name "X", startDate 1, endDate 2 and six zero counters
        // give "X12000000".
        String data=name+startDate+endDate+vMax+aMax+dCount+vCount+aCount+likeCount;

        try {

            // getBytes uses the platform default charset.
            byte[] bytesOfdata = data.getBytes();
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] thedigest = md.digest(bytesOfdata);

            // BigInteger(1, …) reads the digest as positive, and %032x pads it to 32 hex digits,
            // so leading zero bytes are kept.
            checksum= String.format("%032x", new BigInteger(1, thedigest));

        } catch (Exception e) {
            // On failure the error is only printed, and checksum keeps its previous value.
            e.printStackTrace();
        }

    }

    public void saveWithChecksum()
    {
        // The checksum is computed before save so that the saved row carries a hash of its current
        // values.
        computeChecksum();
        save();
    }

    public Uri getLocalOrRemoteUri() {

        // The local copy is artDir (the art folder) + "/OF_" + externalId. Without it the remote imageUrl is
        // used.
        File file = new File(AppSettings.artDir+"/OF_"+ externalId);

        if (file.exists())
            return Uri.fromFile(file);
        else
            return Uri.parse(imageUrl);



    }


    @Override
    public String toString() {
        return "OfferDn{" +
                "externalId=" + externalId +
                ", version=" + version +
                ", name='" + name + '\'' +
                ", text='" + text + '\'' +
                ", audio='" + audioUrl + '\'' +
                ", image='" + imageUrl + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", vMax=" + vMax +
                ", aMax=" + aMax +
                ", stamp='" + stamp + '\'' +
                ", std='" + stdInfo + '\'' +
                ", extras='" + extras + '\'' +
                ", like=" + likeCount  +
                ", d_count=" + dCount  +
                ", a_count=" + aCount  +
                ", v_count=" + vCount  +
                ", isDownloaded=" + downloaded +
                ", ck='" + checksum + '\'' +
                '}';
    }
}
