/*
 * Join row linking a Song to an Album, with an active flag that defaults to 1; deleting the Song
 * row cascades to this row.
 */
package com.velrator.plingd.domain;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "albumsong")
public class AlbumSong extends Model {


    @Column(name="album")                       //album in which its present
    public Album album;

    @Column(name="song",onDelete = Column.ForeignKeyAction.CASCADE)
    public Song song;

    @Column(name="isActive")
    public int active=1;


}
