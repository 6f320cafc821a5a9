package com.zalvorio.autotagger;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * A notice with a title and a single button, which runs onOK.
 */
public class CustomDialogOneButton {

	public interface Handler {
		void onOK();
	}

	public static void show(Context context, String message, String title, String ok, final Handler handler) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(ok, (dialog, which) -> handler.onOK())
				.show();
	}
}
