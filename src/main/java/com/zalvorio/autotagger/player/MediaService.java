package com.zalvorio.autotagger.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.preference.PreferenceManager;

import com.zalvorio.autotagger.BaseActivity;
import com.zalvorio.autotagger.MainActivity;
import com.zalvorio.autotagger.R;
import com.zalvorio.autotagger.model.MusicProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import timber.log.Timber;

public class MediaService extends Service implements MediaPlayer.OnCompletionListener

{
	private static final String CHANNEL_ID = "MusicPlayerChannel";
	private static final int NOTIFICATION_ID = 1;

	private boolean isPlayerModeForeground = true;                 // user preference - run as a foreground service
	private boolean isPlayerOnTop = false;
	/**
	 * Static, so a single player is shared by every user of this class. Every release path sets it
	 * to null, which is why each access checks for null first.
	 */
	public static MediaPlayer mediaPlayer;
	public static final String ACTION_SONG_CHANGED = "com.zalvorio.autotagger.SONG_CHANGED";
	public static final String ACTION_PLAY_PAUSE_STATE_CHANGED = "com.zalvorio.autotagger.PLAY_PAUSE_STATE_CHANGED";
	public List<PlayerSongInfo> currentPlaylist;  // This will hold the current playback queue
	/**
	 * -1 means no current song, and getCurrentSong then returns null.
	 */
	private int currentSongIndex = -1;
	/**
	 * Songs in a row whose setup failed. playSong stops skipping once every song in the queue failed.
	 */
	private int failedSongsInARow = 0;
	Equalizer equalizer;
	MediaSessionCompat mediaSession = null;
	PlaybackStateCompat.Builder playbackStateBuilder = null;
	private boolean isShuffleMode = false;
	/**
	 * Shuffle state: a reordered copy of currentPlaylist, a position in that copy, and a stack of
	 * positions in that copy (not master indices) for stepping back.
	 */
	private List<PlayerSongInfo> currentShuffledPlaylist = null;
	private int currentShuffleIndex = -1;
	private Stack<Integer> playedHistory = new Stack<>();

	/**
	 * Returns the master-playlist index of the current shuffled song. It returns -1 when the
	 * shuffle position is out of range or the song is not in currentPlaylist.
	 */
	public int getPlaylistIndexOfShuffledSong() {
		if (currentShuffledPlaylist != null && currentShuffleIndex >= 0 && currentShuffleIndex < currentShuffledPlaylist.size()) {
			return currentPlaylist.indexOf(getCurrentShuffledSong());
		}
		return -1; // Return -1 if no song is found
	}

	public PlayerSongInfo getCurrentShuffledSong() {
		if (currentShuffledPlaylist != null && currentShuffleIndex >= 0 && currentShuffleIndex < currentShuffledPlaylist.size()) {
			return currentShuffledPlaylist.get(currentShuffleIndex);
		}
		return null;
	}

	public static MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	private final IBinder binder = new MusicBinder();


	public boolean isPlaying() {
		return (mediaPlayer != null && mediaPlayer.isPlaying());
	}

	public class MusicBinder extends Binder {
		public MediaService getService() {
			return MediaService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private Handler handler;
	private Runnable progressUpdater;


	@Override
	public void onCreate() {
		super.onCreate();

		createNotificationChannel();

		// Initialize the Handler for progress updates
		handler = new Handler();

		// Setup the Runnable for updating progress
		setupProgressUpdater();

		// Initial load of preferences
		loadPlayerModePreference();
	}

	/**
	 * Creates the session lazily on first use and again after a release has set the field to null.
	 * Any later caller, updatePlaybackState included, therefore brings up a fresh active session.
	 */
	private MediaSessionCompat getMediaSession() {
		if (mediaSession == null) {
			Timber.d("ztagger15: MediaSession is null. Initializing now.");
			ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(mediaButtonReceiver);
			// Android 12 and later reject a PendingIntent that does not state whether it is
			// mutable or immutable.
			PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
			mediaSession = new MediaSessionCompat(getApplicationContext(), "AutoTaggerMediaSession", null, mediaPendingIntent);

			mediaSession.setCallback(new MediaSessionCompat.Callback() {

				@Override
				public void onPlay() {
					togglePlayPause();
				}

				@Override
				public void onPause() {
					togglePlayPause();
				}

				@Override
				public void onSkipToNext() {
					super.onSkipToNext();
					Timber.d("ztagger15: MediaSession: onSkipToNext called.");
					PlayerSongInfo newSong = playNextSong();
					broadcastSongChange(newSong);
				}

				@Override
				public void onSkipToPrevious() {
					super.onSkipToPrevious();
					Timber.d("ztagger15: MediaSession: onSkipToPrevious called.");

					PlayerSongInfo newSong = playPreviousSong();
					broadcastSongChange(newSong);
				}

				@Override
				public void onStop() {
					shutdown();
				}
				@Override
				public void onSeekTo(long position) {
					if (mediaPlayer != null) {
						// The session reports positions as long milliseconds, but MediaPlayer
						// takes an int. Values above 2,147,483,647 ms (about 24.8 days) would
						// wrap.
						mediaPlayer.seekTo((int) position);
						// After seeking, update the MediaSession's state immediately
						updatePlaybackState();
					}
				}
			});

			// Construct the PlaybackStateCompat
			playbackStateBuilder = new PlaybackStateCompat.Builder()
				.setActions(
					PlaybackStateCompat.ACTION_PLAY |
					PlaybackStateCompat.ACTION_PAUSE |
					PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
					PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
					PlaybackStateCompat.ACTION_SEEK_TO |
					PlaybackStateCompat.ACTION_PLAY_PAUSE);

			mediaSession.setPlaybackState(playbackStateBuilder.build());
			mediaSession.setActive(true);
		}
		return mediaSession;
	}

	private void broadcastSongChange(PlayerSongInfo song) {
		Intent intent = new Intent(ACTION_SONG_CHANGED);
		if (song != null) {
			Uri songUri = Uri.withAppendedPath(Uri.parse("content://player/song"), String.valueOf(song.getSongId()));
			intent.setData(songUri);
			intent.putExtra("new_song_id", song.getSongId());
		}
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		Timber.d("ztagger15: Broadcast sent for song: %s (ID: %d)",
			song != null ? song.getTitle() : "null", song != null ? song.getSongId() : -1);
	}


	@Override
	public void onCompletion(MediaPlayer mp) {
		Timber.d("ztagger15: Service's onCompletion called. Song finished naturally.");

		if (isShuffleMode) {
			// In shuffle mode, create the shuffled list if it doesn't exist
			if (currentShuffledPlaylist == null) {
				rebuildShuffledPlaylist();
			}
			// Move to the next index in the shuffled playlist
			currentShuffleIndex = currentShuffleIndex + 1;
			if (currentShuffleIndex >= currentShuffledPlaylist.size()) {
				currentShuffleIndex = 0;
			}
			playedHistory.push(currentShuffleIndex);
			// Get the next song from the shuffled list
			PlayerSongInfo nextSong = currentShuffledPlaylist.get(currentShuffleIndex);
			// Find its index in the original playlist so the player can continue
			int originalIndex = currentPlaylist.indexOf(nextSong);
			// If the song is missing from the master list, playback falls back to index 0 instead
			// of ending.
			if (originalIndex == -1) {
				Timber.e("Error: Shuffled song not found in original playlist!");
				originalIndex = 0; // Fallback to the first song
			}
			playSong(originalIndex);
			broadcastSongChange(nextSong);
		} else {
			// In sequential mode, move to the next index, looping around
			int nextIndex = currentSongIndex + 1;
			// Wraps to the start, so with 5 songs the song after index 4 is index 0.
			if (nextIndex >= currentPlaylist.size()) {
				nextIndex = 0;
			}
			// Get the next song from the original sequential list
			PlayerSongInfo nextSong = currentPlaylist.get(nextIndex);
			// Use the existing playSong method with the original index
			playSong(nextIndex);
			broadcastSongChange(nextSong);
		}
	}

	public int getCurrentPosition() {
		return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return (mediaPlayer != null) ? mediaPlayer.getDuration() : 0;
	}

	public void seekTo(int msec) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(msec);
			updatePlaybackState();
		}
	}

	// Call this to start the progress updates
	private void startProgressUpdater() {
		// Clear any existing callbacks to prevent duplicates
		handler.removeCallbacks(progressUpdater);
		handler.post(progressUpdater);
	}

	/**
	 * The runnable reposts itself every 1000 ms even while paused. Only removeCallbacks ends the
	 * chain, and state is published only while playing.
	 */
	private void setupProgressUpdater() {
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					updatePlaybackState();
				}
				handler.postDelayed(this, 1000); // Schedules the next run
			}
		};
	}


	/**
	 * Reports STOPPED when there is no player, otherwise PLAYING or PAUSED with the position in ms
	 * at normal speed 1.0.
	 */
	private void updatePlaybackState() {
		int state = PlaybackStateCompat.STATE_NONE;
		long position = 0; // Default position

		if (mediaPlayer != null) {
			state = mediaPlayer.isPlaying() ?
				PlaybackStateCompat.STATE_PLAYING :
				PlaybackStateCompat.STATE_PAUSED;
			position = mediaPlayer.getCurrentPosition();
		} else {
			state = PlaybackStateCompat.STATE_STOPPED;
		}

		if (getMediaSession() != null && playbackStateBuilder != null) {
				playbackStateBuilder.setState(state, position, 1.0f);
				getMediaSession().setPlaybackState(playbackStateBuilder.build());
		}
	}

	// Call this when the service is destroyed or playback is stopped
	public void stopProgressUpdater() {
		handler.removeCallbacks(progressUpdater);
	}

	private void loadPlayerModePreference() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		isPlayerOnTop = prefs.getBoolean("prefPlayerOnTop", true);
		isShuffleMode = prefs.getBoolean("prefPlayerShuffleMode", false);

		boolean previousMode = isPlayerModeForeground;
		isPlayerModeForeground = prefs.getBoolean("prefPlayerModeForeground", true);

		// Only log if the value has actually changed
		if (previousMode != isPlayerModeForeground) {
			Timber.d("ztagger15: Player mode preference changed to: %s", isPlayerModeForeground);
		}
	}

	String caption = "Player";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If the user prefers a foreground mode, start (or restart) the service immediately.
		if (isPlayerModeForeground) {
			createNotificationChannel();
			Notification notification = buildNotification("");
			// Runs before any action is handled, so every start in foreground mode posts the
			// notification immediately, as Android expects after a foreground start.
			startForeground(NOTIFICATION_ID, notification);
		}


		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				switch (action) {
					case "ACTION_PLAY_PAUSE":
						togglePlayPause();
						break;

					case "ACTION_PLAY_NEXT_SONG":
						playNextSong();
						if (getCurrentSong() != null) updateNotification(this.getCurrentSong().getArtist());
						break;

					case "ACTION_PLAY_PREVIOUS_SONG":
						playPreviousSong();
						if (getCurrentSong() != null) updateNotification(this.getCurrentSong().getArtist());
						break;

					case "ACTION_PLAY_CLOSE_PLAYER":
						stopPlayback();
						break;

					case "ACTION_PLAY_NEW_PLAYLIST":
						Timber.d("ztagger15: ztagger0: ACTION_PLAY_NEW_PLAYLIST");

						// The extra must be a Serializable list, such as an ArrayList, for this
						// cast to succeed. This action only sets the queue and index; it does not
						// start playback.
						List<PlayerSongInfo> newPlaylist = (List<PlayerSongInfo>) intent.getSerializableExtra("playlist");
						int startIndex = intent.getIntExtra("startIndex", 0);

						this.currentPlaylist = newPlaylist;
						if (currentPlaylist != null && !currentPlaylist.isEmpty()) {
							setPlaylist(currentPlaylist);
							this.currentSongIndex = startIndex;
							updateNotification(this.currentPlaylist.get(currentSongIndex).getArtist());
						}

						break;

					case "ACTION_PLAY_CONTINUE":
						Timber.d("ztagger15: ztagger0: ACTION_PLAY_CONTINUE");

						// First, get the updated playlist from the intent that holds the changes.
						List<PlayerSongInfo> updatedPlaylist = (List<PlayerSongInfo>) intent.getSerializableExtra("playlist");

						// Replaces the queue but keeps currentSongIndex and the player as they
						// are.
						this.currentPlaylist = updatedPlaylist;
						if (currentPlaylist != null) {
							boolean isStillPlaying = mediaPlayer != null && mediaPlayer.isPlaying();
							if (isStillPlaying) {
								Timber.d("ztagger15: ztagger8: ACTION_PLAY_CONTINUE isPlaying() true");
							}
						} else {
							// Playlist is null.
							Timber.d("ztagger15: ztagger8: ACTION_PLAY_CONTINUE isPlaying() playlist empty");
						}
						break;

				}
			}
		}

		// Return different values based on the mode
		if (isPlayerModeForeground) {
			// A sticky restart delivers a null intent, which the intent != null check above
			// handles.
			return START_STICKY; // Service is foreground, needs to stay running.
		} else {
			// START_NOT_STICKY tells the system not to restart the service
			// with a null intent if it's killed due to low memory.
			return START_NOT_STICKY;
		}
	}

	/**
	 * Releases the player and session, then stops the updater. Nulling both fields keeps later
	 * calls from touching released objects.
	 */
	public void stopServiceAndReleasePlayer() {
		// Release the MediaPlayer if it exists
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (equalizer != null) {
			equalizer.release();
			equalizer = null;
		}

		// Release the MediaSession if it exists
		if (mediaSession != null) {
			mediaSession.release();
			mediaSession = null;
		}

		stopProgressUpdater();

		// Stop the service from being a foreground service and remove notification
		stopForeground(true);

		// Stop the service completely
		stopSelf();

		Timber.d("ztagger15: MediaService stopped and released completely.");
	}


	public List<PlayerSongInfo> getCurrentPlaylist() {
		return currentPlaylist;
	}

	public void setPlaylist(List<PlayerSongInfo> playlist) {
		this.currentPlaylist = playlist;
	}

	public List<PlayerSongInfo> getPlaylist() {
		return currentPlaylist;
	}

	public PlayerSongInfo getCurrentSong() {
		// null safety + check index is within playlist bounds
		if (currentPlaylist != null && currentSongIndex >= 0 && currentSongIndex < currentPlaylist.size()) {
			return currentPlaylist.get(currentSongIndex);
		}
		return null;
	}

	public void playSong(int index) {
		// Check for valid playlist and index
		if (currentPlaylist == null || index < 0 || index >= currentPlaylist.size()) {
			Timber.e("playSong called with invalid index or null playlist. Index: %d, Size: %d",
				index, (currentPlaylist != null) ? currentPlaylist.size() : 0);
			return;
		}

		this.currentSongIndex = index;
		PlayerSongInfo song = currentPlaylist.get(currentSongIndex);

		if (song == null) {
			Timber.e("Could not find song at index %d, skipping.", currentSongIndex);
			playNextSong();
			return;
		}

		try {
			// Audio attributes must be set before the data source is prepared, so they are applied
			// only when the player is created.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
				mediaPlayer.setAudioAttributes(audioAttributes);
			}

			if (equalizer != null) {
				equalizer.release();
				equalizer = null;
			}
			// reset returns the player to the Idle state, which setDataSource requires whether or
			// not a song was loaded before.
			mediaPlayer.reset();

			mediaPlayer.setDataSource(song.getPath());
			mediaPlayer.setOnCompletionListener(this);

			// Playback starts only after asynchronous preparation finishes. The equalizer is tied
			// to the new audio session, and the broadcast lets system effect panels attach to it.
			// An effect failure is logged and playback still starts.
			mediaPlayer.setOnPreparedListener(mp -> {
				Timber.d("ztagger15: ztagger15MediaPlayer prepared for: %s", song.getTitle());
				try {
					equalizer = new Equalizer(0, mp.getAudioSessionId());
					equalizer.setEnabled(true);
					Intent i = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
					i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mp.getAudioSessionId());
					i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
					sendBroadcast(i);
				} catch (Exception e) {
					Timber.e(e, "Error attaching Equalizer.");
				}
				// This variant carries no song data, so receivers must read the current song from
				// the service.
				broadcastSongChange();
				mp.start();
				updateMediaMetadata();
				updatePlaybackState();
				startProgressUpdater();
				updateNotification(getCurrentSong().getArtist());
			});

			mediaPlayer.prepareAsync();
			failedSongsInARow = 0;

		} catch (Exception e) {
			Timber.e(e, "Error during playSong setup for: %s. Skipping.", song.getTitle());
			// A song whose setup throws is skipped and the next one is tried, until every song in
			// the queue has failed.
			if (++failedSongsInARow < currentPlaylist.size()) {
				playNextSong(); // If one song is broken, just try to play the next one.
			} else {
				failedSongsInARow = 0;
			}
		}
	}

	/**
	 * Does nothing without a player. The progress updater runs only while playing.
	 */
	public void togglePlayPause() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				stopProgressUpdater();
			} else {
				mediaPlayer.start();
				startProgressUpdater();
			}
			updatePlaybackState();
			sendBroadcast(new Intent(ACTION_PLAY_PAUSE_STATE_CHANGED));
			updateNotification(getCurrentSong().getArtist());
		}
	}

	/**
	 * Advances the shuffle position and maps the chosen song back to its index in currentPlaylist,
	 * because playSong only takes master indices. It pushes the new shuffle index so
	 * playPreviousSong can step back. Past the end the copy is reshuffled and the history cleared.
	 * For example, with 3 songs at index 2, the next index is 3 ≥ 3, so the list is reshuffled and
	 * the index becomes 0.
	 */
	public void moveToNextShuffledSong() {
		// If the shuffled list is missing or empty, rebuild it and move on to the next song.
		if (currentShuffledPlaylist == null || currentShuffledPlaylist.isEmpty()) {
			rebuildShuffledPlaylist(); // Re-create the playlist if it's missing.
			playNextSong();
			return;
		}

		// Move to the next song in the shuffled list
		currentShuffleIndex++;

		// If we've reached the end of the list, reshuffle and start over at the beginning.
		if (currentShuffleIndex >= currentShuffledPlaylist.size()) {
			Collections.shuffle(currentShuffledPlaylist);
			currentShuffleIndex = 0;
			playedHistory.clear(); // Clear history since we have a new shuffled list
		}

		// Get the actual song from the shuffled list
		PlayerSongInfo nextSongToPlay = currentShuffledPlaylist.get(currentShuffleIndex);

		// Now, find the song's actual index in the master `currentPlaylist`.
		// This is the crucial step for the `playSong()` method to work correctly.
		this.currentSongIndex = nextSongToPlay.getId();
		this.currentSongIndex = currentPlaylist.indexOf(nextSongToPlay);

		playedHistory.push(currentShuffleIndex);
	}

	/**
	 * Returns the song chosen for broadcasting. With an empty or null queue nothing changes and
	 * the current song is returned as is.
	 */
	public PlayerSongInfo playNextSong() {
		// Guard against empty playlist to prevent crashes or bad state
		if (currentPlaylist == null || currentPlaylist.isEmpty()) {
			Log.d("PlayerService", "Playlist is empty, cannot play next song.");
			return getCurrentSong();
		}

		if (isShuffleMode) {
			// In shuffle mode, take the next song from the shuffled list
			moveToNextShuffledSong();
		} else {
			// In sequential mode, move to the next index, looping around
			currentSongIndex = currentSongIndex + 1;
			if (currentSongIndex >= currentPlaylist.size()) {
				currentSongIndex = 0; // Loop back to the start
			}
		}

		// Play the song at the newly calculated index
		playSong(currentSongIndex);

		// Return the PlayerSongInfo object that was just set, for broadcasting.
		return getCurrentSong();
	}

	/**
	 * In shuffle mode playedHistory works as a back stack of shuffle indices whose top is the song
	 * now playing. For example, with history [4, 1, 7] while index 7 plays, the pop leaves 1 on
	 * top, so shuffled song 1 is replayed. If the stack empties, the current song restarts from 0
	 * and playSong is not called. Sequential mode wraps: (0 - 1 + 5) % 5 = 4.
	 */
	public PlayerSongInfo playPreviousSong() {
		// Use currentPlaylist consistently

		if (currentPlaylist == null || currentPlaylist.isEmpty()) {
			return null;
		}

		if (isShuffleMode) {
			// REWIND Logic: Behave like a history stack.
			// Pop the current song off the end of our "past" list.
			if (!playedHistory.isEmpty()) {
				playedHistory.pop();
			}

			// Now, peek at the new top of the stack to see what the last song played was.
			if (playedHistory.isEmpty()) {
				// There's only one song (the current one) in the history, so return it.
				if (mediaPlayer != null) {
					mediaPlayer.seekTo(0);
					if (!mediaPlayer.isPlaying()) {
						togglePlayPause(); // This will start it from the beginning
					}
				}
				return currentPlaylist.get(currentSongIndex);
			}

			int lastPlayedIndexInHistory = playedHistory.peek();

			// Get the PlayerSongInfo object from the global shuffled list
			PlayerSongInfo previousShuffledSong = currentShuffledPlaylist.get(lastPlayedIndexInHistory);

			// Find the location of that song in the MAIN playlist and update the master index
			this.currentSongIndex = currentPlaylist.indexOf(previousShuffledSong);

			// Also update our shuffle index to keep things in sync
			this.currentShuffleIndex = lastPlayedIndexInHistory;


		} else {
			// Sequential mode is simple: decrement the main index and loop around.
			currentSongIndex = (currentSongIndex - 1 + currentPlaylist.size()) % currentPlaylist.size();
		}

		// Play the song at the newly calculated main index
		playSong(currentSongIndex);

		return getCurrentSong();
	}

	public void exitPlayer() {
		stopProgressUpdater();
		stopPlayback();
		if (mediaSession != null) {
			mediaSession.setActive(false);
			mediaSession.release();
			mediaSession = null;
		}
		stopSelf();
	}

	// Call this when the user changes the setting in the SettingsFragment
	public void updatePlayerMode() {
		// Re-read the preferences
		loadPlayerModePreference();
	}
	private void createNotificationChannel() {
		// Creating a channel that already exists only updates its name and description, so
		// repeated calls do no harm.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel serviceChannel = new NotificationChannel(
				CHANNEL_ID,
				"Music Player Channel",
				NotificationManager.IMPORTANCE_LOW // Set importance to LOW
			);
			serviceChannel.setDescription("Channel for music playback notifications");
			NotificationManager manager = getSystemService(NotificationManager.class);
			manager.createNotificationChannel(serviceChannel);
		}
	}

	private PendingIntent createContentIntent() {

		// Preferences are reread so the tap target follows the current "on top" setting.
		updatePlayerMode();

		Intent contentIntent;

		if (isPlayerOnTop) {
			// --- "ON TOP" MODE ---
			// Target: The dedicated PlayerActivity
			// Use FLAG_ACTIVITY_REORDER_TO_FRONT to bring an existing PlayerActivity to the front.
			contentIntent = new Intent(this, PlayerActivity.class);
			contentIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		} else {
			// --- "DEFAULT" MODE ---
			// Target: The MainActivity
			// This is the Intent that will be used when the user is in "Default" mode.

			contentIntent = new Intent(Intent.ACTION_MAIN);
			contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			contentIntent.setComponent(new ComponentName(this, MainActivity.class));
			// Launch like the app launcher does, resuming the existing task if there is one
			contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}

		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

		// FLAG_UPDATE_CURRENT with request code 0 makes later calls replace the intent held by the
		// existing PendingIntent.
		return PendingIntent.getActivity(this, 0, contentIntent, flags);
	}


	public Notification buildNotification(String caption) {

		try {
			Intent playPauseIntent = new Intent(this, MediaService.class).setAction("ACTION_PLAY_PAUSE");
			// All four use request code 0 but different actions. Intents that differ by action are
			// not equal, so each gets its own PendingIntent.
			PendingIntent playPausePendingIntent = PendingIntent.getService(this, 0, playPauseIntent, PendingIntent.FLAG_IMMUTABLE);

			Intent nextIntent = new Intent(this, MediaService.class).setAction("ACTION_PLAY_NEXT_SONG");
			PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_IMMUTABLE);

			Intent prevIntent = new Intent(this, MediaService.class).setAction("ACTION_PLAY_PREVIOUS_SONG");
			PendingIntent prevPendingIntent = PendingIntent.getService(this, 0, prevIntent, PendingIntent.FLAG_IMMUTABLE);

			Intent stopIntent = new Intent(this, MediaService.class).setAction("ACTION_PLAY_CLOSE_PLAYER");
			PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);

			PlayerSongInfo song = this.getCurrentSong();
			String title = (song != null) ? song.getTitle() : "ZPlayer";
			String artist = (song != null) ? song.getArtist() : "";

			Bitmap albumArt = null;

			// Load the album art from the song's media file
			if (song != null && song.getPath() != null) {
				MusicProvider provider = MusicProvider.getInstance();
				if (provider != null) {
					albumArt = provider.getBitmapFromMediaFile(song.getPath());
				}
			}

			if (albumArt == null) {
				albumArt = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(title)
				.setContentText(artist)
				.setLargeIcon(albumArt)
				.setContentIntent(createContentIntent())
				.setDeleteIntent(stopPendingIntent)
				.setOnlyAlertOnce(true)
				// Media style linked to the media session
				.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
					.setMediaSession(getMediaSession().getSessionToken())
					.setShowActionsInCompactView(0, 1, 2) // Show Prev, Play/Pause, Next in compact view
				);

			// Actions are added in the order they appear

			// 1. Add the Previous action
			builder.addAction(R.drawable.ic_prev, "Previous", prevPendingIntent);

			// 2. Add the Play/Pause action (conditionally)
			if (isPlaying()) {
				// The icon reflects the state at build time, so the notification must be rebuilt
				// after a toggle.
				builder.addAction(R.drawable.ic_pause, "Pause", playPausePendingIntent);
			} else {
				builder.addAction(R.drawable.ic_music_player, "Play", playPausePendingIntent);
			}

			// 3. Add the Next action
			builder.addAction(R.drawable.ic_next, "Next", nextPendingIntent);

			if (albumArt != null) {
				builder.setLargeIcon(albumArt);
			}

			if (song != null) {
				this.caption = song.getTitle();
				builder.setContentTitle(this.caption);
			} else {
				// If this notification is for stopping, make swipe-to-stop work.
				builder.setAutoCancel(true);
			}
			return builder.build();
		} catch (Exception e) {
			// Any failure here escapes to the caller, for example onStartCommand or
			// updateNotification.
			throw new RuntimeException(e);
		}
	}

	private void updateMediaMetadata() {
		try {

			PlayerSongInfo song = getCurrentSong();
			if (song == null) {
				mediaSession.setMetadata(null); // Clear metadata if no song
				return;
			}

			// Called after preparation, so the duration is known in ms.
			long duration = (mediaPlayer != null) ? mediaPlayer.getDuration() : 0;
			MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getTitle());
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getArtist());
			metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);

			if (mediaSession != null) {
				mediaSession.setMetadata(metadataBuilder.build());
			}

		} catch (Exception e) {

		}

	}

	private void updateNotification(String caption) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same ID replaces the foreground notification in place.
		notificationManager.notify(NOTIFICATION_ID, buildNotification(caption));
	}

	public boolean isShuffleModeOn() {
		return isShuffleMode;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		stopProgressUpdater();

		stopPlayback();

		if (mediaSession != null) {
			mediaSession.setActive(false);
			mediaSession.release();
			mediaSession = null;
		}

		stopSelf();

		BaseActivity.logEvent("PlayerEXITED");

		Timber.d("ztagger15: ztagger0: PlayerEXITED");
	}

	public void deleteShufflePlaylist() {
		playedHistory.clear();
		currentShuffledPlaylist = null;
	}

	public void toggleShuffle(boolean shuffleOn) {
		isShuffleMode = !shuffleOn;
		rebuildShuffledPlaylist();
	}

	/**
	 * Builds a shuffled copy of currentPlaylist and finds the current song in it by song id, so
	 * the song now playing becomes the start of the shuffle order and the first history entry.
	 * currentPlaylist must be non-null here, because copying a null list throws.
	 */
	public void rebuildShuffledPlaylist() {

		if (isShuffleMode) {
			currentShuffledPlaylist = new ArrayList<>(currentPlaylist);
			Collections.shuffle(currentShuffledPlaylist);
			currentShuffleIndex = -1;

			// Find which shuffled song corresponds to the current song
			if (getCurrentSong() != null && currentShuffledPlaylist != null) {
				for (int i = 0; i < currentShuffledPlaylist.size(); i++) {
					if (currentShuffledPlaylist.get(i).getSongId() == currentPlaylist.get(currentSongIndex).getSongId()) {
						currentShuffleIndex = i;
						break;
					}
				}
			}

			// If we couldn't find the current song (which would be unusual), default to the first.
			// This also handles the case where the playlist wasn't empty but the current song isn't in it.
			if (currentShuffleIndex == -1 && !currentShuffledPlaylist.isEmpty()) {
				currentShuffleIndex = 0;
			}

			// Reset history to start fresh from the current point.
			playedHistory.clear();
			if (currentShuffleIndex != -1) {
				playedHistory.push(currentShuffleIndex); // Push the starting point
			}

		} else {
			currentShuffledPlaylist = null;
			currentShuffleIndex = -1;
			playedHistory.clear();
		}
	}

	private void broadcastSongChange() {
		Timber.d("ztagger15: Broadcasting ACTION_SONG_CHANGED.");
		sendBroadcast(new Intent(ACTION_SONG_CHANGED));
	}

	public void shutdown() {
		Timber.d("ztagger15: Shutdown called. Releasing all resources.");

		// Stops only while playing. Release alone is enough for a paused or prepared player.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (equalizer != null) {
			equalizer.release();
			equalizer = null;
		}

		if (mediaSession != null) {
			getMediaSession().setActive(false);
			getMediaSession().release();
			mediaSession = null;
		}

		stopProgressUpdater();
		stopForeground(true);
		stopSelf();
	}

	public void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (equalizer != null) {
			equalizer.release();
			equalizer = null;
		}
		stopProgressUpdater();
		updatePlaybackState();
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Keeps the player object; it must be prepared again before start can resume playback.
	 */
	public void stopPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			stopProgressUpdater();
			updatePlaybackState();
		}
	}
}
