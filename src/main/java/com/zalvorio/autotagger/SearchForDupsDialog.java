/*
 * Asks how duplicates are matched, with the last stored choice selected. Both buttons store the
 * current radio choice before they call their handler, so even Cancel keeps the choice.
 */
package com.zalvorio.autotagger;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

/**
 * Asks how duplicates are matched. The choice is stored as the int preference "pref_radioDups"
 * (1 same file name, 2 same artist and title), which the duplicate search reads, before either
 * button's handler runs.
 */
public class SearchForDupsDialog {

	public interface Handler {
		void onOK();

		void onCancel();
	}

	public static void show(final Context context, String message, String title, String ok, String cancel,
							final Handler handler) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final View view = LayoutInflater.from(context).inflate(R.layout.dialog_search_dups, null);
		((TextView) view.findViewById(R.id.text1)).setText(message);
		final RadioGroup group = view.findViewById(R.id.radioDups);
		// Any stored value other than 2, the missing default 1 included, selects the file-name
		// button.
		group.check(prefs.getInt("pref_radioDups", 1) == 2 ? R.id.radioDupsArtistTitle : R.id.radioDupsFileName);
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(ok, (dialog, which) -> {
					saveChoice(prefs, group);
					handler.onOK();
				})
				.setNegativeButton(cancel, (dialog, which) -> {
					saveChoice(prefs, group);
					handler.onCancel();
				})
				.show();
	}

	private static void saveChoice(SharedPreferences prefs, RadioGroup group) {
		// Any checked id other than artist-title is stored as 1. apply writes in the background,
		// so a read made right after the handler sees the new value in memory.
		prefs.edit().putInt("pref_radioDups",
				group.getCheckedRadioButtonId() == R.id.radioDupsArtistTitle ? 2 : 1).apply();
	}
}
