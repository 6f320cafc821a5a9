/*
 * Tests the conversion between LRC text and timed lines, and the storage of those lines in an ID3
 * SYLT frame, under plain JUnit. LRC is parsed into lines, turned back into LRC, stripped to plain
 * lyrics, and written to a copied MP3 and read back. One test builds a UTF-16 frame by hand to
 * check reading text written by other taggers.
 */
package com.zalvorio.autotagger.tagger;

import static org.junit.Assert.assertEquals;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v23Frame;
import org.jaudiotagger.tag.id3.framebody.FrameBodySYLT;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class SyncedLyricsTest {

	/**
	 * One metadata tag, a CRLF line ending, accented text and a three-digit fraction cover the
	 * parser's edge cases.
	 */
	static final String LRC = "[ar:Someone]\n[00:01.00]Line 1\r\n[00:02.50]Line 2 \u00e9\u00e0\n[01:05.123]Three";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void lrcIsParsedIntoTimedLinesAndWrittenBack() {
		// [ar:Someone] carries no time, so three lines come out; [00:02.50] gives 2*1000 + 500 =
		// 2500 ms, and [01:05.123] gives 60000 + 5123 = 65123 ms.
		List<SyncLyricsParserAndWriter.LyricsLine> lines = SyncLyricsParserAndWriter.parseLrcLyrics(LRC);
		assertEquals(3, lines.size());
		assertEquals(2500, lines.get(1).getTimestampMs());
		assertEquals(65123, lines.get(2).getTimestampMs());
		assertEquals("Line 2 \u00e9\u00e0", lines.get(1).getLyricText());
		// Writing back uses two fraction digits, so 65123 ms prints as [01:05.12]; the CR and the
		// metadata line are gone, and every line ends in a newline.
		assertEquals("[00:01.00]Line 1\n[00:02.50]Line 2 \u00e9\u00e0\n[01:05.12]Three\n",
				SyncLyricsParserAndWriter.convertToLrcFormat(lines));
	}

	@Test
	public void plainLyricsAreTakenOutOfLrc() {
		// Plain lyrics drop the metadata tag and the timestamps and end each line with a newline;
		// whitespace-only input yields an empty string.
		assertEquals("Line 1\nLine 2 \u00e9\u00e0\nThree\n", LrcConverter.getPlainLyricFromLrc(LRC));
		assertEquals("", LrcConverter.getPlainLyricFromLrc("  "));
	}

	@Test
	public void syncedLyricsRoundTripThroughSyltFrame() throws Exception {
		File mp3 = tmp.newFile("song.mp3");
		Files.copy(new File("src/test/resources/test.mp3").toPath(), mp3.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		AudioFile audioFile = AudioFileIO.read(mp3);
		// getTagOrCreateAndSetDefault gives the copied file a tag even if it had none.
		Tag tag = audioFile.getTagOrCreateAndSetDefault();
		SyncLyricsParserAndWriter.addSyncedLyrics(tag, LRC);
		// commit writes the frame to disk, so the read below parses the file and not the in-memory
		// tag.
		audioFile.commit();

		List<SyncLyricsParserAndWriter.LyricsLine> read = SyncLyricsParserAndWriter.readSyltFrame(AudioFileIO.read(mp3).getTag());
		// Both sides go through convertToLrcFormat, so the two-digit fraction turns 65123 ms into
		// [01:05.12] on each side alike.
		assertEquals(SyncLyricsParserAndWriter.convertToLrcFormat(SyncLyricsParserAndWriter.parseLrcLyrics(LRC)),
				SyncLyricsParserAndWriter.convertToLrcFormat(read));
	}

	/** A SYLT frame in UTF-16 with BOM (little-endian), as other taggers write it: each text ends in two zero bytes. */
	@Test
	public void utf16SyltFrameIsRead() throws Exception {
		ByteArrayOutputStream lyrics = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(lyrics);
		for (String line : new String[] {"Hi", "Two"}) {
			// UTF_16LE turns the leading U+FEFF into the bytes FF FE, the little-endian BOM,
			// followed by the text.
			out.write(("\ufeff" + line).getBytes(StandardCharsets.UTF_16LE));
			// Two zero bytes end each text, the UTF-16 terminator.
			out.writeShort(0);
			// DataOutputStream writes the timestamp as four big-endian bytes: Hi gets 2*1000 =
			// 2000 ms and Two gets 3000 ms.
			out.writeInt(line.length() * 1000);
		}
		FrameBodySYLT body = new FrameBodySYLT();
		// In ID3v2, text encoding 1 is UTF-16 with BOM, time stamp format 2 is milliseconds, and
		// content type 1 is lyrics.
		body.setObjectValue("TextEncoding", (byte) 1);
		body.setObjectValue("Language", "eng");
		body.setObjectValue("TimeStampFormat", 2);
		body.setObjectValue("contentType", 1);
		body.setLyrics(lyrics.toByteArray());
		// The frame is set on the tag directly, bypassing addSyncedLyrics, so the reader meets
		// bytes it did not write itself.
		ID3v23Frame frame = new ID3v23Frame("SYLT");
		frame.setBody(body);
		File mp3 = tmp.newFile("utf16.mp3");
		Files.copy(new File("src/test/resources/test.mp3").toPath(), mp3.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		AudioFile audioFile = AudioFileIO.read(mp3);
		audioFile.getTagOrCreateAndSetDefault().setField(frame);
		audioFile.commit();

		// 2000 and 3000 ms read back as [00:02.00] and [00:03.00], with the BOM and terminator
		// stripped from each text.
		assertEquals("[00:02.00]Hi\n[00:03.00]Two\n",
				SyncLyricsParserAndWriter.convertToLrcFormat(SyncLyricsParserAndWriter.readSyltFrame(AudioFileIO.read(mp3).getTag())));
	}
}
