/*
 * Stand-in for Android's media store (authority "media") when the app runs under Robolectric,
 * which has none. The audio files under one folder (setRoot) are the rows of
 * content://media/external/audio/media, their tags read with jaudiotagger; it serves the album
 * art, update, delete and file access of those rows and the call behind
 * MediaStore.createWriteRequest. Images inserted through MediaStore.Images.Media.insertImage
 * become files under Pictures/ in that folder.
 */
package stubs.host;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
	private static final String MTIME = "mtime";
	private static File root;
	/** path -> {_id, date_added}: an id stays with its file, as a media store row does. */
	private static final Map<String, long[]> ids = new HashMap<>();
	private static final Map<String, Long> albumIds = new HashMap<>();
	/** Rows by path, read again when the file has changed since. */
	private static final Map<String, Map<String, Object>> rows = new HashMap<>();
	/** The files of images/media/<id>, by id - 1. */
	private static final List<File> images = new ArrayList<>();

	public static void setRoot(File folder) {
		root = folder;
	}

	/** Duration in ms of each audio file under the folder, by path (for ShadowMediaPlayer). */
	public static Map<String, Long> durations() {
		Map<String, Long> map = new HashMap<>();
		for (Map<String, Object> row : rows()) {
			map.put((String) row.get(Media.DATA), Long.valueOf(String.valueOf(row.get(Media.DURATION))));
		}
		return map;
	}

	private static void list(File dir, List<File> out) {
		File[] files = dir.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) list(f, out);
			else out.add(f);
		}
	}

	/** Copies of the rows of every file under the folder that jaudiotagger reads. */
	private static List<Map<String, Object>> rows() {
		List<File> files = new ArrayList<>();
		list(root, files);
		List<Map<String, Object>> out = new ArrayList<>();
		synchronized (rows) {
			for (File f : files) {
				Map<String, Object> row = rows.get(f.getAbsolutePath());
				if (row == null || !row.get(MTIME).equals(f.lastModified())) row = scan(f);
				if (row != null) out.add(new HashMap<>(row));
			}
		}
		return out;
	}

	private static String value(Tag tag, FieldKey key) {
		String value = tag == null ? "" : tag.getFirst(key);
		return value.isEmpty() ? null : value;
	}

	private static Map<String, Object> scan(File f) {
		AudioFile audio;
		try {
			audio = AudioFileIO.read(f);
		} catch (Exception e) {
			return null;
		}
		Tag tag = audio.getTag();
		String path = f.getAbsolutePath(), name = f.getName(), title = value(tag, FieldKey.TITLE), album = value(tag, FieldKey.ALBUM), artist = value(tag, FieldKey.ARTIST);
		long[] id = ids.computeIfAbsent(path, p -> new long[]{ids.size() + 1, f.lastModified() / 1000});
		Map<String, Object> row = new HashMap<>();
		row.put(Media._ID, id[0]);
		row.put(Media.DATA, path);
		row.put(Media.DISPLAY_NAME, name);
		// Without a title tag the media store shows the file name without its extension.
		row.put(Media.TITLE, title != null ? title : name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
		// Without an artist or album tag the media store shows MediaStore.UNKNOWN_STRING.
		row.put(Media.ARTIST, artist != null ? artist : MediaStore.UNKNOWN_STRING);
		row.put(Media.ALBUM, album != null ? album : MediaStore.UNKNOWN_STRING);
		row.put(Media.ALBUM_ID, albumIds.computeIfAbsent(String.valueOf(album), a -> albumIds.size() + 1L));
		row.put(Media.YEAR, value(tag, FieldKey.YEAR));
		row.put(Media.TRACK, value(tag, FieldKey.TRACK));
		row.put(Media.SIZE, f.length());
		row.put(Media.DURATION, Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
		row.put(Media.DATE_ADDED, id[1]);
		row.put(Media.IS_MUSIC, 1);
		row.put(MTIME, f.lastModified());
		rows.put(path, row);
		return row;
	}

	/** The stored row of content://media/external/audio/media/<id>, or null. */
	private static Map<String, Object> row(Uri uri) {
		for (Map<String, Object> row : rows()) {
			if (row.get(Media._ID).equals(ContentUris.parseId(uri))) return rows.get(row.get(Media.DATA));
		}
		return null;
	}

	private static boolean isImage(Uri uri) {
		return "images".equals(uri.getPathSegments().get(1));
	}

	/** Selections "column = value" and "column != value", where value may be "?". */
	private static boolean matches(Map<String, Object> row, String selection, String[] args) {
		String[] s = selection.split("!=|=");
		String value = s[1].trim().equals("?") ? args[0] : s[1].trim();
		return value.equals(String.valueOf(row.get(s[0].trim()))) != selection.contains("!=");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, Object> row : rows()) {
			if (selection != null && !matches(row, selection, selectionArgs)) continue;
			MatrixCursor.RowBuilder builder = cursor.newRow();
			for (Map.Entry<String, Object> e : row.entrySet()) builder.add(e.getKey(), e.getValue());
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		synchronized (rows) {
			// an image's only update is insertImage's IS_PENDING, which nothing here reads
			if (isImage(uri)) return 1;
			Map<String, Object> row = row(uri);
			if (row == null) return 0;
			for (String key : values.keySet()) row.put(key, values.get(key));
			return 1;
		}
	}

	/** Deleting audio/media/<id> deletes the file; albumart rows hold nothing here to delete. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		synchronized (rows) {
			if (isImage(uri)) return images.get((int) ContentUris.parseId(uri) - 1).delete() ? 1 : 0;
			Map<String, Object> row = "media".equals(uri.getPathSegments().get(2)) ? row(uri) : null;
			return row != null && new File((String) row.get(Media.DATA)).delete() ? 1 : 0;
		}
	}

	/**
	 * audio/media/<id> and images/media/<id> open the file itself; audio/albumart/<albumId> the
	 * first cover embedded in that album's files.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		long id = ContentUris.parseId(uri);
		if (isImage(uri)) return ParcelFileDescriptor.open(images.get((int) id - 1), ParcelFileDescriptor.parseMode(mode));
		if ("albumart".equals(uri.getPathSegments().get(2))) {
			for (Map<String, Object> row : rows()) {
				if (!row.get(Media.ALBUM_ID).equals(id)) continue;
				try {
					byte[] art = AudioFileIO.read(new File((String) row.get(Media.DATA))).getTag().getFirstArtwork().getBinaryData();
					File f = new File(getContext().getCacheDir(), "albumart" + id);
					try (FileOutputStream out = new FileOutputStream(f)) {
						out.write(art);
					}
					return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
				} catch (Exception e) {
					// no tag or no cover in this file (NullPointerException included): try the next one
				}
			}
			throw new FileNotFoundException("No album art for " + uri);
		}
		Map<String, Object> row = row(uri);
		if (row == null) throw new FileNotFoundException("No item at " + uri);
		return ParcelFileDescriptor.open(new File((String) row.get(Media.DATA)), ParcelFileDescriptor.parseMode(mode));
	}

	/**
	 * MediaStore.createWriteRequest calls "create_write_request" with the Uris as ClipData under
	 * "clip_data" and takes the PendingIntent of the consent screen from "result"; its result comes
	 * back to the caller's onActivityResult.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"create_write_request".equals(method)) return null;
		Intent intent = new Intent(method).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.setClipData(extras.getParcelable("clip_data"));
		Bundle out = new Bundle();
		out.putParcelable("result", PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * insertImage inserts images/media with the title as DISPLAY_NAME, then writes the JPEG through
	 * openFile. The file is Pictures/<title>.jpg, or "<title> (1).jpg"... when that name is taken.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!isImage(uri)) return null;
		File folder = new File(root, "Pictures");
		folder.mkdirs();
		String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
		File f = new File(folder, name + ".jpg");
		for (int n = 1; f.exists(); n++) f = new File(folder, name + " (" + n + ").jpg");
		synchronized (rows) {
			images.add(f);
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.size());
		}
	}
}
