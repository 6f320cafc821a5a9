/*
 * Drives the tag editor end to end under Robolectric: AppHost writes tagged songs into a temporary
 * music folder and starts MainActivity on it, and openEditor turns a tap on a list row into a
 * running Mp3Activity. Each test edits, searches or copies through the editor's buttons. It then
 * reads the file back with jaudiotagger, or checks the static Mp3Activity.advanced that the
 * results screen fills. Results arrive after the click, so the tests poll with AppHost.waitFor
 * before checking. Robolectric only records started activities, so a results screen is built by
 * hand from the intent the editor sent.
 */
package com.zalvorio.autotagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.zalvorio.autotagger.model.TrackInfoAdvanced;
import com.zalvorio.autotagger.tagger.SyncLyricsParserAndWriter;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/** Mp3Activity's tag editor, opened from the main list, and the search results screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {

	/**
	 * A fresh folder for each test, deleted by JUnit afterwards, so the music folders of different
	 * tests never mix.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Taps the row in the main list and starts the editor with the intent that the tap sends. */
	private ActivityController<Mp3Activity> openEditor(MainActivity main, int row) throws Exception {
		// Row numbers count the artist header rows too, so the first track sits at position 1, not
		// 0.
		ListView list = main.findViewById(R.id.listViewTracks);
		// The click makes MainActivity start the editor; Robolectric records that intent instead
		// of launching it.
		list.performItemClick(null, row, row);
		// getNextStartedActivity consumes the recorded intent, and setup() takes the editor
		// through create, start and resume so its views exist and the automatic search runs.
		ActivityController<Mp3Activity> editor = Robolectric.buildActivity(Mp3Activity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// opening a track searches the web for it first (the default setting)
		AppHost.waitFor(() -> shadowOf(editor.get()).peekNextStartedActivity() != null);
		// Dropping the search's intent empties the queue, so a later peekNextStartedActivity in a
		// test sees only an activity that the test's own click started.
		shadowOf(editor.get()).clearNextStartedActivities();
		return editor;
	}

	@Test
	public void editedFieldIsSavedToTheFile() throws Exception {
		// Two files in one folder: a.mp3 written by AppHost, and a copy of the FLAC fixture whose
		// lyrics are set before the main list starts, so the editor reads them in.
		File music = tmp.newFolder("music");
		File song = AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		File flac = new File(music, "b.flac");
		Files.copy(new File("src/test/resources/test.flac").toPath(), flac.toPath());
		AudioFile audioFile = AudioFileIO.read(flac);
		audioFile.getTag().setField(FieldKey.LYRICS, "old line one");
		// commit() writes the changed tag back to b.flac on disk; without it only the in-memory
		// tag would hold the lyrics.
		audioFile.commit();
		// rows 1 and 3, each under its artist's header: b.flac (Juno Park), a.mp3 (Mira Vale)
		MainActivity main = AppHost.startMain(music);
		Mp3Activity editor = openEditor(main, 3).get();
		EditText title = editor.findViewById(R.id.titleEdit);
		// The form starts from the file's own title.
		assertEquals("Harbor Lights", title.getText().toString());

		title.setText("Harbor Lights (Live)");
		editor.findViewById(R.id.track_save).performClick();
		// The editor finishes after a successful save, so waiting for that means the file is
		// written before it is read back.
		AppHost.waitFor(editor::isFinishing);
		assertEquals("Harbor Lights (Live)", AudioFileIO.read(song).getTag().getFirst(FieldKey.TITLE));
		// The artist is read too, to show that saving the title leaves the untouched fields as
		// they were.
		assertEquals("Mira Vale", AudioFileIO.read(song).getTag().getFirst(FieldKey.ARTIST));

		// a FLAC's plain lyrics: typed in the Tags tab after the Lyrics tab was shown once, they show
		// there too, and that tab's edit is what is saved
		Mp3Activity flacEditor = openEditor(main, 1).get();
		TabLayout tabs = flacEditor.findViewById(R.id.tabs);
		// Selecting the Lyrics tab and then the Tags tab leaves Tags showing while the Lyrics tab
		// has already been shown, so the lookup of plainLyricsEdit below has a view to find.
		tabs.getTabAt(Mp3Activity.TAB_LYRICSFRAGMENT).select();
		tabs.getTabAt(Mp3Activity.TAB_EDITTAGFRAGMENT).select();
		EditText lyrics = flacEditor.findViewById(R.id.lyricsEdit);
		EditText lyricsTab = flacEditor.findViewById(R.id.plainLyricsEdit);
		// Both fields start from the lyrics written into the file before the list was opened.
		assertEquals("old line one", lyrics.getText().toString());
		lyrics.setText("new line one");
		tabs.getTabAt(Mp3Activity.TAB_LYRICSFRAGMENT).select();
		// Switching tabs carries the text typed in the Tags tab over to the Lyrics tab.
		assertEquals("new line one", lyricsTab.getText().toString());
		lyricsTab.setText("new line one\nline two");
		flacEditor.findViewById(R.id.track_save).performClick();
		AppHost.waitFor(flacEditor::isFinishing);
		// The file holds the two-line text typed last in the Lyrics tab, not the single line typed
		// in the Tags tab.
		assertEquals("new line one\nline two", AudioFileIO.read(flac).getTag().getFirst(FieldKey.LYRICS));
	}

	@Test
	public void editStaysPendingWhenTheFileCannotBeWritten() throws Exception {
		// The file is deleted after the title is edited, so the save fails; the test checks that
		// the edit is neither lost nor dropped on leaving.
		File music = tmp.newFolder("music");
		File song = AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		Mp3Activity editor = openEditor(AppHost.startMain(music), 1).get();
		((EditText) editor.findViewById(R.id.titleEdit)).setText("Harbor Lights (Live)");
		// the file was moved away by another app, so the write fails
		assertTrue(song.delete());
		editor.findViewById(R.id.track_save).performClick();
		// A failed save leaves the editor open, and the still enabled save button shows the edit
		// still counts as unsaved.
		assertFalse(editor.isFinishing());
		assertTrue(editor.findViewById(R.id.track_save).isEnabled());
		// leaving still offers to save the edit
		editor.onBackPressed();
		// getLatestDialog returns the dialog the back press opened, which asks before leaving with
		// an unsaved edit.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals("Save", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// and its Save, which fails the same way, keeps the editor and the edit
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog goes away even though its save fails, so the wait is on the dialog; the
		// checks after it show the editor was not closed along with it.
		AppHost.waitFor(() -> !ask.isShowing());
		assertFalse(editor.isFinishing());
		assertTrue(editor.findViewById(R.id.track_save).isEnabled());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void searchWithTypedValuesAndPickedResultFillsTheEditor() throws Exception {
		// Only a.mp3 is in the folder, so row 1 opens its editor.
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		ActivityController<Mp3Activity> controller = openEditor(AppHost.startMain(music), 1);
		Mp3Activity editor = controller.get();

		// The search button opens a dialog for the query's artist and title, typed here to differ
		// from the track's own tags.
		editor.findViewById(R.id.track_search).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.artistEdit)).setText("Juno Park");
		((EditText) dialog.findViewById(R.id.titleEdit)).setText("City Lights");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button starts the web search, whose results arrive as a started activity,
		// so the test polls for it.
		AppHost.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
		Intent results = shadowOf(editor).getNextStartedActivity();
		// The results travel in the intent's TRACKLIST extra as a serialized list; this cast is
		// unchecked, hence the suppressed warning.
		List<TrackInfoAdvanced> found = (List<TrackInfoAdvanced>) results.getSerializableExtra("TRACKLIST");
		assertEquals("City Lights", found.get(0).getTitle());
		// the search text does not stay in the track's tags
		assertEquals("Harbor Lights", Mp3Activity.advanced.getTitle());

		// The results screen is built from the same intent, as Android would have launched it.
		AutotagActivity autotag = Robolectric.buildActivity(AutotagActivity.class, results).setup().get();
		ListView list = autotag.findViewById(R.id.listView);
		// Tapping the first result picks it; the results screen writes it into
		// Mp3Activity.advanced and finishes.
		list.performItemClick(null, 0, 0);
		AppHost.waitFor(autotag::isFinishing);
		assertEquals("Juno Park", Mp3Activity.advanced.getArtist());
		assertEquals("Night Drive", Mp3Activity.advanced.getAlbum());
		assertNotNull(Mp3Activity.advanced.getCover());
		// The save button turns on because the pick changed the track, though nothing has been
		// written to the file yet.
		assertTrue(editor.findViewById(R.id.track_save).isEnabled());
		// back on the editor, the form shows the picked track
		controller.pause().resume();
		// Checked after the pause and resume that coming back from the results screen would bring.
		assertEquals("City Lights", ((EditText) editor.findViewById(R.id.titleEdit)).getText().toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void autotagButtonShowsTheResultsAndThePickedOneIsSavedToTheFile() throws Exception {
		// The song is made with an empty album, so any album the save writes must come from the
		// picked result.
		File music = tmp.newFolder("music");
		File song = AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "");
		ActivityController<Mp3Activity> controller = openEditor(AppHost.startMain(music), 1);
		Mp3Activity editor = controller.get();

		// Unlike the search button, autotag opens no dialog and searches with the track's own
		// artist and title, so the first result is Harbor Lights.
		editor.findViewById(R.id.track_autotag).performClick();
		AppHost.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
		Intent results = shadowOf(editor).getNextStartedActivity();
		// The started activity must be AutotagActivity, the same results screen the search button
		// leads to.
		assertEquals(AutotagActivity.class.getName(), results.getComponent().getClassName());
		List<TrackInfoAdvanced> found = (List<TrackInfoAdvanced>) results.getSerializableExtra("TRACKLIST");
		assertEquals("Harbor Lights", found.get(0).getTitle());

		AutotagActivity autotag = Robolectric.buildActivity(AutotagActivity.class, results).setup().get();
		((ListView) autotag.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		AppHost.waitFor(autotag::isFinishing);
		// The pause and resume come before the album field is read, as when coming back from the
		// results screen.
		controller.pause().resume();
		assertEquals("Northern Tides", ((EditText) editor.findViewById(R.id.albumEdit)).getText().toString());
		editor.findViewById(R.id.track_save).performClick();
		AppHost.waitFor(editor::isFinishing);
		// All four fields are read from the saved file, so they show the pick reached disk and not
		// only the form.
		Tag tag = AudioFileIO.read(song).getTag();
		assertEquals("Northern Tides", tag.getFirst(FieldKey.ALBUM));
		assertEquals("Folk", tag.getFirst(FieldKey.GENRE));
		assertEquals("2019", tag.getFirst(FieldKey.YEAR));
		assertNotNull(tag.getFirstArtwork());
	}

	/** Opens the editor's "more" sheet and taps one of its items. */
	private static void fromSheet(Mp3Activity editor, int item) throws Exception {
		// The sheet does not open at once, so its item is tapped only once the fragment manager
		// holds the sheet's fragment.
		editor.findViewById(R.id.menu_bottom).performClick();
		AppHost.waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("") != null);
		editor.getSupportFragmentManager().findFragmentByTag("").getView().findViewById(item).performClick();
	}

	private static Artwork artwork(File song) throws Exception {
		// Rereads the file on each call, so it reflects the last save; the later assertNull relies
		// on this giving null when the tag has no artwork.
		return AudioFileIO.read(song).getTag().getFirstArtwork();
	}

	/**
	 * Native graphics mode makes BitmapFactory really decode the saved JPEG, so the width and
	 * height checked below are those of the image in the file.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void coverCopiedFromOneTrackIsPastedIntoAnotherThenDeleted() throws Exception {
		File music = tmp.newFolder("music");
		// a cover wider than high, so the pasted one must keep its sides
		File wide = tmp.newFile("wide.jpg");
		// An all-black 120 by 100 JPEG; only its shape matters.
		ImageIO.write(new BufferedImage(120, 100, BufferedImage.TYPE_INT_RGB), "jpg", wide);
		AppHost.withCover(AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides"), wide);
		File song = AppHost.song(music, "b.mp3", "Juno Park", "City Lights", "Night Drive");
		// rows 1 and 3: b.mp3 (Juno Park), a.mp3 (Mira Vale)
		MainActivity main = AppHost.startMain(music);
		// Row 3 is a.mp3, the only track with a cover, so it is the one copied from.
		Mp3Activity source = openEditor(main, 3).get();
		fromSheet(source, R.id.menu_clipboard);
		source.onBackPressed();

		Mp3Activity editor = openEditor(main, 1).get();
		// Pasting into b.mp3 counts as an edit, as the enabled save button shows.
		fromSheet(editor, R.id.menu_clipboard_paste);
		assertTrue(editor.findViewById(R.id.track_save).isEnabled());
		editor.findViewById(R.id.track_save).performClick();
		AppHost.waitFor(editor::isFinishing);
		byte[] pasted = artwork(song).getBinaryData();
		Bitmap cover = BitmapFactory.decodeByteArray(pasted, 0, pasted.length);
		// 120x100 rather than a square shows the pasted cover was neither cropped nor stretched on
		// the way.
		assertEquals("120x100", cover.getWidth() + "x" + cover.getHeight());

		Mp3Activity again = openEditor(main, 1).get();
		// Deleting the cover is also an edit, and the file changes only after the save that
		// follows.
		fromSheet(again, R.id.menu_delete_cover);
		again.findViewById(R.id.track_save).performClick();
		AppHost.waitFor(again::isFinishing);
		// With the cover gone from b.mp3, the next copy from it has nothing to take.
		assertNull(artwork(song));

		// copying a track with no cover must not hand on the earlier copy
		fromSheet(openEditor(main, 1).get(), R.id.menu_clipboard);
		// The toast shows the copy was refused, rather than the earlier 120 by 100 cover being
		// kept for pasting.
		assertEquals("Can not copy image to clipboard.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lyricsButtonFillsPlainAndSyncedLyricsThatAreSavedToTheFile() throws Exception {
		// The tags give Juno Park and City Lights, the song whose lyrics the web search is
		// expected to find.
		File music = tmp.newFolder("music");
		File song = AppHost.song(music, "a.mp3", "Juno Park", "City Lights", "Night Drive");
		Mp3Activity editor = openEditor(AppHost.startMain(music), 1).get();
		EditText lyrics = editor.findViewById(R.id.lyricsEdit);

		editor.findViewById(R.id.track_search_lyrics).performClick();
		// The lyrics search fills the field later, so the test waits for the expected first line.
		AppHost.waitFor(() -> lyrics.getText().toString().startsWith("City lights in the rear view"));
		((TabLayout) editor.findViewById(R.id.tabs)).getTabAt(Mp3Activity.TAB_SYNCEDLYRICSFRAGMENT).select();
		// Synced lyrics sit in their own tab and get the same wait; their first line carries a
		// timestamp of 0.30 seconds.
		AppHost.waitFor(() -> ((EditText) editor.findViewById(R.id.syncedLyricsEdit)).getText().toString()
				.startsWith("[00:00.30]City lights in the rear view"));
		editor.findViewById(R.id.track_save).performClick();
		AppHost.waitFor(editor::isFinishing);
		Tag tag = AudioFileIO.read(song).getTag();
		assertTrue(tag.getFirst(FieldKey.LYRICS).startsWith("City lights in the rear view"));
		// Four timed lines in the SYLT frame show the synced text was stored in the MP3 as its own
		// frame, not only as plain lyrics.
		assertEquals(4, SyncLyricsParserAndWriter.readSyltFrame(tag).size());
	}
}
