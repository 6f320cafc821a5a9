/*
 * Serializable value holder of string fields that describe either an album entry or a folder
 * entry. The constructor chosen decides which fields are filled, and the getters return the fields
 * unchanged, so a field the chosen constructor does not set reads as null. Counts and sizes are
 * kept as strings exactly as they were passed in.
 */
package com.zalvorio.autotagger;

import java.io.Serializable;

public class Mp3TagInfo implements Serializable {
    protected String album;
    protected String albumId;
    protected String artist;
    protected String folder;
    protected String path;
    protected String songId;
    protected String songcount;
    protected String size;
    protected String fullpath;

    /**
     * Album form: leaves folder, size and fullpath null, so getFolder(), getSize() and
     * getFullPath() return null for such entries.
     */
    public Mp3TagInfo(String album, String artist, String songId, String albumId, String songcount, String path) {
        this.album = album;
        this.albumId = albumId;
        this.artist = artist;
        this.songId = songId;
        this.songcount = songcount;
        this.path = path;

    }

    /**
     * Folder form: stores path into both path and folder, so getPath() and getFolder() return the
     * same string, while album, artist and the id fields stay null.
     */
    public Mp3TagInfo(String path, String songcount, String size, String fullpath) {
        this.path = path;
        this.folder = path;
        this.songcount = songcount;
        this.size = size;
        this.fullpath = fullpath;

    }

    public String getArtist() {
        return this.artist;
    }

    public String getFolder() {
        return this.folder;
    }

    public String getPath() {
        return this.path;
    }

    public String getAlbum() {
        return this.album;
    }

    public String getSongId() {
        return this.songId;
    }

    public String getFullPath() {
        return this.fullpath;
    }

    public String getAlbumId() {
        return this.albumId;
    }

    public String getSongCount() {
        return this.songcount;
    }

    public String getSize() {
        return this.size;
    }

}
