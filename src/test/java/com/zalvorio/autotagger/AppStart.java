package com.zalvorio.autotagger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.zalvorio.autotagger.model.Mp3Info;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the app as the manifest declares it on the folder of
 * audio files given by -Dmusic, prints the rows of the main list and writes a screenshot of the
 * main screen to target/main-screen.png. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		File music = new File(System.getProperty("music", "stubs/webdata")).getAbsoluteFile();
		AppHost.start(music);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listViewTracks);
		// the scan shows a progress dialog until it is done, also for a folder with no audio
		AppHost.waitFor(() -> list.getCount() > 0 || !ShadowDialog.getLatestDialog().isShowing());
		System.out.println("Main list of " + music + ": " + list.getCount() + " rows");
		for (int i = 0; i < list.getCount(); i++) {
			Mp3Info info = (Mp3Info) list.getItemAtPosition(i);
			System.out.println(info.getSortTitle().isEmpty()
					? "  " + info.getArtist() + " - " + info.getTitle() + " [" + info.getAlbum() + "]"
					: info.getSortTitle());
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
