/*
 * Robolectric tests that drive MainActivity over a temporary music folder filled through AppHost.
 * Each test writes tagged MP3 files, starts the main screen, then checks the track ListView or
 * follows the intents it records into SortByTagActivity and ListTrackActivity, building each next
 * screen from its captured intent. rows flattens the list into one string, so a whole ordering,
 * header rows included, is checked by a single assertion. browse and sortBy wrap the tab flow and
 * the sort-sheet flow. The storage test changes the static Build.VERSION.SDK_INT and sets it again
 * in a finally block.
 */
package com.zalvorio.autotagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvorio.autotagger.model.Mp3Info;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * A new folder for each test, removed afterwards, so the tests share no files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes each row followed by '|'. A row whose sort title is non-empty counts as a header and
	 * prints '#'. Any other row prints "artist - title". Two Juno Park tracks under one header
	 * give "#|Juno Park - City Lights|Juno Park - Night Bus|".
	 */
	private static String rows(ListView list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			Mp3Info info = (Mp3Info) list.getItemAtPosition(i);
			rows.append(info.getSortTitle().isEmpty() ? info.getArtist() + " - " + info.getTitle() : "#").append('|');
		}
		return rows.toString();
	}

	@Test
	public void listsTheTracksOfTheFolder() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		AppHost.song(music, "b.mp3", "Juno Park", "City Lights", "Night Drive");
		AppHost.song(music, "c.MP3", "Juno Park", "Night Bus", "Night Drive");
		// The live subfolder holds another a.mp3 with the same artist and title, so the expected
		// rows list "Mira Vale - Harbor Lights" twice: subfolders are read, and same-named files
		// in different folders are both kept.
		AppHost.song(tmp.newFolder("music", "live"), "a.mp3", "Mira Vale", "Harbor Lights", "Live");
		MainActivity activity = AppHost.startMain(music);
		ListView list = activity.findViewById(R.id.listViewTracks);
		// sorted by artist, each artist under a header row that has a sort title; the upper-case
		// extension is listed too
		String all = "#|Juno Park - City Lights|Juno Park - Night Bus|#|Mira Vale - Harbor Lights|Mira Vale - Harbor Lights|";
		assertEquals(all, rows(list));

		// back from a tool's list, the main list holds each track once
		Runnable dups = () -> {
			// The duplicate search needs its dialog answered before the test goes on; the negative
			// button is pressed.
			activity.searchForDups();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		};
		// All three tools run in turn on the same activity, so a list that grew on each return
		// would fail on a later round.
		for (Runnable tool : new Runnable[]{activity::searchMissingTags, dups, activity::searchMissingLyrics}) {
			tool.run();
			// Runs the work posted to the main looper, so the started intent has been recorded
			// before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			// Robolectric records started intents but does not launch them, so the tool's screen
			// is built from the intent by hand.
			ListTrackActivity found = Robolectric.buildActivity(ListTrackActivity.class, intent).setup().get();
			// A title beginning with "Found" is the sign the test uses that the tool's search has
			// finished.
			AppHost.waitFor(() -> String.valueOf(found.getSupportActionBar().getTitle()).startsWith("Found"));
			found.onBackPressed();
			// Waits for the main list to hold rows again before the exact comparison.
			AppHost.waitFor(() -> list.getCount() > 0);
			assertEquals(all, rows(list));
		}
	}

	/**
	 * Taps the main screen's tab, reads each group's label in the list it opens, taps the group at
	 * pick and returns the labels and the titles of the track list that the tap opens.
	 */
	private static String browse(MainActivity main, int tab, int label, int pick) throws Exception {
		main.findViewById(tab).performClick();
		SortByTagActivity groups = Robolectric.buildActivity(SortByTagActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		RecyclerView rv = groups.findViewById(R.id.sortList);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
			// findViewHolderForAdapterPosition returns null for rows that are not laid out, so
			// this loop needs every group on screen.
			labels.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(label)).getText().toString().trim());
		}
		rv.findViewHolderForAdapterPosition(pick).itemView.performClick();
		ListTrackActivity tracks = Robolectric.buildActivity(ListTrackActivity.class,
				shadowOf(groups).getNextStartedActivity()).setup().get();
		ListView list = tracks.findViewById(R.id.tracklist);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) titles.add(((Mp3Info) list.getItemAtPosition(i)).getTitle());
		// List.toString gives strings such as "[Juno Park, Mira Vale] > [Low Tide, Harbor
		// Lights]".
		return labels + " > " + titles;
	}

	@Test
	public void artistsAlbumsAndFoldersTabsOpenEachGroupsTracks() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		AppHost.song(music, "b.mp3", "Juno Park", "City Lights", "Night Drive");
		AppHost.song(tmp.newFolder("music", "live"), "c.mp3", "Mira Vale", "Low Tide", "Live");
		MainActivity main = AppHost.startMain(music);
		assertEquals("[Juno Park, Mira Vale] > [Low Tide, Harbor Lights]", browse(main, R.id.btn_artists, R.id.artistname, 1));
		// Album labels come back upper-case and sorted, so index 1 is NIGHT DRIVE, whose only
		// track is City Lights.
		assertEquals("[LIVE, NIGHT DRIVE, NORTHERN TIDES] > [City Lights]", browse(main, R.id.btn_albums, R.id.albumname, 1));
		// The music folder is shown as /primary and its live subfolder as /primary/live; index 1
		// picks the subfolder.
		assertEquals("[/primary, /primary/live] > [Low Tide]", browse(main, R.id.btn_folders, R.id.folder, 1));
	}

	@Test
	public void artistListOpensEachTrackWithItsOwnId() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		AppHost.song(music, "b.mp3", "Mira Vale", "Harbor Road", "Northern Tides");
		AppHost.song(music, "c.mp3", "Mira Vale", "Low Tide", "Live");
		MainActivity main = AppHost.startMain(music);
		ListView mainList = main.findViewById(R.id.listViewTracks);
		Map<String, Integer> ids = new HashMap<>();
		for (int row = 0; row < mainList.getCount(); row++) {
			Mp3Info info = (Mp3Info) mainList.getItemAtPosition(row);
			// Only track rows are kept, keyed by path, because header rows stand for no file.
			if (info.getSortTitle().isEmpty()) ids.put(info.getPath(), info.getId());
		}
		main.findViewById(R.id.btn_artists).performClick();
		SortByTagActivity artists = Robolectric.buildActivity(SortByTagActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		((RecyclerView) artists.findViewById(R.id.sortList)).findViewHolderForAdapterPosition(0).itemView.performClick();
		ListTrackActivity tracks = Robolectric.buildActivity(ListTrackActivity.class,
				shadowOf(artists).getNextStartedActivity()).setup().get();
		ListView list = tracks.findViewById(R.id.tracklist);
		assertEquals(3, list.getCount());
		// the editor gets the id that the main list gives the same file
		for (int i = 0; i < list.getCount(); i++) {
			// Taps row i without a view; each tap records the editor intent that the next line
			// reads.
			list.performItemClick(null, i, i);
			Mp3Info sent = (Mp3Info) shadowOf(tracks).getNextStartedActivity().getSerializableExtra("MP3INFO");
			// Integer.valueOf boxes the sent id so equals compares it with the map value; a path
			// missing from the map yields null and fails.
			assertEquals(ids.get(sent.getPath()), Integer.valueOf(sent.getId()));
		}
	}

	@Test
	public void onAndroid12TheListIsReadWithTheStoragePermission() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		Application app = AppHost.start(music);
		// before Android 13 there is no audio permission to grant; the storage permission reads audio
		shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// Reflection sets SDK_INT to S, so the app takes the branch for systems older than the
		// audio permission.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S);
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// With the storage permission granted, the main screen starts no other screen.
			assertNull(shadowOf(main).getNextStartedActivity());
			ListView list = main.findViewById(R.id.listViewTracks);
			AppHost.waitFor(() -> list.getCount() > 0);
		} finally {
			// Sets SDK_INT to VANILLA_ICE_CREAM even when the check above fails.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
		}
	}

	@Test
	public void toolbarSearchKeepsOnlyTheMatchingTracks() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		AppHost.song(music, "b.mp3", "Juno Park", "City Lights", "Night Drive");
		AppHost.song(music, "c.mp3", "Mira Vale", "Low Tide", "Live");
		MainActivity main = AppHost.startMain(music);
		MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.main_search);
		// The action view must be expanded before its SearchView is used.
		search.expandActionView();
		SearchView view = (SearchView) search.getActionView();
		ListView list = main.findViewById(R.id.listViewTracks);
		// Submits the query; "lights" matches both Lights titles, and the filtered list has no '#'
		// header rows.
		view.setQuery("lights", true);
		assertEquals("Juno Park - City Lights|Mira Vale - Harbor Lights|", rows(list));
		view.setQuery("jazz", true);
		// A query with no match leaves no rows at all, headers included.
		assertEquals(0, list.getCount());
	}

	/** Applies the sort sheet's option and waits for the main list to show the rows. */
	private static void sortBy(MainActivity main, int option, String rows) throws Exception {
		shadowOf(main).clickMenuItem(R.id.main_sort);
		// Lets the sheet fragment be added before it is looked up by its "BS_DIALOG" tag.
		shadowOf(Looper.getMainLooper()).idle();
		SortingSheetDialogFragment sheet = (SortingSheetDialogFragment) main.getSupportFragmentManager().findFragmentByTag("BS_DIALOG");
		sheet.getView().findViewById(option).performClick();
		sheet.getView().findViewById(R.id.btn_apply).performClick();
		ListView list = main.findViewById(R.id.listViewTracks);
		// The lambda returns true only once the rows match; until then the assertion throws.
		AppHost.waitFor(() -> {
			assertEquals(rows, rows(list));
			return true;
		});
	}

	@Test
	public void sortsByDateAddedAndByAlbum() throws Exception {
		File music = tmp.newFolder("music");
		// Files 0, 1 and 2 are dated March, January and February, so ascending date order is 1, 2,
		// 0.
		String[] added = {"2024-03-05", "2024-01-10", "2024-02-20"};
		String[] albums = {"Northern Tides", "Night Drive", "Live"};
		for (int i = 0; i < added.length; i++) {
			File song = AppHost.song(music, i + ".mp3", "Mira Vale", "Song " + i, albums[i]);
			// Each file's modified time is set to noon local time on its date; the date-added
			// order below follows these times.
			song.setLastModified(LocalDate.parse(added[i]).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		}
		MainActivity activity = AppHost.startMain(music);
		// Under this sort every track gets its own header row, even though all three share one
		// artist.
		sortBy(activity, R.id.radio_sort_date_added, "#|Mira Vale - Song 1|#|Mira Vale - Song 2|#|Mira Vale - Song 0|");
		// Albums Live, Night Drive and Northern Tides sort alphabetically, which gives files 2, 1,
		// 0.
		sortBy(activity, R.id.radio_sort_album, "#|Mira Vale - Song 2|#|Mira Vale - Song 1|#|Mira Vale - Song 0|");
	}
}
