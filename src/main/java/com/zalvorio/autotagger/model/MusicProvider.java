/*
 * Loads the device's music tracks from the MediaStore audio table into a static list of Mp3Info
 * that every instance shares, then filters and sorts that list in place. It also reads and writes
 * cover art in four places: pictures embedded in the audio files, the albumart content URI, files
 * in the app's albumthumbs folder, and an in-memory LruCache of bitmaps. Other methods update or
 * delete MediaStore rows by id and start media rescans for single files. queryAllTracksFromDB and
 * queryTracksFromDB replace the shared list through setTracks. setBitmap and setTracks(int,
 * Mp3Info) then overwrite single entries, so positions in the list stay meaningful only until the
 * next query. The constructor records the newest instance for getInstance and requires an Activity
 * as its context.
 */
package com.zalvorio.autotagger.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.collection.LruCache;

import com.zalvorio.autotagger.BaseActivity;
import com.zalvorio.autotagger.MainActivity;
import com.zalvorio.autotagger.player.PlayerSongInfo;
import com.zalvorio.autotagger.util.FileUtil;
import com.zalvorio.autotagger.util.JobRunner;
import com.zalvorio.autotagger.util.UtilBasic;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class MusicProvider extends BaseActivity {

    /**
     * The most recently constructed provider. getInstance returns null until the constructor has
     * run at least once, and a later construction replaces the earlier one.
     */
    private static MusicProvider instance;
    /**
     * The same object as context, cast to Activity in the constructor.
     */
    Activity activity;
    private final Context context;
    /**
     * Base content URI for artwork rows. Appending a numeric id with ContentUris gives the URI of
     * one artwork entry; for example, id 42 gives this path followed by "/42".
     */
    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    /**
     * Static, so all instances read and write the same list. setTracks stores the caller's list
     * itself, so later changes the caller makes to that list show up here too.
     */
    private static List<Mp3Info> mList = new ArrayList<>();
    /**
     * maxMemory is in bytes, so dividing by 1024 gives kilobytes, and dividing by 8 keeps one
     * eighth of that. A heap of 268435456 bytes gives 262144 KB, so the limit is 32768 KB.
     */
    private static int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
    /**
     * Bitmaps by key, sized in kilobytes up to an eighth of the heap.
     */
    private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Reports each bitmap's size in kilobytes so that it uses the same unit as cacheSize.
            // A 200x200 ARGB_8888 bitmap uses 160000 bytes, which integer division counts as 156.
            return bitmap.getByteCount() / 1024;
        }
    };

    /**
     * Volatile, so a value written on one thread is seen by reads on other threads without extra
     * locking.
     */
    public static volatile Class<?> lastOpenedPlayerUI = null;

    /**
     * The order matters: instance is published before the cast. A context that is not an Activity
     * throws ClassCastException here, but instance already points at the half-built object.
     */
    public MusicProvider(Context context) {
        this.context = context;
        instance = this;
        activity = (Activity) context;
    }

    public static MusicProvider getInstance() {
        return instance;
    }

    /**
     * Scans every MediaStore row flagged as music, keeps only rows whose file exists and whose
     * path has one of the audio suffixes, and replaces the shared list with the result. Any
     * exception, such as a null cursor or a null DATE_ADDED, is caught and logged, and the shared
     * list is then left as it was.
     */
    public void queryAllTracksFromDB(int start, int count) {
        List<Mp3Info> list = new ArrayList<>();
        try {
            // Column 5 is SIZE, as in queryTracksFromDB, since it fills Mp3Info's size slot.
            String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DATE_ADDED};
            Uri allSongsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            Cursor cursor = context.getContentResolver().query(allSongsUri, projection, selection, null, null);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
            // This counter rises for every cursor row, including rows that are skipped. Ids in the
            // kept list can therefore have gaps: if the first row's file is missing, the first
            // kept track gets id 2.
            int id = 0;
            while (cursor.moveToNext()) {
                id++;
                String songId = cursor.getString(0);
                String artist = cursor.getString(1);
                String title = cursor.getString(2);
                String path = cursor.getString(3);
                String album = cursor.getString(4);
                String size = cursor.getString(5);
                String duration = cursor.getString(6);
                String albumId = cursor.getString(7);
                String year = cursor.getString(8);
                String dateAdded = cursor.getString(9);

                // Rows whose DATA path no longer exists on disk are dropped before any other
                // processing.
                if (FileUtil.isFileExists(path)) {

                    // DATE_ADDED is in seconds, so it is multiplied by 1000 to get the
                    // milliseconds Date expects. The result is then formatted as "dd MMM yyyy"
                    // using the default locale's month names.
                    if (!dateAdded.isEmpty()) {
                        long lDateAdded = Long.parseLong(dateAdded) * 1000;

                        Date period = new Date(lDateAdded);
                        dateAdded = simpleDateFormat.format(period);
                    }

                    // The extension test is a suffix match with no dot, ignoring case. A path
                    // ending in ".MP3" is kept, as is any name ending in "mp3".
                    String lowerPath = path.toLowerCase(Locale.ROOT);
                    if (lowerPath.endsWith("mp3") || lowerPath.endsWith("flac") || lowerPath.endsWith("wma") || lowerPath.endsWith("wav") || lowerPath.endsWith("mp4") || lowerPath.endsWith("m4a") || lowerPath.endsWith("ogg")) {
                        // This object carries the song id in the album id position. It is replaced
                        // below by one built with the real album id, before anything is added to
                        // the list.
                        Mp3Info mp3Info = new Mp3Info(id, path, artist, title, album, songId, "", songId, size, duration, year, dateAdded);

                        // Because the checks are nested, only one field is looked at per row. Each
                        // branch assigns a field the value it already holds, so artist, title and
                        // album reach the Mp3Info unchanged.
                        if ("<unknown>".equals(title)) {
                            title = "<unknown>";
                        } else {
                            if ("<unknown>".equals(artist)) {
                                artist = "<unknown>";
                            } else {
                                if ("<unknown>".equals(album)) {
                                    album = "<unknown>";
                                }
                            }
                        }
                        mp3Info = new Mp3Info(id, path, artist, title, album, songId, "", albumId, size, duration, year, dateAdded);
                        list.add(mp3Info);
                    }
                }
            }
            cursor.close();
            // The shared list is replaced only when the whole cursor has been read without an
            // exception.
            setTracks(list);
        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        }
    }


    /**
     * Builds a job whose doWork runs the same music query as queryAllTracksFromDB, and whose
     * doUIAfter asks MainActivity to reload its adapter. Unlike queryAllTracksFromDB, this query
     * does not check that files exist. It also reads DISPLAY_NAME into the size position, and it
     * fills a list that is local to this method.
     */
    public JobRunner.Job executeQueryAllTracksFromDB() {
        List<Mp3Info> list = new ArrayList<>();
        // Runs as soon as the job is built, not inside it. This prunes, in place, every track in
        // the shared list that has a non-empty sort title, and the count it returns is discarded.
        getTracksSize();
        return new JobRunner.Job() {
            public void doWork() {
                try {
                    String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DATE_ADDED};
                    Uri allSongsUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
                    Cursor cursor = context.getContentResolver().query(allSongsUri, projection, selection, null, null);
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
                    int id = 0;
                    while (cursor.moveToNext()) {
                        id++;
                        String songId = cursor.getString(0);
                        String artist = cursor.getString(1);
                        String title = cursor.getString(2);
                        String path = cursor.getString(3);
                        String album = cursor.getString(4);
                        // Column 5 in this projection is DISPLAY_NAME, so the file's display name,
                        // not its byte size, is passed to Mp3Info in the size position.
                        String name = cursor.getString(5);
                        String duration = cursor.getString(6);
                        String albumId = cursor.getString(7);
                        String year = cursor.getString(8);
                        String dateAdded = cursor.getString(9);

                        // If DATE_ADDED is null, isEmpty throws. The catch below then ends the
                        // loop, and the rows read so far stay in the local list.
                        if (!dateAdded.isEmpty()) {
                            Date period = new Date(Long.parseLong(dateAdded) * 1000);
                            dateAdded = simpleDateFormat.format(period);
                        }
                        String lowerPath = path.toLowerCase(Locale.ROOT);
                        if (lowerPath.endsWith("mp3") || lowerPath.endsWith("flac") || lowerPath.endsWith("wma") || lowerPath.endsWith("wav")
                                || lowerPath.endsWith("mp4") || lowerPath.endsWith("m4a") || lowerPath.endsWith("ogg")) {
                            Mp3Info mp3Info = new Mp3Info(id, path, artist, title, album, songId, "", songId, name, duration, year, dateAdded);
                            if ("<unknown>".equals(title)) {
                                title = "<unknown>";
                            } else {
                                if ("<unknown>".equals(artist)) {
                                    artist = "<unknown>";
                                } else {
                                    if ("<unknown>".equals(album)) {
                                        album = "<unknown>";
                                    }
                                }
                            }
                            mp3Info = new Mp3Info(id, path, artist, title, album, songId, "", albumId, name, duration, year, dateAdded);
                            list.add(mp3Info);
                        }
                        // Called once for every cursor row, including rows skipped by the suffix
                        // test, so the message is repeated as many times as there are music rows.
                        updateMessage("Please wait, searching for music ...");
                    }
                    cursor.close();
                } catch (Exception e) {
                    Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
                }
            }

            public void doUIAfter() {
                // Reloads the main adapter starting from position 0 after the job's work is done.
                MainActivity.getInstance().fullMainAdapterReload(0);
            }

        };
    }


    /**
     * Creates the albumthumbs folder on the calling thread first. It then starts one background
     * thread that extracts each track's embedded picture in order and logs whether one was found.
     * The thread reads the given list while it runs, so the caller should not change that list
     * until the thread finishes.
     */
    public void executeSaveCoversToSDCard(List<Mp3Info> tracks) {
        new File(context.getFilesDir().getPath() + "/albumthumbs/").mkdirs();
        Thread thread = new Thread(() -> {
            for (int i = 0; i < tracks.size(); i++) {
                Mp3Info mp3Info = tracks.get(i);
                // Each call opens the audio file, decodes its embedded picture and scales it to
                // 200x200, so this loop costs a file read per track.
                Bitmap mBitmap = getBitmapFromMediaFile(mp3Info.getPath());
                if (mBitmap != null) {
                    Timber.d("ztagger: saveCoversToSDCard thread -  [saveCoversToSDCard] found in file %s", mp3Info.getPath());
                } else
                    Timber.d("ztagger: saveCoversToSDCard thread -  [saveCoversToSDCard] not found in file %s", mp3Info.getPath());
            }
        });

        thread.start();
    }

    // Music list
    public List<Mp3Info> queryTracksFromDB(int start, int count) {
        List<Mp3Info> list = new ArrayList<>();
        // Column 5 here is SIZE rather than DISPLAY_NAME, so the value passed in Mp3Info's size
        // slot is the file size in bytes.
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DATE_ADDED};
        try {
            // A null cursor throws on moveToNext, which reaches the outer catch, so the method
            // returns null.
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
            SharedPreferences.Editor sp_editor = mSharedPreferences.edit();
            int id = 0;
            while (cursor.moveToNext()) {
                id++;
                String songId = cursor.getString(0);
                String artist = cursor.getString(1);
                String title = cursor.getString(2);
                String path = cursor.getString(3);
                String album = cursor.getString(4);
                String size = cursor.getString(5);
                String duration = cursor.getString(6);
                String albumId = cursor.getString(7);
                String year = cursor.getString(8);
                String dateAdded = cursor.getString(9);

                // Only null and empty strings are replaced. An artist of "<unknown>" is not empty,
                // so it is kept as "<unknown>" rather than becoming "Unknown".
                if (null == artist || artist.isEmpty()) {
                    artist = "Unknown";
                }
                if (null == album || album.isEmpty()) {
                    album = "Unknown";
                }
                if (null == year || year.isEmpty()) {
                    year = "Unknown";
                }

                // A null DATE_ADDED throws here. This is outside the per-row try, so it ends the
                // whole load with a null return.
                if (!dateAdded.isEmpty()) {
                    long lDateAdded = Long.parseLong(dateAdded) * 1000;
                    Date period = new Date(lDateAdded);
                    dateAdded = simpleDateFormat.format(period);
                }

                String lowerPath = path.toLowerCase(Locale.ROOT);
                if (lowerPath.endsWith("mp3") || lowerPath.endsWith("flac") || lowerPath.endsWith("wma") || lowerPath.endsWith("wav") || lowerPath.endsWith("mp4") || lowerPath.endsWith("m4a") || lowerPath.endsWith("ogg")) {
                    // An exception while building one row skips only that row; the loop goes on
                    // with the next one.
                    try {
                        if ("<unknown>".equals(title)) {
                            title = "<unknown>";
                        } else {
                            if ("<unknown>".equals(artist)) {
                                artist = "<unknown>";
                            } else {
                                if ("<unknown>".equals(album)) {
                                    album = "<unknown>";
                                }
                            }
                        }
                        Mp3Info mp3Info = new Mp3Info(id, path, artist, title, album, songId, "", albumId, size, duration, year, dateAdded);

                        list.add(mp3Info);
                        Timber.d("");
                    } catch (Exception e) {
                        Timber.d("ztagger5 - EXCEPTION getMp3List() - %s ", e.getLocalizedMessage());
                    }
                }
            }
            cursor.close();
            setTracks(list);
        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION getMp3List() - %s ", e.getLocalizedMessage());
            return null;
        }
        return list;
    }

    /**
     * Removes, in place, every track whose sort title is not empty, and returns the same list
     * object. For example, with sort titles ["", "x", "y", ""], index 1 is removed, the index
     * steps back, the shifted "y" is removed at index 1, and the result keeps the first and last
     * tracks. A null sort title throws NullPointerException to the caller.
     */
    public List<Mp3Info> deleteTracksWithCaption(List<Mp3Info> list) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            Mp3Info mp3Info = list.get(i);
            String caption = mp3Info.getSortTitle();
            if (!caption.isEmpty()) {
                list.remove(i);
                // Stay on the same index, the next element has shifted into it
                i--;
            }
        }
        return list;
    }

    /**
     * Converts the numeric song id to a string. Fields that PlayerSongInfo does not carry are
     * passed as empty strings.
     */
    public Mp3Info mapPlayerSongInfoToMp3Info(PlayerSongInfo input) {
        return new Mp3Info(input.getId(), input.getPath(), input.getArtist(), input.getTitle(), input.getAlbum(), String.valueOf(input.getSongId()), input.getAlbumId(), "", "", input.getDuration(), "", "");
    }

    public PlayerSongInfo mapMp3InfoToPlayerSongInfo(Mp3Info input) {
        // Integer.parseInt throws NumberFormatException for a song id that is not a number or does
        // not fit in an int; for example, "3000000000" fails.
        return new PlayerSongInfo(input.getId(), input.getPath(), Integer.parseInt(input.getSongId()), input.getAlbumdId(), input.getTitle(), input.getArtist(), input.getAlbum(), "", input.getDuration());
    }

    /**
     * Sorts the given list in place and returns that same list. It first reloads sortingCriteria
     * from the stored "prefSortingCriteria" value, with SORT_BY_ARTIST as the default. An
     * unrecognised criteria leaves the list in its current order. A null artist, title, album or
     * year in any compared track throws NullPointerException from the comparator.
     */
    public List<Mp3Info> sortTrackByCriteria(List<Mp3Info> inMp3Info, int criteria) {
        sortingCriteria = mSharedPreferences.getInt("prefSortingCriteria", SORT_BY_ARTIST);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (criteria == SORT_BY_ARTIST) {
            // The artist branch writes to a different key, "pref_sortingLastCriteria", and does
            // not assign sortingCriteria. That field keeps the value just loaded from
            // "prefSortingCriteria".
            editor.putInt("pref_sortingLastCriteria", SORT_BY_ARTIST).apply();
            // Artist and title are joined into one string with no separator before comparing, so
            // the artist boundary is not kept. Artist "A" with title "Z" gives "AZ", which sorts
            // after artist "AB" with title "A", which gives "ABA".
            Collections.sort(inMp3Info, (mp3Info1, mp3Info2) -> (mp3Info1.getArtist() + mp3Info1.getTitle()).compareToIgnoreCase(
                    mp3Info2.getArtist() + mp3Info2.getTitle()));
            return inMp3Info;
        } else if (criteria == SORT_BY_TITLE) {
            sortingCriteria = SORT_BY_TITLE;
            // apply stores the choice asynchronously, so a read made right after this still sees
            // the new value in memory.
            editor.putInt("prefSortingCriteria", SORT_BY_TITLE).apply();
            Collections.sort(inMp3Info, (mp3Info1, mp3Info2) -> mp3Info1.getTitle().compareToIgnoreCase(mp3Info2.getTitle()));
            return inMp3Info;
        } else if (criteria == SORT_BY_ALBUM) {
            sortingCriteria = SORT_BY_ALBUM;
            editor.putInt("prefSortingCriteria", SORT_BY_ALBUM).apply();
            Collections.sort(inMp3Info, (mp3Info1, mp3Info2) -> mp3Info1.getAlbum().compareToIgnoreCase(mp3Info2.getAlbum()));
            return inMp3Info;
        } else if (criteria == SORT_BY_YEAR) {
            sortingCriteria = SORT_BY_YEAR;
            editor.putInt("prefSortingCriteria", SORT_BY_YEAR).apply();
            // Years are compared as text without case. Digits come before letters, so a year of
            // "Unknown" from queryTracksFromDB sorts after every numeric year.
            Collections.sort(inMp3Info, (mp3Info1, mp3Info2) -> mp3Info1.getYear().compareToIgnoreCase(mp3Info2.getYear()));
            return inMp3Info;
        } else if (criteria == SORT_BY_DATE_ADDED) {
            sortingCriteria = SORT_BY_DATE_ADDED;
            editor.putInt("prefSortingCriteria", SORT_BY_DATE_ADDED).apply();
            // The "dd MMM yyyy" strings are parsed back and compared as dates, then by title. A
            // date that does not parse (an empty one) sorts first.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
            Collections.sort(inMp3Info, Comparator.comparing((Mp3Info mp3Info) -> simpleDateFormat.parse(mp3Info.getDate_added(), new ParsePosition(0)),
                    Comparator.nullsFirst(Comparator.<Date>naturalOrder())).thenComparing(Mp3Info::getTitle, String::compareToIgnoreCase));
            return inMp3Info;
        }
        return inMp3Info;
    }

    /**
     * Returns the shared list itself, not a copy, so a caller that changes it changes what every
     * other caller sees.
     */
    public List<Mp3Info> getTracks() {
        try {
            return mList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Swaps in a new empty list. Callers still holding the old list keep its contents, and a null
     * list stays null.
     */
    public void deleteAllTracks() {
        if (null != mList) {
            mList = new ArrayList<>();
        }
    }

    /**
     * Not a plain read: it removes every captioned track from the shared list before counting. A
     * null shared list throws NullPointerException, because the helper returns null in that case.
     */
    public int getTracksSize() {
        return deleteTracksWithCaption(mList).size();
    }

    public void setTracks(List<Mp3Info> list) {
        mList = list;
    }

    public void setTracks(int position, Mp3Info mp3Info) {
        // Throws IndexOutOfBoundsException when position is outside the current shared list.
        mList.set(position, mp3Info);
    }

    /**
     * Copies artist, title, album, genre and year onto the given object and returns that same
     * object, so any list holding it sees the new values.
     */
    public Mp3Info setInfoFromAdvanced(Mp3Info mp3Info, Mp3InfoAdvanced mp3InfoAdvanced) {
        mp3Info.setArtist(mp3InfoAdvanced.getArtist());
        mp3Info.setTitle(mp3InfoAdvanced.getTitle());
        mp3Info.setAlbum(mp3InfoAdvanced.getAlbum());
        mp3Info.setGenre(mp3InfoAdvanced.getGenre());
        mp3Info.setYear(mp3InfoAdvanced.getYear());

        return mp3Info;
    }


    /**
     * Returns 0 instead of throwing when the shared list is null.
     */
    public int getTrackItemsCount() {
        try {
            return mList.size();
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * The thumbnail file and the albumart row are keyed by the song id, not the album id. A
     * non-numeric song id or any other failure is caught and only logged.
     */
    public void setBitmap(Mp3Info mp3Info, String cacheKey, Bitmap mBitmap, Boolean remove) {
        try {
            // Creates the albumthumbs folder each time, so the save below has a directory to write
            // into.
            new File(context.getFilesDir().getPath() + "/albumthumbs/").mkdirs();
            String songId = mp3Info.getSongId();
            // A song id that is not numeric throws here and ends the method in the catch. Once
            // parsing succeeds, albumId is never null, so the null checks that follow are always
            // true.
            Long albumId = Long.parseLong(songId);
            String albumThumbPath = null;
            if (albumId != null) {
                albumThumbPath = context.getFilesDir().getPath() + "/albumthumbs/" + songId;
            }
            // When a bitmap is given, it is written to the thumbnail file named by the bare song
            // id, and it replaces any cached entry under cacheKey.
            if (mBitmap != null) {
                FileUtil fileUtil = new FileUtil(context);
                fileUtil.saveBitmapToThumbs(context, albumThumbPath, mBitmap);
                if (mBitmap != null) {
                    cache.remove(cacheKey);
                    cache.put(cacheKey, mBitmap);
                }
            }
            // The cache entry and the list entry are refreshed only when the track's path is found
            // in the shared list. If mBitmap is null here, LruCache.put throws
            // NullPointerException, which skips the list update and lands in the catch.
            if (albumId != null && !remove) {
                int cacheListPosition = new UtilBasic(context).getListPosition(mp3Info.getPath(), mList);
                if (cacheListPosition != -1) {
                    cache.remove(cacheKey);
                    cache.put(cacheKey, mBitmap);
                    mList.set(cacheListPosition, mp3Info);
                }
            }
            // Removal deletes the thumbnail file, the artwork row whose id is the song id, and the
            // cache entry, and then writes mp3Info back into the list at the track's position.
            if (remove) {
                File file = new File(albumThumbPath);
                if (file.exists()) {
                    file.delete();
                }
                ContentResolver resolver = context.getContentResolver();
                resolver.delete(ContentUris.withAppendedId(sArtworkUri, albumId), null, null);
                cache.remove(cacheKey);
                int listPosition = new UtilBasic(context).getListPosition(mp3Info.getPath(), mList);
                if (listPosition != -1) {
                    mList.set(listPosition, mp3Info);
                }
            }
        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION - setBitmap() - %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Decodes an image file into a 4-bytes-per-pixel bitmap at its full stored size. It returns
     * null when the file is missing or cannot be decoded, and also when decoding runs out of
     * memory or throws.
     */
    public Bitmap getBitmapFromThumb(String uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(uri, options);
        } catch (OutOfMemoryError ex) {
        } catch (NullPointerException ex) {

        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION - getBitmapFromFile() - m%s ", e.getLocalizedMessage());
        }
        return null;
    }

    public void deleteBitmapFromApp(Context context, String imageTitle) {
        // This path adds a ".bmp" suffix to imageTitle, so it only matches thumbnail files whose
        // names end that way.
        String albumThumbPath = context.getFilesDir().getPath() + "/albumthumbs/" + imageTitle + ".bmp";
        File file = new File(albumThumbPath);
        boolean deleted = file.delete();

        if (deleted) {
            Timber.d("Bitmap deleted");
        } else {
            Timber.d("Bitmap not deleted");
        }

    }

    /**
     * Rewrites the image file's EXIF orientation tag as normal, in place. An I/O failure while
     * reading or saving is printed and the file is left as it was.
     */
    public void updateImageAttributes(String imagePath) {
        try {
            ExifInterface ei = new ExifInterface(imagePath);
            ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            ei.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the media scanner to index one file. The call returns at once, and the listener logs
     * the path and the resulting URI to standard output once the scan completes.
     */
    public static void refreshMediaStore(Context context, String filename) {
        MediaScannerConnection.scanFile(context, new String[]{filename}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                System.out.println("Scanned " + path + ":");
                System.out.println("-> uri=" + uri);
            }
        });
    }

    /**
     * Uses only path. The result is the 200x200 embedded picture from getBitmapFromMediaFile, or
     * null.
     */
    public Bitmap getBitmapForApp(Context context, String path, String uri, String album) {
        try {
            return getBitmapFromMediaFile(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true only when the file has an embedded picture. It does not decode that picture, so
     * this check is cheaper than getBitmapFromMediaFile. A path that cannot be opened logs an
     * error and returns false.
     */
    public boolean isBitmapFromMediaFileExists(String musicFilePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(musicFilePath);
            byte[] art = retriever.getEmbeddedPicture();

            if (art != null) {
                return true;
            } else
                return false;
        } catch (Exception e) {
            Log.e("MediaService", "Error retrieving embedded album art: " + e.getMessage());
            return false; // No album art available
        } finally {
            try {
                // The retriever is released in every case, including early returns, so its native
                // resources are freed.
                retriever.release();
            } catch (IOException e) {
                // Ignore
            }
        }

    }

    /**
     * Works in two steps: it finds the track's album id in MediaStore, then opens the artwork
     * entry for that album id and decodes it at full size, with no scaling. It returns null for a
     * null, empty or non-numeric id, for an id with no matching row, and when no artwork can be
     * opened or decoded.
     */
    public Bitmap getBitmapFromMediaId(String mediaId) {
        // Guard clause: handle null or empty IDs immediately.
        if (mediaId == null || mediaId.isEmpty()) {
            return null;
        }

        try {
            long trackId = Long.parseLong(mediaId);
            Timber.d("ztagger5: Getting album art for Media ID: %d", trackId);

            Uri tracksUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] proj = {MediaStore.Audio.Media.ALBUM_ID};
            String sel = MediaStore.Audio.Media._ID + "=?";
            String whereVal[] = {String.valueOf(trackId)};
            Bitmap bitmap = null;

            try (Cursor cursor = context.getContentResolver().query(tracksUri, proj, sel, whereVal, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    Timber.d("ztagger5: Found Album ID: %d", albumId);

                    Uri artworkUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                    Timber.d("ztagger5: Constructed Album Art URI: %s", artworkUri);

                    // try-with-resources closes the file descriptor once decoding is done or has
                    // failed.
                    try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(artworkUri, "r")) {
                        if (pfd != null) {
                            // Use BitmapFactory.decodeFileDescriptor to get the bitmap directly.
                            bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                            Timber.d("ztagger5: Successfully decoded bitmap from URI.");
                        }
                    } catch (Exception e) {
                        // This catch block handles cases where openFileDescriptor fails (e.g., no album art exists).
                        Timber.w(e, "ztagger5: Could not decode bitmap from URI. Art might not exist.");
                        bitmap = null;
                    }
                } else {
                    // Log if no song with the given Media ID was found.
                    Timber.w("ztagger5: Could not find track with Media ID: %d", trackId);
                }
            } // Database cursor is automatically closed here by try-with-resources.

            if (bitmap == null) {
                Timber.d("ztagger5: Final check: Bitmap NOT FOUND for Media ID %d", trackId);
            } else {
                Timber.d("ztagger5: Final check: Bitmap OK FOUND for Media ID %d", trackId);
            }

            return bitmap;

        } catch (NumberFormatException e) {
            // This catch block handles cases where the input string is not a valid long.
            Timber.e(e, "ztagger5: Invalid trackid provided: %s", mediaId);
            return null;
        }
    }

    /**
     * Skips the track lookup and opens the artwork entry for the given album id directly. The null
     * cases are the same as for getBitmapFromMediaId, except that a non-numeric id returns null
     * without logging.
     */
    public Bitmap getBitmapFromAlbumId(String albumId) {
        // Guard clause: handle null or empty IDs immediately.
        if (albumId == null || albumId.isEmpty()) {
            return null;
        }

        try {
            long albumIdValue = Long.parseLong(albumId);

            Uri artworkUri = ContentUris.withAppendedId(sArtworkUri, albumIdValue);
            Timber.d("ztagger5: Constructed Album Art URI: %s", artworkUri);

            Bitmap bitmap = null;

            try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(artworkUri, "r")) {
                if (pfd != null) {
                    // Use BitmapFactory.decodeFileDescriptor to get the bitmap directly.
                    bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                    Timber.d("ztagger5: Successfully decoded bitmap from URI.");
                }
            } catch (Exception e) {
                // This catch block handles cases where openFileDescriptor fails (e.g., no album art exists).
                Timber.w(e, "ztagger5: Could not decode bitmap from URI. Art might not exist.");
                bitmap = null;
            }

            if (bitmap == null) {
                Timber.d("ztagger5: Final check: Bitmap NOT FOUND for Media ID %d", albumIdValue);
            } else {
                Timber.d("ztagger5: Final check: Bitmap OK FOUND for Media ID %d", albumIdValue);
            }

            return bitmap;

        } catch (NumberFormatException e) {
            // This catch block handles cases where the input string is not a valid long.
            return null;
        }
    }


    /**
     * Returns three kinds of value: null for a null, empty or non-numeric id; -1 when no track row
     * has that id; otherwise the track's album id. It also opens and decodes the album's artwork,
     * but the bitmap only decides which log line is written.
     */
    public Long getAlbumIdFromMediaId(String mediaId) {

        // Guard clause: handle null or empty IDs immediately.
        if (mediaId == null || mediaId.isEmpty()) {

            return null;
        }

        try {
            long trackId = Long.parseLong(mediaId);
            Timber.d("ztagger5: Getting album art for Media ID: %d", trackId);

            Uri tracksUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] proj = {MediaStore.Audio.Media.ALBUM_ID};
            String sel = MediaStore.Audio.Media._ID + "=?";
            String whereVal[] = {String.valueOf(trackId)};
            Bitmap bitmap = null;
            long albumId = -1;

            try (Cursor cursor = context.getContentResolver().query(tracksUri, proj, sel, whereVal, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    Timber.d("ztagger5: Found Album ID: %d", albumId);

                    Uri artworkUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                    Timber.d("ztagger5: Constructed Album Art URI: %s", artworkUri);

                    try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(artworkUri, "r")) {
                        if (pfd != null) {
                            // Use BitmapFactory.decodeFileDescriptor to get the bitmap directly.
                            bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                            Timber.d("ztagger5: Successfully decoded bitmap from URI.");
                        }
                    } catch (Exception e) {
                        // This catch block handles cases where openFileDescriptor fails (e.g., no album art exists).
                        Timber.w(e, "ztagger5: Could not decode bitmap from URI. Art might not exist.");
                        bitmap = null;
                    }
                } else {
                    // Log if no song with the given Media ID was found.
                    Timber.w("ztagger5: Could not find track with Media ID: %d", trackId);
                }
            } // Database cursor is automatically closed here by try-with-resources.

            if (bitmap == null) {
                Timber.d("ztagger5: Final check: Bitmap NOT FOUND for Media ID %d", trackId);
            } else {
                Timber.d("ztagger5: Final check: Bitmap OK FOUND for Media ID %d", trackId);
            }

            return albumId;

        } catch (NumberFormatException e) {
            // This catch block handles cases where the input string is not a valid long.
            Timber.e(e, "ztagger5: Invalid trackid provided: %s", mediaId);
            return null;
        }
    }

    /**
     * Decodes the file's embedded picture and scales it to exactly 200x200, so the aspect ratio is
     * not kept; for example, a 500x300 cover is stretched into a square. It returns null when
     * there is no embedded picture, when decoding fails, or when the file cannot be opened.
     */
    public Bitmap getBitmapFromMediaFile(String musicFilePath) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(musicFilePath);
            byte[] art = retriever.getEmbeddedPicture();
            if (art != null) {
                Bitmap mBitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
                if (mBitmap != null) {
                    mBitmap = Bitmap.createScaledBitmap(mBitmap, 200, 200, true);
                }
                return mBitmap;
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Ignore
            }
        }

        return null;
    }

    /**
     * Scans one file through its own scanner connection. The constructor connects, and the scan is
     * requested only in onMediaScannerConnected, because scanFile needs a live connection. The
     * connection is closed again when the scan completes. As an inner class, each scanner keeps a
     * reference to its MusicProvider.
     */
    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private final File mFile;
        private final MediaScannerConnection mMs;

        public SingleMediaScanner(Context context, File f) {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        public void onMediaScannerConnected() {
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        public void onScanCompleted(String path, Uri uri) {
            mMs.disconnect();
        }
    }

    /**
     * Looks up the MediaStore id of a track by exact DATA path and returns the first match, or
     * null when there is none. Only _ID is read from the projection. A null cursor throws
     * NullPointerException to the caller, because nothing here catches it.
     */
    public Long getMediaId(String path) {
        String selection = MediaStore.Audio.Media.DATA + " = ?";
        String[] selectionArgs = {path};
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID
        };

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        while (cursor.moveToNext()) {
            // Only the first matching row is used
            long mediaId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            cursor.close();
            return mediaId;
        }
        cursor.close();
        return null;
    }

    /**
     * Deletes the MediaStore row with this numeric id. Non-numeric ids and resolver failures are
     * printed and otherwise ignored.
     */
    public void deleteMediaStoreMp3FileId(String mediaId) {

        try {

            long songID = Long.parseLong(mediaId);
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songID);
            context.getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null or empty id. A non-numeric id throws NumberFormatException to the
     * caller, because the parse is not caught here.
     */
    public Uri getMediaStoreFileUriId(String mediaId) {

        if (null != mediaId && !mediaId.isEmpty()) {

            long songID = Long.parseLong(mediaId);
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songID);
        }
        return null;
    }

    /**
     * Finds a track's content URI by reading every music row and comparing DATA with path,
     * ignoring case. The cost grows with the whole library, and four log lines are written per row
     * until a match is found.
     */
    public Uri getMediaStoreFileUri(String path) {
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA
        };

        String id = null;
        try {

            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
            while (cursor.moveToNext()) {
                id = cursor.getString(0);   // get id of each mp3
                String title = cursor.getString(1);
                String fileName = cursor.getString(2);
                String data = cursor.getString(3);

                Log.d("ztagger:", "ID=" + id);
                Log.d("ztagger:", "TITLE=" + title);
                Log.d("ztagger:", "DISPLAY_NAME=" + fileName);
                Log.d("ztagger:", "DATA=" + data);

                if (path.equalsIgnoreCase(data)) {
                    Log.d("ztagger:", "FOUND !!! ID=" + id);
                    break;
                }
                // Clearing id after each mismatch means it only stays set when the loop ends on a
                // match.
                id = null;
            }
            cursor.close();
        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION - getMediaStoreFileUriId() - m%s ", e.getLocalizedMessage());
        }

        // When no row matches, or there are no music rows at all, id is null and Long.parseLong
        // throws NumberFormatException to the caller.
        long songID = Long.parseLong(id);

        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songID);

    }

    /**
     * Updates the MediaStore row with this id. A null or empty title, artist, album, year or track
     * is written as an empty string, and duration is written only when it is given. Any failure,
     * including a non-numeric id, is logged and nothing is updated.
     */
    public void updateMediaStoreMp3FileId(String mediaId, String path, String artist, String title, String album, String year, String track, String duration, String genre) {
        try {

            ContentValues cv = new ContentValues();
            long songID = Long.parseLong(mediaId);
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songID);
            if (title != null && !title.isEmpty()) {
                cv.put(MediaStore.Audio.AudioColumns.TITLE, title);
            } else {
                cv.put(MediaStore.Audio.AudioColumns.TITLE, "");
            }
            if (artist != null && !artist.isEmpty()) {
                cv.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
            } else {
                cv.put(MediaStore.Audio.AudioColumns.ARTIST, "");
            }
            if (album != null && !album.isEmpty()) {
                cv.put(MediaStore.Audio.AudioColumns.ALBUM, album);
            } else {
                cv.put(MediaStore.Audio.AudioColumns.ALBUM, "");
            }
            if (year != null && !year.isEmpty()) {
                cv.put(MediaStore.Audio.AudioColumns.YEAR, year);
            } else {
                cv.put(MediaStore.Audio.AudioColumns.YEAR, "");
            }
            if (track != null && !track.isEmpty()) {
                cv.put(MediaStore.Audio.AudioColumns.TRACK, track);
            } else {
                cv.put(MediaStore.Audio.AudioColumns.TRACK, "");
            }
            if (duration != null && !duration.isEmpty()) {
                cv.put(MediaStore.Audio.AudioColumns.DURATION, duration);
            }

            context.getContentResolver().update(uri, cv, null, null);

        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION - updateMediaStoreMp3FileId() - %s ", e.getLocalizedMessage());
        }
    }


    /**
     * Same field rules as updateMediaStoreMp3FileId, with one difference: an empty album is stored
     * as "<unknown>" instead of "". Here the id is not parsed; it is matched as a query argument,
     * and each row returned gets the update.
     */
    public void updateMediaStoreMp3File(String mediaId, String path, String artist, String title, String album, String year, String track, String duration,
                                        String genre) {

        String selection = MediaStore.Audio.Media._ID + " = ?";
        String[] selectionArgs = {mediaId};

        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ALBUM_ID
        };

        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                ContentValues cv = new ContentValues();

                long songID = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songID);
                if (title != null && !title.isEmpty()) {
                    cv.put(MediaStore.Audio.AudioColumns.TITLE, title);
                } else {
                    cv.put(MediaStore.Audio.AudioColumns.TITLE, "");
                }
                if (artist != null && !artist.isEmpty()) {
                    cv.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
                } else {
                    cv.put(MediaStore.Audio.AudioColumns.ARTIST, "");
                }
                if (album != null && !album.isEmpty()) {
                    cv.put(MediaStore.Audio.AudioColumns.ALBUM, album);
                } else {
                    cv.put(MediaStore.Audio.AudioColumns.ALBUM, "<unknown>");
                }
                if (year != null && !year.isEmpty()) {
                    cv.put(MediaStore.Audio.AudioColumns.YEAR, year);
                } else {
                    cv.put(MediaStore.Audio.AudioColumns.YEAR, "");
                }
                if (track != null && !track.isEmpty()) {
                    cv.put(MediaStore.Audio.AudioColumns.TRACK, track);
                } else {
                    cv.put(MediaStore.Audio.AudioColumns.TRACK, "");
                }
                if (duration != null && !duration.isEmpty()) {
                    cv.put(MediaStore.Audio.AudioColumns.DURATION, duration);
                }

                context.getContentResolver().update(uri, cv, null, null);
            }
            cursor.close();
        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION - updateMediaStoreMp3FileId() - %s ", e.getLocalizedMessage());
        }
    }

    /**
     * The scanner connects itself in its constructor, so creating it is enough to start the scan
     * of mp3file.
     */
    public void rescanAudioMedia(Context context, File mp3file) {
        new SingleMediaScanner(context, mp3file);
    }

    /**
     * Locks on the cache object itself.
     */
    public void setCachedBitmap(String cacheKey, Bitmap mBitmap) {
        // LruCache.put throws NullPointerException for a null key or a null bitmap. A put that
        // pushes the total size past cacheSize evicts the least recently used entries.
        synchronized (cache) {
            cache.put(cacheKey, mBitmap);
        }
    }

    /**
     * Returns null on a cache miss. A successful get also marks the entry as recently used, so it
     * is evicted later than entries that were not read.
     */
    public Bitmap getCachedBitmap(String cacheKey) {
        return cache.get(cacheKey);
    }

    public void saveBitmapToThumbs(Bitmap resource, String cacheKey) {
    }


}
