/*
 * Edits the lyrics of the track held by Mp3Activity in a plain text field and writes changes back
 * as they are typed. load fills the field and attaches a watcher, and each edit that differs from
 * the stored lyrics runs save. save writes the text to Mp3Activity.advanced and mirrors it into
 * the edit-tag tab's lyrics field.
 */
package com.zalvorio.autotagger;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalvorio.autotagger.model.Mp3InfoAdvanced;

import timber.log.Timber;

public class LyricsFragment extends BaseFragment implements View.OnClickListener{

	Context context;
	Mp3InfoAdvanced advanced;
	public boolean isTxtChangedLyricsFragment = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_lyrics, container, false);
		context = this.getActivity();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		load();
		Mp3Activity.counterLyricsFragment++;
		Timber.d("LyricsFragment onResume called %d",Mp3Activity.counterLyricsFragment);
	}

	@Override
	public void load() {
		Timber.d("ztagger10:LyricsFragment load()");
		advanced = Mp3Activity.getInfo();
		EditText editText = getView().findViewById(R.id.plainLyricsEdit);
		// onResume calls load before incrementing the counter, so the field is filled from the tag
		// only while the counter is 0; later resumes keep the typed text.
		if(Mp3Activity.counterLyricsFragment == 0)
			setCtrlText(R.id.plainLyricsEdit, advanced.getLyrics());
		// Attached after filling, so the fill itself is not treated as an edit.
		editText.addTextChangedListener(textWatcher);
	}

	@Override
	public void save() {
		Timber.d("ztagger10:LyricsFragment save()");
		Mp3Activity.advanced.setLyrics(getCtrlText(R.id.plainLyricsEdit));
		EditTagFragment editTagFragment = (EditTagFragment) Mp3Activity.pageAdapter.getItem(Mp3Activity.TAB_EDITTAGFRAGMENT);
		// The watcher sets the flag, so the edit-tag tab is updated only after typed changes;
		// clearing it readies the next one.
		if(isTxtChangedLyricsFragment) {
			editTagFragment.setCtrlText(R.id.lyricsEdit, advanced.getLyrics());
			isTxtChangedLyricsFragment = false;
		}
	}

	@Override
	public void onClick(View v) {

	}

	public void resetTextWatcher(){
		EditText editText = getView().findViewById(R.id.plainLyricsEdit);
		editText.removeTextChangedListener(textWatcher);
	}

	TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// The trimmed comparison ignores changes to leading or trailing whitespace only.
			if (!advanced.getLyrics().trim().equals(String.valueOf(s).trim())) {
				Timber.d("ztagger10: LyricsFragment onTextChanged...");
				isTxtChangedLyricsFragment=true;
				save();
				Mp3Activity.getInstance().changeSaveIcon(true);
			}
		}
	};

	@Override
	public boolean onItemLongClick(View view) {
		return false;
	}
}
