/*
 * Drives the music player screen: a ListView of the playlist, transport buttons, and a seek bar
 * that talk to the mediaService managed by BaseActivity. Once the service connects,
 * startMediaPlayback either reattaches to the playlist the service already holds or sends
 * playerTracks as a new playlist and starts the first song. A self-reposting Handler runnable
 * polls the service once per second to move the seek bar, refresh the title and keep the list on
 * the playing song. It runs from playback start and onResume, and stops in onPause, onDestroy and
 * while the user drags the bar. The static instance and song lists let other classes reach the
 * live screen and its playlist.
 */
package com.zalvorio.autotagger.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.zalvorio.autotagger.BaseActivity;
import com.zalvorio.autotagger.Mp3Activity;
import com.zalvorio.autotagger.R;
import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.model.MusicProvider;
import com.zalvorio.autotagger.util.UtilBasic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class PlayerActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public static final String LYRICS = "LYRICS";
    public static final String MP3LIST = "MP3LIST";
    public static final String CALLEDFROMACTIVTY = "CALLEDFROMACTIVTY";
    public static final String PLAYERACTIONBARTITLE = "PLAYERACTIONBARTITLE";
    public static final String SORTINGFILTERSTRING = "SORTFILTER";
    /**
     * Set in onCreate and never cleared here, so getInstance can return a finished activity.
     */
    static PlayerActivity instance;
    private static boolean isCheckedRepeat;
    private static boolean isCheckedShuffle;
    public static ArrayList<PlayerSongInfo> songList = new ArrayList<>();
    public static List<PlayerSongInfo> sortedSongList = new ArrayList<>();
    /**
     * Index passed to playSong when a new playlist starts; reset to 0 there, so playback always
     * begins at the first track.
     */
    static int countSongPlayed = 0;
    public static ArrayList<PlayerSongInfo> playlist = new ArrayList<>();
    String actionBarTitle;
    Context context;
    ListView songView;
    PlayerAdapter adapter;
    Handler handler;
    Runnable updateSeekBarRunnable;
    MusicProvider provider = MusicProvider.getInstance();
    /**
     * Counts motion events above the player marker across dispatchTouchEvent calls; it is static,
     * so the count survives between activity instances.
     */
    static int touchCounter = 0;

    private View rootView;

    public static PlayerActivity getInstance() {
        return instance;
    }

    @Override
    protected void onMediaServiceConnected() {
        Timber.d("ztagger0: onMediaServiceConnected callback from PlayerActivity received.");
        // Marks the binding before playback starts so onResume can resync the UI later.
        isServiceBound = true;
        if (mediaService != null) {
            mediaService.updatePlayerMode();

            startMediaPlayback();
        }
    }

    @Override
    protected void onMediaServiceDisconnected() {
        Timber.d("ztagger0: PlayerActivity onMediaServiceDisconnected");
    }

    /**
     * Needs a connected mediaService; it is passed straight through.
     */
    public void setPlaylist(ArrayList<PlayerSongInfo> playlist) {
        mediaService.setPlaylist(playlist);
    }

    private void showPlayerTitle() {
        if (mediaService != null && mediaService.getCurrentSong() != null) {
            Objects.requireNonNull(getSupportActionBar()).setTitle(mediaService.getCurrentSong().getTitle());
            getSupportActionBar().setSubtitle(mediaService.getCurrentSong().getArtist());
        }
    }

    /**
     * Must run only once mediaService is set, because the new-playlist path calls it directly.
     */
    public void startMediaPlayback() {
        MusicProvider.lastOpenedPlayerUI   = PlayerActivity.class;
        isPlayerExited = false;
        Intent playIntent = new Intent(this, MediaService.class);

        // If the service already holds a non-empty playlist, only the UI is resynced and playback
        // is left untouched. This lets reopening the screen resume the running session instead of
        // restarting it. Title, seek polling and scrolling are refreshed only in foreground mode.
        if (mediaService != null && mediaService.getPlaylist() != null && !mediaService.getPlaylist().isEmpty()) {
            updatePlayPauseIcon();
            if (isPlayerModeForeground) {
                if (mediaService != null && mediaService.getPlaylist() != null) {
                    showPlayerTitle();
                    Timber.d("ztagger0: Player called with existing playlist");
                    startSeekBarUpdates();
                    goToPlayingSong();
                    logEvent("PlayerExistingPlaylist");
                }
            }
            return;
        }

        countSongPlayed = 0;
        // The same playerTracks list is handed to the service directly and also sent in the intent
        // extras for the service's start command.
        setPlaylist((ArrayList<PlayerSongInfo>) playerTracks);
        playIntent.setAction("ACTION_PLAY_NEW_PLAYLIST");

        playIntent.putExtra("playlist", (Serializable) playerTracks);
        playIntent.putExtra("startIndex", 0);
        startService(playIntent);

        showPlayerTitle();
        mediaService.playSong(countSongPlayed); // Start first song
        // The shuffle list is dropped so a new playlist starts in list order.
        mediaService.deleteShufflePlaylist();
        startSeekBarUpdates(); // Sync seekbar

        // The static sorted list is pointed at the service's playlist so other classes read the
        // order actually being played.
        sortedSongList = mediaService.getPlaylist();
        logEvent("PlayerNewPlaylist");
        Timber.d("ztagger0: Player service started with new playlist.");
    }


    public Context getContext() {
        return context;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        rootView = findViewById(R.id.player_root_layout);




        context = this;
        instance = this;
        songList = new ArrayList<>();
        songView = findViewById(R.id.listView);
        songView.setOnItemClickListener(this);
        songView.setOnItemLongClickListener(this);
        final SeekBar seekBar = findViewById(R.id.seekBar);
        final TextView txt_playingTime = findViewById(R.id.txt_playingTime);
        final TextView txt_duration = findViewById(R.id.txt_duration);
        initButtons();

        // The adapter shares the playerTracks list by reference, so changes made through it show
        // up in the list view.
        adapter = new PlayerAdapter(this, (ArrayList<PlayerSongInfo>) playerTracks);
        songView.setAdapter(adapter);

        // Shows the first track's title before the service connects, because showPlayerTitle needs
        // mediaService.
        if (playerTracks != null && !playerTracks.isEmpty()) {
            Objects.requireNonNull(getSupportActionBar()).setTitle(playerTracks.get(0).getTitle());
            getSupportActionBar().setSubtitle(playerTracks.get(0).getArtist());
        }

        if (mediaService != null) {
            showPlayerTitle();
        }

        songView = findViewById(R.id.listView);
        songView.setOnItemClickListener(this);

        // Receiving the data from previous activity
        Intent i = getIntent();
        // actionBarTitle is only stored here; the visible title comes from the current song.
        if (i.hasExtra(PLAYERACTIONBARTITLE)) {
            actionBarTitle = i.getStringExtra(PLAYERACTIONBARTITLE);
        }
        Timber.d("ztagger0: OnCreate()");
        if (mediaService != null) {
            updatePlayPauseIcon();
        }
        handler = new Handler();

        // The runnable reposts itself every second whether or not anything is playing, so the
        // chain continues until stopSeekBarUpdates removes it.
        updateSeekBarRunnable = new Runnable() {
            public void run() {
                if (mediaService != null && mediaService.isPlaying()) {
                    int currentPosition = mediaService.getCurrentPosition();
                    int duration = mediaService.getDuration();
                    // A zero duration means no track is prepared yet, so the bar is left
                    // unchanged.
                    if (duration > 0) {
                        showPlayerTitle();
                        seekBar.setMax(duration);
                        seekBar.setProgress(currentPosition);
                        // Inside the first second of a track (position below 1000 ms) the list
                        // jumps to the playing song. This keeps the list in step when the service
                        // advances to the next track by itself.
                        if (currentPosition < 1000) {
                            goToPlayingSong();
                        }

                    }
                }

                handler.postDelayed(this, 1000); // update every second
            }
        };
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for both user drags and programmatic setProgress calls, so the time labels
                // follow polling as well as dragging.
                if (mediaService != null) {
                    txt_playingTime.setText(formatTime(progress));
                    txt_duration.setText(formatTime(mediaService.getDuration()));

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling is paused during a drag so the runnable doesn't pull the thumb back to
                // the playback position.
                handler.removeCallbacks(updateSeekBarRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaService != null) {
                    mediaService.seekTo(seekBar.getProgress());
                    // Posting immediately restarts the once-per-second chain from the new
                    // position.
                    handler.post(updateSeekBarRunnable);
                }

            }
        });
    }

    private void goToPlayingSongKeepingScrollBar() {
        final PlayerSongInfo playerSongInfo = mediaService.getCurrentSong();
        if (playerSongInfo != null) {
            songView.post(new Runnable() {
                @Override
                public void run() {
                    songView.setSelection(playerSongInfo.getId());
                }
            });
            Timber.d("ztagger0: Current goToPlayingSong song %d", playerSongInfo.getId());

        } else {
            Timber.d("ztagger0: Exception goToPlayingSong");
        }
    }

    /**
     * Runs in songView.post so the selection is applied after the list has laid out. The song's id
     * is used as the row position.
     */
    private void goToPlayingSong() {
        final PlayerSongInfo playerSongInfo = mediaService.getCurrentSong();
        if (playerSongInfo != null) {
            songView.post(new Runnable() {
                @Override
                public void run() {
                    // The scrollbar is hidden while the list jumps, so it doesn't flash across the
                    // whole range.
                    songView.setVerticalScrollBarEnabled(false); // hide the scrollbar
                    songView.setSelection(playerSongInfo.getId());

                    // The scrollbar is enabled again 100 ms later, after the selection has
                    // settled.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            songView.setVerticalScrollBarEnabled(true);
                        }
                    }, 100);
                }
            });
            Timber.d("ztagger0: Current goToPlayingSong song %d", playerSongInfo.getId());

        } else {
            Timber.d("ztagger0: Exception goToPlayingSong");
        }
    }

    public PlayerAdapter getAdapter() {
        return adapter;
    }

    public void startSeekBarUpdates() {
        // Each call posts another copy of the runnable; stopSeekBarUpdates removes every pending
        // copy.
        handler.post(updateSeekBarRunnable);
    }

    public void setSeekBarPositions(int musicPos) {
        SeekBar seekBar = findViewById(R.id.seekBar);
        seekBar.setProgress(musicPos);
    }

    public void stopSeekBarUpdates() {
        handler.removeCallbacks(updateSeekBarRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Long-click sets this flag before opening the editor; returning to this screen clears it.
        isPlayerActivity=false;
        loadPreferences();
        if (isServiceBound && mediaService != null) {
            mediaService.updatePlayerMode();
            updatePlayPauseIcon();
            goToPlayingSong();
        }

        // Labels are filled right away so they don't show stale text until the first poll or seek.
        if (mediaService != null && mediaService.getCurrentSong() != null) {
            TextView txt_playingTime = findViewById(R.id.txt_playingTime);
            TextView txt_duration = findViewById(R.id.txt_duration);

            if (txt_playingTime != null)
                txt_playingTime.setText(formatTime(mediaService.getCurrentPosition()));
            if (txt_duration != null)
                txt_duration.setText(formatTime(mediaService.getDuration()));

            showPlayerTitle();
            startSeekBarUpdates();
        }
    }

    private void markPlayerAsLastOpened() {
        MusicProvider.lastOpenedPlayerUI   = PlayerActivity.class;
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopSeekBarUpdates();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);   // show UI when activity starts

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (rootView != null) {
            rootView.setVisibility(View.GONE);   // hide UI when activity stops

        }
    }

    /**
     * Whole seconds are split into minutes and seconds: 125000 ms becomes 125 s, then 2 min 5 s,
     * giving "02:05". Minutes are not capped, so 6000000 ms gives "100:00".
     */
    private String formatTime(int millis) {
        int seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Timber.d("ztagger0: PlayerActivity onItemClick");
        if (mediaService != null) {
            // The clicked row position is used directly as the index into the service playlist.
            mediaService.playSong(position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mediaService != null) {
            isPlayerActivity = true;
            // The song is taken from the service playlist at the clicked position, then matched by
            // file path against the provider's tracks.
            PlayerSongInfo playerSongInfo = mediaService.getPlaylist().get(position);
            int mp3ListPosition = new UtilBasic(context).getListPosition(playerSongInfo.getPath(), provider.getTracks());
            Mp3Info mp3Info = null;
            // -1 means the path isn't among the provider's tracks; the editor then receives a null
            // MP3INFO extra.
            if (mp3ListPosition != -1) {
                mp3Info = provider.getTracks().get(mp3ListPosition);
            }

            Intent loadEditMp3 = new Intent(this, Mp3Activity.class);

            loadEditMp3.putExtra("MP3INFO", mp3Info);
            loadEditMp3.putExtra(Mp3Activity.SONG_POSITION, position);
            loadEditMp3.putExtra("REFRESH_ACTIVITY", "1");
            startActivity(loadEditMp3);

        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect rect = new Rect();
        getWindow().getDecorView().getGlobalVisibleRect(rect);

        int touchY = (int) ev.getY();
        View viewMarker = findViewById(R.id.playerViewMarker);
        Rect playerViewRect = new Rect();
        viewMarker.getGlobalVisibleRect(playerViewRect);
        if (touchY < playerViewRect.bottom) {
            touchCounter = touchCounter + 1;
            if (touchCounter >= 2) {
                touchCounter = 0;
                // Outside foreground mode, playback is stopped before leaving; in foreground mode
                // the service keeps playing after the screen closes.
                if (!isPlayerModeForeground) {
                    if (mediaService != null) mediaService.stopPlayer();
                    isPlayerRunning = false;
                }
                finish();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Requires mediaService to be non-null. It shows the pause icon while playing and the play
     * icon otherwise.
     */
    private void updatePlayPauseIcon() {
        ImageButton btnPlay = findViewById(R.id.btn_play);
        if (mediaService.isPlaying()) {
            btnPlay.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            btnPlay.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    public void initButtons() {
        Timber.d("ztagger0: PLAYERACTIVITY initFabMenu");
        final ImageButton btn_lyrics = findViewById(R.id.btn_lyrics);
        final ImageButton btn_prev = findViewById(R.id.btn_prev);
        final ImageButton btn_play = findViewById(R.id.btn_play);
        final ImageButton btn_next = findViewById(R.id.btn_next);
        final ImageButton btn_exit_player = findViewById(R.id.btn_exit_player);

        btn_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mediaService != null) {
                    mediaService.togglePlayPause();
                    // The icon is refreshed right after toggling, so it reflects the new state
                    // without waiting for a poll.
                    updatePlayPauseIcon();
                }
            }
        });

        btn_lyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaService != null) {
                    logEvent("LyricsActivity");
                    if (mediaService.getCurrentSong() != null) {
                        // The player screen is recorded as the last opened UI before the lyrics
                        // screen starts.
                        MusicProvider.lastOpenedPlayerUI   = PlayerActivity.class;
                        Intent lyricsIntent = new Intent(context, LyricsActivity.class);
                        // Open without transition animation
                        lyricsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(lyricsIntent);
                        logEvent("LyricsActivityStarted");
                    }
                }
            }
        });

        btn_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaService != null) {
                    logEvent("PlayerPPreviousSong");
                    mediaService.playPreviousSong();
                    if (mediaService.getCurrentSong() != null) {
                        // The list and title are updated only when the service has a current song
                        // after the skip.
                        goToPlayingSong();
                        showPlayerTitle();
                    }
                }
            }
        });

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaService != null) {
                    logEvent("PlayerNextSong");
                    mediaService.playNextSong();
                    if (mediaService.getCurrentSong() != null) {
                        showPlayerTitle();
                        goToPlayingSong();

                    }

                }
            }
        });

        btn_exit_player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaService != null) {
                    Timber.d("ztagger0: PlayerSTOPED");
                    logEvent("PlayerSTOPED");
                    // The shuffle order is cleared on exit, so the next session starts unshuffled.
                    if (isPlayerShuffleMode) {
                        mediaService.deleteShufflePlaylist();
                    }
                    // In foreground mode the service is told to exit and isPlayerExited is set for
                    // other screens. Otherwise the screen only closes.
                    if (isPlayerModeForeground) {
                        mediaService.exitPlayer();
                        isPlayerExited = true;
                        finish();
                    } else {
                        finish();
                    }
                    finish();
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Timber.d("PlayerActivity onDestroy called.");
        stopSeekBarUpdates();
        if (mediaService != null) {
             SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
             // The preference defaults to true, so the service is shut down only when foreground
             // mode has been turned off explicitly.
             if (!sharedPrefs.getBoolean("prefPlayerModeForeground", true)) {
                 Timber.d("Not in foreground mode, telling service to shut down.");
                 mediaService.shutdown();
             }
         }

    }
}
