/*
 * Stand-in for the part of Android's MediaMetadataRetriever that Robolectric's shadow lacks: the
 * picture embedded in an audio file, read with jaudiotagger as the file is now. Named in
 * src/test/resources/robolectric.properties, so it is active for the start command and the tests.
 */
package stubs.host;

import android.media.MediaMetadataRetriever;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@Implements(MediaMetadataRetriever.class)
public class ShadowEmbeddedPictureRetriever extends ShadowMediaMetadataRetriever {
	private String path;

	@Implementation
	@Override
	protected void setDataSource(String path) {
		super.setDataSource(path);
		this.path = path;
	}

	/** The first picture embedded in the file, or null when it holds none, as on a device. */
	@Implementation
	protected byte[] getEmbeddedPicture() {
		try {
			Artwork artwork = AudioFileIO.read(new File(path)).getTag().getFirstArtwork();
			return artwork == null ? null : artwork.getBinaryData();
		} catch (Exception e) {
			// no path set, not an audio file, or no tag (NullPointerException included)
			return null;
		}
	}
}
