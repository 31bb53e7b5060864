/*
 * Playlist entry row linking a Song to a Playlist with an order position and a current flag.
 * Deleting the Song deletes the entry, while deleting the Playlist sets playlist to null.
 */
package com.velrator.plingd.domain;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "PlayListSong")
public class PlaylistSong extends  Model{


    @Column(name="playlist",onDelete = Column.ForeignKeyAction.SET_NULL)
    public Playlist playlist;

    @Column(name="song",onDelete = Column.ForeignKeyAction.CASCADE)
    public Song song;

    @Column(name="odr")
    public int order;

    @Column(name="cur")
    public boolean current;

    public boolean enabled=true;
}
