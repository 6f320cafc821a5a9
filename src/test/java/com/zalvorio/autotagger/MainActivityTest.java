package com.zalvorio.autotagger;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.zalvorio.autotagger.model.Mp3Info;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsTheTracksOfTheFolder() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		AppHost.song(music, "b.mp3", "Juno Park", "City Lights", "Night Drive");
		MainActivity activity = AppHost.startMain(music);
		ListView list = activity.findViewById(R.id.listViewTracks);
		// sorted by artist, each artist under a header row that has a sort title
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			Mp3Info info = (Mp3Info) list.getItemAtPosition(i);
			rows.append(info.getSortTitle().isEmpty() ? info.getArtist() + " - " + info.getTitle() : "#").append('|');
		}
		assertEquals("#|Juno Park - City Lights|#|Mira Vale - Harbor Lights|", rows.toString());
	}
}
