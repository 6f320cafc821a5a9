/*
 * Shows the lyrics of the song the bound media service is playing, above a bottom bar with cover,
 * title, transport buttons and a waveform visualizer. Whenever the song changes (service
 * connection, swipes, buttons or a delayed SONG_CHANGED broadcast), updateUIForCurrentSong stores
 * it in the static currentSong, recolors the visualizer from the cover and calls
 * loadLyricsForSong. That method reads the file tag and, if the tag has no lyrics, runs a
 * background web search with an 8-second timeout. processLyrics then shows timestamped lines in a
 * RecyclerView that a 200 ms poller highlights and centers, or shows plain text otherwise. Lyrics
 * found on the web can be written back to the tag, which on Android 11 and later first asks for a
 * per-file write grant.
 */
package com.zalvorio.autotagger.player;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalvorio.autotagger.BaseActivity;
import com.zalvorio.autotagger.R;
import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.model.Mp3InfoAdvanced;
import com.zalvorio.autotagger.model.MusicProvider;
import com.zalvorio.autotagger.tagger.Engine;
import com.zalvorio.autotagger.tagger.TagUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Lyrics Player UI.
 * Features:
 * - Scrolls to center active line.
 * - Synced when available, Unsynced text as fallback.
 */
public class LyricsActivity extends BaseActivity implements LyricsAdapter.OnLineActiveListener,
        LyricsAdapter.OnLyricClickListener, SwipeableConstraintLayout.OnSwipeListener {

    /**
     * Request code for the RECORD_AUDIO prompt; onRequestPermissionsResult only acts on results
     * carrying this value.
     */
    private static final int PERMISSION_REQ_CODE = 200;

    /**
     * Static, so it is shared by every instance of this activity and outlives any one of them. It
     * marks which song the screen shows: the broadcast receiver compares IDs against it, and web
     * search callbacks drop their result when it no longer holds their song.
     */
    private static PlayerSongInfo currentSong;

    private RecyclerView recyclerView;
    private ScrollView scrollUnsynced;
    private TextView tvUnsyncedLyrics;
    private LyricsAdapter adapter;
    private VisualizerView visualizerView;
    private ProgressBar lyricsProgressBar;

    /**
     * True from the moment the user starts dragging the list until the list comes to rest; while
     * it is true, onLineActive does not auto-scroll, so the user's own scrolling is not fought.
     */
    private boolean isUserScrolling = false;
    /**
     * True only while the synced RecyclerView holds parsed timed lines; lyricsRunnable feeds the
     * playback time to the adapter only in that state.
     */
    private boolean isSynced = false;

    /**
     * Non-null only after a web search for the current song returned non-blank lyrics.
     * requestPermissionsAndSaveTag refuses to save without it, so lyrics that were read from the
     * tag are not written back.
     */
    private String webLyrics = null;
    /**
     * Tags of the current song as read by TagUtil, replaced by the web result when a search for
     * that same song finishes; this is the object saveLyricsToTag writes to the file.
     */
    private Mp3InfoAdvanced mp3InfoAdvanced;
    private Mp3Info mp3Info;
    private final Handler dialogHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the web search timeout, posted with that search's AtomicBoolean as its token, so a
     * search can cancel only its own timeout, while loadLyricsForSong clears all of them when a
     * new song loads.
     */
    private final Handler searchTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs lyricsRunnable on the main thread; it is posted in onResume and removed in onPause.
     */
    private final Handler lyricsHandler = new Handler(Looper.getMainLooper());
    Context context = null;
    FloatingActionButton fabSaveLyrics;

    @Override
    protected void onMediaServiceConnected() {
        Timber.d("ztagger0: LyricsActivity: onMediaServiceConnected callback received.");
        // First fill of the screen once the service is available; until then the button, swipe and
        // broadcast handlers do nothing, because each of them checks isServiceBound.
        updateUIForCurrentSong(mediaService.getCurrentSong());
        setupVisualizerIfNeeded();
    }

    @Override
    protected void onMediaServiceDisconnected() {
        Timber.w("LyricsActivity: onMediaServiceDisconnected callback received.");
    }

    /**
     * Handles SONG_CHANGED broadcasts, whose data URI ends in the song's numeric ID. Work is
     * deferred 1.5 s on the main thread, and the ID is then compared with currentSong, so a
     * broadcast for a song the screen already shows (for example after a swipe that updated the UI
     * directly) is ignored.
     */
    private final BroadcastReceiver songChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Wait 1.5 seconds before processing the rest of the receiver
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    Timber.d("songChangedReceiver: ON RECEIVE TRIGGERED.");

                    long newSongId = -1;
                    if (intent.getData() != null) {
                        try {
                            String uriString = intent.getData().getLastPathSegment();
                            if (uriString != null) {
                                newSongId = Long.parseLong(uriString);
                            }
                        } catch (NumberFormatException e) {
                            Timber.e(e, "Could not parse song ID from intent data URI.");
                        }
                    }

                    // Only update the UI if the song has actually changed.
                    if (newSongId != -1 && (currentSong == null || currentSong.getSongId() != newSongId)) {
                        Timber.d("Broadcast is for a NEW song (ID: %d). Updating UI.", newSongId);
                        // The UI is refreshed only from the service's own song, and only when that
                        // song carries the broadcast's ID; if the service has moved on again
                        // during the 1.5 s delay, this broadcast is dropped.
                        if (isServiceBound && mediaService != null) {
                            PlayerSongInfo serviceSong = mediaService.getCurrentSong();
                            if (serviceSong != null && serviceSong.getSongId() == newSongId) {
                                updateUIForCurrentSong(serviceSong);
                            } else {
                                Timber.w("Mismatch between broadcast ID (%d) and service's current song.", newSongId);
                            }
                        }
                    } else {
                        Timber.d("Broadcast is for the SAME song (ID: %d). Ignoring.", newSongId);
                    }
                    BaseActivity.logEvent("LyricsNewSong");
                }
            }, 1500);
        }
    };

    /**
     * Keeps the play/pause icon, and whether the visualizer captures, in step with the playback
     * changes announced by PLAY_PAUSE_STATE_CHANGED broadcasts.
     */
    private final BroadcastReceiver playPauseStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("LyricsActivity: playPauseStateReceiver received broadcast.");
            if (isServiceBound) {
                updatePlayPauseIcon();
            }
        }
    };

    // Runnable to update lyrics position
    private final Runnable lyricsRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls playback every 200 ms and passes the position in milliseconds to the adapter,
            // which picks the active line and calls onLineActive. The runnable reschedules itself
            // even when playback is paused, the service is unbound or the lyrics are unsynced, so
            // the loop keeps running until onPause removes it.
            if (isServiceBound && mediaService.isPlaying() && isSynced && adapter != null) {
                try {
                    int currentTime = mediaService.getCurrentPosition();
                    adapter.updateTime(currentTime);
                } catch (Exception e) {
                    Timber.e(e, "Error in lyricsRunnable");
                }
            }
            lyricsHandler.postDelayed(this, 200);
        }
    };

    /**
     * Captures the playing session's waveform. setupVisualizer creates it, capture is enabled only
     * while music plays, and destroyVisualizer releases it and sets it back to null so that it can
     * be rebuilt.
     */
    private Visualizer audioVisualizer;
    /**
     * Last waveform capture, overwritten on every callback; it is static, so all instances share
     * it.
     */
    public static byte[] waveBuffer;

    public static String CURRENT_SONG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyrics);
        context = this;

        // Prevent screen from turning off
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        recyclerView = findViewById(R.id.recyclerViewLyrics);
        scrollUnsynced = findViewById(R.id.scrollUnsynced);
        tvUnsyncedLyrics = findViewById(R.id.tvUnsyncedLyrics);
        visualizerView = findViewById(R.id.visualizerView);
        lyricsProgressBar = findViewById(R.id.lyricsProgressBar);

        SwipeableConstraintLayout bottomContainer = findViewById(R.id.bottomPlayerContainer);
        bottomContainer.setOnSwipeListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        initButtons();

        // Only DRAGGING and IDLE change the flag; the SETTLING phase of a fling leaves it true, so
        // auto-centering resumes only once the list has fully stopped.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) isUserScrolling = true;
                else if (newState == RecyclerView.SCROLL_STATE_IDLE) isUserScrolling = false;
            }
        });
    }

    /**
     * Tapping a timed line seeks to that line's start time in milliseconds; the long value is
     * narrowed to int for seekTo.
     */
    @Override
    public void onLyricClick(long timeMs) {
        // When user clicks text, seek the music
        if (isServiceBound) mediaService.seekTo((int) timeMs);
    }

    /**
     * The service changes track first; the UI then reloads from whatever song the service reports,
     * and finishes the activity if that song is null.
     */
    @Override
    public void onSwipeLeft() {
        // adjust UI if swiping next. activity stays open.
        if (isServiceBound) {
            mediaService.playNextSong();
            updateUIForCurrentSong(mediaService.getCurrentSong());
        }
    }

    @Override
    public void onSwipeRight() {
        // adjust UI if swiping previous. activity stays open.
        if (isServiceBound) {
            mediaService.playPreviousSong();
            updateUIForCurrentSong(mediaService.getCurrentSong());
        }
    }

    /**
     * Builds a fresh adapter on each lyrics load, so the active-line state does not carry over
     * between songs. This activity is passed for all three listener arguments.
     */
    private void setupSyncedView(List<LyricsAdapter.LyricItem> lines) {
        scrollUnsynced.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        adapter = new LyricsAdapter(lines, this, this, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called by the adapter when playback reaches a new line.
     */
    @Override
    public void onLineActive(int position) {
        if (!isUserScrolling) smoothScrollToCenter(position);
    }

    private void smoothScrollToCenter(int position) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm != null) {
            // calculateDtToFit returns the offset that puts the item's center on the list's
            // center, whatever the snap preference. For example, a box from 0 to 1000 (center 500)
            // and an item from 1200 to 1300 (center 1250) give -750, which moves the item up by
            // 750 px.
            LinearSmoothScroller scroller = new LinearSmoothScroller(this) {
                @Override
                public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                    int boxCenter = boxStart + (boxEnd - boxStart) / 2;
                    int itemCenter = viewStart + (viewEnd - viewStart) / 2;
                    return boxCenter - itemCenter;
                }

                // calculateDtToFit above does not read the snap preference, so this value does not
                // change the offset it computes.
                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
            scroller.setTargetPosition(position);
            lm.startSmoothScroll(scroller);
        }
    }

    /**
     * After trimming, keeps only lines shaped exactly like [mm:ss.xx]text or [mm:ss:xxx]text, with
     * two-digit minutes and seconds required. An empty result makes processLyrics show the whole
     * text unsynced.
     */
    private List<LyricsAdapter.LyricItem> parseUsingRegex(String text) {
        List<LyricsAdapter.LyricItem> list = new ArrayList<>();
        Pattern pattern = Pattern.compile("\\[(\\d{2}):(\\d{2})[.:](\\d{2,3})\\](.*)");
        String[] lines = text.split("\n");
        for (String line : lines) {
            Matcher matcher = pattern.matcher(line.trim());
            if (matcher.matches()) {
                try {
                    long min = Long.parseLong(matcher.group(1));
                    long sec = Long.parseLong(matcher.group(2));
                    String ms = matcher.group(3);
                    long msVal = Long.parseLong(ms);
                    // A two-digit fraction means hundredths, so it is scaled to milliseconds:
                    // [01:02.34] gives 60000 + 2000 + 340 = 62340 ms, while [00:05.123] gives 5123
                    // ms.
                    if (ms.length() == 2) msVal *= 10;
                    long totalTime = (min * 60 * 1000) + (sec * 1000) + msVal;
                    // The content may be empty; for example, [00:10.00] on its own gives an item
                    // with empty text at 10000 ms.
                    String content = matcher.group(4).trim();
                    list.add(new LyricsAdapter.LyricItem(totalTime, content));
                } catch (Exception e) {
                    Timber.e(e, "Error parsing line: " + line);
                }
            }
        }
        // Items keep the order of the text; they are not sorted by timestamp.
        return list;
    }

    // --- Connect UI Buttons ---
    private void initButtons() {
        ImageView imgSmallCover = findViewById(R.id.imgSmallCover);
        ImageButton btnPrev = findViewById(R.id.btnPrevious);
        ImageButton btnPlayPause = findViewById(R.id.btnPlayPause);
        ImageButton btnNext = findViewById(R.id.btnNext);

        // Click and long-click both open the cover viewer for the path of the service's current
        // song.
        imgSmallCover.setOnClickListener(v -> {
            if (isServiceBound)
                showCoverArt(mediaService.getCurrentSong().getPath());
        });
        imgSmallCover.setOnLongClickListener(v -> {
            if (isServiceBound)
                showCoverArt(mediaService.getCurrentSong().getPath());
            // Returning false leaves the long-press unconsumed.
            return false;
        });

        // The previous and next buttons do the same work as the swipe handlers.
        btnPrev.setOnClickListener(v -> {
            if (isServiceBound) {
                mediaService.playPreviousSong();
                updateUIForCurrentSong(mediaService.getCurrentSong());
            }
        });
        btnNext.setOnClickListener(v -> {
            if (isServiceBound) {
                mediaService.playNextSong();
                updateUIForCurrentSong(mediaService.getCurrentSong());
            }
        });
        // The icon is refreshed 50 ms after the toggle, reading isPlaying from the service at that
        // point instead of assuming the new state.
        btnPlayPause.setOnClickListener(v -> {
            if (isServiceBound) {
                mediaService.togglePlayPause();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    updatePlayPauseIcon();
                }, 50);
            }
        });
    }

    /**
     * Central refresh for a new song. It does nothing while the service is unbound and closes the
     * screen when there is no current song; otherwise it stores the song, fills the bottom bar,
     * recolors the visualizer, reloads the lyrics, rebuilds the visualizer and refreshes the icon.
     */
    private void updateUIForCurrentSong(PlayerSongInfo song) {

        if (!isServiceBound || mediaService == null) {
            Timber.w("updateUIForCurrentSong called but service is not bound.");
            return;
        }
        if (song == null) {

            finish();

            return;
        }

        // Set before lyrics loading starts, so web callbacks started for an earlier song see the
        // change and drop their results.
        currentSong = song;

        TextView tvSmallMusicTitle = findViewById(R.id.tvSmallTitle);
        TextView tvSmallMusicArtist = findViewById(R.id.tvSmallArtist);
        ImageView imgSmallCover = findViewById(R.id.imgSmallCover);

        imgSmallCover.setVisibility(View.VISIBLE);
        tvSmallMusicArtist.setVisibility(View.VISIBLE);
        tvSmallMusicTitle.setVisibility(View.VISIBLE);

        if (tvSmallMusicTitle != null) {
            tvSmallMusicTitle.setText(song.getTitle());
        }
        if (tvSmallMusicArtist != null) {
            tvSmallMusicArtist.setText(song.getArtist() + " - " + song.getAlbum());
        }

        // If the provider returns no bitmap, the album placeholder is shown and the visualizer
        // keeps its previous colors.
        Bitmap cover = MusicProvider.getInstance().getBitmapForApp(LyricsActivity.this,song.getPath(), String.valueOf(song.getSongId()), song.getAlbumId());
        if (cover != null) {
            imgSmallCover.setImageBitmap(cover);
            Palette palette = Palette.from(cover).generate();
            int defaultVisColor = 0xFF00E5FF;
            int defaultDarkColor = 0xFFAA00FF;
            // Each color walks a fallback chain until a swatch exists: vibrant, then light
            // vibrant, then dominant, then the fixed default. The darker color tries dark vibrant,
            // then muted, then dark muted, then its own default.
            int vibrantColor = palette.getVibrantColor(palette.getLightVibrantColor(palette.getDominantColor(defaultVisColor)));
            int darkVibrantColor = palette.getDarkVibrantColor(palette.getMutedColor(palette.getDarkMutedColor(defaultDarkColor)));
            if (visualizerView != null) {
                visualizerView.setColorScheme(darkVibrantColor, vibrantColor);
            }
        } else {
            imgSmallCover.setImageResource(R.drawable.ic_music_album);
        }

        // setupVisualizerIfNeeded only builds a visualizer when audioVisualizer is null, so
        // destroying it first makes the new one attach to the player's current audio session.
        destroyVisualizer();
        loadLyricsForSong(song);
        setupVisualizerIfNeeded();
        new Handler(Looper.getMainLooper()).postDelayed(this::updatePlayPauseIcon, 50);
    }

    /**
     * Shows lyrics for a song, preferring tag lyrics and falling back to a web search. It first
     * resets the per-song state: webLyrics, pending timeouts, the save button and the progress
     * bar.
     */
    private void loadLyricsForSong(PlayerSongInfo song) {
        if (song == null) {
            processLyrics(null);
            return;
        }

        fabSaveLyrics = findViewById(R.id.fab_saveLyrics);

        fabSaveLyrics.setOnClickListener(this::onSaveLyricsClick);
        fabSaveLyrics.setVisibility(View.GONE);

        webLyrics = null;
        dialogHandler.removeCallbacksAndMessages(null);
        // Stop any previous search timeout
        searchTimeoutHandler.removeCallbacksAndMessages(null);
        // Ensure progress bar is hidden by default
        lyricsProgressBar.setVisibility(View.GONE);
        // Show list view
        recyclerView.setVisibility(View.VISIBLE);

        mp3Info = new Mp3Info(
                song.getId(),
                song.getPath(),
                song.getArtist(),
                song.getTitle(),
                song.getAlbum(),
                String.valueOf(song.getSongId()),
                song.getAlbumId(),
                "",
                "",
                song.getDuration(), //duration
                "",  //remix
                ""   //year
        );

        TagUtil tagUtil = new TagUtil(context);
        mp3InfoAdvanced = tagUtil.getTagInfo(mp3Info, true);
        // Synced lyrics win whenever they are non-empty; otherwise the plain lyrics field is used,
        // and it may be null.
        String lyrics = mp3InfoAdvanced.getSyncedLyrics().isEmpty() ? mp3InfoAdvanced.getLyrics() : mp3InfoAdvanced.getSyncedLyrics();

        if (lyrics != null && !lyrics.trim().isEmpty()) {
            // Case 1: Lyrics found in the file's tag.
            Timber.d("Lyrics found in file tag. Processing immediately.");
            processLyrics(lyrics);
            fabSaveLyrics.setVisibility(View.GONE);
        } else {
            // Case 2: No lyrics in tag. Search the web.
            Timber.d("No lyrics in tag. Starting web search.");

            // Show the progress bar UI
            lyricsProgressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            scrollUnsynced.setVisibility(View.GONE);

            // Simple debounce flag to cancel callbacks when done/timeout
            AtomicBoolean resolved = new AtomicBoolean(false);
            // The search works on this song's tags; another song may be loaded before it answers.
            Mp3InfoAdvanced songTags = mp3InfoAdvanced;

            // Run the blocking web search on a background thread
            showUnsynced("Searching for lyrics...");
            // The worker's success path, its error path and the timeout each call getAndSet(true)
            // first, so only the first of them to run updates the UI; the others find the flag
            // already set and do nothing.
            Thread searchThread = new Thread(() -> {
                String lyricsFromWeb = null;

                try {
                    Engine engine = new Engine();
                    Mp3InfoAdvanced webResult = engine.getWebLyricsAndCover(songTags, 2);
                    logEvent("LyricsSearchForLyrics");

                    // A null web result falls back to the song's own tags, which held no lyrics,
                    // so that path ends as not found.
                    Mp3InfoAdvanced webTags = webResult != null ?
                            webResult : songTags;

                    if (webTags != null)
                        lyricsFromWeb = webTags.getSyncedLyrics().isEmpty() ?
                                webTags.getLyrics() : webTags.getSyncedLyrics();

                    String finalLyricsFromWeb = lyricsFromWeb;
                    if (!resolved.getAndSet(true)) {
                        searchTimeoutHandler.removeCallbacksAndMessages(resolved); // Cancel this search's timeout
                        runOnUiThread(() -> {
                            // The result of a song no longer shown is dropped.
                            if (song != currentSong) return;
                            // The web tags replace the current tags, so a later save writes what
                            // the search found.
                            mp3InfoAdvanced = webTags;
                            Timber.d("Web search finished successfully.");
                            if (finalLyricsFromWeb != null && !finalLyricsFromWeb.trim().isEmpty()) {
                                fabSaveLyrics.setVisibility(View.VISIBLE);
                                logEvent("LyricsSearchLyricsFound");
                                webLyrics = finalLyricsFromWeb;
                                processLyrics(finalLyricsFromWeb);

                            } else {
                                processLyrics(null);
                                logEvent("LyricsSearchLyricsNotFound");
                            }
                        });
                    }
                } catch (Exception e) {
                    Timber.e(e, "Error during web lyrics search");
                    if (!resolved.getAndSet(true)) {
                        searchTimeoutHandler.removeCallbacksAndMessages(resolved);
                        runOnUiThread(() -> {
                            if (song == currentSong) processLyrics(null); // Process with null on error
                        });
                    }
                }
            });

            searchThread.start();

            // Set a timer to stop the search if it takes too long
            searchTimeoutHandler.postAtTime(() -> {
                // Fires 8000 ms after the search starts, on the uptime clock. The interrupt stops
                // the thread only if the search code reacts to interrupts, but a late result is
                // still blocked by the resolved flag. Since every new song clears this handler, a
                // pending timeout always belongs to the song on screen.
                if (!resolved.getAndSet(true)) {
                    Timber.w("Lyrics web search timed out.");
                    searchThread.interrupt(); // Attempt to stop the background thread
                    runOnUiThread(() -> {
                        processLyrics(null); // Process with null on timeout
                        Toast.makeText(LyricsActivity.this, "Lyrics search timed out", Toast.LENGTH_SHORT).show();
                    });
                }
            }, resolved, SystemClock.uptimeMillis() + 8000); // 8 second timeout
        }
    }

    /**
     * The save button is shown only after a web search found lyrics for the current song.
     */
    private void onSaveLyricsClick(View v) {
        requestPermissionsAndSaveTag();
    }

    // Helper to decide process outcome based on found lyrics
    private void processLyrics(String lyrics) {
        // Every outcome hides the progress bar here, so this method is the common exit for the
        // tag, web, error and timeout paths.
        lyricsProgressBar.setVisibility(View.GONE);
        if (lyrics == null || lyrics.trim().isEmpty()) {
            showUnsynced("No lyrics available.");
            isSynced = false;
            return;
        }

        // Text with at least one timed line is shown synced, and its untimed lines are dropped;
        // text with no timed line is shown as it is.
        List<LyricsAdapter.LyricItem> items = parseUsingRegex(lyrics);
        if (!items.isEmpty()) {
            isSynced = true;
            setupSyncedView(items);
            logEvent("LyricsShowSynced");
        } else {
            isSynced = false;
            showUnsynced(lyrics);
            logEvent("LyricsShowUnsynced");
        }
    }

    /**
     * Also used for the "Searching for lyrics..." status; it hides the list so that only the text
     * view shows.
     */
    private void showUnsynced(String text) {
        recyclerView.setVisibility(View.GONE);
        scrollUnsynced.setVisibility(View.VISIBLE);
        tvUnsyncedLyrics.setText(text);
    }

    /**
     * Writes mp3InfoAdvanced, which holds the web result at this point, to the file, then hides
     * the save button. The toast follows the call directly, without checking any outcome of the
     * save.
     */
    private void saveLyricsToTag() {

        TagUtil tagUtil = new TagUtil(context);
        tagUtil.saveTag(mp3InfoAdvanced, 3);

        Toast.makeText(context, "Lyrics saved to file tag!", Toast.LENGTH_SHORT).show();

        fabSaveLyrics.setVisibility(View.GONE);

        logEvent("LyricsSaveLyricsToTag");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        activeActivity = 3;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Saves only when the write-request dialog (WRITE_MEDIA_AUDIO_FILE) returns OK. Any other
            // result on Android 11 and later is logged as a cancel.
            if (requestCode == WRITE_MEDIA_AUDIO_FILE && resultCode == RESULT_OK) {
                // write permission granted
                saveLyricsToTag();
            }
            else {
                // else permission denied
                Timber.d("ztagger4: Permission dialog closed with CANCEL");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Entry point for saving. It ignores the request unless a song is shown and both web lyrics
     * and tags exist. Below Android 11 it saves at once; from Android 11 it saves if the URI
     * already has a write grant, and otherwise launches the system write request, whose answer is
     * handled in onActivityResult.
     */
    private void requestPermissionsAndSaveTag() {

        // Ensure currentSong is not null before attempting to use it
        if (currentSong == null) {
            return;
        }

        // Proceed only if webLyrics has content (meaning it was newly found)
        if (webLyrics == null || webLyrics.isEmpty() || mp3InfoAdvanced == null) {
            return;
        }

        // The file's MediaStore URI is looked up from the song ID stored in the tags.
        Uri uri = MusicProvider.getInstance().getMediaStoreFileUriId(mp3InfoAdvanced.getSongId());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            try {

                // On Android 11 and later, writing another app's media file needs a per-URI grant.
                // Without one, the system write-request dialog is shown, and its result arrives in
                // onActivityResult with request code WRITE_MEDIA_AUDIO_FILE.
                int permission = checkUriPermission(uri, Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if (permission == PackageManager.PERMISSION_GRANTED) {

                    Timber.d("ztagger9: requestAudioWritePermissions - permission granted");

                    saveLyricsToTag();

                } else {

                    Timber.d("ztagger9: requestAudioWritePermissions - permission not granted");
                    List<Uri> urisList;

                    urisList = new ArrayList<>();

                    urisList.add(uri);

                    PendingIntent pi = MediaStore.createWriteRequest(getContentResolver(), urisList);

                    try {
                        startIntentSenderForResult(pi.getIntentSender(), WRITE_MEDIA_AUDIO_FILE, null, 0, 0, 0);

                    } catch (IntentSender.SendIntentException e) {

                        Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                    }
                }

            } catch (Exception e) {

                // Any failure here, including one while building the write request, is only
                // logged; nothing is saved and the save button stays visible.
                Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
            }

        } else {
            // Android 10 or lower
            saveLyricsToTag();
        }

    }

    // --- LOGIC ---
    void updatePlayPauseIcon() {
        // Besides setting the icon, this enables capture only while music plays, so the visualizer
        // is idle when playback is paused.
        if (isServiceBound) {
            ImageButton btn = findViewById(R.id.btnPlayPause);
            if (mediaService.isPlaying()) {
                btn.setImageResource(android.R.drawable.ic_media_pause);

                if (audioVisualizer != null) {
                    audioVisualizer.setEnabled(true);
                }

            } else {
                btn.setImageResource(android.R.drawable.ic_media_play);

                if (audioVisualizer != null) {
                    audioVisualizer.setEnabled(false);
                }

            }
        }
    }

    /**
     * Creates the Visualizer once when visualization mode is on, and otherwise releases any
     * existing one. It is created disabled because the capture size can only be changed while the
     * visualizer is disabled. It uses the largest supported capture size and half the maximum
     * capture rate, and captures waveform data only.
     */
    private void setupVisualizer(int audioSessionId) {
        if (isVisualizationMode) {
            if (audioVisualizer == null) {
                try {
                    audioVisualizer = new Visualizer(audioSessionId);
                    Timber.d("ztagger0 - Visualizer created!");
                    audioVisualizer.setEnabled(false);

                    audioVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

                    audioVisualizer.setDataCaptureListener(
                            new Visualizer.OnDataCaptureListener() {
                                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                                    // Pass data to our custom view
                                    if (visualizerView != null) {

                                        waveBuffer = bytes;
                                        visualizerView.updateVisualizer(bytes);
                                    }
                                }

                                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                                }
                            },
                            Visualizer.getMaxCaptureRate() / 2,
                            true,
                            false);

                    // Capture is then enabled or left off to match the current playback state.
                    if (isServiceBound) {
                        audioVisualizer.setEnabled(mediaService.isPlaying());
                    }

                } catch (Exception e) {
                    // If the constructor itself throws, audioVisualizer stays null and a later
                    // call to setupVisualizerIfNeeded tries again.
                    Timber.e(e, "Visualizer init failed");
                }
            }
        }
        else {
            destroyVisualizer();
        }
    }

    /**
     * Needs a bound service, no existing visualizer and visualization mode on. With RECORD_AUDIO
     * granted and a player present, it attaches to the player's audio session and shows the view;
     * without the permission it asks for it, and the answer arrives in onRequestPermissionsResult.
     */
    private void setupVisualizerIfNeeded() {

        if (!isServiceBound || audioVisualizer != null || !isVisualizationMode) return;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && MediaService.getMediaPlayer() != null) {
            int sessionId = MediaService.getMediaPlayer().getAudioSessionId();

            if (sessionId != -1) {
                setupVisualizer(sessionId);
                visualizerView.setVisibility(View.VISIBLE);
            }
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQ_CODE);
        }
    }

    /**
     * Receivers are registered here and unregistered only in onDestroy, so they keep receiving
     * broadcasts while the activity is stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Create the new intent filter to match the data scheme
        IntentFilter songFilter = new IntentFilter("com.zalvorio.autotagger.SONG_CHANGED");
        // SONG_CHANGED broadcasts match only if they carry a content: data URI; the receiver reads
        // the song ID from its last path segment.
        songFilter.addDataScheme("content");

        IntentFilter playPauseFilter = new IntentFilter("com.zalvorio.autotagger.PLAY_PAUSE_STATE_CHANGED");

        // Use ContextCompat to register the receivers as not exported.
        ContextCompat.registerReceiver(this, songChangedReceiver, songFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, playPauseStateReceiver, playPauseFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        Timber.d("Registered receivers using ContextCompat.");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The lyrics poller runs only between onResume and onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        lyricsHandler.post(lyricsRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        lyricsHandler.removeCallbacks(lyricsRunnable);
    }

    /**
     * Releases the visualizer and unregisters both receivers; the catch covers the case where
     * registration never happened.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyVisualizer();
        try {
            unregisterReceiver(songChangedReceiver);
            unregisterReceiver(playPauseStateReceiver);
            Timber.d("Unregistered receivers in onDestroy.");
        } catch (IllegalArgumentException e) {
            Timber.w("Receivers were not registered, skipping unregister in onDestroy.");
        }
    }

    /**
     * If the permission is denied, the visualizer view is hidden and the rest of the screen works
     * without it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQ_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupVisualizerIfNeeded();
            } else {
                if (visualizerView != null)
                    visualizerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Also hides the view, so no stale waveform stays visible. Setting the field to null lets
     * setupVisualizerIfNeeded build a new visualizer later.
     */
    private void destroyVisualizer() {
        if (audioVisualizer != null) {
            visualizerView.setVisibility(View.GONE);
            audioVisualizer.release();
            audioVisualizer = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            // Something else has taken focus (e.g. a dialog), release the visualizer
            destroyVisualizer();
        } else {
            // We regained focus
            Timber.d("ztagger0 - LyricsActivity Focus Regained!");
            // Rebuilds the visualizer only if it was released, since setupVisualizerIfNeeded
            // returns early while one exists.
            setupVisualizerIfNeeded();
        }
    }
}
