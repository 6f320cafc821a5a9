package com.zalvorio.autotagger.player;

import java.io.Serializable;

/**
 * One entry of the player queue. Serializable, since MediaService receives the queue as an
 * Intent extra. duration holds milliseconds as a string, or "".
 */
public class PlayerSongInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	protected int id;
	protected String path;
	protected int songId;
	protected String albumId;
	protected String title;
	protected String artist;
	protected String album;
	/**
	 * Track length as the callers pass it: the duration again, or "" when unknown.
	 */
	protected String length;
	protected String duration;

	public PlayerSongInfo() {
	}

	public PlayerSongInfo(int id, String path, int songId, String albumId, String title, String artist,
						  String album, String length, String duration) {
		this.id = id;
		this.path = path;
		this.songId = songId;
		this.albumId = albumId;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.length = length;
		this.duration = duration;
	}

	public int getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public int getSongId() {
		return songId;
	}

	public String getAlbumId() {
		return albumId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getDuration() {
		return duration;
	}
}
