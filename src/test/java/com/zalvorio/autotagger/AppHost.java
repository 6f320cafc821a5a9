package com.zalvorio.autotagger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.ListView;

import com.zalvorio.autotagger.model.MusicProvider;
import com.zalvorio.autotagger.player.MediaService;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.host.FolderDocumentsProvider;
import stubs.host.MediaStoreProvider;
import stubs.host.ShadowRunningTask;
import stubs.web.WebServer;

/**
 * The host that a device gives the app, made of the stand-ins in stubs/: the web services, the
 * media store over a folder of audio files, which is also the shared storage that the documents
 * provider serves, the player's durations, the permissions, the player service and the running
 * task. Used by the start command (AppStart) and the tests.
 */
public class AppHost {

	public static Application start(File music) throws Exception {
		// the main list's tracks stay in a static from one test to the next
		if (MusicProvider.getInstance() != null) MusicProvider.getInstance().deleteAllTracks();
		WebServer.start();
		MediaStoreProvider.setRoot(music);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		for (Map.Entry<String, Long> e : MediaStoreProvider.durations().entrySet()) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(e.getKey()),
					new ShadowMediaPlayer.MediaInfo(e.getValue().intValue(), 0));
		}
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageDirectory(music.toPath());
		// the app's own files dir (.../Android/data/<package>) lies on that storage, as on a device
		ShadowEnvironment.setExternalStoragePublicDirectory(music.toPath());
		FolderDocumentsProvider.setRoot(music);
		ProviderInfo documents = new ProviderInfo();
		documents.authority = FolderDocumentsProvider.AUTHORITY;
		documents.name = FolderDocumentsProvider.class.getName();
		documents.packageName = app.getPackageName();
		Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(documents);
		// registered as the storage provider is, so DocumentsContract.isDocumentUri knows its documents
		shadowOf(app.getPackageManager()).addOrUpdateProvider(documents);
		shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(app, FolderDocumentsProvider.class),
				new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		ShadowRunningTask.track(app);
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.POST_NOTIFICATIONS);
		MediaService service = Robolectric.buildService(MediaService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
				service.onBind(new Intent(app, MediaService.class)));
		return app;
	}

	/** Starts the host and the app's main screen, and waits for its list of the folder's tracks. */
	public static MainActivity startMain(File music) throws Exception {
		start(music);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.listViewTracks);
		waitFor(() -> list.getCount() > 0);
		return main;
	}

	/**
	 * Runs the main looper until the condition holds (background jobs post back to it). A condition
	 * that fails to read a file still being written counts as not yet.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		Throwable last = null;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.getAsBoolean()) return;
			} catch (AssertionError | RuntimeException e) {
				last = e;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out", last);
	}

	/** A copy of the test MP3 in folder, tagged with artist, title and album. */
	public static File song(File folder, String name, String artist, String title, String album) throws Exception {
		File f = new File(folder, name);
		Files.copy(new File("src/test/resources/test.mp3").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		AudioFile audioFile = AudioFileIO.read(f);
		Tag tag = audioFile.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.ARTIST, artist);
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.ALBUM, album);
		audioFile.commit();
		return f;
	}

	/** song with the cover stubs/webdata/3.jpg embedded. */
	public static File withCover(File song) throws Exception {
		return withCover(song, new File("stubs/webdata/3.jpg"));
	}

	/** song with the given image embedded as its cover. */
	public static File withCover(File song, File image) throws Exception {
		AudioFile audioFile = AudioFileIO.read(song);
		audioFile.getTag().setField(ArtworkFactory.createArtworkFromFile(image));
		audioFile.commit();
		return song;
	}
}
