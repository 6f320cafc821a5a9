/*
 * Checks how a track is named from its sound alone. The fixture MP3 is fingerprinted, and the
 * fingerprint with its duration is looked up at AcoustID. The artist and title found are then
 * compared with the expected pair.
 */
package com.zalvorio.autotagger.tagger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.web.WebServer;

@RunWith(RobolectricTestRunner.class)
public class AudioFingerPrintTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** As autotag does when no tag search finds the track: fingerprint the untagged file, then look it up at AcoustID. */
	@Test
	public void artistAndTitleAreFoundFromTheAudio() throws Exception {
		// Started first because the AcoustID lookup below gets its answer over the web.
		WebServer.start();
		File song = new File(tmp.getRoot(), "track01.mp3");
		// REPLACE_EXISTING lets the copy overwrite a file of that name if the folder already holds
		// one.
		Files.copy(new File("stubs/webdata/1.mp3").toPath(), song.toPath(), StandardCopyOption.REPLACE_EXISTING);

		AudioFingerPrint.Fingerprint fingerprint = AudioFingerPrint.Fingerprint.getFingerprintForFile(RuntimeEnvironment.getApplication(), song.getPath());
		assertTrue(fingerprint.isValid());
		// getTrackInfo returns true on a match and keeps artist and title where the static getters
		// on the next line read them, so it must run before they are read.
		assertTrue(new AudioFingerPrint.AcusticID().getTrackInfo(fingerprint.getDuration(), fingerprint.getFingerprint()));
		assertEquals("Mira Vale - Harbor Lights", AudioFingerPrint.AcusticID.getArtist() + " - " + AudioFingerPrint.AcusticID.getTitle());
	}
}
