/*
 * Holds the full tag set of one audio file on top of the inherited path, artist and title, and
 * turns raw stored values into display text. Most getters replace a null field with an empty
 * string and write that back, so reading a getter can change the object; some also cut over-long
 * values. Size in bytes and duration in milliseconds are kept as text, parsed, and formatted by
 * the private helpers at the end. Equality compares the text tags and, when both sides carry a
 * cover bitmap, a cheap sample of the two images.
 */
package com.zalvorio.autotagger.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Objects;

import timber.log.Timber;

public class Mp3InfoAdvanced extends Mp3Info implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the full and copy constructors; the four-argument constructor passes id to the
	 * superclass and leaves this field at 0.
	 */
	protected int id;

	protected String album;
	protected String albumid;
	protected String genre;
	protected String year;
	protected String track;
	protected String comment;
	protected String albumartist;
	protected String composer;
	protected String discnumber;
	protected String lyrics;
	protected String syncedlyrics;
	protected String coverURL;
	protected String size;
	protected String duration;
	/**
	 * Decoded cover image, possibly null; equals takes a different path depending on whether each
	 * side has one. Bitmap is not Serializable, so a serialized copy carries no cover.
	 */
	protected transient Bitmap cover;
	protected String songid;

	public Mp3InfoAdvanced() {

	}

	/**
	 * Only the base fields are filled; every field declared in this class stays null until set,
	 * and the getters turn those nulls into empty strings on first read.
	 */
	public Mp3InfoAdvanced(int id, String path, String artist, String title) {
		super(id, path, artist, title, "", "", "", "", "", "", "", "");

	}

	/**
	 * Hands a subset of the values to the superclass, then also stores every argument in this
	 * class's own fields, which are what the getters here read.
	 */
	public Mp3InfoAdvanced(int id, String path, String artist, String title,
						   String album, String genre, String year, String track, String comment,
						   String albumartist, String composer, String discnumber, String lyrics,
						   String syncedlyrics, String coverURL, String size, String duration,
						   String songid, String albumid, Bitmap cover) {
		super(id, path, artist, title, album, songid, "", albumid, size, duration, "", "");

		this.id = id;
		this.album = album;
		this.albumid = albumid;
		this.genre = genre;
		this.year = year;
		this.track = track;
		this.comment = comment;
		this.albumartist = albumartist;
		this.composer = composer;
		this.discnumber = discnumber;
		this.lyrics = lyrics;
		this.syncedlyrics = syncedlyrics;
		this.coverURL = coverURL;
		this.size = size;
		this.duration = duration;
		this.cover = cover;
		this.songid = songid;

		// path, artist and title are not declared in this class, so these assignments set the
		// inherited fields directly.
		this.path = path;
		this.artist = artist;
		this.title = title;
		this.album = album;
	}

	/**
	 * Field-by-field copy; no superclass constructor is named, so the no-argument one runs first.
	 * Strings are immutable and can be shared, but cover ends up as the same Bitmap instance in
	 * both objects, so recycling or editing it affects both.
	 */
	public Mp3InfoAdvanced(Mp3InfoAdvanced mp3Audiofile) {
		 id  = mp3Audiofile.id;
		 album  = mp3Audiofile.album;
		 albumid  = mp3Audiofile.albumid;
		 genre  = mp3Audiofile.genre;
		 year  = mp3Audiofile.year;
		 track  = mp3Audiofile.track;
		 comment  = mp3Audiofile.comment;
		 albumartist  = mp3Audiofile.albumartist;
		 composer  = mp3Audiofile.composer;
		 discnumber  = mp3Audiofile.discnumber;
		 lyrics  = mp3Audiofile.lyrics;
		 syncedlyrics = mp3Audiofile.syncedlyrics;
		 coverURL  = mp3Audiofile.coverURL;
		 size  = mp3Audiofile.size;
		 duration  = mp3Audiofile.duration;
		 cover  = mp3Audiofile.cover;
		 songid  = mp3Audiofile.songid;

		 path = mp3Audiofile.path;
		 artist = mp3Audiofile.artist;
		 title = mp3Audiofile.title;
		 album = mp3Audiofile.album;
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;

		// Exact class match, so an instance of a subclass never equals a plain Mp3InfoAdvanced.
		if (obj == null || getClass() != obj.getClass())
			return false;

		Mp3InfoAdvanced  mp3Info = (Mp3InfoAdvanced) obj;


		// A cover on only one side means the objects differ, whatever the text tags say.
		if ((cover != null && mp3Info.cover == null)) {
			return false;
		}

		if ((cover == null && mp3Info.cover != null)) {
			return false;
		}

		// Without covers, equality rests on the text fields alone. They are read directly, not
		// through the null-normalizing getters, and compared null-safely: two nulls are equal,
		// while null and "" differ.
		if ((cover == null && mp3Info.cover == null)) {

			if (!Objects.equals(path, mp3Info.path))
				return false;
			if (!Objects.equals(artist, mp3Info.artist))
				return false;
			if (!Objects.equals(title, mp3Info.title))
				return false;
			if (!Objects.equals(album, mp3Info.album))
				return false;
			if (!Objects.equals(genre, mp3Info.genre))
				return false;
			if (!Objects.equals(year, mp3Info.year))
				return false;
			if (!Objects.equals(track, mp3Info.track))
				return false;
			if (!Objects.equals(albumartist, mp3Info.albumartist))
				return false;
			if (!Objects.equals(composer, mp3Info.composer))
				return false;
			if (!Objects.equals(discnumber, mp3Info.discnumber))
				return false;
			if (!Objects.equals(lyrics, mp3Info.lyrics))
				return false;
			return true;
		}


		// Both covers are present: the same text fields except discnumber are compared first, and
		// the bitmap sampling runs last because it is the costliest check.
		if (!Objects.equals(path, mp3Info.path))
			return false;
		if (!Objects.equals(artist, mp3Info.artist))
			return false;
		if (!Objects.equals(title, mp3Info.title))
			return false;
		if (!Objects.equals(album, mp3Info.album))
			return false;
		if (!Objects.equals(genre, mp3Info.genre))
			return false;
		if (!Objects.equals(year, mp3Info.year))
			return false;
		if (!Objects.equals(track, mp3Info.track))
			return false;
		if (!Objects.equals(albumartist, mp3Info.albumartist))
			return false;
		if (!Objects.equals(composer, mp3Info.composer))
			return false;
		if (!Objects.equals(lyrics, mp3Info.lyrics))
			return false;
		if (!isBitmapsAreTheSame(mp3Info)) {
			return false;
		}

		return true;

	}

	/**
	 * Cheap image comparison: heights, then widths, then the first 30 pixels of the leftmost
	 * column (x = 0, y = 0 to 29, or fewer on a shorter image). Images that differ only elsewhere
	 * are reported as the same. The argument is cast without a check and this object's cover is
	 * read directly, so callers must pass an Mp3InfoAdvanced and have a cover on both sides, as
	 * equals does.
	 */
	public Boolean isBitmapsAreTheSame(Object object) {
		Bitmap otherCover = ((Mp3InfoAdvanced) object).getCover();
		
		/*
		 * Не будем утяжелять код и также просто проверим первый пикселы сравниваемых
		 * изображений, также как и их длину и ширину, чтобы заметно не тормозить
		 * приложение
		 */
		if (cover.getHeight() != otherCover.getHeight() ) {
			Timber.d("ztagger5: Bitmaps getHeight ARE NOT THE SAME.");
			return false;
		}

		if (cover.getWidth() != otherCover.getWidth() ) {
			Timber.d("ztagger5: Bitmaps getWidth ARE NOT THE SAME.");
			return false;
		}

		for(int i = 0; i < Math.min(30, cover.getHeight()); i++)
			if (cover.getPixel(0, i) != otherCover.getPixel(0, i)) {
				Timber.d("ztagger5: pixel comparison - Bitmaps ARE NOT THE SAME.");
				return false;
			}

		Timber.d("ztagger5: Bitmaps ARE THE SAME." );
		return true;
	}

	public Boolean isBitmapChanged(Object object) {

		if (object == null || getClass() != object.getClass())
			return false;

		Mp3InfoAdvanced other = (Mp3InfoAdvanced) object;
		if (this.cover == null ? other.cover == null : this.cover.sameAs(other.cover)) {
			return false;
		}

		return true;
	}

	/**
	 * Null becomes an empty string and is stored back, the pattern most getters below follow.
	 */
	@Override
	public String getAlbum() {
		if (album == null)
			album = "";
		return album;
	}

	public String getAlbumid() {
		if (albumid == null)
			albumid = "";
		return albumid;
	}

	@Override
	public void setAlbum(String album) {
		if (album == null)
			album = "";
		this.album = album;
	}

	/**
	 * Writes the same comment field as setComment, with the same null handling.
	 */
	public void setcomment(String comment) {
		if (comment == null)
			comment = "";
		this.comment = comment;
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
	 * Keeps at most the first four characters; a seven-character value comes back as its first
	 * four, and the field itself is shortened too.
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
	 * Track text is capped at ten characters, and the cut is written back to the field.
	 */
	public String getTrack() {
		if (track == null)
			track = "";

		if (track.length() > 10) {
			track = track.substring(0, 10);
		}

		return track;
	}

	public void setTrack(String track) {
		if (track == null)
			track = "";
		this.track = track;
	}

	@Override
	public String getComment() {
		if (comment == null)
			comment = "";
		return comment;
	}

	public void setComment(String comment) {
		if (comment == null)
			comment = "";
		this.comment = comment;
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

	/**
	 * Capped at ten characters like the track number, with the shortened value stored back.
	 */
	public String getDiscnumber() {
		if (discnumber == null) {
			discnumber = "";
		}

		if (discnumber.length() > 10) {
			discnumber = discnumber.substring(0, 10);
		}

		return discnumber;
	}

	public void setDiscnumber(String discnumber) {
		if (discnumber == null) {
			discnumber = "";
		}
		this.discnumber = discnumber;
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
	 * Also treats the literal "<unknown>" in any letter case as no artist, returning an empty
	 * string and overwriting the inherited field.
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

	@Override
	public String getSongId() {
		if (songid == null)
			songid = "";
		return songid;
	}

	public Bitmap getCover() {
		return cover;
	}

	public void setCoverURL(String coverurl) {
		if (coverurl == null) {
			coverurl = "";
		}
		this.coverURL = coverurl;
	}

	public void setDuration(String duration) {
		if (duration == null) {
			duration = "";
		}
		this.duration = duration;
	}

	public void setFileSize(String size) {
		if (size == null) {
			size = "";
		}
		this.size = size;
	}

	/**
	 * Unlike most getters, returns the field as is, so it is null until set through the full
	 * constructor or setCoverURL.
	 */
	public String getCoverURL() {
		return coverURL;
	}

	public void setCover(Bitmap coverBitmap) {
		this.cover = coverBitmap;
	}

	/**
	 * Returns an empty string for null but, unlike the getters above, leaves the field null.
	 */
	@Override
	public String getFileSize() {
		if (size == null) {
			return "";
		}
		return size;
	}

	@Override
	public String getDuration() {
		if (duration == null) {
			return "";
		}
		return duration;
	}

	/**
	 * Expects size to hold a byte count as decimal text, such as "1536", which readableFileSize
	 * turns into "1.5 kB".
	 */
	@Override
	public String getFormattedSize() {
		if (size == null) {
			return "";
		}

		try {
			return readableFileSize(Long.parseLong(size));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/**
	 * duration holds milliseconds as decimal text; text that cannot be parsed has its stack trace
	 * printed and is shown as an empty string.
	 */
	@Override
	public String getFormattedDuration() {
		if (this.duration == null || this.duration.isEmpty()) {
			return "";
		}

		try {
			return convertDurationTime(Long.parseLong(this.duration));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * Joins both display strings with " - ", for example "01:23 - 1.5 kB"; either side can be
	 * empty, giving for instance " - 1.5 kB".
	 */
	@Override
	public String getSongDurationAndFileSize() {
		try {
			return getFormattedDuration() + " - " + getFormattedSize();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * Picks the unit by powers of 1024. Zero or negative sizes give "0".
	 */
	private String readableFileSize(long size) {

		try {

			if (size <= 0)
				return "0";

			final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
			// digitGroups is the whole part of log base 1024 of size: for 1536, log10(1536) /
			// log10(1024) is about 1.06, so the group is 1. Sizes of 1024^5 bytes or more give
			// index 5, past the units array; that exception is logged and an empty string
			// returned.
			int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
			// 1536 / 1024 = 1.5, formatted as "1.5 kB"; the pattern keeps at most one decimal and
			// groups thousands with the default locale's separators.
			return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];

		} catch (Exception ex) {
			Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
		}

		return "";
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds by integer division, dropping leftover
	 * milliseconds. 3723000 gives 1 h, (3723000 - 3600000) / 60000 = 2 min and 3000 / 1000 = 3 s,
	 * so "1:02:03"; 83000 gives "01:23", because the hour part is left out when it is zero.
	 */
	private String convertDurationTime(long duration) {

		try {

			long hours = 0;
			try {
				hours = (duration / 3600000);
			} catch (Exception ex) {
				Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
				return null;
			}

			long remaining_minutes = (duration - (hours * 3600000)) / 60000;

			String minutes = String.valueOf(remaining_minutes);
			if (minutes.equals(0)) {
				minutes = "00";
			}
			long remaining_seconds = (duration - (hours * 3600000) - (remaining_minutes * 60000)) / 1000;
			String seconds = String.valueOf(remaining_seconds);
			// Seconds and minutes are padded to two digits; hours are never padded.
			if (seconds.length() < 2) {
				seconds = "0" + seconds;
			}

			if (remaining_minutes < 10) {
				minutes = "0" + minutes;
			}
			if (hours > 0) {
				return hours + ":" + minutes + ":" + seconds;
			} else {
				return minutes + ":" + seconds;
			}
		} catch (NullPointerException | NumberFormatException ex) {
			// no action
		} catch (Exception ex) {
			Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
		}
		return "";

	}
}
