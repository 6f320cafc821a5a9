package com.zalvorio.autotagger.tagger;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.widget.ListView;

import com.zalvorio.autotagger.AppHost;
import com.zalvorio.autotagger.MainActivity;
import com.zalvorio.autotagger.R;
import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.model.Mp3InfoAdvanced;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TagUtilTest {

	static final String LRC = "[00:01.00]One\n[00:02.50]Two\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** As the editor does: read a listed track, change its fields, save (Android 11+: through its media store row), read again; an upper-case extension alike. */
	@Test
	public void savedFieldsCoverAndLyricsAreReadBackFromMp3AndFlac() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.MP3", "Mira Vale", "Harbor Lights", "Northern Tides");
		Files.copy(new File("src/test/resources/test.flac").toPath(), new File(music, "b.flac").toPath());
		MainActivity activity = AppHost.startMain(music);
		ListView list = activity.findViewById(R.id.listViewTracks);

		// rows 1 and 3, each under its artist's header: b.flac (Juno Park), a.MP3 (Mira Vale)
		for (int i = 1; i < 4; i += 2) {
			Mp3Info info = (Mp3Info) list.getItemAtPosition(i);
			Mp3InfoAdvanced advanced = new TagUtil(activity).getTagInfo(info, true);
			assertEquals(i == 1 ? "City Lights" : "Harbor Lights", advanced.getTitle());
			advanced.setSongId(info.getSongId());
			advanced.setAlbumId(info.getAlbumdId());
			advanced.setTitle("New Title");
			advanced.setYear("2020");
			advanced.setLyrics("One\nTwo\n");
			advanced.setSyncedLyrics(LRC);
			advanced.setCover(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
			assertEquals(0, new TagUtil(activity).saveTag(advanced, 1));

			Mp3InfoAdvanced read = new TagUtil(activity).getTagInfo(info, true);
			String got = read.getArtist() + "|" + read.getTitle() + "|" + read.getYear() + "|" + read.getLyrics() + "|" + read.getSyncedLyrics();
			assertEquals(info.getPath(), advanced.getArtist() + "|New Title|2020|One\nTwo\n|" + LRC, got);
			assertEquals("8x6", read.getCover().getWidth() + "x" + read.getCover().getHeight());
			// the full-screen cover reads it by path
			assertEquals(8, TagUtil.getCoverFromTag(info.getPath()).getWidth());
		}
	}

	/** Android 11+: a save whose media store row is gone (the store rescanned, its id changed) cannot write the file back, and says so. */
	@Test
	public void saveThatCannotWriteBackThroughTheMediaStoreFails() throws Exception {
		File music = tmp.newFolder("music");
		AppHost.song(music, "a.mp3", "Mira Vale", "Harbor Lights", "Northern Tides");
		MainActivity activity = AppHost.startMain(music);
		Mp3Info info = (Mp3Info) ((ListView) activity.findViewById(R.id.listViewTracks)).getItemAtPosition(1);
		info.setSongId("999");
		Mp3InfoAdvanced advanced = new TagUtil(activity).getTagInfo(info, true);
		advanced.setTitle("New Title");
		assertEquals(-2, new TagUtil(activity).saveTag(advanced, 1));
		assertEquals("Harbor Lights", new TagUtil(activity).getTagInfo(info, false).getTitle());
	}
}
