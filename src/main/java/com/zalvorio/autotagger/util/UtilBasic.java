package com.zalvorio.autotagger.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.player.PlayerSongInfo;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

public class UtilBasic {

	private static final OkHttpClient client = new OkHttpClient();

	private final Context context;

	public UtilBasic(Context context) {
		this.context = context;
	}

	/**
	 * versionName from the manifest, or "" when there is none.
	 */
	public static String getAppVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Body of a GET request to url, or "" when the request fails or the answer is not 2xx.
	 */
	public static String getHttpContent(String url) {
		try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
			if (!response.isSuccessful()) return "";
			return response.body().string();
		} catch (Exception e) {
			Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
			return "";
		}
	}

	/**
	 * Downloads and decodes an image. An empty or bad URL, a failed request or undecodable data
	 * give null.
	 */
	public static Bitmap getBitmapFromURL(String url) {
		try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
			if (!response.isSuccessful()) return null;
			return BitmapFactory.decodeStream(response.body().byteStream());
		} catch (Exception e) {
			Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Drops the characters that XML 1.0 does not allow (control characters other than tab, line
	 * feed and carriage return, lone surrogates, U+FFFE and U+FFFF).
	 */
	public static String xmlCleanString(String text) {
		return text.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "");
	}

	/**
	 * Class name of the activity on top of this app's task, or "" when none is known.
	 */
	public static String getTopActivity(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks.isEmpty() || tasks.get(0).topActivity == null) return "";
		return tasks.get(0).topActivity.getClassName();
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Upper-cases the first letter of every word, e.g. "hip hop" gives "Hip Hop".
	 */
	public static String capitalizeString(String text) {
		char[] chars = text.toCharArray();
		boolean wordStart = true;
		for (int i = 0; i < chars.length; i++) {
			if (Character.isWhitespace(chars[i])) {
				wordStart = true;
			} else if (wordStart) {
				chars[i] = Character.toUpperCase(chars[i]);
				wordStart = false;
			}
		}
		return new String(chars);
	}

	public static boolean isInteger(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on. 125000 gives "02:05".
	 */
	public static String convertDurationTime(long ms) {
		long seconds = ms / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	/**
	 * Bytes in the largest fitting unit, e.g. 1572864 gives "1.5 MB".
	 */
	public static String readableFileSize(long size) {
		if (size <= 0) return "0";
		final String[] units = {"B", "kB", "MB", "GB", "TB"};
		int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
	}

	/**
	 * Removes every "(...)" part and trims, e.g. "Song (Remastered 2011)" gives "Song".
	 */
	public String cutParenthesis(String text) {
		return text.replaceAll("\\([^)]*\\)", "").replaceAll("\\s+", " ").trim();
	}

	public void shortVibrate(int ms) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
	}

	/**
	 * Index of the first track with this path, or -1.
	 */
	public int getListPosition(String path, List<Mp3Info> list) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getPath().equals(path)) return i;
		}
		return -1;
	}

	/**
	 * Index of the first player song with this path, or -1.
	 */
	public int getPlayerSongPosition(String path, List<PlayerSongInfo> list) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getPath().equals(path)) return i;
		}
		return -1;
	}
}
