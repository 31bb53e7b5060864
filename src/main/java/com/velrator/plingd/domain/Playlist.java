/*
 * Playlist table row with helpers that keep the current-entry flag and the ordering of its
 * PlaylistSong rows in SQL. getCurrentEntry reads the row flagged cur = 1. setCurrentEntry
 * rewrites that flag, and insertAt shifts the odr positions.
 */
package com.velrator.plingd.domain;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;

@Table(name = "Playlist")
public class Playlist extends Model {

    @Column(name="Name")
    public String name;



    public PlaylistSong getCurrentEntry() {

        // Looks for the entry whose cur flag is set.
        PlaylistSong playListSong = new Select().from(PlaylistSong.class).where("playlist = ? and cur = 1", getId())
                .executeSingle();

        if(playListSong==null)
        {
          // With no flagged entry, executeSingle takes the first row the query returns, with no
          // ordering by odr. That row is marked current and saved. An empty playlist returns null.
          playListSong = new Select().from(PlaylistSong.class).where("playlist = ?", getId())
                    .executeSingle();
            if(playListSong!=null)
            {
                playListSong.current=true;
                playListSong.save();
            }

        }


        return playListSong;
    }

    public boolean setCurrentEntry(PlaylistSong ps)
    {
        // Clearing every cur flag and setting the new one share a transaction, so the two updates
        // are committed together.
        ActiveAndroid.beginTransaction();

        String sql="update PlayListSong set cur = 0 where playlist = "+getId();

        SQLiteUtils.execSql(sql);

        // If ps is not in this playlist, no row gets cur = 1. The method returns true in every
        // case.
        sql ="update PlayListSong set cur = 1 where playlist = "+getId()+" and id="+ps.getId();

        SQLiteUtils.execSql(sql);

        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();

        return true;
    }


    public boolean insertAt(int location)
    {

        ActiveAndroid.beginTransaction();
        // Shifts entries after location up by one, which frees order value location+1. For
        // example, with odr 0, 1 and 2 and location 1, the row at 2 moves to 3.
        String sql ="update PlayListSong set odr = odr+1 where playlist =" +getId()+" and odr>"+location;

        SQLiteUtils.execSql(sql);
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();

        return true;
    }


}
