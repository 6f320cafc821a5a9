/*
 * Robolectric tests for the screens reached from the main screen: the drawer entries, the
 * selection's cover and delete sheets, the player, lyrics and image screens, and the media
 * service's notification actions. Each test fills a music folder through AppHost and starts
 * MainActivity. It then follows each recorded intent by building the next activity from it, since
 * Robolectric starts none on its own. fromDrawer and playAll wrap the drawer and
 * selection-to-player flows, while hasCover and paths read results back from tags and the
 * playlist. The notification test changes Build.VERSION.SDK_INT and sets its saved value back in a
 * finally block.
 */
package com.zalvorio.autotagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.model.TrackInfoAdvanced;
import com.zalvorio.autotagger.player.LyricsActivity;
import com.zalvorio.autotagger.player.MediaService;
import com.zalvorio.autotagger.player.PlayerActivity;
import com.zalvorio.autotagger.player.PlayerAdapter;
import com.zalvorio.autotagger.player.PlayerSongInfo;
import com.zalvorio.autotagger.tagger.SyncLyricsParserAndWriter;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The screens reached from the main screen's drawer, selection sheet and player. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Picks a drawer item and starts the screen it opens. */
	private <T extends android.app.Activity> T fromDrawer(MainActivity main, int item, Class<T> screen) {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		// Fails at once when the drawer item opens a different screen than expected.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Selects every track of the main list, as a user does, and opens the player on them. */
	private static PlayerActivity playAll(MainActivity main) {
		ListView list = main.findViewById(R.id.listViewTracks);
		boolean first = true;
		for (int i = 0; i < list.getCount(); i++) {
			if (!((Mp3Info) list.getItemAtPosition(i)).getSortTitle().isEmpty()) continue; // a header row
			// The first track is long-pressed to start selection mode; each later track is tapped,
			// which adds it to the selection.
			if (first) list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
			else list.performItemClick(null, i, i);
			first = false;
		}
		// The player button opens the player on the current selection; the screen is built from
		// the recorded intent.
		main.findViewById(R.id.btn_player).performClick();
		return Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void licenseAndAboutScreensShowTheirText() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		MainActivity main = AppHost.startMain(music);
		LicenseActivity license = fromDrawer(main, R.id.nav_license, LicenseActivity.class);
		// The license screen shows exactly the license_text string resource.
		assertEquals(license.getText(R.string.license_text).toString(),
				((TextView) license.findViewById(R.id.licenseText)).getText().toString());
		AboutUsActivity about = fromDrawer(main, R.id.nav_about_us, AboutUsActivity.class);
		// The about screen's text is compared in full, line break included.
		assertEquals("AutoTagger\nVersion 1.0", ((TextView) about.findViewById(R.id.licenseText)).getText().toString());
	}

	@Test
	public void purchaseScreenOpensTheCheckoutAndRecordsNoRegistration() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		MainActivity main = AppHost.startMain(music);
		PurchaseActivity purchase = fromDrawer(main, R.id.nav_purchase, PurchaseActivity.class);
		WebView web = purchase.findViewById(R.id.webView);
		// Only the start of the loaded address is checked.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://store.payproglobal.com/checkout?"));
		// the checkout page, unpaid, has no "Thank you" title
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(purchase);
		// Neither registration key was written, so both reads return their defaults.
		assertFalse(prefs.getBoolean("pref_Registered", false));
		assertEquals("", prefs.getString("pref_device_id", ""));
	}

	@Test
	public void rateUsOpensTheStorePage() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		MainActivity main = AppHost.startMain(music);
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rate_us, 0);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store URI is built from the app's own package name.
		assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
	}

	@Test
	public void settingsSwitchChangesWhatLoadPreferencesReads() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		MainActivity main = AppHost.startMain(music);
		// The static flag starts false, so the assertion after the switch shows that the switch
		// changed it.
		assertFalse(BaseActivity.isOverwriteTagsMode);
		PreferenceActivity settings = fromDrawer(main, R.id.nav_preference, PreferenceActivity.class);
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content);
		RecyclerView rv = fragment.getListView();
		for (String key : new String[] {"prefOverwriteTagsMode", "prefShowCheckboxes"}) {
			// PreferencePositionCallback maps each preference key to its adapter row; clicking
			// that row toggles the switch.
			int pos = ((PreferenceGroup.PreferencePositionCallback) rv.getAdapter())
					.getPreferenceAdapterPosition(fragment.findPreference(key));
			rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
		}
		// Up: the settings screen pauses and the main screen resumes
		settings.onSupportNavigateUp();
		// Pause and resume are called by hand so that the main screen's onResume runs and reads
		// the preferences back.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		assertTrue(BaseActivity.isOverwriteTagsMode);
		ListView list = main.findViewById(R.id.listViewTracks);
		int row = 0;
		while (!((Mp3Info) list.getItemAtPosition(row)).getSortTitle().isEmpty()) row++; // a header row
		// A track row's checkbox is visible once prefShowCheckboxes has been toggled.
		assertEquals(View.VISIBLE, list.getAdapter().getView(row, null, list).findViewById(R.id.check).getVisibility());
	}

	/**
	 * Reads the file's tag again on each call. Read failures are rethrown as an unchecked
	 * AssertionError, so the method needs no throws clause and a failed read fails the test.
	 */
	private static boolean hasCover(File song) {
		try {
			return AudioFileIO.read(song).getTag().getFirstArtwork() != null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void coverSheetDeletesTheCoverOfTheSelection() throws Exception {
		File music = tmp.newFolder("music");
		File a = AppHost.withCover(AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides"));
		File b = AppHost.withCover(AppHost.song(music, "b.mp3", "Juno Park", "City Lights", "Night Drive"));
		MainActivity main = AppHost.startMain(music);
		ListView list = main.findViewById(R.id.listViewTracks);
		int row = 0;
		while (!a.getPath().equals(((Mp3Info) list.getItemAtPosition(row)).getPath())) row++;
		// A long press selects only a.mp3, so b.mp3 must keep its cover.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		main.findViewById(R.id.btn_edit_tags).performClick();
		ReplaceTagsActivity edit = Robolectric.buildActivity(ReplaceTagsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();

		edit.findViewById(R.id.coverImg).performClick();
		// Tapping the cover opens the sheet as a fragment; the test waits until one is added.
		AppHost.waitFor(() -> !edit.getSupportFragmentManager().getFragments().isEmpty());
		Fragment sheet = edit.getSupportFragmentManager().getFragments().get(0);
		sheet.getView().findViewById(R.id.menu_delete_cover).performClick();
		// The sheet is gone once the delete option is chosen.
		AppHost.waitFor(() -> edit.getSupportFragmentManager().getFragments().isEmpty());
		// The delete choice is kept in the static BaseActivity flag and enables the save button.
		assertTrue(BaseActivity.isCoverDelete);
		assertTrue(edit.findViewById(R.id.btn_save).isEnabled());

		// saving asks first, then hands the job back to the main screen
		edit.findViewById(R.id.btn_save).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);
		Intent back = shadowOf(edit).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// The editor hands the job back by starting MainActivity with the REPLACE_TAG_ACTIVITY
		// extra set to "1".
		assertEquals("1", back.getStringExtra("REPLACE_TAG_ACTIVITY"));
		// Building the main screen from that intent runs the saved job on the files.
		Robolectric.buildActivity(MainActivity.class, back).setup();
		AppHost.waitFor(() -> !hasCover(a));
		// The unselected file keeps its cover.
		assertTrue(hasCover(b));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void coverSheetPastesACoverCopiedInTheEditorWithItsSides() throws Exception {
		File music = tmp.newFolder("music");
		File wide = tmp.newFile("wide.jpg");
		// A non-square 120 by 100 JPEG, so swapped or squared sides would show in the final check.
		ImageIO.write(new BufferedImage(120, 100, BufferedImage.TYPE_INT_RGB), "jpg", wide);
		AppHost.withCover(AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides"), wide);
		File b = AppHost.song(music, "b.mp3", "Juno Park", "City Lights", "Night Drive");
		MainActivity main = AppHost.startMain(music);
		ListView list = main.findViewById(R.id.listViewTracks);
		// row 3 is a.mp3, under Mira Vale's header: its editor copies the cover
		list.performItemClick(null, 3, 3);
		Mp3Activity editor = Robolectric.buildActivity(Mp3Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// opening a track searches the web for it first (the default setting)
		AppHost.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
		// Drops the web-search intent so that it does not get in the way of the next intents the
		// test reads.
		shadowOf(editor).clearNextStartedActivities();
		editor.findViewById(R.id.menu_bottom).performClick();
		// Waits until the menu sheet opened by the bottom button has been added.
		AppHost.waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("") != null);
		// Copies the current cover from the track editor.
		editor.getSupportFragmentManager().findFragmentByTag("").getView().findViewById(R.id.menu_clipboard).performClick();
		// Leaves the track editor and returns to the main list.
		editor.onBackPressed();

		// row 1 is b.mp3: the selection editor pastes it and saves through the main screen
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		main.findViewById(R.id.btn_edit_tags).performClick();
		ReplaceTagsActivity edit = Robolectric.buildActivity(ReplaceTagsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		edit.findViewById(R.id.coverImg).performClick();
		AppHost.waitFor(() -> !edit.getSupportFragmentManager().getFragments().isEmpty());
		// Pastes the copied cover onto the selection.
		edit.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.menu_clipboard_paste).performClick();
		AppHost.waitFor(() -> edit.getSupportFragmentManager().getFragments().isEmpty());
		edit.findViewById(R.id.btn_save).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);
		Robolectric.buildActivity(MainActivity.class, shadowOf(edit).getNextStartedActivity()).setup();
		AppHost.waitFor(() -> hasCover(b));
		byte[] pasted = AudioFileIO.read(b).getTag().getFirstArtwork().getBinaryData();
		Bitmap cover = BitmapFactory.decodeByteArray(pasted, 0, pasted.length);
		// The saved cover keeps the copied image's 120 by 100 sides.
		assertEquals("120x100", cover.getWidth() + "x" + cover.getHeight());
	}

	/** Searches covers from the cover sheet for the typed artist, with no album and title. */
	private static void searchCovers(ReplaceTagsActivity edit, String artist) throws Exception {
		edit.findViewById(R.id.coverImg).performClick();
		AppHost.waitFor(() -> !edit.getSupportFragmentManager().getFragments().isEmpty());
		edit.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.menu_search_web).performClick();
		// The search option opens a dialog whose artist, album and title fields the test fills in.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.artistEdit)).setText(artist);
		((EditText) dialog.findViewById(R.id.albumEdit)).setText("");
		((EditText) dialog.findViewById(R.id.titleEdit)).setText("");
		// The positive button starts the search with the typed fields.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void coverSheetSearchAsksForTheWholeTypedArtist() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		MainActivity main = AppHost.startMain(music);
		ListView list = main.findViewById(R.id.listViewTracks);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		main.findViewById(R.id.btn_edit_tags).performClick();
		ReplaceTagsActivity edit = Robolectric.buildActivity(ReplaceTagsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();

		// a duet that the tag server does not know: the "&" must not cut the artist short
		searchCovers(edit, "Mira Vale & Juno Park");
		// The whole duet is looked up and matches nothing, so only the no-results toast appears.
		AppHost.waitFor(() -> edit.getString(R.string.autotag_mgs_no_results).equals(ShadowToast.getTextOfLatestToast()));
		// No result list is opened for a search that finds nothing.
		assertNull(shadowOf(edit).getNextStartedActivity());
		searchCovers(edit, "Mira Vale");
		AppHost.waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);
		// Results reach the next screen as a serialized list under the TRACKLIST extra.
		List<TrackInfoAdvanced> found = (List<TrackInfoAdvanced>) shadowOf(edit).getNextStartedActivity().getSerializableExtra("TRACKLIST");
		// The bare artist name yields two results.
		assertEquals(2, found.size());
	}

	@Test
	public void deleteSheetRemovesOnlyTheSelectedFiles() throws Exception {
		File music = tmp.newFolder("music");
		File a = AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		File b = AppHost.song(music, "b.mp3", "Juno Park", "City Lights", "Night Drive");
		MainActivity main = AppHost.startMain(music);
		ListView list = main.findViewById(R.id.listViewTracks);
		// row 1 is b.mp3, under Juno Park's header
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		main.findViewById(R.id.btn_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> !b.exists());
		// The unselected file is left in place.
		assertTrue(a.exists());
	}

	@Test
	public void playerPlaysTheSelectionAndLyricsScreenShowsItsSyncedLyrics() throws Exception {
		File music = tmp.newFolder("music");
		File song = AppHost.song(music, "a.mp3", "Juno Park", "City Lights", "Night Drive");
		AudioFile audioFile = AudioFileIO.read(song);
		Tag tag = audioFile.getTag();
		// Writes two synced lines, at 0.30 s and 2.30 s, into the tag.
		SyncLyricsParserAndWriter.addSyncedLyrics(tag, "[00:00.30]City lights in the rear view\n[00:02.30]Neon rain on the glass");
		// Embeds a cover read from a stub file, which the image check below measures again.
		tag.setField(ArtworkFactory.createArtworkFromFile(new File("stubs/webdata/3.jpg")));
		audioFile.commit();
		MainActivity main = AppHost.startMain(music);
		ListView list = main.findViewById(R.id.listViewTracks);
		// Row 1 is the single track under its artist's header.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		main.findViewById(R.id.btn_player).performClick();
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// mediaService is null until the service binds, so both conditions are polled together.
		AppHost.waitFor(() -> player.mediaService != null && player.mediaService.isPlaying());
		assertEquals(song.getPath(), player.mediaService.getCurrentSong().getPath());

		player.findViewById(R.id.btn_lyrics).performClick();
		LyricsActivity lyrics = Robolectric.buildActivity(LyricsActivity.class,
				shadowOf(player).getNextStartedActivity()).setup().get();
		RecyclerView lines = lyrics.findViewById(R.id.recyclerViewLyrics);
		// The lyrics adapter is set later, so the test waits for it before counting.
		AppHost.waitFor(() -> lines.getAdapter() != null);
		assertEquals(2, lines.getAdapter().getItemCount());
		// Creates a row of view type 0 and binds position 1, the second synced line.
		RecyclerView.ViewHolder line = lines.getAdapter().createViewHolder(lines, 0);
		lines.getAdapter().bindViewHolder(line, 1);
		assertEquals("Neon rain on the glass", ((TextView) line.itemView.findViewById(android.R.id.text1)).getText().toString());
		// its play/pause pauses and resumes the player
		lyrics.findViewById(R.id.btnPlayPause).performClick();
		AppHost.waitFor(() -> !player.mediaService.isPlaying());
		lyrics.findViewById(R.id.btnPlayPause).performClick();
		AppHost.waitFor(() -> player.mediaService.isPlaying());

		// the cover opens full screen
		lyrics.findViewById(R.id.imgSmallCover).performClick();
		Intent image = shadowOf(lyrics).getNextStartedActivity();
		ImageActivity cover = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
		ImageView view = (ImageView) ((ViewGroup) cover.findViewById(android.R.id.content)).getChildAt(0);
		// The full-screen bitmap has the stub image's width, so the cover is shown at its own
		// size.
		assertEquals(BitmapFactory.decodeFile("stubs/webdata/3.jpg").getWidth(),
				((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

		// a row that the player's list reuses for a song of unknown duration shows no duration
		PlayerAdapter rows = player.getAdapter();
		ListView songs = player.findViewById(R.id.listView);
		View row = rows.getView(0, null, songs);
		PlayerSongInfo s = player.mediaService.getCurrentSong();
		// Copies the current song with its last two fields empty, then binds it into the row view
		// made above, so any duration left from the first binding would show.
		rows.setListTrackItem(0, new PlayerSongInfo(s.getId(), s.getPath(), s.getSongId(), s.getAlbumId(),
				s.getTitle(), s.getArtist(), s.getAlbum(), "", ""));
		assertEquals("", ((TextView) rows.getView(0, row, songs).findViewById(R.id.song_duration)).getText().toString());
	}

	@Test
	public void lyricsOfTheSongSkippedFromStayOffTheNextSong() throws Exception {
		File music = tmp.newFolder("music");
		// no lyrics in its tag: the lyrics screen looks them up on the web
		File first = AppHost.song(music, "b.mp3", "Juno Park", "City Lights", "Night Drive");
		File next = AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		AudioFile audioFile = AudioFileIO.read(next);
		// Only the next song has synced lyrics in its tag.
		SyncLyricsParserAndWriter.addSyncedLyrics(audioFile.getTag(), "[00:00.50]Harbor lights are calling\n[00:02.50]Over the water, soft and slow");
		audioFile.commit();
		PlayerActivity player = playAll(AppHost.startMain(music));
		AppHost.waitFor(() -> player.mediaService != null && player.mediaService.isPlaying());
		assertEquals(first.getPath(), player.mediaService.getCurrentSong().getPath());

		player.findViewById(R.id.btn_lyrics).performClick();
		LyricsActivity lyrics = Robolectric.buildActivity(LyricsActivity.class,
				shadowOf(player).getNextStartedActivity()).create().get();
		shadowOf(Looper.getMainLooper()).idle(); // binds, and the web search starts
		// skipped to the next song while the search runs
		lyrics.findViewById(R.id.btnNext).performClick();
		assertEquals(next.getPath(), player.mediaService.getCurrentSong().getPath());
		// the search of the first song answers meanwhile
		for (long stop = System.currentTimeMillis() + 3000; System.currentTimeMillis() < stop; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		RecyclerView lines = lyrics.findViewById(R.id.recyclerViewLyrics);
		// The screen shows the next song's two tagged lines, not the first song's web answer.
		assertEquals(2, lines.getAdapter().getItemCount());
		RecyclerView.ViewHolder line = lines.getAdapter().createViewHolder(lines, 0);
		lines.getAdapter().bindViewHolder(line, 0);
		assertEquals("Harbor lights are calling", ((TextView) line.itemView.findViewById(android.R.id.text1)).getText().toString());
		// No save button is shown for the next song.
		assertEquals(View.GONE, lyrics.findViewById(R.id.fab_saveLyrics).getVisibility());
	}

	@Test
	public void shuffleKeepsTheQueueOrderAndPreviousReturnsToTheSongThatEnded() throws Exception {
		File music = tmp.newFolder("music");
		String[] titles = {"Harbor Lights", "Harbor Road", "City Lights", "Night Rain", "Low Tide"};
		for (int i = 0; i < titles.length; i++) AppHost.song(music, i + ".mp3", "Mira Vale", titles[i], "Northern Tides");
		MainActivity main = AppHost.startMain(music);
		// commit writes the setting at once, before the player reads it.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("prefPlayerShuffleMode", true).commit();
		PlayerActivity player = playAll(main);
		AppHost.waitFor(() -> player.mediaService != null && player.mediaService.isPlaying());
		// Keeps the queue order before any song ends, to compare it after shuffle picks the next
		// song.
		List<String> queue = paths(player.mediaService.getPlaylist());
		String ended = player.mediaService.getCurrentSong().getPath();

		// the song plays to its end, and shuffle picks the next one
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.mediaService.getDuration() + 100));
		AppHost.waitFor(() -> player.mediaService.isPlaying());
		// Shuffle picks the next song without reordering the playlist.
		assertEquals(queue, paths(player.mediaService.getPlaylist()));
		assertNotEquals(ended, player.mediaService.getCurrentSong().getPath());

		player.findViewById(R.id.btn_prev).performClick();
		// Previous goes back to the song that ended, not to the song before it in the queue.
		assertEquals(ended, player.mediaService.getCurrentSong().getPath());
	}

	/**
	 * Lists the paths alone, so two playlists can be compared with equals.
	 */
	private static List<String> paths(List<PlayerSongInfo> songs) {
		List<String> paths = new ArrayList<>();
		for (PlayerSongInfo song : songs) paths.add(song.getPath());
		return paths;
	}

	@Test
	public void playerOnAMissingFileStopsTryingIt() throws Exception {
		File music = tmp.newFolder("music");
		File gone = AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		MainActivity main = AppHost.startMain(music);
		// the file goes after the list was read; a device's player then fails to open it
		assertTrue(gone.delete());
		// Makes the shadow media player throw IOException when this path is set as its data
		// source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(gone.getPath()), new IOException("setDataSource failed."));
		PlayerActivity player = playAll(main);
		AppHost.waitFor(() -> player.mediaService != null);
		// After the failed open the service is bound but not playing.
		assertFalse(player.mediaService.isPlaying());
	}

	@Test
	public void touchAboveTheListClosesThePlayerBeforeItsServiceBinds() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		MainActivity main = AppHost.startMain(music);
		// Turns the foreground player mode off before the player opens.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("prefPlayerModeForeground", false).commit();
		// the service has not bound yet
		shadowOf(main.getApplication()).declareComponentUnbindable(new ComponentName(main, MediaService.class));
		PlayerActivity player = playAll(main);
		// A press and release at x 10, y 0, the top edge above the list.
		player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 0, 0));
		// The touch finishes the player even though no service is bound.
		assertTrue(player.isFinishing());
	}

	@Test
	public void notificationButtonsOnAndroid10WithoutAQueueKeepTheServiceAndItsChannel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Keeps the real SDK level so that the finally block can set it back.
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
		try {
			MediaService service = Robolectric.buildService(MediaService.class,
					new Intent(app, MediaService.class).setAction("ACTION_PLAY_NEXT_SONG")).create().startCommand(0, 1).get();
			// A second command, previous-song, also arrives with an empty queue.
			service.onStartCommand(new Intent(app, MediaService.class).setAction("ACTION_PLAY_PREVIOUS_SONG"), 0, 2);
			Notification shown = shadowOf(service).getLastForegroundNotification();
			// The notification last shown in the foreground names a channel that the notification
			// manager still holds.
			assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
