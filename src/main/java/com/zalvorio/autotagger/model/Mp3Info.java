/*
 * Serializable holder of one track's metadata, kept as strings except for the numeric id. Getters
 * turn a null field into an empty string (songId into "0"), and setters store an empty string when
 * given null. Helpers derive the file name, folder and extension from the path and format the byte
 * size and the millisecond duration for display.
 */
package com.zalvorio.autotagger.model;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;

import timber.log.Timber;

public class Mp3Info implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int id;

	protected String path;

	protected String songId;

	protected String artist;

	protected String title;

	protected String album;

	protected String genre;

	protected String year;

	/**
	 * Byte count as a decimal string, parsed by getFormattedSize.
	 */
	protected String size;

	/**
	 * Length in milliseconds as a decimal string, parsed by getFormattedDuration.
	 */
	protected String duration;

	protected String sortTitle;

	protected String albumid;
	protected String date_added;
	protected String shortPath;

	public Mp3Info() {
		id = 0;
	}

	/**
	 * Copies each field in turn; the String fields are immutable, so the copy and the original can
	 * share them.
	 */
	public Mp3Info(Mp3Info other) {
		this.id = other.id;
		this.path = other.path;
		this.songId = other.songId;
		this.artist = other.artist;
		this.title = other.title;
		this.album = other.album;
		this.genre = other.genre;
		this.year = other.year;
		this.size = other.size;
		this.duration = other.duration;
		this.sortTitle = other.sortTitle;
		this.albumid = other.albumid;
		this.date_added = other.date_added;
		this.shortPath = other.shortPath;

	}

	/**
	 * Parameter order differs from field order, so callers must match positions exactly. sortTitle
	 * and shortPath are not set here, so getSortTitle returns "" and getShortPath derives the name
	 * from the path.
	 */
	public Mp3Info(int id, String filepath, String artist, String title,
				   String album, String songId, String genre, String albumid, String size,
				   String duration, String year, String date_added
	) {
		this.id = id;
		this.path = filepath;
		this.songId = songId;
		this.artist = artist;
		this.title = title;
		this.album = album;
		this.genre = genre;
		this.size = size;
		this.duration = duration;
		this.albumid = albumid;
		this.year = year;
		this.date_added = date_added;
	}

	public int getId() {
		return this.id;
	}

	public void setId(int value) {
		this.id = value;
	}

	public String getSongId() {
		if (this.songId == null)
			return "0";
		else
			return this.songId;
	}
	public String getAlbumdId() {
		return this.albumid;
	}

	public String getSortTitle() {
		if (this.sortTitle == null)
			return "";
		else
			return this.sortTitle;
	}

	public String getComment() {
		return this.albumid;
	}


	public void setSortTitle(String sortTitle) {
		this.sortTitle = sortTitle;
		if (this.sortTitle == null)
			this.sortTitle = "";
	}

	/**
	 * Returns the text after the last slash and caches it in shortPath, e.g. /music/a/song.mp3
	 * gives song.mp3. A path without a slash returns whatever shortPath already holds.
	 */
	public String getShortPath() {
		if (this.path == null)
			return "";
		if (this.path != null) {
			int index = this.path.lastIndexOf("/");
			if (index >= 0) {
				this.shortPath = this.path.substring(index + 1);
			}
		}

		return this.shortPath;
	}

	/**
	 * Text before the last slash, e.g. /music/a for /music/a/song.mp3, or "" when the path has no
	 * slash.
	 */
	public String getFolder() {
		int index = this.path.lastIndexOf("/");
		if (index >= 0) {
			return this.path.substring(0, index);
		}
		return "";
	}

	/**
	 * Cuts from the last dot of the short name, so song.live.mp3 becomes song.live; a name without
	 * a dot is returned whole.
	 */
	public String getFileNameWithoutExt() {
		String name = this.getShortPath();
		int idx = name.lastIndexOf(".");
		if(idx >= 0) {
			return name.substring(0, idx);
		}

		return name;
	}

	/**
	 * Text after the last dot in the full path, e.g. mp3; gives "" for a null path or a path with
	 * no dot.
	 */
	public String getFileExtension() {
		if (this.path == null)
			return "";
		if (this.path != null) {
			int index = this.path.lastIndexOf(".");
			if (index >= 0) {
				return this.path.substring(index + 1);
			}
		}
		return "";
	}

	public String getPath() {
		if (this.path == null)
			return "";
		else
			return this.path;
	}

	public void setPath(String path) {
		this.path = path;
		if (this.path == null)
			this.path = "";
	}

	public String getArtist() {
		if (this.artist == null)
			return "";
		else
			return this.artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
		if (this.artist == null)
			this.artist = "";
	}

	public String getAlbum() {
		if (this.album == null)
			return "";
		else
			return this.album;
	}

	public void setAlbumId(String albumId) {
		this.albumid = albumId;
		if (this.albumid == null)
			this.albumid = "";
	}

	public void setAlbum(String album) {
		this.album = album;
		if (this.album == null)
			this.album = "";
	}

	public String getGenre() {
		if (this.genre == null)
			return "";
		else
			return this.genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
		if (this.genre == null)
			this.genre = "";
	}

	public void setSongId(String songId) {
		this.songId = songId;
		if (this.songId == null)
			this.songId = "";
	}

	public String getYear() {
		if (this.year == null)
			return "";
		else
			return this.year;
	}

	public  String getDate_added() {
		if (this.date_added == null)
			return "";
		else
			return this.date_added;
	}

	public void setYear(String year) {
		this.year = year;
		if (this.year == null)
			this.year = "";
	}

	/**
	 * Keeps a null title apart from an empty one: null gives "" and empty gives <unknown>.
	 */
	public String getTitle() {
		if (this.title == null)
			return "";
		else if (this.title.isEmpty())
			return "<unknown>";
		else
			return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
		if (this.title == null)
			this.title = "";
	}

	public Object getTitleSafe() {
		return null;
	}

	public String getFileSize() {
		if (this.size == null)
			return "";
		else
			return this.size;
	}

	public String getDuration() {
		if (this.duration == null)
			return "";
		else
			return this.duration;
	}

	/**
	 * Returns "" if the title or artist is null; otherwise it puts the artist in front unless the
	 * artist is <unknown>. For example, artist Queen and title Bohemian Rhapsody give Queen -
	 * Bohemian Rhapsody.
	 */
	public String getDisplayName() {
		if (this.title == null) {
			return "";
		}
		if (this.artist == null) {
			return "";
		}
		String title = this.getTitle();
		if (!this.getArtist().equals("<unknown>")) {
			title = this.getArtist() + " - " + this.getTitle();
		}
		if (title == null || title.equals(" - ")) {
			File file = new File(path);
			return file.getName().replace(".mp3", "");
		}
		return title;
	}

	/**
	 * A size that is not a number yields "" rather than an exception.
	 */
	public String getFormattedSize() {
		if (size == null) return "";
		try {
			return readableFileSize(Long.parseLong(size));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	private String readableFileSize(long size) {
		try {
			// Zero or a negative size shows as "0"; this also keeps log10 away from non-positive
			// input.
			if (size <= 0)
				return "0";
			final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
			// Counts whole powers of 1024 in size, e.g. 1536 gives log10 ratio 1.06, truncated to
			// 1, so the value is 1536/1024 = 1.5 and the text is "1.5 kB". From 1024^5 upward the
			// index passes TB, and the catch below returns "".
			int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
			// The pattern groups thousands and keeps at most one decimal place.
			return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) +
					" " + units[digitGroups];
		} catch (Exception e) {
			Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
			return "";
		}
	}

	public String getFormattedDuration() {
		if (duration == null) return "";
		try {
			return convertDurationTime(Long.parseLong(duration));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Function to convert milliseconds time to
	 * Timer Format
	 * Hours:Minutes:Seconds
	 */
	private static String convertDurationTime(long milliseconds) {
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into time
		try {
			// Example: 3,725,000 ms gives 1 hour, a remainder of 125,000 ms, 2 minutes and 5
			// seconds, shown as 1:02:05; under an hour the hour part is dropped, so 65,000 ms
			// shows as 01:05.
			long hours = (milliseconds / (1000 * 60 * 60));
			long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
			String minutesString = String.valueOf(minutes);
			if (minutesString.equals(0)) minutesString = "00";

			String sec = String.valueOf(((milliseconds % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
			// Seconds are 0 to 59, so a single digit is padded to two and a two-digit value passes
			// through unchanged.
			if (sec.length() >= 2) {
				secondsString = sec.substring(0, 2);
			} else {
				secondsString = "0" + sec;
			}
			if (minutes < 10) {
				minutesString = "0" + minutesString;
			}
			if (hours > 0) {
				finalTimerString = hours + ":" + minutesString + ":" + secondsString;
			} else {
				finalTimerString = minutesString + ":" + secondsString;
			}

		} catch (NullPointerException | NumberFormatException e) {
			return "";
		} catch (Exception e) {
			Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
			return "";
		}

		// return timer string
		return finalTimerString;
	}

	/**
	 * Joins text such as 03:25 | 4.2 MB | mp3; a part that fails gives "" instead of stopping the
	 * whole line.
	 */
	public String getSongDurationAndFileSize() {
		try {
			return getFormattedDuration() + " | " + getFormattedSize() + " | " + getFileExtension();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
