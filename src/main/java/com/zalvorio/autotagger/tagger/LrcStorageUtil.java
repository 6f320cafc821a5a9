/*
 * Writes LRC text to shared storage in three ways and locates nested Storage Access Framework
 * folders. The MediaStore methods insert a pending item under Download/Music on API 29 and later;
 * on older versions they write a file into the public Music directory and request a media scan.
 * The SAF methods turn a URI into a DocumentFile directory, create the file there and stream the
 * UTF-8 bytes into it. findOrCreateDirectoryPath walks a slash-separated path under a tree URI,
 * and the export calls it before saveLrcInSafDirectory. The save methods report the outcome as a
 * boolean and log the reason for each false result.
 */
package com.zalvorio.autotagger.tagger;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

public class LrcStorageUtil {
    /**
     * Writes into the Music directory of primary external storage, not next to the audio file. API
     * 29+ uses a pending MediaStore item under Download/Music, since the media store takes no
     * non-media file under Music, and older versions write a file directly and then request a
     * media scan.
     */
    public static boolean saveLrcToMp3Location_Legacy(Context context, long trackId, String content, String simpleFileName) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        // The name and MIME type are only sent on the API 29+ branch; the older branch uses
        // simpleFileName directly as the file name.
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, simpleFileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/x-lrc");
        // Resolves to "Download/Music/" using the standard directory constants.
        String musicSubfolder = Environment.DIRECTORY_DOWNLOADS + "/" + Environment.DIRECTORY_MUSIC + "/";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, musicSubfolder);
            // Setting IS_PENDING to 1 keeps the new item hidden from other apps until it is
            // cleared to 0 after the bytes are written.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // Targets the Files collection of the primary volume, which is not limited to one
            // media type.
            Uri collection = MediaStore.Files.getContentUri("external_primary"); // Or "external"

            Uri lrcUri = null;
            try {
                lrcUri = resolver.insert(collection, contentValues);
                if (lrcUri != null) {
                    // The try-with-resources closes the stream before IS_PENDING is cleared, so
                    // the content is complete when the item becomes visible.
                    try (OutputStream os = resolver.openOutputStream(lrcUri)) {
                        if (os != null) {
                            os.write(content.getBytes(StandardCharsets.UTF_8));
                        } else {
                            Timber.e("Failed to open output stream for LRC (Music Folder): %s", lrcUri);
                            // Deleting the row here removes the empty pending entry that insert
                            // created.
                            resolver.delete(lrcUri, null, null); return false;
                        }
                    }
                    // Clearing the values makes the update change only IS_PENDING, without
                    // resending the name, type or path.
                    contentValues.clear();
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    // update returns the number of rows changed, so 0 means the item was not
                    // published. In that case the row is left as it is and false is returned.
                    if (resolver.update(lrcUri, contentValues, null, null) > 0) {
                        Timber.i("LRC saved via MediaStore to Music folder: %s", lrcUri.toString());
                        return true;
                    } else {
                        Timber.w("Failed to finalize LRC (Music Folder): %s", lrcUri.toString());
                        return false;
                    }
                } else {
                    Timber.e("MediaStore insert returned null URI for LRC (Music Folder).");
                    return false;
                }
            } catch (Exception e) {
                Timber.e(e, "Failed to save LRC via MediaStore (Music Folder).");
                // An exception from insert, writing or update removes the inserted row if there is
                // one; a failure of that delete is only logged.
                if (lrcUri != null) try { resolver.delete(lrcUri, null, null); } catch (Exception ex) {Timber.e(ex, "Error cleaning up failed LRC URI: %s", lrcUri); }
                return false;
            }
        } else { // Legacy (below API 29)
            // Before API 29 the file goes straight into the public Music directory, and
            // FileOutputStream replaces any file of the same name.
            File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            File lrcFileToSave = new File(musicDir, simpleFileName);

            // The permission is checked before the file is opened, so a missing grant returns
            // false without touching storage.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Timber.e("WRITE_EXTERNAL_STORAGE permission not granted for saving to Music folder on legacy Android.");
                return false;
            }
            try (FileOutputStream fos = new FileOutputStream(lrcFileToSave)) {
                fos.write(content.getBytes(StandardCharsets.UTF_8));
                Timber.i("LRC saved (legacy) to Music folder: %s", lrcFileToSave.getAbsolutePath());
                // Asks the media scanner to index the new file with the LRC MIME type. No
                // completion callback is given, so true is returned without waiting for the scan.
                MediaScannerConnection.scanFile(context, new String[]{lrcFileToSave.getAbsolutePath()}, new String[]{"application/x-lrc"}, null);
                return true;
            } catch (IOException e) {
                Timber.e(e, "Error saving LRC (legacy) to Music folder: %s", lrcFileToSave.getAbsolutePath());
                return false;
            }
        }
    }
    /**
     * On API 29+ this inserts into the Downloads collection with RELATIVE_PATH "Download/Music/"
     * (that collection takes only paths under Download). Older versions write to the public Music
     * directory, which needs WRITE_EXTERNAL_STORAGE.
     */
    public static boolean saveLrcToMusicFolder_MediaStore(Context context, String lrcContent, String lrcDisplayName) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, lrcDisplayName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/x-lrc");

        String musicSubfolder = Environment.DIRECTORY_DOWNLOADS + "/" + Environment.DIRECTORY_MUSIC + "/";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Scoped Storage (API 29+)
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, musicSubfolder);
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // Unlike the method above, this inserts into the Downloads collection, which is why
            // RELATIVE_PATH starts with Download.
            Uri collection = MediaStore.Downloads.getContentUri("external_primary");
            Uri lrcUri = null;
            // Define MIME type for LRC or use a generic one
            // "application/x-subrip" or "application/lrc" could be options, but text/plain is safe.
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");

            try {
                // From here the insert, write, publish and cleanup steps follow the same order as
                // in saveLrcToMp3Location_Legacy.
                lrcUri = resolver.insert(collection, contentValues);

                if (lrcUri != null) {
                    try (OutputStream os = resolver.openOutputStream(lrcUri)) {
                        if (os != null) {
                            os.write(lrcContent.getBytes(StandardCharsets.UTF_8));
                        } else {
                            Timber.e("Failed to open output stream for LRC (Music Folder): %s", lrcUri);
                            resolver.delete(lrcUri, null, null);
                            return false;
                        }
                    }

                    contentValues.clear();
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    if (resolver.update(lrcUri, contentValues, null, null) > 0) {
                        Timber.i("LRC saved via MediaStore to Music folder structure: %s", lrcUri.toString());
                        return true;
                    } else {
                        Timber.w("Failed to finalize LRC (Music Folder): %s", lrcUri.toString());
                        return false;
                    }
                } else {
                    Timber.e("MediaStore insert returned null URI for LRC (Music Folder).");
                    return false;
                }
            } catch (Exception e) {
                // The collection URI is logged with the error to show which volume was targeted.
                Timber.e(e, "Failed to save LRC via MediaStore (Music Folder). Original Collection URI Attempted: %s", collection);
                if (lrcUri != null) {
                    try { resolver.delete(lrcUri, null, null); } catch (Exception ex) {Timber.e(ex, "Error cleaning up failed LRC URI: %s", lrcUri);}
                }
                return false;
            }
        } else { // Legacy (pre-Android 10) - Direct File System Access
            // This requires WRITE_EXTERNAL_STORAGE permission.
            File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            File lrcFileToSave = new File(musicDir, lrcDisplayName); // Assuming lrcDisplayName is simple filename

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Timber.e("WRITE_EXTERNAL_STORAGE permission not granted for saving to Music folder on legacy Android.");
                return false;
            }

            // An existing file of the same name is replaced, and the scan request that follows
            // registers the new content.
            try (FileOutputStream fos = new FileOutputStream(lrcFileToSave)) {
                fos.write(lrcContent.getBytes(StandardCharsets.UTF_8));
                Timber.i("LRC saved (legacy) to Music folder: %s", lrcFileToSave.getAbsolutePath());

                MediaScannerConnection.scanFile(context, new String[]{lrcFileToSave.getAbsolutePath()}, new String[]{"application/x-lrc"}, null);
                return true;
            } catch (IOException e) {
                Timber.e(e, "Error saving LRC (legacy) to Music folder: %s", lrcFileToSave.getAbsolutePath());
                return false;
            }
        }
    }
    /**
     * Creates the file inside the directory given by a tree URI; the content comes before the name
     * in the parameter list. Unlike saveLrcToSafDirectory, it does no lookup of an existing file
     * before calling createFile.
     */
    public static boolean saveLrcToSafDirectory_old(Context context, Uri safDirectoryUri, String lrcContent, String lrcDisplayName) {
        try {
            // A null, non-directory or read-only result returns false before anything is created.
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, safDirectoryUri);
            if (pickedDir != null && pickedDir.isDirectory() && pickedDir.canWrite()) {
                // Determine MIME type if you're not just using "text/plain"
                String mimeType = "application/x-lrc"; // Or "text/plain"

                DocumentFile lrcFile = pickedDir.createFile(mimeType, lrcDisplayName);
                if (lrcFile != null && lrcFile.canWrite()) {
                    try (OutputStream os = context.getContentResolver().openOutputStream(lrcFile.getUri())) {
                        if (os != null) {
                            os.write(lrcContent.getBytes(StandardCharsets.UTF_8));
                            Timber.i("LRC saved via SAF to: %s in directory %s", lrcDisplayName, safDirectoryUri);
                            return true;
                        } else {
                            Timber.e("Failed to open output stream for SAF URI: %s", lrcFile.getUri());
                            if (lrcFile.exists()) lrcFile.delete(); // Clean up
                            return false;
                        }
                    }
                } else {
                    Timber.e("Could not create LRC file via SAF (or it's not writable): %s in %s", lrcDisplayName, safDirectoryUri);
                    if (lrcFile != null && lrcFile.exists() && !lrcFile.canWrite()) {
                        lrcFile.delete(); // Clean up if created but not writable
                    }
                    return false;
                }
            } else {
                Timber.e("Invalid or non-writable SAF directory URI: %s", safDirectoryUri);
                return false;
            }
        } catch (Exception e) { // Catch broader exceptions
            Timber.e(e, "Error saving LRC via SAF to directory: %s", safDirectoryUri);
            return false;
        }
    }
    /**
     * Takes the name before the content, the reverse of saveLrcToSafDirectory_old, and is the
     * method the music-folder export calls. An existing file with the same name is deleted first
     * so that the new content replaces it.
     */
    public static boolean saveLrcToSafDirectory(Context context, Uri safDirectoryUri, String lrcDisplayName, String lrcContent) {
        // A null or empty name fails before any storage access.
        if (lrcDisplayName == null || lrcDisplayName.isEmpty()) {
            Timber.e("Provided lrcDisplayName is null or empty.");
            return false;
        }
        // getName keeps only the last path segment, so "Artist/Song.lrc" becomes "Song.lrc" and no
        // subfolder is created.
        String filename = new File(lrcDisplayName).getName();
        try {
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, safDirectoryUri);
            if (pickedDir != null && pickedDir.isDirectory() && pickedDir.canWrite()) {
                // findFile compares display names in the chosen directory. A failed delete is
                // logged, and the method still goes on to create the file.
                DocumentFile existingFile = pickedDir.findFile(filename);
                if (existingFile != null && existingFile.exists()) {
                    Timber.i("LRC file already exists, deleting to overwrite: %s", filename);
                    if (!existingFile.delete()) {
                        Timber.w("Could not delete existing LRC file for overwrite: %s", filename);
                    }
                }

                String mimeType = "application/x-lrc";
                DocumentFile lrcFile = pickedDir.createFile(mimeType, filename);

                // canWrite is checked on the new document before a stream is opened on it.
                if (lrcFile != null && lrcFile.canWrite()) {
                    try (OutputStream os = context.getContentResolver().openOutputStream(lrcFile.getUri())) {
                        if (os != null) {
                            os.write(lrcContent.getBytes(StandardCharsets.UTF_8));
                            Timber.i("LRC saved via SAF to: %s in directory %s", filename, safDirectoryUri);
                            return true;
                        } else {
                            Timber.e("Failed to open output stream for SAF URI: %s", lrcFile.getUri());
                            // The document that was created but never written is removed, so no
                            // empty file remains.
                            if (lrcFile.exists()) {
                                lrcFile.delete();
                            }
                            return false;
                        }
                    }
                } else {
                    Timber.e("Could not create LRC file via SAF (or it's not writable): %s in %s. Attempted filename: %s", lrcDisplayName, safDirectoryUri, filename);
                    return false;
                }
            } else {
                Timber.e("Invalid or non-writable SAF directory URI: %s", safDirectoryUri);
                return false;
            }
        } catch (Exception e) {
            Timber.e(e, "Error saving LRC via SAF to directory: %s. Attempted filename: %s", safDirectoryUri, filename);
            return false;
        }
    }
    /**
     * Finds or creates a series of nested directories within a root DocumentFile.
     *
     * @param context         The application context.
     * @param rootUri         The URI of the root directory (must be a tree URI).
     * @param relativePath    The relative path to find or create (e.g., "Artist/Album").
     * @param createMissing   Whether to create directories if they don't exist.
     * @return The DocumentFile for the final directory in the path, or null if path invalid or creation fails.
     */
    @Nullable
    public static DocumentFile findOrCreateDirectoryPath(
            Context context,
            Uri rootUri,

            String relativePath,
            boolean createMissing) {

        // The root must resolve to a directory; otherwise null is returned before any path segment
        // is examined.
        DocumentFile currentDir = DocumentFile.fromTreeUri(context, rootUri);
        if (currentDir == null || !currentDir.isDirectory()) {
            Timber.e("Root SAF directory is invalid or not a directory: %s", rootUri);
            return null;
        }

        // null, "" and "." all resolve to the root itself, which the same-folder export relies on
        // for tracks stored directly in the root.
        if (relativePath == null || relativePath.isEmpty() || relativePath.equals(".")) {
            return currentDir; // The root directory itself
        }

        // Backslashes become slashes, so "Artist\Album" and "Artist/Album" walk the same folders.
        // "Artist" is found or created under the root, then "Album" inside it, and the Album
        // directory is returned.
        String[] parts = relativePath.replace("\\", "/").split("/"); // Normalize separators

        for (String part : parts) {
            // Repeated, leading or trailing slashes produce empty segments, so "/Artist//Album/"
            // walks the same two folders.
            if (part.isEmpty()) continue; // Skip empty parts from leading/trailing slashes

            DocumentFile nextDir = currentDir.findFile(part);
            if (nextDir == null) { // Not found
                if (createMissing) {
                    // Writability is only checked when a folder must be created; existing folders
                    // are entered even if they are read-only.
                    if (!currentDir.canWrite()) {
                        Timber.e("Cannot create subdirectory, parent directory not writable: %s", currentDir.getUri());
                        return null;
                    }
                    // createDirectory returns null on failure, which ends the walk with null;
                    // folders already created for earlier segments stay in place.
                    nextDir = currentDir.createDirectory(part);
                    if (nextDir == null) {
                        Timber.e("Failed to create SAF directory segment: %s in %s", part, currentDir.getUri());
                        return null;
                    }
                    Timber.i("Created SAF directory: %s", nextDir.getUri());
                } else {
                    Timber.w("SAF directory segment not found: %s in %s", part, currentDir.getUri());
                    return null;
                }
            } else if (!nextDir.isDirectory()) {
                Timber.e("A file exists where a directory was expected: %s in %s", part, currentDir.getUri());
                return null;
            }
            // currentDir moves down one level per non-empty segment, so after the loop it is the
            // deepest folder named in the path.
            currentDir = nextDir;
        }
        return currentDir;
    }

    /**
     * Saves LRC content into a specific target SAF directory URI.
     *
     * @param context          The application context.
     * @param targetParentDirectoryUri The URI of the directory where the LRC file should be saved.
     * @param lrcSimpleFileName The simple file name for the LRC file (e.g., "MySong.lrc").
     * @param lrcContent Lyrics content.
     * @return true if successful, false otherwise.
     */
    public static boolean saveLrcInSafDirectory(Context context, Uri targetParentDirectoryUri, String lrcSimpleFileName, String lrcContent) {
        // In the same-folder export, the directory URI comes from findOrCreateDirectoryPath. Both
        // null checks return false before any storage access.
        if (targetParentDirectoryUri == null) {
            Timber.e("Target parent directory URI is null.");
            return false;
        }
        if (lrcSimpleFileName == null || lrcSimpleFileName.isEmpty()) {
            Timber.e("LRC simple filename is null or empty.");
            return false;
        }

        try {
            // The directory URI is turned back into a DocumentFile with fromTreeUri, and it must
            // be an existing, writable directory.
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, targetParentDirectoryUri);
            if (pickedDir == null || !pickedDir.isDirectory() || !pickedDir.canWrite()) {
                Timber.e("Invalid or non-writable SAF target directory from URI: %s", targetParentDirectoryUri);
                return false;
            }

            String mimeType = "application/x-lrc";
            // Optional: If you want to ensure .lrc extension, you could enforce it here,
            // but createFile usually respects the lrcSimpleFileName.

            DocumentFile lrcFile = pickedDir.createFile(mimeType, lrcSimpleFileName);
            // Content is written only into a newly created document that reports canWrite.
            if (lrcFile != null && lrcFile.canWrite()) {
                try (OutputStream os = context.getContentResolver().openOutputStream(lrcFile.getUri())) {
                    if (os != null) {
                        os.write(lrcContent.getBytes(StandardCharsets.UTF_8));
                        Timber.i("LRC saved: %s in SAF directory %s", lrcSimpleFileName, targetParentDirectoryUri);
                        return true;
                    } else {
                        Timber.e("Failed to open output stream for SAF URI: %s", lrcFile.getUri());
                        if (lrcFile.exists()) lrcFile.delete(); // Clean up if stream failed
                        return false;
                    }
                }
            } else {
                Timber.e("Could not create LRC file via SAF (or not writable): '%s' in %s.", lrcSimpleFileName, targetParentDirectoryUri);
                if (lrcFile != null && lrcFile.exists() && !lrcFile.canWrite()) lrcFile.delete(); // Clean up if created but unwritable
                return false;
            }
        } catch (Exception e) {
            // An exception from the provider is logged with the file name and directory and
            // reported as false.
            Timber.e(e, "Error saving LRC '%s' to SAF directory %s", lrcSimpleFileName, targetParentDirectoryUri);
            return false;
        }
    }
}
