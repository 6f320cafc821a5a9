package com.zalvorio.autotagger.util;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.zalvorio.autotagger.ZortamApp;
import com.zalvorio.autotagger.model.MusicProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import timber.log.Timber;

public class FileUtil {

	private final Context context;

	public FileUtil(Context context) {
		this.context = context;
	}

	public static boolean isFileExists(String path) {
		return new File(path).exists();
	}

	public static boolean isFileWritable(File file) {
		return file.canWrite();
	}

	/**
	 * Copies the file src to dst, replacing dst. False when reading or writing fails.
	 */
	public static boolean copyToInternalStorage(String src, String dst) {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			copy(in, out);
			return true;
		} catch (IOException e) {
			Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * True when a second (removable) storage volume is mounted besides the primary one.
	 */
	public static boolean isExternalStorageExist() {
		File[] dirs = ContextCompat.getExternalFilesDirs(ZortamApp.appContext, null);
		return dirs.length > 1 && dirs[1] != null;
	}

	/**
	 * Bytes as megabytes with two decimals, e.g. 5767168 gives "5.50".
	 */
	public static String showRoundedFileSizeInMB(long size) {
		return String.format(Locale.US, "%.2f", size / (1024.0 * 1024.0));
	}

	public boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/**
	 * Deletes the files directly inside folder; the folder itself stays.
	 */
	public void deleteFolderFiles(String folder) {
		File[] files = new File(folder).listFiles();
		if (files == null) return;
		for (File file : files) {
			if (file.isFile()) file.delete();
		}
	}

	/**
	 * The parent folder of path.
	 */
	public String getFolder(String path) {
		return new File(path).getParent();
	}

	/**
	 * Writes bitmap to path as a quality-100 JPEG, whatever the file extension. A null bitmap
	 * removes the file, so no earlier image is read back from path.
	 */
	public void saveBitmapToFile(String path, Bitmap bitmap) {
		if (bitmap == null) {
			new File(path).delete();
			return;
		}
		new File(path).getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
		}
	}

	public void saveBitmapToFile(Context context, String path, Bitmap bitmap) {
		saveBitmapToFile(path, bitmap);
	}

	public void saveBitmapToThumbs(Context context, String path, Bitmap bitmap) {
		saveBitmapToFile(path, bitmap);
	}

	/**
	 * Writes the edited copy temp back over the media file original. From Android R on the write
	 * goes through the MediaStore row of original; before R the file is copied directly.
	 */
	public boolean copyToExternalStorage(String original, String temp, Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return copyToInternalStorage(temp, original);
		}
		try {
			Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MusicProvider.getInstance().getMediaId(original));
			try (InputStream in = new FileInputStream(temp);
				 OutputStream out = context.getContentResolver().openOutputStream(uri, "rwt")) {
				copy(in, out);
			}
			return true;
		} catch (Exception e) {
			Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
