package com.zalvorio.autotagger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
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

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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
		AppHost.song(tmp.newFolder("music", "live"), "a.mp3", "Mira Vale", "Harbor Lights", "Live");
		MainActivity activity = AppHost.startMain(music);
		ListView list = activity.findViewById(R.id.listViewTracks);
		// sorted by artist, each artist under a header row that has a sort title; the upper-case
		// extension is listed too
		String all = "#|Juno Park - City Lights|Juno Park - Night Bus|#|Mira Vale - Harbor Lights|Mira Vale - Harbor Lights|";
		assertEquals(all, rows(list));

		// back from a tool's list, the main list holds each track once
		Runnable dups = () -> {
			activity.searchForDups();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		};
		for (Runnable tool : new Runnable[]{activity::searchMissingTags, dups, activity::searchMissingLyrics}) {
			tool.run();
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			ListTrackActivity found = Robolectric.buildActivity(ListTrackActivity.class, intent).setup().get();
			AppHost.waitFor(() -> String.valueOf(found.getSupportActionBar().getTitle()).startsWith("Found"));
			found.onBackPressed();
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
			labels.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(label)).getText().toString().trim());
		}
		rv.findViewHolderForAdapterPosition(pick).itemView.performClick();
		ListTrackActivity tracks = Robolectric.buildActivity(ListTrackActivity.class,
				shadowOf(groups).getNextStartedActivity()).setup().get();
		ListView list = tracks.findViewById(R.id.tracklist);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) titles.add(((Mp3Info) list.getItemAtPosition(i)).getTitle());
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
		assertEquals("[LIVE, NIGHT DRIVE, NORTHERN TIDES] > [City Lights]", browse(main, R.id.btn_albums, R.id.albumname, 1));
		assertEquals("[/primary, /primary/live] > [Low Tide]", browse(main, R.id.btn_folders, R.id.folder, 1));
	}

	@Test
	public void toolbarSearchKeepsOnlyTheMatchingTracks() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		AppHost.song(music, "b.mp3", "Juno Park", "City Lights", "Night Drive");
		AppHost.song(music, "c.mp3", "Mira Vale", "Low Tide", "Live");
		MainActivity main = AppHost.startMain(music);
		MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.main_search);
		search.expandActionView();
		SearchView view = (SearchView) search.getActionView();
		ListView list = main.findViewById(R.id.listViewTracks);
		view.setQuery("lights", true);
		assertEquals("Juno Park - City Lights|Mira Vale - Harbor Lights|", rows(list));
		view.setQuery("jazz", true);
		assertEquals(0, list.getCount());
	}

	/** Applies the sort sheet's option and waits for the main list to show the rows. */
	private static void sortBy(MainActivity main, int option, String rows) throws Exception {
		shadowOf(main).clickMenuItem(R.id.main_sort);
		shadowOf(Looper.getMainLooper()).idle();
		SortingSheetDialogFragment sheet = (SortingSheetDialogFragment) main.getSupportFragmentManager().findFragmentByTag("BS_DIALOG");
		sheet.getView().findViewById(option).performClick();
		sheet.getView().findViewById(R.id.btn_apply).performClick();
		ListView list = main.findViewById(R.id.listViewTracks);
		AppHost.waitFor(() -> {
			assertEquals(rows, rows(list));
			return true;
		});
	}

	@Test
	public void sortsByDateAddedAndByAlbum() throws Exception {
		File music = tmp.newFolder("music");
		String[] added = {"2024-03-05", "2024-01-10", "2024-02-20"};
		String[] albums = {"Northern Tides", "Night Drive", "Live"};
		for (int i = 0; i < added.length; i++) {
			File song = AppHost.song(music, i + ".mp3", "Mira Vale", "Song " + i, albums[i]);
			song.setLastModified(LocalDate.parse(added[i]).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		}
		MainActivity activity = AppHost.startMain(music);
		sortBy(activity, R.id.radio_sort_date_added, "#|Mira Vale - Song 1|#|Mira Vale - Song 2|#|Mira Vale - Song 0|");
		sortBy(activity, R.id.radio_sort_album, "#|Mira Vale - Song 2|#|Mira Vale - Song 1|#|Mira Vale - Song 0|");
	}
}
