package com.zalvorio.autotagger.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Runs a Job: doUIBefore on the calling (UI) thread, doWork on a worker thread, then doUIAfter
 * on the UI thread. A cancel from the dialog calls onCancelled at once on the UI thread; the job
 * has to stop its own work, and doUIAfter is then not called.
 */
public class JobRunner {

	private final Activity activity;

	public JobRunner(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shows a progress dialog with messageRes while the job runs, with a cancel button when
	 * cancelable.
	 */
	@SuppressWarnings("deprecation")
	public void run(int messageRes, boolean cancelable, final Job job) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(messageRes));
		dialog.setCancelable(false);
		if (cancelable) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (d, which) -> {
				job.cancelled = true;
				dialog.dismiss();
				job.onCancelled();
			});
		}
		job.dialog = dialog;
		dialog.show();
		start(job);
	}

	public void runBackground(Job job) {
		start(job);
	}

	private void start(final Job job) {
		job.activity = activity;
		job.doUIBefore();
		new Thread(() -> {
			job.doWork();
			activity.runOnUiThread(() -> {
				if (job.dialog != null && job.dialog.isShowing()) job.dialog.dismiss();
				if (!job.cancelled) job.doUIAfter();
			});
		}).start();
	}

	public static abstract class Job {

		private Activity activity;
		@SuppressWarnings("deprecation")
		private ProgressDialog dialog;
		private volatile boolean cancelled = false;

		public void doUIBefore() {
		}

		public abstract void doWork();

		public void doUIAfter() {
		}

		public void onCancelled() {
		}

		/**
		 * Sets the dialog text to String.format(format, args), from any thread. Does nothing when
		 * the job runs without a dialog.
		 */
		public void updateMessage(String format, Object... args) {
			if (dialog == null) return;
			final String message = String.format(format, args);
			activity.runOnUiThread(() -> dialog.setMessage(message));
		}
	}
}
