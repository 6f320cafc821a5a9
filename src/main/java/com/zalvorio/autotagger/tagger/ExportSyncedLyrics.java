/*
 * Exports the synced lyrics held in the selected tracks' tags as .lrc files.
 * onBatchExportLrcsClicked asks the user where to save, then startBatchExport processes the tracks
 * on one background thread. For each track, getLyricsForTrack reads and parses the tag, the parsed
 * lines are turned back into LRC text, and LrcStorageUtil writes the file through the Storage
 * Access Framework. In the music-folder mode every file goes into the directory URI passed by the
 * caller. In the same-folder mode the track's folder is rebuilt under a root tree URI read from
 * the "lyrics_exporter_prefs" preferences, and a toast with success and failure counts is posted
 * to the main thread when the loop ends.
 */
package com.zalvorio.autotagger.tagger;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.model.Mp3InfoAdvanced;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class ExportSyncedLyrics{
    /**
     * Used for the dialog, the preferences and tag reading; the storage calls and the final toast
     * use its application context instead.
     */
    Context context;
    /**
     * These values equal the item positions in the dialog's exportOptions array, so the clicked
     * index can be compared with them directly.
     */
    private static final int EXPORT_LOCATION_SAME_FOLDER = 0;
    private static final int EXPORT_LOCATION_MUSIC_FOLDER = 1;

    public ExportSyncedLyrics(Context context){
        this.context = context;
    }
    /**
     * Returns null when no root tree URI has been stored under "lyrics_export_dir_uri"; a stored
     * string is parsed without checking that the tree is still accessible.
     */
    private Uri getSavedRootMusicDirectoryUri() {
        SharedPreferences prefs = context.getSharedPreferences("lyrics_exporter_prefs", Context.MODE_PRIVATE);
        String uriString = prefs.getString("lyrics_export_dir_uri", null);
        if (uriString != null) {
            return Uri.parse(uriString);
        }
        return null;
    }
    /**
     * The dialog is built on the given context, so that context must be able to show a window.
     * targetDirUriForMusicFolder is only read in the music-folder mode and may be null otherwise.
     */
    public void onBatchExportLrcsClicked(List<Mp3Info> tracksToExport, Uri targetDirUriForMusicFolder) {
        // A null or empty list ends here with a toast, before any dialog is shown.
        if (tracksToExport == null || tracksToExport.isEmpty()) {
            Toast.makeText(context, "No tracks selected.", Toast.LENGTH_SHORT).show();
            return;
        }
        final CharSequence[] exportOptions = {"Save next to each audio file", "Save all to Music folder"};
        new AlertDialog.Builder(context)
                .setTitle("Choose LRC Export Location")
                .setItems(exportOptions, (dialog, which) -> {
                    // Choosing an item closes the list dialog and starts the export with that
                    // mode; Cancel starts nothing.
                    switch (which) {
                        case EXPORT_LOCATION_SAME_FOLDER:
                            startBatchExport(tracksToExport, EXPORT_LOCATION_SAME_FOLDER, targetDirUriForMusicFolder);
                            break;
                        case EXPORT_LOCATION_MUSIC_FOLDER:
                            startBatchExport(tracksToExport, EXPORT_LOCATION_MUSIC_FOLDER, targetDirUriForMusicFolder);
                            break;
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
    /**
     * Each call makes its own single-thread executor, so two exports started close together run at
     * the same time. The root URI is read once here, before the task starts, and that one value is
     * used for every track.
     */
    private void startBatchExport(List<Mp3Info> tracks, int exportMode, @Nullable Uri targetDirUri) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Toasts must be shown from a thread with a looper, so the summary is posted through a
        // handler on the main looper rather than shown from the worker.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        Uri rootMusicDirectoryUri = getSavedRootMusicDirectoryUri();

        executor.execute(() -> {
            // Each track that is processed raises exactly one of the two counters, so their sum
            // equals the number of tracks when the loop completes.
            int successCount = 0;
            int failureCount = 0;
            for (Mp3Info track : tracks) {
                // Tag reading runs on the worker thread; a null result and an empty list are both
                // counted as failures.
                List<SyncLyricsParserAndWriter.LyricsLine> lyricsLines = getLyricsForTrack(track);
                if (lyricsLines == null || lyricsLines.isEmpty()) {
                    Timber.i("No lyrics for track: %s. Skipping.", track.getTitleSafe());
                    failureCount++;
                    continue;
                }
                String lrcContent = SyncLyricsParserAndWriter.convertToLrcFormat(lyricsLines);
                if (lrcContent.isEmpty()) {
                    Timber.w("Empty LRC content for track: %s.", track.getTitleSafe());
                    failureCount++;
                    continue;
                }

                // This check runs before the mode is examined, so a track without a path fails in
                // the music-folder mode as well.
                String sourceAudioFilePath = track.getPath();
                if (sourceAudioFilePath == null || sourceAudioFilePath.isEmpty()) {
                    Timber.w("Track path is null or empty for: %s. Skipping same-folder save.", track.getTitleSafe());
                    failureCount++;
                    continue;
                }
                File sourceAudioFile = new File(sourceAudioFilePath);
                // The file name is whatever getFileNameWithoutExt returns, followed by ".lrc", and
                // the same name is used in both modes.
                String lrcSimpleFileName = track.getFileNameWithoutExt() + ".lrc";

                boolean success = false;
                // In this mode all files land in one directory. saveLrcToSafDirectory deletes a
                // file of the same name before creating its own, so when two tracks share a file
                // name, the later track's lyrics are the ones kept if that delete succeeds.
                if (exportMode == EXPORT_LOCATION_MUSIC_FOLDER) {
                    if (targetDirUri != null) {
                        // Path for "Music Folder"
                        success = LrcStorageUtil.saveLrcToSafDirectory(context.getApplicationContext(), targetDirUri, lrcSimpleFileName, lrcContent);  // Pass context
                    }else{
                        // success stays false here, so the track is logged and counted as a
                        // failure after the mode branches.
                        Timber.w("Target directory for 'Music Folder' export not provided or Android version too old.");
                    }

                } else if (exportMode == EXPORT_LOCATION_SAME_FOLDER) {
                    // --- Path for "Save next to each audio file" ---
                    if (rootMusicDirectoryUri == null) {
                        // Skips the track without the generic failure log at the end of the loop,
                        // but the failure is still counted.
                        Timber.e("Root music collection URI not set. Cannot save to song's original folder. Please ask user to select it in settings.");
                        failureCount++;
                        continue;
                    }

                    // getParent returns null when the path has no directory part, such as a bare
                    // file name.
                    String songParentDirAbsolutePath = sourceAudioFile.getParent();
                    if (songParentDirAbsolutePath == null) {
                        Timber.w("Could not get parent directory for song: %s", sourceAudioFilePath);
                        failureCount++;
                        continue;
                    }

                    // Stays empty unless the root is a tree on primary external storage; an empty
                    // value fails the track a few lines below.
                    String rootMusicPathForDerivation = "";
                    // Deriving an absolute root path from a SAF URI only works for primary external storage.
                    if (rootMusicDirectoryUri.getAuthority().equals("com.android.externalstorage.documents")) {
                        // For a tree id "primary:Music", the part after the prefix, "Music", is
                        // resolved against the external storage directory to give a path such as
                        // "/storage/emulated/0/Music".
                        String docId = DocumentsContract.getTreeDocumentId(rootMusicDirectoryUri);
                        if (docId != null && docId.startsWith("primary:")) {
                            rootMusicPathForDerivation = new File(Environment.getExternalStorageDirectory(), docId.substring("primary:".length())).getAbsolutePath();
                        } else {
                            Timber.w("Cannot reliably determine file system path for root SAF URI: %s. Path matching for 'same folder' might fail.", rootMusicDirectoryUri);
                        }
                    }

                    if (rootMusicPathForDerivation.isEmpty()) {
                        Timber.e("Could not determine a comparable root path string for SAF URI. Skipping 'same folder' save for %s", track.getTitleSafe());
                        failureCount++;
                        continue;
                    }

                    // The root prefix is removed by character count. For example, root
                    // "/storage/emulated/0/Music" and parent
                    // "/storage/emulated/0/Music/Artist/Album" give "/Artist/Album", and then
                    // "Artist/Album" once the slash is removed. When the parent is not a folder
                    // under the root, the path stays empty and the file goes to the root itself.
                    String relativeSongPathFromRoot = "";
                    // Appending the separator keeps a sibling folder from matching. With root
                    // ".../Music", a parent ".../Music2/Album" does not start with ".../Music/",
                    // so it falls back to the root. A parent equal to the root also fails this
                    // test, which leaves the relative path empty.
                    if (songParentDirAbsolutePath.startsWith(rootMusicPathForDerivation + File.separator)) {
                        relativeSongPathFromRoot = songParentDirAbsolutePath.substring(rootMusicPathForDerivation.length());
                    }
                    // Remove leading slash if present (e.g., if songParentDirAbsolutePath was exactly rootMusicPathForDerivation + "/Artist")
                    if (relativeSongPathFromRoot.startsWith(File.separator)) {
                        relativeSongPathFromRoot = relativeSongPathFromRoot.substring(1);
                    }
                    // If song is directly in root, relativeSongPathFromRoot will be empty, findOrCreateDirectoryPath handles this.

                    DocumentFile targetSongDirDoc = LrcStorageUtil.findOrCreateDirectoryPath(
                            context.getApplicationContext(),
                            rootMusicDirectoryUri,
                            relativeSongPathFromRoot,
                            true // Create directory if it doesn't exist
                    );

                    // findOrCreateDirectoryPath returns null on any failed lookup or creation; a
                    // null or read-only result leaves success false.
                    if (targetSongDirDoc != null && targetSongDirDoc.canWrite()) {
                        success = LrcStorageUtil.saveLrcInSafDirectory(context.getApplicationContext(), targetSongDirDoc.getUri(), lrcSimpleFileName, lrcContent);
                    } else {
                        Timber.w("Could not access or create SAF directory for song's parent: %s (relative: %s)", songParentDirAbsolutePath, relativeSongPathFromRoot);
                    }
                }

                if (success) {
                    successCount++;
                } else {
                    Timber.e("Failed to save LRC for track: %s (Mode: %d, Path: %s)", track.getTitleSafe(), exportMode, sourceAudioFilePath);
                    failureCount++;
                }
            }
            // The counters change inside the loop, so final copies are needed for the lambda
            // passed to post.
            final int finalSuccessCount = successCount;
            final int finalFailureCount = failureCount;
            // Posted once, after every track in the list has been tried.
            mainThreadHandler.post(() ->
                    Toast.makeText(context.getApplicationContext(),
                            "LRC Export Complete. Success: " + finalSuccessCount + ", Failed: " + finalFailureCount,
                            Toast.LENGTH_LONG).show()
            );
        });
        // The worker ends once this export is done.
        executor.shutdown();
    }
    /**
     * Reads the track's tag with a new TagUtil on each call and parses its synced-lyrics text. An
     * empty synced-lyrics value gives null, which the export treats the same as an empty list.
     */
    @Nullable
    List<SyncLyricsParserAndWriter.LyricsLine> getLyricsForTrack(Mp3Info mp3Info) {
        TagUtil tagUtil = new TagUtil(context);
        Mp3InfoAdvanced tag = tagUtil.getTagInfo(mp3Info, false);

        if (!tag.getSyncedLyrics().isEmpty()) {
            return SyncLyricsParserAndWriter.parseLrcLyrics(tag.getSyncedLyrics());
        }
        return null;
    }
}
