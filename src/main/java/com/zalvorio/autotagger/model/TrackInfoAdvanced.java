/*
 * Holds extended tags for one track, such as track and disc counts, comments and lyrics, on top of
 * the base Mp3Info fields, with getters and setters that turn null into empty strings. Getters
 * store that empty string back, so after any read the field is non-null. Year, disc number and
 * disc count are also shortened, the disc values both on set and on read. It has no cover bitmap,
 * size or duration of its own.
 */
package com.zalvorio.autotagger.model;

public class TrackInfoAdvanced extends Mp3Info {

	private static final long serialVersionUID = 1L;

	protected int id;

	protected String album;
	protected String genre;
	protected String year;
	protected String track;
	protected String comments;
	protected String trackCount;
	protected String albumartist;
	protected String composer;
	protected String discnumber;
	protected String disccount;
	protected String lyrics;
	protected String syncedlyrics;
	protected String coverURL;

	public TrackInfoAdvanced() {

	}

	/**
	 * Only the base fields are filled; this class's own fields stay null until set, and the
	 * getters turn them into empty strings on first read.
	 */
	public TrackInfoAdvanced(int id, String path, String artist, String title) {
		super(id, path, artist, title, "", "", "",  "", "", "", "", "");

	}

	/**
	 * Passes genre, year and track to the superclass in the slots after title, then stores every
	 * argument in this class's own fields, which the getters below read.
	 */
	public TrackInfoAdvanced(int id, String path, String artist, String title,
							 String album, String genre, String year, String track, String comments, String trackCount,
							 String albumartist, String composer, String discnumber, String disccount, String lyrics,
							 String syncedlyrics, String coverURL) {
		super(id, path, artist, title, genre, year, track, "", "", "", "", "");

		this.id = id;
		this.album = album;
		this.genre = genre;
		this.year = year;
		this.track = track;
		this.albumartist = albumartist;
		this.composer = composer;
		this.discnumber = discnumber;
		this.disccount = disccount;
		this.lyrics = lyrics;
		this.syncedlyrics = syncedlyrics;
		this.coverURL = coverURL;
		this.comments = comments;
		this.trackCount = trackCount;

	}

	@Override
	public String getAlbum() {
		if (album == null)
			album = "";
		return album;
	}

	@Override
	public void setAlbum(String album) {
		if (album == null)
			album = "";
		this.album = album;
	}

	@Override
	public String getGenre() {
		if (genre == null)
			genre = "";
		return genre;
	}

	@Override
	public void setGenre(String genre) {
		if (genre == null)
			genre = "";
		this.genre = genre;
	}

	/**
	 * Keeps at most the first four characters and writes the shortened value back to the field.
	 */
	@Override
	public String getYear() {
		if (year == null)
			year = "";
		if (year.length() > 4) {
			year = year.substring(0, 4);
		}
		return year;
	}

	@Override
	public void setYear(String year) {
		if (year == null)
			year = "";
		this.year = year;
	}

	/**
	 * Unlike the track getter in Mp3InfoAdvanced, returns the track text at any length.
	 */
	public String getTrack() {
		if (track == null)
			track = "";
		return track;
	}

	public void setTrack(String track) {
		if (track == null)
			track = "";
		this.track = track;
	}

	public String getTrackCount() {
		if (trackCount == null)
			trackCount = "";
		return trackCount;
	}

	public void setTrackCount(String trackcount) {
		if (trackcount == null)
			trackcount = "";
		this.trackCount = trackcount;
	}

	public String getAlbumArtist() {
		if (albumartist == null)
			albumartist = "";
		return albumartist;
	}

	public void setAlbumArtist(String albumartist) {
		if (albumartist == null) {
			albumartist = "";
		}

		this.albumartist = albumartist;
	}

	public String getComposer() {
		if (composer == null) {
			composer = "";
		}
		return composer;
	}

	public void setComposer(String composer) {
		if (composer == null) {
			composer = "";
		}
		this.composer = composer;
	}

	public String getDiscnumber() {
		if (discnumber == null) {
			discnumber = "";
		}

		if (discnumber.length() > 4) {
			discnumber = discnumber.substring(0, 4);
		}

		return discnumber;
	}

	/**
	 * Shortened by the same rule here and in the getter, so a value that came in through the
	 * constructor is cut on first read rather than when stored.
	 */
	public void setDiscnumber(String discnumber) {

		if (discnumber == null) {
			discnumber = "";
		}

		if (discnumber.length() > 4) {
			discnumber = discnumber.substring(0, 4);
		}
		this.discnumber = discnumber;
	}

	/**
	 * Disc count follows the same null and length handling as the disc number, in both getter and
	 * setter.
	 */
	public String getDiscCount() {

		if (disccount == null) {
			disccount = "";
		}
		if (disccount.length() > 4) {
			disccount = disccount.substring(0, 4);
		}
		return disccount;
	}

	public void setDiscCount(String disccount) {

		if (disccount == null) {
			disccount = "";
		}
		if (disccount.length() > 4) {
			disccount = disccount.substring(0, 4);
		}
		this.disccount = disccount;
	}

	public String getLyrics() {
		if (lyrics == null) {
			lyrics = "";
		}
		return lyrics;
	}

	public void setLyrics(String lyrics) {
		if (lyrics == null)
			lyrics = "";
		this.lyrics = lyrics;
	}

	public String getSyncedLyrics() {
		if (syncedlyrics == null)
			syncedlyrics = "";
		return syncedlyrics;
	}

	public void setSyncedLyrics(String syncedlyrics) {
		if (syncedlyrics == null)
			syncedlyrics = "";
		this.syncedlyrics = syncedlyrics;
	}

	/**
	 * The literal "<unknown>", in any letter case, is treated as no artist and replaced by an
	 * empty string in the inherited field.
	 */
	@Override
	public String getArtist() {
		/*
		 * Артист, полученный как <unknown>, записывается как пустая строка.
		 */

		if ((this.artist == null) || (this.artist.equalsIgnoreCase("<unknown>"))) {
			this.artist  = "";
		}

		return artist;
	}

	@Override
	public String getTitle() {
		if (title == null)
			title = "";
		return title;
	}

	public void setCoverURL(String coverurl) {
		if (coverurl == null) {
			coverurl = "";
		}
		this.coverURL = coverurl;
	}

	/**
	 * Returns the raw field, which stays null until set through the constructor or setCoverURL.
	 */
	public String getCoverURL() {
		return coverURL;
	}

	/**
	 * The only accessor for comments in this class; no getter here reads the field.
	 */
	public void setComments(String comments) {
		if (comments == null) {
			comments = "";
		}
		this.comments = comments;
	}
}
