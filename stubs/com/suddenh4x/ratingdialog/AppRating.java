// Stand-in for the AppRating dialog library (com.suddenh4x.ratingdialog): no registry serves it.
// Counts launches and days in SharedPreferences and asks for a rating once they are reached.
package com.suddenh4x.ratingdialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.suddenh4x.ratingdialog.buttons.RateDialogClickListener;
import com.suddenh4x.ratingdialog.preferences.RatingThreshold;

public class AppRating {

	public static class Builder {

		private static final long DAY_MS = 24L * 60 * 60 * 1000;

		private final Activity activity;
		private boolean debug;
		private int theme;
		private int minLaunches, minDays, minLaunchesAgain, minDaysAgain;
		private RateDialogClickListener rateNowListener;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		/** Debug: show the dialog on every call, whatever the counts. */
		public Builder setDebug(boolean debug) {
			this.debug = debug;
			return this;
		}

		public Builder setCustomTheme(int theme) {
			this.theme = theme;
			return this;
		}

		public Builder setMinimumLaunchTimes(int launches) {
			minLaunches = launches;
			return this;
		}

		public Builder setMinimumDays(int days) {
			minDays = days;
			return this;
		}

		public Builder setMinimumLaunchTimesToShowAgain(int launches) {
			minLaunchesAgain = launches;
			return this;
		}

		public Builder setMinimumDaysToShowAgain(int days) {
			minDaysAgain = days;
			return this;
		}

		/** Only NONE exists here: the dialog has no stars. */
		public Builder setRatingThreshold(RatingThreshold threshold) {
			return this;
		}

		public Builder overwriteRateNowButtonClickListener(RateDialogClickListener listener) {
			rateNowListener = listener;
			return this;
		}

		/** Counts this launch, then shows the dialog if the launches and days since the first launch
		 * (or since "Later" was last clicked) reach the minimums. */
		public void showIfMeetsConditions() {
			SharedPreferences prefs = activity.getSharedPreferences("app_rating", Context.MODE_PRIVATE);
			long now = System.currentTimeMillis();
			long first = prefs.getLong("first_launch", now);
			long later = prefs.getLong("later_clicked", 0);
			int launches = prefs.getInt("launches", 0) + 1;
			prefs.edit().putLong("first_launch", first).putInt("launches", launches).apply();

			boolean due = later == 0
					? launches >= minLaunches && now - first >= minDays * DAY_MS
					: launches >= minLaunchesAgain && now - later >= minDaysAgain * DAY_MS;
			if (!debug && (prefs.getBoolean("rated", false) || !due)) return;

			new AlertDialog.Builder(activity, theme)
					.setTitle("Rate this app")
					.setMessage("If you enjoy using this app, please take a moment to rate it.")
					.setCancelable(false)
					.setPositiveButton("Rate now", (dialog, which) -> {
						prefs.edit().putBoolean("rated", true).apply();
						rateNowListener.onClick();
					})
					.setNegativeButton("Later", (dialog, which) ->
							prefs.edit().putLong("later_clicked", System.currentTimeMillis()).putInt("launches", 0).apply())
					.show();
		}
	}
}
