/*
 * Follows the app across screens: a batch tag edit from an artist's list and back, a stopped batch
 * edit, LRC export into picked document trees, the missing-tags search and the duplicate search.
 * Each test fills the music field with a temporary folder of tagged songs, starts the main screen
 * through AppHost.startMain, and moves on with next, which takes the intent the current screen
 * started and builds that activity from it. titles and tag read results back, and waitFor polls
 * them because the writes and list loads run in the background.
 */
package com.zalvorio.autotagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.tagger.SyncLyricsParserAndWriter;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.host.FolderDocumentsProvider;

/** The joins between screens: batch edit, LRC export, missing tags, duplicate search. */
@RunWith(RobolectricTestRunner.class)
public class JoinsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set at the start of each test; the lambdas passed to waitFor read it through this field.
	 */
	private File music;

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Idling first runs any start posted to the main looper, so the intent is there to be
		// taken.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Fails here if the screen started a different activity than the one expected.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static List<String> titles(ListView list) {
		// Header rows carry a sort title and are left out; only track titles are collected.
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			Mp3Info info = (Mp3Info) list.getItemAtPosition(i);
			if (info.getSortTitle().isEmpty()) titles.add(info.getTitle());
		}
		return titles;
	}

	private static void longClickRow(ListView list, String title) {
		// Matches on title alone and stops at the first match; no match fails the test with the
		// title as message.
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(((Mp3Info) list.getItemAtPosition(i)).getTitle())) {
				list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
				return;
			}
		}
		throw new AssertionError(title);
	}

	@Test
	public void batchEditFromAnArtistsListReturnsToThatList() throws Exception {
		music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		AppHost.song(music, "b.mp3", "Juno Park", "City Lights", "Night Drive");
		MainActivity main = AppHost.startMain(music);
		// LAYOUT_TYPE goes as a string of BaseActivity.LAYOUT_ARTIST, and FILTER names the artist
		// whose tracks are listed.
		Intent artistList = new Intent(main, ListTrackActivity.class)
				.putExtra("FILTER", "Mira Vale").putExtra("LAYOUT_TYPE", String.valueOf(BaseActivity.LAYOUT_ARTIST));
		ListTrackActivity list = Robolectric.buildActivity(ListTrackActivity.class, artistList).setup().get();
		ListView tracks = list.findViewById(R.id.tracklist);
		// One title means only Mira Vale's track is listed, not b.mp3's.
		AppHost.waitFor(() -> titles(tracks).size() == 1);

		longClickRow(tracks, "Harbor Lights");
		list.findViewById(R.id.btn_edit_tags).performClick();
		ReplaceTagsActivity edit = next(list, ReplaceTagsActivity.class);
		((EditText) edit.findViewById(R.id.genreEdit)).setText("Jazz");
		edit.findViewById(R.id.btn_save).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// After the save the editor starts the artist list again, and the static filter still
		// holds the artist.
		ListTrackActivity back = next(edit, ListTrackActivity.class);
		assertEquals("Mira Vale", ListTrackActivity.filterArtistAlbumFolder);
		ListView backTracks = back.findViewById(R.id.tracklist);
		// The genre is written in the background, so the file is polled until it reads Jazz.
		AppHost.waitFor(() -> "Jazz".equals(tag(new File(music, "a.mp3"), FieldKey.GENRE)));
		AppHost.waitFor(() -> titles(backTracks).size() == 1);
		assertEquals("Harbor Lights", titles(backTracks).get(0));
		// The track outside the selection keeps its empty genre.
		assertEquals("", tag(new File(music, "b.mp3"), FieldKey.GENRE));
	}

	@Test
	public void stoppedBatchEditNotSavedLeavesTheFileAndLetsTheScreenSleep() throws Exception {
		music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		MainActivity main = AppHost.startMain(music);
		ListView list = main.findViewById(R.id.listViewTracks);
		// row 1 is a.mp3, under Mira Vale's header
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		main.findViewById(R.id.btn_edit_tags).performClick();
		ReplaceTagsActivity edit = next(main, ReplaceTagsActivity.class);
		((EditText) edit.findViewById(R.id.genreEdit)).setText("Jazz");
		edit.findViewById(R.id.btn_save).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the editor has started the next screen, which is where the save job runs.
		AppHost.waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);

		// back on the main screen the user stops the job at once and does not save; holding the main
		// queue keeps the job's own messages behind the stop
		MainActivity back;
		synchronized (Looper.getMainLooper().getQueue()) {
			// Only created, not fully set up, so that the progress dialog can be stopped before
			// the job goes on.
			back = Robolectric.buildActivity(MainActivity.class, shadowOf(edit).getNextStartedActivity()).create().get();
			((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the messages left after the answer before the file and the wake lock are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("", tag(new File(music, "a.mp3"), FieldKey.GENRE));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, back.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private static File synced(File song, String lrc) throws Exception {
		// Adds the LRC text as synced lyrics through SyncLyricsParserAndWriter and commits the
		// file.
		AudioFile audioFile = AudioFileIO.read(song);
		SyncLyricsParserAndWriter.addSyncedLyrics(audioFile.getTag(), lrc);
		audioFile.commit();
		return song;
	}

	/** Exports the LRC of all tracks into the picked tree of the shared storage, as chosen (0: next to each audio file). */
	private static void exportLrc(MainActivity main, String tree, int where) {
		longClickRow(main.findViewById(R.id.listViewTracks), "Harbor Lights");
		// Called after the long-click has put the list into selection mode.
		main.adapter.toggleAllChecks();
		main.findViewById(R.id.btn_export_lrc).performClick();
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, tree)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, where, where);
	}

	@Test
	public void lrcExportWritesAFileForEachSelectedTrackWithSyncedLyrics() throws Exception {
		music = tmp.newFolder("music");
		// a.mp3 and c.mp3 get synced lyrics in their own subfolders; b.mp3 has none.
		File a = synced(AppHost.song(tmp.newFolder("music", "Northern Tides"), "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides"),
				"[00:01.00]First line\n[00:02.50]Second line");
		File c = synced(AppHost.song(tmp.newFolder("music", "Night Drive"), "c.mp3", "Juno Park", "Night Bus", "Night Drive"),
				"[00:01.00]Last stop");
		AppHost.song(music, "b.mp3", "Juno Park", "City Lights", "Night Drive");
		File lrcFolder = tmp.newFolder("music", "lrc");
		MainActivity main = AppHost.startMain(music);

		exportLrc(main, "primary:lrc", 1);
		File lrc = new File(lrcFolder, "a.lrc");
		// Two files in the lrc folder, one each for a.mp3 and c.mp3, and a.lrc must hold data.
		AppHost.waitFor(() -> lrcFolder.list().length == 2 && lrc.length() > 0);
		String text = new String(Files.readAllBytes(lrc.toPath()));
		assertTrue(text, text.contains("[00:02.50]Second line"));

		exportLrc(main, "primary:", 0);
		AppHost.waitFor(() -> new File(a.getParentFile(), "a.lrc").exists() && new File(c.getParentFile(), "c.lrc").exists());
		// No file is made for b.mp3, which has no synced lyrics, and the lrc folder gains nothing.
		assertFalse(new File(music, "b.lrc").exists());
		assertEquals(2, lrcFolder.list().length);

		// next to each audio file, in a tree that a.mp3's folder is not under: its file goes to the tree itself
		File nightDrive = c.getParentFile();
		exportLrc(main, "primary:Night Drive", 0);
		AppHost.waitFor(() -> new File(nightDrive, "a.lrc").exists());
		// No subfolder is made inside the picked tree for the file from the other folder.
		assertEquals(0, nightDrive.listFiles(File::isDirectory).length);
	}

	@Test
	public void missingTagsListsTracksWithoutArtistOrCover() throws Exception {
		music = tmp.newFolder("music");
		// a.mp3 has artist and cover, b.mp3 a cover but no artist, c.mp3 an artist but no cover.
		AppHost.withCover(AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides"));
		AudioFile noArtist = AudioFileIO.read(AppHost.withCover(AppHost.song(music, "b.mp3", "Nobody", "City Lights", "Night Drive")));
		noArtist.getTag().deleteField(FieldKey.ARTIST);
		noArtist.commit();
		AppHost.song(music, "c.mp3", "Juno Park", "Night Bus", "Night Drive");
		MainActivity main = AppHost.startMain(music);

		main.searchMissingTags();
		ListTrackActivity found = next(main, ListTrackActivity.class);
		ListView tracks = found.findViewById(R.id.tracklist);
		AppHost.waitFor(() -> titles(tracks).size() == 2);
		List<String> titles = titles(tracks);
		// Sorted because only which tracks are found is checked, not their order.
		titles.sort(null);
		assertEquals(List.of("City Lights", "Night Bus"), titles);
	}

	@Test
	public void duplicateSearchHonoursTheDialogsChoice() throws Exception {
		music = tmp.newFolder("music");
		// a.mp3 and b.mp3 share artist and title; sub/a.mp3 shares only the file name a.mp3.
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		AppHost.song(music, "b.mp3", "Mira Vale", "Harbor Lights", "Live");
		AppHost.song(tmp.newFolder("music", "sub"), "a.mp3", "Juno Park", "City Lights", "Night Drive");
		MainActivity main = AppHost.startMain(music);

		assertEquals(List.of("Harbor Lights", "Harbor Lights"), duplicates(main, R.id.radioDupsArtistTitle));
		assertEquals(List.of("City Lights", "Harbor Lights"), duplicates(main, R.id.radioDupsFileName));
	}

	private static List<String> duplicates(MainActivity main, int choice) throws Exception {
		main.searchForDups();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clicks the radio button that picks what counts as a duplicate.
		dialog.findViewById(choice).performClick();
		// the button that MainActivity labels "Ok" is the dialog's cancel button
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ListTrackActivity found = next(main, ListTrackActivity.class);
		ListView tracks = found.findViewById(R.id.tracklist);
		AppHost.waitFor(() -> titles(tracks).size() == 2);
		List<String> titles = titles(tracks);
		titles.sort(null);
		// The result screen is closed so that each call checks only its own search.
		found.finish();
		return titles;
	}

	private static String tag(File file, FieldKey key) {
		try {
			return AudioFileIO.read(file).getTag().getFirst(key);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
