/*
 * Builds a dialog with the artist, album and title fields filled in, for a web search. OK trims
 * the three texts and stores them in BaseActivity's static fields before it calls onOK. So the
 * handler reads the corrected values from those fields, not from the dialog.
 */
package com.zalvorio.autotagger;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Lets the user correct artist, album and title before a web search. OK stores the typed values
 * in BaseActivity.dlgSearchArtist, dlgSearchAlbum and dlgSearchTitle, then runs onOK.
 */
public class DialogSearchSong {

	public interface Handler {
		void onOK();

		void onCancel();
	}

	public static void show(Activity activity, String artist, String album, String title, String ok, String cancel,
							final Handler handler) {
		final View view = activity.getLayoutInflater().inflate(R.layout.dialog_search_song, null);
		final EditText artistEdit = view.findViewById(R.id.artistEdit);
		final EditText albumEdit = view.findViewById(R.id.albumEdit);
		final EditText titleEdit = view.findViewById(R.id.titleEdit);
		artistEdit.setText(artist);
		albumEdit.setText(album);
		titleEdit.setText(title);
		// The dialog can be cancelled. The Cancel button, and also Back or a tap outside the
		// dialog, run onCancel once each, and the stored search fields keep their previous values.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.search_song_title)
				.setView(view)
				.setPositiveButton(ok, (dialog, which) -> {
					// Trimming means an entry of "  Abba " is stored as "Abba".
					BaseActivity.dlgSearchArtist = artistEdit.getText().toString().trim();
					BaseActivity.dlgSearchAlbum = albumEdit.getText().toString().trim();
					BaseActivity.dlgSearchTitle = titleEdit.getText().toString().trim();
					handler.onOK();
				})
				.setNegativeButton(cancel, (dialog, which) -> handler.onCancel())
				.setOnCancelListener(dialog -> handler.onCancel())
				.show();
	}
}
