package com.zalvorio.autotagger.tagger;

import static org.junit.Assert.assertEquals;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class SyncedLyricsTest {

	static final String LRC = "[ar:Someone]\n[00:01.00]Line 1\r\n[00:02.50]Line 2 \u00e9\u00e0\n[01:05.123]Three";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void lrcIsParsedIntoTimedLinesAndWrittenBack() {
		List<SyncLyricsParserAndWriter.LyricsLine> lines = SyncLyricsParserAndWriter.parseLrcLyrics(LRC);
		assertEquals(3, lines.size());
		assertEquals(2500, lines.get(1).getTimestampMs());
		assertEquals(65123, lines.get(2).getTimestampMs());
		assertEquals("Line 2 \u00e9\u00e0", lines.get(1).getLyricText());
		assertEquals("[00:01.00]Line 1\n[00:02.50]Line 2 \u00e9\u00e0\n[01:05.12]Three\n",
				SyncLyricsParserAndWriter.convertToLrcFormat(lines));
	}

	@Test
	public void plainLyricsAreTakenOutOfLrc() {
		assertEquals("Line 1\nLine 2 \u00e9\u00e0\nThree\n", LrcConverter.getPlainLyricFromLrc(LRC));
		assertEquals("", LrcConverter.getPlainLyricFromLrc("  "));
	}

	@Test
	public void syncedLyricsRoundTripThroughSyltFrame() throws Exception {
		File mp3 = tmp.newFile("song.mp3");
		Files.copy(new File("src/test/resources/test.mp3").toPath(), mp3.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		AudioFile audioFile = AudioFileIO.read(mp3);
		Tag tag = audioFile.getTagOrCreateAndSetDefault();
		SyncLyricsParserAndWriter.addSyncedLyrics(tag, LRC);
		audioFile.commit();

		List<SyncLyricsParserAndWriter.LyricsLine> read = SyncLyricsParserAndWriter.readSyltFrame(AudioFileIO.read(mp3).getTag());
		assertEquals(SyncLyricsParserAndWriter.convertToLrcFormat(SyncLyricsParserAndWriter.parseLrcLyrics(LRC)),
				SyncLyricsParserAndWriter.convertToLrcFormat(read));
	}
}
