/*
 * Tests Engine.getWebLyricsAndCover in two search types. The lyrics search, type 2, runs against
 * the web catalogue. The tag search, type 1, runs with readURL overridden to return a fixed XML
 * answer. The second test shows how fields missing from an answer are filled from the song.
 */
package com.zalvorio.autotagger.tagger;

import static org.junit.Assert.assertEquals;

import com.zalvorio.autotagger.model.Mp3InfoAdvanced;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.web.WebServer;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	/** The editor's lyrics search (search type 2): the catalogue's lyrics for its song, none for another. */
	@Test
	public void webLyricsAreFoundOnlyForACatalogueSong() throws Exception {
		// WebServer must be running before the first web request.
		WebServer.start();
		Mp3InfoAdvanced found = new Engine().getWebLyricsAndCover(new Mp3InfoAdvanced(1, "a.mp3", "Mira Vale", "Harbor Road"), 2);
		assertEquals("Down the harbor road at dawn\nSalt is on the morning air\nKeep on walking, keep on walking\n"
				+ "Someone waits for you out there", found.getLyrics());
		// Synced lyrics come back in LRC form, one timed line per text line, starting at 0.40
		// seconds.
		assertEquals("[00:00.40]Down the harbor road at dawn", found.getSyncedLyrics().split("\n")[0]);

		Mp3InfoAdvanced missing = new Engine().getWebLyricsAndCover(new Mp3InfoAdvanced(2, "b.mp3", "Nobody", "Harbor Road"), 2);
		// Joined with a bar, the two values give exactly a bar, so both are empty strings; a null
		// would have printed as the word null.
		assertEquals("|", missing.getLyrics() + "|" + missing.getSyncedLyrics());
	}

	/** The tag search (search type 1) when the answer lacks fields: the song keeps its own album, genre and cover. */
	@Test
	public void fieldsMissingFromTheAnswerKeepTheSongsValues() {
		// Overriding readURL keeps the test off the network: every request gets the same answer,
		// which holds only lyrics and year.
		Engine engine = new Engine() {
			@Override
			public String readURL(String uri, String urlParameters) {
				// The plus signs in the lyrics decode to spaces, as in form encoding.
				return "<AutotagSongs><ZortamWebTag><Lyrics>Down+the+road</Lyrics><Year>2019</Year></ZortamWebTag></AutotagSongs>";
			}
		};
		Mp3InfoAdvanced song = new Mp3InfoAdvanced(1, "a.mp3", "Mira Vale", "Harbor Road");
		song.setAlbum("Northern Tides");
		song.setGenre("Folk");
		song.setCoverURL("http://covers.example/2.jpg");
		Mp3InfoAdvanced found = engine.getWebLyricsAndCover(song, 1);
		// Down the road and 2019 come from the answer; album, genre and cover URL stay the song's
		// own because the answer names none.
		assertEquals("Down the road|2019|Northern Tides|Folk|http://covers.example/2.jpg",
				found.getLyrics() + "|" + found.getYear() + "|" + found.getAlbum() + "|" + found.getGenre() + "|" + found.getCoverURL());
	}
}
