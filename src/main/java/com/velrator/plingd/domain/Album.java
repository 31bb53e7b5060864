/*
 * Album table row that also finds the album's cover art. It prefers a cached file under
 * AppSettings.artDir and falls back to the remote artUrl. getCachePath builds the file path from
 * the local row id and the prefix from getTypeFolder. getImageUri, getImagePath and loadImage each
 * check whether that file exists before choosing a source, and loadImage also starts a second
 * request aimed at the cache path.
 */
package com.velrator.plingd.domain;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.squareup.picasso.Picasso;
import com.velrator.plingd.R;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.SaveToFileTarget;

import java.io.File;

@Table(name = "Album")
public class Album extends Model {


    @Column(name="Name")
    public String name;

    @Column(name="ExternalId")
    public long externalId;

    @Column(name="albumtype")
    public String albumType;

    @Column(name="artS")
    public String artUrl;

    @Column(name="IsLiked")
    public boolean liked;



    /**
     * Two albums are equal only when Model's own equals also holds and their externalIds match;
     * hashCode uses externalId alone, so equal albums always share a hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Album album = (Album) o;

        if (externalId != album.externalId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return (int) (externalId ^ (externalId >>> 32));
    }

    /**
     * Built from the local row id, not externalId. Type "A" with id 12 gives artDir (the art folder) +
     * "/A_12_S".
     */
    public String getCachePath()
    {
       return AppSettings.artDir+getTypeFolder()+this.getId()+"_S";
    }


    public String getTypeFolder()
    {
        // albumType must be non-null, because a switch on a null String throws
        // NullPointerException; any type other than "AR" or "S" gets the "A" prefix.
        switch (albumType)
        {
            case "A":
                return "/A_";
            case "AR":
                return "/AR_";
            case "S":
                return "/S_";
            default:
                return "/A_";
        }
    }

    public Uri getImageUri() {

        // Returns null whenever artUrl is null, even if a cached file exists; getImagePath has no
        // such check and can return null only through artUrl.
        if(artUrl==null)
            return null;
        File file = new File(getCachePath());

        if (file.exists())
            return Uri.fromFile(file);
        else
            return (Uri.parse(artUrl));

    }

    public String getImagePath()
    {
        String cpath = getCachePath();
        File file = new File(cpath);

        if (file.exists())
            return cpath;
        else
            return artUrl;

    }

    public void loadImage(Context context, ImageView art)
    {
        File file=new File(getCachePath());

        if(file.exists())
        {
            Uri uri=Uri.fromFile(file);
            // The application context is passed to Picasso rather than the caller's context.
            Picasso.with(context.getApplicationContext()).load(uri).placeholder(R.drawable.preloadimage).into(art);
        }else
        {

            Picasso.with(context.getApplicationContext()).load(artUrl).placeholder(R.drawable.preloadimage).into(art);
            // This second request is given a SaveToFileTarget built with the same path that the
            // exists() check reads.
            Picasso.with(context.getApplicationContext()).load(artUrl).placeholder(R.drawable.preloadimage).into( new SaveToFileTarget(getCachePath()));
        }
    }



}
