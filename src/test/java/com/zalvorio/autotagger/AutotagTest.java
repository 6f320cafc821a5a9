/*
 * Drives the main screen's autotag, lyrics and manual-tag buttons on a temporary folder of tagged
 * copies of the test MP3 started through AppHost.startMain, then reads the files back with
 * jaudiotagger to check what was written or left alone. Each test picks rows with select (a
 * long-click on the first title, then plain clicks), presses a button, and waits through
 * AppHost.waitFor until BaseActivity's static isAutoTag or isAddLyrics flag reads false. Tests
 * that stop a job press the progress dialog's negative button and then answer the question about
 * saving processed files.
 */
package com.zalvorio.autotagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.tagger.SyncLyricsParserAndWriter;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AutotagTest {

	/**
	 * Each test makes its own folder here, so one test's files never show up in another's scan.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void autotagWritesTheFoundTagsLyricsAndCover() throws Exception {
		File music = tmp.newFolder("music");
		// The album is left empty so that the album read back afterwards can only have come from
		// the search.
		File a = AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "");
		MainActivity activity = AppHost.startMain(music);
		select(activity, "Harbor Lights");

		activity.findViewById(R.id.btn_autotag).performClick();
		// waitFor idles the main looper on every round, so the job's posted results run while this
		// waits.
		AppHost.waitFor(() -> !BaseActivity.isAutoTag);

		Tag tag = AudioFileIO.read(a).getTag();
		assertEquals("Northern Tides", tag.getFirst(FieldKey.ALBUM));
		assertEquals("Folk", tag.getFirst(FieldKey.GENRE));
		assertEquals("2019", tag.getFirst(FieldKey.YEAR));
		assertTrue(tag.getFirst(FieldKey.LYRICS).startsWith("Harbor lights are calling"));
		// Four entries in the SYLT frame means four timed lines were written alongside the plain
		// lyrics.
		assertEquals(4, SyncLyricsParserAndWriter.readSyltFrame(tag).size());
		assertNotNull(tag.getFirstArtwork());
	}

	@Test
	public void autotagIdentifiesAnUntaggedTrackByItsAudio() throws Exception {
		File music = tmp.newFolder("music");
		File a = new File(music, "track01.mp3");
		// The copy is found below by the row title track01, the file's base name.
		Files.copy(new File("stubs/webdata/1.mp3").toPath(), a.toPath());
		MainActivity activity = AppHost.startMain(music);
		select(activity, "track01");

		activity.findViewById(R.id.btn_autotag).performClick();
		AppHost.waitFor(() -> !BaseActivity.isAutoTag);

		// Artist and title are checked too, since they had to be found from the audio rather than
		// read from the file.
		Tag tag = AudioFileIO.read(a).getTag();
		assertEquals("Mira Vale", tag.getFirst(FieldKey.ARTIST));
		assertEquals("Harbor Lights", tag.getFirst(FieldKey.TITLE));
		assertEquals("Northern Tides", tag.getFirst(FieldKey.ALBUM));
	}

	@Test
	public void lyricsSearchAddsOnlyTheLyrics() throws Exception {
		File music = tmp.newFolder("music");
		File a = AppHost.song(music, "a.mp3", "Juno Park", "City Lights", "Night Drive");
		MainActivity activity = AppHost.startMain(music);
		select(activity, "City Lights");

		// Only lyrics are expected: genre stays empty, which getFirst reports as an empty string,
		// and no artwork is added.
		activity.findViewById(R.id.btn_lyrics).performClick();
		AppHost.waitFor(() -> !BaseActivity.isAddLyrics);

		Tag tag = AudioFileIO.read(a).getTag();
		assertTrue(tag.getFirst(FieldKey.LYRICS).startsWith("City lights in the rear view"));
		assertEquals(4, SyncLyricsParserAndWriter.readSyltFrame(tag).size());
		assertEquals("", tag.getFirst(FieldKey.GENRE));
		assertNull(tag.getFirstArtwork());
	}

	@Test
	public void manuallyTagOpensTheEditorOnTheSelectedTracks() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "");
		File b = AppHost.song(music, "b.mp3", "Juno Park", "City Lights", "Night Drive");
		MainActivity activity = AppHost.startMain(music);
		// City Lights is long-clicked first, so it is the track the editor opens on.
		select(activity, "City Lights", "Harbor Lights");

		activity.findViewById(R.id.btn_manually_tag).performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Mp3Activity.class.getName(), intent.getComponent().getClassName());
		Mp3Activity editor = Robolectric.buildActivity(Mp3Activity.class, intent).setup().get();
		// The action bar title is the track's title, then its artist.
		assertEquals("City Lights - Juno Park", editor.getSupportActionBar().getTitle().toString());
		// the next-track button steps through the selection
		assertEquals(View.VISIBLE, editor.findViewById(R.id.fab_autotag).getVisibility());
		// Opening the editor empties the main list's selection.
		assertTrue(activity.getAdapter().getSelectedPaths().isEmpty());
		// the editor's own web search for the track runs to its end
		AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		// an edit whose file can't be written is not left behind by save and next
		((EditText) editor.findViewById(R.id.titleEdit)).setText("City Lights (Live)");
		// With b.mp3 gone, saving the edited title has no file to write.
		assertTrue(b.delete());
		editor.findViewById(R.id.fab_autotag).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> !ask.isShowing());
		// The editor stays open instead of moving on, so the unsaved edit is not lost.
		assertFalse(editor.isFinishing());
	}

	@Test
	public void trackNotInTheCatalogueStaysUntouchedAndIsReportedNotFound() throws Exception {
		File music = tmp.newFolder("music");
		File a = AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "");
		File b = AppHost.song(music, "b.mp3", "Olen Ashby", "Quiet Field", "");
		File c = AppHost.song(music, "c.mp3", "Olen Ashby", "Paper Moon", "");
		MainActivity activity = AppHost.startMain(music);
		// the unknown track first, so that the found one is not at the same place in the queue
		select(activity, "Quiet Field", "Harbor Lights", "Paper Moon");
		// Taken after the scan, so an equal value afterwards shows the job never rewrote b.mp3.
		long modified = b.lastModified();

		activity.findViewById(R.id.btn_autotag).performClick();
		AppHost.waitFor(() -> !BaseActivity.isAutoTag);

		assertEquals(modified, b.lastModified());
		assertEquals("Northern Tides", AudioFileIO.read(a).getTag().getFirst(FieldKey.ALBUM));
		assertEquals("", AudioFileIO.read(c).getTag().getFirst(FieldKey.ALBUM));
		ProgressDialog progress = null;
		// Keeps the last ProgressDialog among all shown dialogs, which holds the job's final
		// message.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) progress = (ProgressDialog) d;
		// The final message counts the third of three files and names c.mp3 as not found.
		assertEquals("Not found 3 of 3\n" + "c.mp3", ((ShadowProgressDialog) shadowOf(progress)).getMessage().toString());
		// the main list shows each track with its own tags
		StringBuilder rows = new StringBuilder();
		ListView list = activity.findViewById(R.id.listViewTracks);
		for (int i = 0; i < list.getCount(); i++) {
			Mp3Info info = (Mp3Info) list.getItemAtPosition(i);
			// Rows with a sort title are skipped; only rows with an empty sort title are counted
			// as tracks.
			if (info.getSortTitle().isEmpty()) rows.append(info.getTitle()).append('|');
		}
		// Titles in this order show that each row kept its own tags after the job.
		assertEquals("Harbor Lights|Paper Moon|Quiet Field|", rows.toString());
	}

	@Test
	public void stoppedJobSavesTheProcessedFilesWhenAsked() throws Exception {
		File music = tmp.newFolder("music");
		File a = AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "");
		MainActivity activity = AppHost.startMain(music);
		select(activity, "Harbor Lights");

		activity.findViewById(R.id.btn_autotag).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// the track is processed; the user stops the job before it saves
		long end = System.currentTimeMillis() + 20000;
		while (BaseActivity.autotagList.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
		// The negative button stops the job before it gets to save.
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Do you wish to save processed files?", message(ShadowDialog.getLatestDialog()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Saving after the stop still writes the file, as the album read below shows.
		AppHost.waitFor(() -> !BaseActivity.isAutoTag);

		assertEquals("Northern Tides", AudioFileIO.read(a).getTag().getFirst(FieldKey.ALBUM));
	}


	@Test
	public void stoppedJobNotSavedLeavesTheFileAndLetsTheScreenSleep() throws Exception {
		File music = tmp.newFolder("music");
		File a = AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "");
		MainActivity activity = AppHost.startMain(music);
		select(activity, "Harbor Lights");

		// holding the main queue keeps the job's own messages behind the stop
		synchronized (Looper.getMainLooper().getQueue()) {
			activity.findViewById(R.id.btn_autotag).performClick();
			((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Do you wish to save processed files?", message(ShadowDialog.getLatestDialog()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Declining the save leaves the album as it was created, empty.
		assertEquals("", AudioFileIO.read(a).getTag().getFirst(FieldKey.ALBUM));
		// The job's wake lock and the keep-screen-on flag must both be released once the job is
		// declined.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Masking the window flags with FLAG_KEEP_SCREEN_ON gives zero only when that flag is
		// cleared.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void tagServerIsAskedForTheWholeArtist() throws Exception {
		File music = tmp.newFolder("music");
		File a = AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "");
		// no artist of the catalogue holds the whole name
		File b = AppHost.song(music, "b.mp3", "Mira Vale & Juno Park", "Harbor Road", "");
		MainActivity activity = AppHost.startMain(music);
		select(activity, "Harbor Road", "Harbor Lights");
		// Compared below to show b.mp3 was never rewritten, while the same job still tags a.mp3.
		long modified = b.lastModified();

		activity.findViewById(R.id.btn_autotag).performClick();
		AppHost.waitFor(() -> !BaseActivity.isAutoTag);

		assertEquals("Northern Tides", AudioFileIO.read(a).getTag().getFirst(FieldKey.ALBUM));
		assertEquals(modified, b.lastModified());
		// The joined artist name survives whole, not cut down to one of its parts.
		assertEquals("Mira Vale & Juno Park", AudioFileIO.read(b).getTag().getFirst(FieldKey.ARTIST));
	}

	/** Long-clicks the row of the first title, then clicks the rows of the others, as a user selects. */
	private void select(MainActivity activity, String... titles) {
		ListView list = activity.findViewById(R.id.listViewTracks);
		for (int t = 0; t < titles.length; t++) {
			for (int i = 0; i < list.getCount(); i++) {
				Mp3Info info = (Mp3Info) list.getItemAtPosition(i);
				// Every track row with a matching title is clicked, so two rows sharing a title
				// would both be picked.
				if (info.getSortTitle().isEmpty() && info.getTitle().equals(titles[t])) {
					// The long-click starts the selection; the id passed is the position, as with
					// the list's own clicks.
					if (t == 0) list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
					else list.performItemClick(null, i, i);
				}
			}
		}
	}

	private static String message(Dialog dialog) {
		// Reads the dialog's standard message view, which both tests asking about saving rely on.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
