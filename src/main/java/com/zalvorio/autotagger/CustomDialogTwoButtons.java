package com.zalvorio.autotagger;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * A question with two answers. The ok button runs onOK and the cancel button onCancel; the dialog
 * cannot be dismissed without one of them.
 */
public class CustomDialogTwoButtons {

	public interface Handler {
		void onOK();

		void onCancel();
	}

	public static void show(Context context, String message, String title, String ok, String cancel, final Handler handler) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(ok, (dialog, which) -> handler.onOK())
				.setNegativeButton(cancel, (dialog, which) -> handler.onCancel())
				.show();
	}
}
