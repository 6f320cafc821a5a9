/*
 * Reads and writes the metadata of audio files with jaudiotagger: text fields, plain and synced
 * lyrics, cover art and audio header details. saveTag edits a file by option code. On Android R
 * and newer it always edits a private copy and streams the result back through MediaStore. On
 * older versions it copies only when the original is not writable, then copies the result back
 * through FileUtil. getTagInfo reads a file into a new Mp3InfoAdvanced and stores header details
 * in the static tagInfo. Other methods read or strip covers, delete ID3v2 tags and read the audio
 * header. The static tagInfo and artworkFile are shared by all instances and overwritten by each
 * call.
 */
package com.zalvorio.autotagger.tagger;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.zalvorio.autotagger.BaseActivity;
import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.model.Mp3InfoAdvanced;
import com.zalvorio.autotagger.model.MusicProvider;
import com.zalvorio.autotagger.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.flac.metadatablock.MetadataBlockDataPicture;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTagField;

import timber.log.Timber;

/**
 * Holds only the Context, which supplies the app's files directory for temporary copies and
 * covers, and the content resolver for MediaStore writes.
 */
public class TagUtil
{
    /**
     * Replaced by a new object each time getTagInfo reaches the audio header, so callers read it
     * right after that call. If the file cannot be read, it keeps the previous call's values.
     */
    public static TagInfo tagInfo = new TagInfo();
    String tagVersion = "";
    /**
     * Path of the temporary cover image that saveTag option 1 writes and then deletes after
     * commit. Being static, it holds the last path set by any instance.
     */
    public static String artworkFile = "";
    Context context;

    public TagUtil(Context context)
    {
        this.context = context;
    }


    /**
     * Returns 0 on success. It returns -2 when the private copy cannot be made, or when the copy
     * cannot be written back by file copy or MediaStore. It returns -1 when reading, tagging or
     * writing throws, including OutOfMemoryError. Options: 1 writes all fields and the supplied
     * cover, 2 writes all fields and removes the cover, 3 writes all fields and keeps the cover, 4
     * clears fields and cover, 5 removes only the cover. Any other value edits nothing but still
     * runs the write-back steps.
     */
    public int saveTag(Mp3InfoAdvanced advMp3Info, int options)
    {
        // Created up front so option 1 can save its cover file there. mkdirs simply returns false
        // when the directory already exists.
        new File(context.getFilesDir().getPath() + "/albumthumbs/").mkdirs();

        String songPath = advMp3Info.getPath();
        File file = new File(songPath);

        try
        {
            AudioFile audiofile = null;

            // True means the original can be committed in place before R; false forces a private
            // copy first.
            boolean fileForSdcard = FileUtil.isFileWritable(file);

            String fileName = file.getName();

            // The copy is named after the song's base name alone, for example
            // "/storage/emulated/0/Music/a.mp3" becomes "<filesDir>/a.mp3". Two songs with the
            // same file name therefore use the same temporary path.
            String tempFileName = context.getFilesDir().getAbsolutePath() + File.separator + fileName;

            boolean resultFileCopied = false;

            // On R and newer the edit is always made on the copy, whether or not the original is
            // writable, because the bytes go back through the MediaStore entry further down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                resultFileCopied = FileUtil.copyToInternalStorage(songPath, tempFileName);
                if (!resultFileCopied) return -2;

                file = new File(tempFileName);

            }
            else {

                // Before R a copy is made only for a non-writable original. Otherwise file still
                // points at songPath, and commit changes the original directly.
                if (!fileForSdcard) {
                    try {
                        Log.d("Save", "File is not writeble " + songPath);
                        resultFileCopied = FileUtil.copyToInternalStorage(songPath, tempFileName);
                        if (!resultFileCopied) return -2;
                        file = new File(tempFileName);
                        Log.d("Save", "File is writeble " + songPath);
                    } catch (Exception ex) {
                        return -2;
                    }
                }
            }

            // Reads whichever file the steps above selected. Read failures reach the catch blocks
            // at the end and give -1.
            audiofile = AudioFileIO.read(file);

            // Creates and attaches a default tag when the file has none, so the setField calls
            // below never run on a null tag.
            Tag tag = audiofile.getTagOrCreateAndSetDefault();

            switch (options)
            {
                // all fields and cover
                case 1:

                    tag.setField(FieldKey.ARTIST, advMp3Info.getArtist());
                    tag.setField(FieldKey.TITLE, advMp3Info.getTitle());
                    tag.setField(FieldKey.ALBUM, advMp3Info.getAlbum());
                    tag.setField(FieldKey.GENRE, advMp3Info.getGenre());
                    // The track written here is rewritten or deleted by the emptiness check below,
                    // which decides what the file finally holds.
                    tag.setField(FieldKey.TRACK, advMp3Info.getTrack());
                    tag.setField(FieldKey.ALBUM_ARTIST, advMp3Info.getAlbumArtist());
                    tag.setField(FieldKey.COMPOSER, advMp3Info.getComposer());
                    tag.setField(FieldKey.COMMENT, advMp3Info.getComment());

                    // An empty year, track or disc number removes the field instead of storing a
                    // blank value. A null value makes isEmpty throw, and the generic catch turns
                    // that into -1.
                    if (advMp3Info.getYear().isEmpty()) {
                        tag.deleteField(FieldKey.YEAR);
                    } else {
                        tag.setField(FieldKey.YEAR, advMp3Info.getYear());
                    }

                    if (advMp3Info.getTrack().isEmpty()) {
                        tag.deleteField(FieldKey.TRACK);
                    } else {
                        tag.setField(FieldKey.TRACK, advMp3Info.getTrack());
                    }

                    if (advMp3Info.getDiscnumber().isEmpty()) {
                        tag.deleteField(FieldKey.DISC_NO);
                    } else {
                        tag.setField(FieldKey.DISC_NO, advMp3Info.getDiscnumber());
                    }

                    // Plain lyrics are written first. For a FlacTag with synced lyrics, the LRC
                    // text then replaces them in the same LYRICS field, which is where getTagInfo
                    // looks for a "[00" prefix. For ID3v2 the helper's returned tag replaces the
                    // local reference. Other tag types, such as MP4 and Ogg Vorbis, keep plain
                    // lyrics only.
                    tag.setField(FieldKey.LYRICS, advMp3Info.getLyrics());

                    if ((tag instanceof FlacTag) && !advMp3Info.getSyncedLyrics().isEmpty()) {
                        tag.setField(FieldKey.LYRICS, advMp3Info.getSyncedLyrics());
                    } else if (tag instanceof AbstractID3v2Tag) {
                        tag = SyncLyricsParserAndWriter.addSyncedLyrics(tag, advMp3Info.getSyncedLyrics());
                    }

                    // The cover changes below are made on this same tag object, so commit still
                    // writes them after this call.
                    audiofile.setTag(tag);

                    // temporary cover file, named after the song id when there is one
                    if (!advMp3Info.getSongId().isEmpty()) {
                        // A song id of "42" gives "<filesDir>/albumthumbs/42.bmp", in the
                        // directory created at the start.
                        artworkFile = context.getFilesDir().getPath() + "/albumthumbs/" + advMp3Info.getSongId() + ".bmp";
                    } else {
                        // The remainder of nextInt by 1000000 lies between -999999 and 999999, so
                        // Math.abs cannot overflow. For example, -1234567 gives -234567, then
                        // 234567, and the file becomes cover234567.bmp.
                        int coverNumber = Math.abs(new Random(System.currentTimeMillis()).nextInt() % 1000000);
                        new File(context.getFilesDir().getPath() + "/albumthumbs_save/").mkdirs();
                        artworkFile = context.getFilesDir().getPath() + "/albumthumbs_save/cover" + coverNumber + ".bmp";
                        Timber.d("ztagger5: songid NOT FOUND [savTag]");
                    }

                    //album image
                    if (advMp3Info.getCover() != null)
                    {
                        try {

                            Bitmap albumBitmap = advMp3Info.getCover();

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // These quality-100 JPEG bytes are what ends up embedded. The artwork
                            // object is created from the file saved next, then its binary data is
                            // replaced with these bytes.
                            albumBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] jpegByteArray = stream.toByteArray();

                            (new FileUtil(context)).saveBitmapToFile(artworkFile, albumBitmap);
                            Artwork artwork = ArtworkFactory.createArtworkFromFile(new File(artworkFile));
                            artwork.setBinaryData(jpegByteArray);

                            // The container is chosen by the path suffix, in any case. A path
                            // ending in, for example, "wav" matches none of these, and no cover is
                            // written.
                            String lowerPath = advMp3Info.getPath().toLowerCase(Locale.ROOT);
                            // Each branch deletes the old artwork before setting the new one, so
                            // the tag ends up holding only this cover.
                            if (lowerPath.endsWith("mp3")) {
                                tag.deleteArtworkField();
                                tag.setField(artwork);
                            } else if (lowerPath.endsWith("flac")) {
                                MetadataBlockDataPicture flacCover = new MetadataBlockDataPicture(artwork.getBinaryData(),
                                        artwork.getPictureType(), artwork.getMimeType(), artwork.getDescription(),
                                        artwork.getWidth(), artwork.getHeight(), 0, 0);

                                tag.deleteArtworkField();
                                tag.setField(flacCover);
                            } else if (lowerPath.endsWith("ogg")) {
                                // This cast depends on an ogg path carrying a VorbisCommentTag. A
                                // mismatch throws ClassCastException, which the catch below only
                                // logs, and the save goes on without a cover. The same holds for
                                // the Mp4Tag cast.
                                VorbisCommentTag vorbisCommentTag = (VorbisCommentTag) tag;
                                vorbisCommentTag.deleteArtworkField();
                                vorbisCommentTag.setArtworkField(jpegByteArray, artwork.getMimeType());
                            } else if (lowerPath.endsWith("m4a")) {

                                Mp4Tag mp4Tag = (Mp4Tag) tag;
                                mp4Tag.deleteArtworkField();
                                TagField mp4Artwork = mp4Tag.createArtworkField(artwork.getBinaryData());
                                mp4Tag.setField(mp4Artwork);
                            }

                        } catch (Exception ex) {
                            // A cover failure is only logged. The text fields are still committed,
                            // and saveTag can still return 0.
                            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
                            Log.d("tagger", "Can not save cover art");
                        }

                    } else if (tag.getFirstArtwork() != null) {
                        // With no cover supplied, any existing artwork is removed, so after option
                        // 1 the file matches the supplied cover state.
                        tag.deleteArtworkField();
                    }

                    // Writes to the original or to the private copy, whichever file was read.
                    audiofile.commit();

                    // Runs whether or not a cover was supplied. The exists check covers the case
                    // where no cover file was written.
                    File artFile = new File(artworkFile);
                    if (artFile.exists()) artFile.delete();

                    break;

                // all fields, cover removed
                case 2:

                    // Same field and lyrics handling as option 1; this option differs only in
                    // always removing artwork.
                    tag.setField(FieldKey.ARTIST, advMp3Info.getArtist());
                    tag.setField(FieldKey.TITLE, advMp3Info.getTitle());
                    tag.setField(FieldKey.ALBUM, advMp3Info.getAlbum());
                    tag.setField(FieldKey.GENRE, advMp3Info.getGenre());
                    tag.setField(FieldKey.TRACK, advMp3Info.getTrack());
                    tag.setField(FieldKey.ALBUM_ARTIST, advMp3Info.getAlbumArtist());
                    tag.setField(FieldKey.COMPOSER, advMp3Info.getComposer());
                    tag.setField(FieldKey.COMMENT, advMp3Info.getComment());

                    if (advMp3Info.getYear().isEmpty()) {
                        tag.deleteField(FieldKey.YEAR);
                    } else {
                        tag.setField(FieldKey.YEAR, advMp3Info.getYear());
                    }

                    if (advMp3Info.getTrack().isEmpty()) {
                        tag.deleteField(FieldKey.TRACK);
                    } else {
                        tag.setField(FieldKey.TRACK, advMp3Info.getTrack());
                    }

                    if (advMp3Info.getDiscnumber().isEmpty()) {
                        tag.deleteField(FieldKey.DISC_NO);
                    } else {
                        tag.setField(FieldKey.DISC_NO, advMp3Info.getDiscnumber());
                    }

                    //embed lyrics
                    tag.setField(FieldKey.LYRICS, advMp3Info.getLyrics());

                    if ((tag instanceof FlacTag) && !advMp3Info.getSyncedLyrics().isEmpty()) {
                        tag.setField(FieldKey.LYRICS, advMp3Info.getSyncedLyrics());
                    } else if (tag instanceof AbstractID3v2Tag) {
                        tag = SyncLyricsParserAndWriter.addSyncedLyrics(tag, advMp3Info.getSyncedLyrics());
                    }

                    audiofile.setTag(tag);

                    //remove image if it is exist in tags
                    if (tag.getFirstArtwork() != null) {
                        // Deleted after setTag on the same object, so the commit below still drops
                        // the cover.
                        tag.deleteArtworkField();
                    }

                    audiofile.commit();

                    break;

                // all fields, cover kept
                case 3:

                    // Same field handling again, but the artwork is never touched, so an existing
                    // cover survives the commit.
                    tag.setField(FieldKey.ARTIST, advMp3Info.getArtist());
                    tag.setField(FieldKey.TITLE, advMp3Info.getTitle());
                    tag.setField(FieldKey.ALBUM, advMp3Info.getAlbum());
                    tag.setField(FieldKey.GENRE, advMp3Info.getGenre());
                    tag.setField(FieldKey.TRACK, advMp3Info.getTrack());
                    tag.setField(FieldKey.ALBUM_ARTIST, advMp3Info.getAlbumArtist());
                    tag.setField(FieldKey.COMPOSER, advMp3Info.getComposer());
                    tag.setField(FieldKey.COMMENT, advMp3Info.getComment());

                    if (advMp3Info.getYear().isEmpty()) {
                        tag.deleteField(FieldKey.YEAR);
                    } else {
                        tag.setField(FieldKey.YEAR, advMp3Info.getYear());
                    }

                    if (advMp3Info.getTrack().isEmpty()) {
                        tag.deleteField(FieldKey.TRACK);
                    } else {
                        tag.setField(FieldKey.TRACK, advMp3Info.getTrack());
                    }

                    if (advMp3Info.getDiscnumber().isEmpty()) {
                        tag.deleteField(FieldKey.DISC_NO);
                    } else {
                        tag.setField(FieldKey.DISC_NO, advMp3Info.getDiscnumber());
                    }

                    //embed lyrics
                    tag.setField(FieldKey.LYRICS, advMp3Info.getLyrics());

                    if ((tag instanceof FlacTag) && !advMp3Info.getSyncedLyrics().isEmpty()) {
                        tag.setField(FieldKey.LYRICS, advMp3Info.getSyncedLyrics());
                    } else if (tag instanceof AbstractID3v2Tag) {
                        tag = SyncLyricsParserAndWriter.addSyncedLyrics(tag, advMp3Info.getSyncedLyrics());
                    }

                    audiofile.setTag(tag);

                    audiofile.commit();

                    break;

                // clear all fields
                case 4:

                    // Clears the text fields and lyrics. Commit runs even when the tag had none of
                    // them.
                    tag.deleteField(FieldKey.ARTIST);
                    tag.deleteField(FieldKey.TITLE);
                    tag.deleteField(FieldKey.ALBUM);
                    tag.deleteField(FieldKey.GENRE);
                    tag.deleteField(FieldKey.TRACK);
                    tag.deleteField(FieldKey.ALBUM_ARTIST);
                    tag.deleteField(FieldKey.COMPOSER);
                    tag.deleteField(FieldKey.COMMENT);
                    tag.deleteField(FieldKey.YEAR);
                    tag.deleteField(FieldKey.TRACK);
                    tag.deleteField(FieldKey.DISC_NO);
                    tag.deleteField(FieldKey.LYRICS);

                    if (tag.getFirstArtwork() != null) {
                        tag.deleteArtworkField();
                    }

                    audiofile.commit();

                    break;

                // remove cover only
                case 5:

                    // Commits only when there is artwork to remove. Without artwork the file is
                    // unchanged, but on R and newer the unchanged copy is still written back
                    // through MediaStore below.
                    if (tag.getFirstArtwork() != null) {
                        tag.deleteArtworkField();
                        audiofile.commit();
                    }

                    break;
            }

            //copy audiofile to external storage
            //for androids before R
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // A copy-back is needed only when a copy was made. A writable original was already
                // committed in place.
                if (!fileForSdcard) {
                    if (resultFileCopied) {
                        FileUtil fileUtil = new FileUtil(context);
                        boolean copiedBack = fileUtil.copyToExternalStorage(songPath, tempFileName, context);
                        if (!copiedBack) return -2;
                    }
                }
            }

            //saving to mediastore
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                // On R and newer the song id must parse as a long. An empty or non-numeric id
                // throws NumberFormatException, which the generic catch returns as -1 after the
                // commit has gone into the copy.
                long id = Long.parseLong(advMp3Info.getSongId());
                Uri fileUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        id);

                // A failed MediaStore write means the copy did not get back: saveTag returns -2 and
                // keeps the edited copy.
                Boolean saved = saveTaggedAudioFile(fileUri, songPath, tempFileName);

                // The helper never returns null in this code, so unboxing saved here cannot throw.
                if (saved) {
                    Timber.d("ztagger5 - Tags saved to file OK. TagUtil.saveTag() %s - %s - %s", advMp3Info.getArtist(), advMp3Info.getTitle(), advMp3Info.getPath());
                } else {
                    Timber.d("ztagger5 - Tags save FAILED. TagUtil.saveTag() %s - %s - %s", advMp3Info.getArtist(), advMp3Info.getTitle(), advMp3Info.getPath());
                    return -2;
                }
            } else {
                Timber.d("ztagger5 - Tags saved OK. TagUtil.saveTag() %s - %s - %s", advMp3Info.getArtist(), advMp3Info.getTitle(), advMp3Info.getPath());
            }

            // Reached only on success paths. When the original was edited in place no copy exists,
            // and the exists check skips the delete.
            File tempFile = new File(tempFileName);
            if (tempFile.exists()) tempFile.delete();

            return 0;

        } catch (CannotReadException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
            Log.d("tagger", "SaveTag CannotReadException");
            BaseActivity.logEvent("SaveTag CannotReadException");
            Timber.d("ztagger5 - TagUtil.saveTag CannotReadException EXCEPTION %s - %s - %s - %s", advMp3Info.getArtist(), advMp3Info.getTitle(), advMp3Info.getPath(), ex.getLocalizedMessage());
            return -1;

        } catch (TagException ex) {
            Log.d("tagger", "SaveTag TagException");
            BaseActivity.logEvent("SaveTag TagException");
            Timber.d("ztagger5 - TagUtil.saveTag TagException EXCEPTION %s - %s - %s - %s", advMp3Info.getArtist(), advMp3Info.getTitle(), advMp3Info.getPath(), ex.getLocalizedMessage());
            return -1;

        } catch (InvalidAudioFrameException ex) {
            Log.d("tagger", "SaveTag InvalidAudioFrameException");
            BaseActivity.logEvent("SaveTag InvalidAudioFrameException");
            Timber.d("ztagger5 - TagUtil.saveTag InvalidAudioFrameException EXCEPTION %s - %s - %s - %s", advMp3Info.getArtist(), advMp3Info.getTitle(), advMp3Info.getPath(), ex.getLocalizedMessage());
            return -1;

        } catch (IOException ex) {
            Log.d("tagger", "SaveTag IOException");
            BaseActivity.logEvent("SaveTag IOException");
            Timber.d("ztagger5 - TagUtil.saveTag IOException EXCEPTION %s - %s - %s - %s", advMp3Info.getArtist(), advMp3Info.getTitle(), advMp3Info.getPath(), ex.getLocalizedMessage());
            return -1;

        } catch (CannotWriteException ex) {
            Log.d("tagger", "SaveTag CannotWriteException");
            BaseActivity.logEvent("SaveTag CannotWriteException");

            Timber.d("ztagger5 - \nSAVETAG CANNOTWRITEEXCEPTION\n");

            Timber.d("ztagger5 - TagUtil.saveTag EXCEPTION %s - %s - %s - %s", advMp3Info.getArtist(), advMp3Info.getTitle(), advMp3Info.getPath(), ex.getLocalizedMessage());
            return -1;

        } catch (ReadOnlyFileException ex) {
            Log.d("tagger", "SaveTag ReadOnlyFileException");
            BaseActivity.logEvent("SaveTag ReadOnlyFileException");
            Timber.d("ztagger5 - TagUtil.saveTag ReadOnlyFileException EXCEPTION %s - %s - %s - %s", advMp3Info.getArtist(), advMp3Info.getTitle(), advMp3Info.getPath(), ex.getLocalizedMessage());
            return -1;

        } catch (OutOfMemoryError ex) {
            Log.d("tagger", "SaveTag OutOfMemoryError exception");
            BaseActivity.logEvent("SaveTag OutOfMemoryException");
            Timber.d("ztagger5 - TagUtil.saveTag OutOfMemoryError EXCEPTION %s - %s - %s - %s", advMp3Info.getArtist(), advMp3Info.getTitle(), advMp3Info.getPath(), ex.getLocalizedMessage());
            return -1;

        } catch (Exception ex) {
            BaseActivity.logEvent("SaveTag UknownException");
            Timber.d("ztagger5 - TagUtil.saveTag UknownException EXCEPTION %s - %s - %s - %s", advMp3Info.getArtist(), advMp3Info.getTitle(), advMp3Info.getPath(), ex.getLocalizedMessage());
            return -1;
        }
    }

    /**
     * Reads the whole edited copy into memory and writes it into the MediaStore item. Mode "rwt"
     * truncates the item first, so old bytes beyond the new length do not remain. Returns true
     * only when a non-empty copy was written. An empty or missing copy, or an IOException, gives
     * false.
     */
    private Boolean saveTaggedAudioFile(Uri fileUri, String songPath, String tempCopiedFile)
    {

        // A null URI fails before the content resolver is touched.
        if (fileUri == null) return false;

        ContentResolver resolver = context.getContentResolver();

        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(fileUri, "rwt"))
        {
            File copiedFile = new File(tempCopiedFile);
            // length is 0 for a missing file, which leads to the false return below.
            int size = (int) copiedFile.length();
            byte[] bytes = new byte[size];

            if (size > 0) {
                FileInputStream inputMediaStream = new FileInputStream(tempCopiedFile);
                inputMediaStream.read(bytes);
                inputMediaStream.close();

                FileOutputStream mediaStorageWriter =  new  FileOutputStream(pfd.getFileDescriptor());
                mediaStorageWriter.write(bytes);

                pfd.close();
                mediaStorageWriter.close();

                return true;
            }
        }
        catch (IOException ex)
        {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Returns true when the file has no cover or the cover was removed. Returns false when the
     * private copy cannot be made or copied back, or anything throws, including a file with no tag
     * at all.
     */
    public boolean removeCoverArtFromTag(String fileName)
    {
        // Stays false when an exception is caught below.
        boolean retValue = false;
        File sourceFile;

        try
        {
            sourceFile = new File(fileName);

            // Unlike saveTag, there is no MediaStore path here on any Android version. Writability
            // alone decides between editing in place and editing a copy.
            boolean fileForSdcard = FileUtil.isFileWritable(sourceFile);

            String baseName = sourceFile.getName();
            String tempCopiedFile = context.getFilesDir().getAbsolutePath() + File.separator + baseName;

            // This first read of the original only checks whether there is anything to remove, so
            // a file without a cover returns before any copy is made.
            AudioFile audiofile = AudioFileIO.read(sourceFile);
            Tag tag = audiofile.getTag();

            if (tag.getFirstArtwork() == null)
            {
                return true;
            }

            boolean resultFileCopied = false;

            // If the copy returns false the method gives up. If the copy throws, sourceFile stays
            // the original, and the edit below goes to it directly.
            if (!fileForSdcard) {
                try {
                    resultFileCopied = FileUtil.copyToInternalStorage(fileName, tempCopiedFile);
                    if (!resultFileCopied) return false;
                    sourceFile = new File(tempCopiedFile);
                } catch (Exception ex) {
                    retValue = false;
                }
            }

            // Re-read because the earlier AudioFile is bound to the original path, while
            // sourceFile may now be the copy.
            audiofile = AudioFileIO.read(sourceFile);
            tag = audiofile.getTag();
            if (tag.getFirstArtwork() != null) {
                tag.deleteArtworkField();
                audiofile.commit();

                if (!fileForSdcard) {
                    if (resultFileCopied)
                    {
                        // The copy is deleted whether or not the copy-back succeeded. Only then
                        // does a failed copy-back return false.
                        boolean copiedBack = (new FileUtil(context)).copyToExternalStorage(fileName, tempCopiedFile, context);
                        File tempFile =  new File(tempCopiedFile);
                        tempFile.delete();
                        if (!copiedBack) return false;
                    }
                }
            }

            retValue = true;

        } catch (Exception ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
            Log.d("tagger", "Save error, tag can not be saved");
        }
        catch (OutOfMemoryError ex)
        {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        }

        return retValue;
    }

    /**
     * Checks only paths ending in mp3 or flac, in any case; any other format always gives false. A
     * missing tag or missing artwork throws NullPointerException, which is caught and also gives
     * false. Returns true only when the first artwork has binary data.
     */
    public static boolean isCoverExist(Mp3Info info)
    {
        try
        {
            AudioFile audiofile = AudioFileIO.read(new File(info.getPath()));

            String lowerPath = info.getPath().toLowerCase(Locale.ROOT);
            if (lowerPath.endsWith("mp3") || lowerPath.endsWith("flac")) {
                Tag tag = audiofile.getTag();

                Artwork artwork = tag.getFirstArtwork();
                if (artwork.getBinaryData() != null) return true;
            }
        } catch (CannotReadException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (TagException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (InvalidAudioFrameException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (IOException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (ReadOnlyFileException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (NullPointerException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (OutOfMemoryError ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (Exception ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        }

            return false;

    }


    /**
     * Decodes the first embedded artwork of an mp3 or flac path into a Bitmap. Returns null for
     * other suffixes, for an empty artwork list, or when any caught failure occurs.
     * BitmapFactory.decodeByteArray itself returns null for bytes it cannot decode.
     */
    public Bitmap getCoverFromTag(Mp3Info info)
    {
        MusicProvider.getInstance();

        try
        {
            AudioFile audiofile = AudioFileIO.read(new File(info.getPath()));

            String lowerPath = info.getPath().toLowerCase(Locale.ROOT);
            if (lowerPath.endsWith("mp3") || lowerPath.endsWith("flac")) {
                Tag tag = audiofile.getTag();
                List<Artwork> artworkList = tag.getArtworkList();

                // An empty artwork list is only logged, and the method falls through to return
                // null.
                if (artworkList.size() > 0) {

                    Artwork artwork = tag.getFirstArtwork();
                    byte[] artworkData = artwork.getBinaryData();


                    if (artworkData != null) {
                        Timber.d("ztagger: Bitmap FOUND from TAG [getCoverFromTag]");
                        return BitmapFactory.decodeByteArray(artworkData, 0, artworkData.length);
                    }
                } else
                {
                    Timber.d("ztagger: Bitmap NOT found from TAG [getCoverFromTag]");
                }

            }

        } catch (CannotReadException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (TagException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (InvalidAudioFrameException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (IOException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (ReadOnlyFileException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (NullPointerException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (OutOfMemoryError ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (Exception ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Static form of the same lookup, taking a path instead of an Mp3Info, so it needs no instance
     * or Context.
     */
    public static Bitmap getCoverFromTag(String fileName) {
        MusicProvider.getInstance();

        try {
            AudioFile audiofile = AudioFileIO.read(new File(fileName));

            String lowerPath = fileName.toLowerCase(Locale.ROOT);
            if (lowerPath.endsWith("mp3") || lowerPath.endsWith("flac")) {
                Tag tag = audiofile.getTag();
                List<Artwork> artworkList = tag.getArtworkList();

                if (artworkList.size() > 0) {

                    Artwork artwork = tag.getFirstArtwork();
                    byte[] artworkData = artwork.getBinaryData();


                    if (artworkData != null) {
                        Timber.d("ztagger: Bitmap FOUND from TAG [getCoverFromTag]");
                        return BitmapFactory.decodeByteArray(artworkData, 0, artworkData.length);
                    }
                } else {
                    Timber.d("ztagger: Bitmap NOT found from TAG [getCoverFromTag]");
                }

            }

        } catch (CannotReadException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (TagException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (InvalidAudioFrameException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (IOException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (ReadOnlyFileException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (NullPointerException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (OutOfMemoryError ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (Exception ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Starts from the media info's artist, title, album, year and genre, with the other fields
     * empty. Each value read from the tag overwrites its default, so a failure partway leaves a
     * mix. For example, an unreadable file returns the Mp3Info values, empty track and lyrics, and
     * a null cover. A file without a tag still fills tagInfo's header details before getClass
     * throws.
     */
    public Mp3InfoAdvanced getTagInfo(Mp3Info mp3Info, boolean withCover)
    {
        String artist = "";
        String title = "";
        String album = "";
        String track = "";
        String year = "";
        String genre = "";
        String discnumber = "";
        String lyrics = "";
        String syncedlyrics = "";
        String composer = "";
        String albumArtist = "";
        String comment = "";
        String albumId = "";
        String songId = "";

        Bitmap cover = null;

        try {

            albumId = mp3Info.getAlbumdId();
            songId = mp3Info.getSongId();
            artist = mp3Info.getArtist();
            title = mp3Info.getTitle();
            album = mp3Info.getAlbum();
            year = mp3Info.getYear();
            genre = mp3Info.getGenre();

            File file = new File(mp3Info.getPath());

            //header
            AudioFile audiofile = AudioFileIO.read(file);

            AudioHeader audiofileHeader = audiofile.getAudioHeader();

            // Header details go into the static tagInfo as a side effect, and callers read them
            // there. Image size and dimensions stay 0 unless a cover is decoded.
            tagInfo = new TagInfo();
            // These header values are stored as the strings jaudiotagger's AudioHeader returns.
            tagInfo.setBitrate(audiofileHeader.getBitRate());
            tagInfo.setSampleRate(audiofileHeader.getSampleRate());
            tagInfo.setChannels(audiofileHeader.getChannels());
            tagInfo.setAudioFormat(audiofileHeader.getFormat());

            if (!audiofileHeader.isLossless())
            {
                tagInfo.setLosslessAudio("No");
            }
            else
            {
                tagInfo.setLosslessAudio("Yes");
            }

            Tag tag =  audiofile.getTag();

            tagInfo.setTagVersion(tag.getClass().getSimpleName());

            artist = tag.getFirst(FieldKey.ARTIST);
            title = tag.getFirst(FieldKey.TITLE);
            album = tag.getFirst(FieldKey.ALBUM);
            year = tag.getFirst(FieldKey.YEAR);

            // Keeps only the year part of a longer date, so "2001-05-12" becomes "2001".
            if(year.length() > 4)
                year = year.substring(0, 4);

            track = tag.getFirst(FieldKey.TRACK);
            genre = tag.getFirst(FieldKey.GENRE);
            discnumber = tag.getFirst(FieldKey.DISC_NO);

            lyrics = tag.getFirst(FieldKey.LYRICS);

            albumArtist = tag.getFirst(FieldKey.ALBUM_ARTIST);
            composer = tag.getFirst(FieldKey.COMPOSER);
            comment = tag.getFirst(FieldKey.COMMENT);

            // Keeps the disc number to five characters, so a disc and total such as "1/2" or
            // "10/12" stay as they are.
            if (discnumber.length() > 5)
                discnumber = discnumber.substring(0, 5);

            //reading sync lyrics from tags
            if (tag instanceof FlacTag) {
                // FLAC keeps synced lyrics in the lyrics field itself
                // A FLAC lyrics value starting with "[00" is taken as LRC text, and plain lyrics
                // are derived from it; otherwise it holds plain lyrics only.
                if (lyrics.startsWith("[00")) {
                    syncedlyrics = lyrics;
                    lyrics = LrcConverter.getPlainLyricFromLrc(syncedlyrics);
                }
            } else if (tag instanceof AbstractID3v2Tag) {
                // For ID3v2 the synced lyrics frame is read and turned into LRC text, while the
                // plain lyrics keep the LYRICS field value.
                syncedlyrics = SyncLyricsParserAndWriter.convertToLrcFormat(SyncLyricsParserAndWriter.readSyltFrame(tag));
            }

            // The cover is decoded only on request. The image size is the embedded byte count, so
            // an 85000-byte JPEG records 85000. If decoding yields null, getWidth throws and is
            // caught, leaving cover null but the image size already set.
            if (withCover && !tag.getArtworkList().isEmpty()) {

                byte[] artworkData = tag.getFirstArtwork().getBinaryData();

                if (artworkData != null) {
                    cover = BitmapFactory.decodeByteArray(artworkData, 0, artworkData.length);

                    Timber.d("ztagger4: TagUtil - Bitmap from ID3 tag [getTagInfo - getFirstArtwork]");
                    tagInfo.setImageSize(artworkData.length);
                    tagInfo.setImageWidth(cover.getWidth());
                    tagInfo.setImageHeight(cover.getHeight());
                }
            }
        } catch (CannotReadException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (TagException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (InvalidAudioFrameException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (IOException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (ReadOnlyFileException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (NullPointerException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (OutOfMemoryError ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (Exception ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        }

        // A result is always built, even after a caught failure, from whatever the local variables
        // hold by then.
        return new Mp3InfoAdvanced(mp3Info.getId(), mp3Info.getPath(), artist, title, album,
                genre, year, track, comment, albumArtist, composer, discnumber, lyrics, syncedlyrics,
                "", "", "", songId, albumId, cover);
    }


    /**
     * Calls delete for ID3v2.4, 2.3 and 2.2 in turn on the same open file, working on a private
     * copy when the original is not writable. Nothing is returned. Failures are only logged, and
     * the copy-back result is not checked.
     */
    public void deleteAllTags(String file) {

        File targetFile = new File(file);
        RandomAccessFile mp3File = null;
        FileUtil fileUtil = null;

        boolean resultFileCopied = false;

        try {
            boolean fileForSdcard = FileUtil.isFileWritable(targetFile);

            String baseName = targetFile.getName();
            String tempCopiedFile = context.getFilesDir().getAbsolutePath() + File.separator + baseName;

            if (!fileForSdcard) {
                try {
                    resultFileCopied = FileUtil.copyToInternalStorage(file, tempCopiedFile);
                    // A copy that returns false ends the method silently. A copy that throws is
                    // ignored, and the original is edited directly.
                    if (!resultFileCopied) return;
                    targetFile = new File(tempCopiedFile);
                } catch (Exception ex) {
                }
            }

            // Opened read-write because each delete rewrites the file. The finally block closes it
            // on every path.
            mp3File = new RandomAccessFile(targetFile, "rw");

            ID3v24Tag tag24 = new ID3v24Tag();
            tag24.delete(mp3File);

            ID3v23Tag tag23 = new ID3v23Tag();
            tag23.delete(mp3File);

            ID3v22Tag tag22 = new ID3v22Tag();
            tag22.delete(mp3File);

            if (!fileForSdcard) {
                if (resultFileCopied)
                {
                    fileUtil = new FileUtil(context);
                    fileUtil.copyToExternalStorage(file, tempCopiedFile, context);

                    File tempFile =  new File(tempCopiedFile);
                    // The copy is deleted right after the copy-back, whatever its outcome.
                    tempFile.delete();
                }
            }
        }
        catch(IOException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        }
        catch (NullPointerException ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } catch (Exception ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        } finally {
            // The close runs after any copy-back above, and a failure to close is ignored.
            if (mp3File != null) try { mp3File.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Builds a new FlacTag that holds only the given Vorbis comment fields, pairing fieldNames[i]
     * with values[i]. For example, ["ARTIST","TITLE"] and ["A","B"] give ARTIST=A and TITLE=B.
     * values must be at least as long as fieldNames, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    private FlacTag setupTag(String[] fieldNames, String[] values) throws FieldDataInvalidException
    {
        FlacTag tag = new FlacTag();

        // Removes any fields the new tag starts with, so only the pairs below remain.
        Iterator<TagField> iterator = tag.getFields();
        while (iterator.hasNext())
        {
            TagField tagField = iterator.next();
            tag.deleteField(tagField.getId());
        }

        for (int i = 0; i < fieldNames.length; i++)
        {
            TagField currentField = new VorbisCommentTagField(fieldNames[i], values[i]);
            tag.addField(currentField);
        }

        return tag;
    }


    /**
     * The setters are private, but the enclosing TagUtil can still call them, so only TagUtil
     * fills these values. Other code reads them through the getters.
     */
    public static class TagInfo
    {
        /**
         * These stay 0 unless getTagInfo decodes a cover.
         */
        private int imageSize = 0;
        private int imageWidth = 0;
        private int imageHeight = 0;

        /**
         * Holds the simple class name of the tag read, such as "ID3v24Tag" or "FlacTag".
         */
        private String tagVersion = "";
        private String bitrate = "";
        private String samplerate = "";
        private String channels = "";
        /**
         * Set to "Yes" or "No" from the header's lossless flag.
         */
        private String losslessaudio = "";
        private String format = "";

        private void setImageSize(int value) { this.imageSize = value; }
        public int getImageSize() { return this.imageSize; }

        private void setImageWidth(int value) { this.imageWidth = value; }
        public int getImageWidth() { return this.imageWidth; }

        private void setImageHeight(int value) { this.imageHeight = value; }
        public int getImageHeight() { return this.imageHeight; }

        private void setTagVersion(String value) { this.tagVersion = value; }
        public String getTagVersion() { return this.tagVersion; }

        private void setBitrate(String value) { this.bitrate = value; }
        public String getBitrate() { return this.bitrate; }

        private void setSampleRate(String value) { this.samplerate = value; }
        public String getSampleRate() { return this.samplerate; }

        private void setChannels(String value) { this.channels = value; }
        public String getChannels() { return this.channels; }

        private void setLosslessAudio(String value) { this.losslessaudio = value; }
        public String getLosslessAudio() { return this.losslessaudio; }

        private void setAudioFormat(String value) { this.format = value; }
        public String getAudioFormat() { return this.format; }

    }

    /**
     * Returns the file's audio header, or null when reading throws. The exception is wrapped and
     * caught straight away, so only a stack trace is printed and nothing reaches the caller.
     */
    public AudioHeader getAudioHeader(String audioFilePath) {
        AudioHeader audioHeader = null;
        try {
            File audioFile = new File(audioFilePath);
            audioHeader =  AudioFileIO.read(audioFile).getAudioHeader();

        } catch (Exception e) {
            try {
                throw new RuntimeException(e);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return audioHeader;
    }
}
