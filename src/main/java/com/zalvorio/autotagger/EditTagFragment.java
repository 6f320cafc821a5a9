/*
 * Shows the track's tags as a form of text fields. load fills the form from Mp3Activity.getInfo()
 * and then attaches a single TextWatcher to every field. After any edit the watcher calls save,
 * which copies all eleven fields into Mp3Activity.advanced and copies the lyrics into the Lyrics
 * tab. onResume raises Mp3Activity.counterFragment after load, so later loads leave the typed text
 * alone until the counter is reset.
 */
package com.zalvorio.autotagger;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalvorio.autotagger.model.Mp3InfoAdvanced;

import timber.log.Timber;

/**
 * The tag form of Mp3Activity's first tab. Every edit is written straight back to
 * Mp3Activity.advanced and lights the save icon.
 */
public class EditTagFragment extends BaseFragment {

	/**
	 * The order of these ids must match the values array in load, which pairs them up by index.
	 */
	private static final int[] FIELDS = {R.id.titleEdit, R.id.artistEdit, R.id.albumEdit, R.id.albumArtistEdit,
			R.id.genreEdit, R.id.yearEdit, R.id.trackEdit, R.id.discnumberEdit, R.id.composerEdit, R.id.commentEdit,
			R.id.lyricsEdit};

	Mp3InfoAdvanced advanced;
	/**
	 * Raised by any edit in the form and never cleared here.
	 */
	public boolean isTxtChangedEditTagFragment = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_tag, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Raised after load, so the form is filled from the track only until the next counter reset.
		Mp3Activity.counterFragment++;
	}

	/**
	 * The text fields are filled only while counterFragment is 0; the cover and background always
	 * follow the track.
	 */
	@Override
	public void load() {
		final View view = getView();
		if (view == null) {
			return;
		}
		Timber.d("ztagger10:EditTagFragment load()");
		advanced = Mp3Activity.getInfo();
		// The watcher is removed before the fields are filled, so filling them does not run save
		// or light the save icon. It is then added again at the end, so repeated loads never
		// attach it twice.
		resetTextWatcher();
		if (Mp3Activity.counterFragment == 0) {
			final String[] values = {advanced.getTitle(), advanced.getArtist(), advanced.getAlbum(),
					advanced.getAlbumArtist(), advanced.getGenre(), advanced.getYear(), advanced.getTrack(),
					advanced.getDiscnumber(), advanced.getComposer(), advanced.getComment(), advanced.getLyrics()};
			for (int i = 0; i < FIELDS.length; i++) {
				setCtrlText(FIELDS[i], values[i]);
			}
		}
		final ImageView coverImg = view.findViewById(R.id.coverImg);
		if (advanced.getCover() != null) {
			coverImg.setImageBitmap(advanced.getCover());
		} else {
			coverImg.setImageResource(R.mipmap.album);
		}
		((ImageView) view.findViewById(R.id.img_background))
				.setImageBitmap(((Mp3Activity) getActivity()).getBackgroundBitmap());
		for (int id : FIELDS) {
			((EditText) view.findViewById(id)).addTextChangedListener(textWatcher);
		}
	}

	@Override
	public void save() {
		super.save();
		// A tab without a view saves nothing, and advanced keeps its values.
		if (getView() == null) {
			return;
		}
		// Every field is written on every save, not only the one that changed.
		final Mp3InfoAdvanced info = Mp3Activity.advanced;
		info.setTitle(getCtrlText(R.id.titleEdit));
		info.setArtist(getCtrlText(R.id.artistEdit));
		info.setAlbum(getCtrlText(R.id.albumEdit));
		info.setAlbumArtist(getCtrlText(R.id.albumArtistEdit));
		info.setGenre(getCtrlText(R.id.genreEdit));
		info.setYear(getCtrlText(R.id.yearEdit));
		info.setTrack(getCtrlText(R.id.trackEdit));
		info.setDiscnumber(getCtrlText(R.id.discnumberEdit));
		info.setComposer(getCtrlText(R.id.composerEdit));
		info.setComment(getCtrlText(R.id.commentEdit));
		info.setLyrics(getCtrlText(R.id.lyricsEdit));
		// The Lyrics tab follows, as LyricsFragment.save keeps this tab in step. Unchanged text is
		// not set again, so typing there keeps its cursor.
		final LyricsFragment lyricsFragment = (LyricsFragment) Mp3Activity.pageAdapter
				.getItem(Mp3Activity.TAB_LYRICSFRAGMENT);
		// The Lyrics tab is skipped while the pager has not built its view.
		if (lyricsFragment.getView() != null
				&& !info.getLyrics().equals(lyricsFragment.getCtrlText(R.id.plainLyricsEdit))) {
			lyricsFragment.setCtrlText(R.id.plainLyricsEdit, info.getLyrics());
		}
	}

	public void resetTextWatcher() {
		final View view = getView();
		if (view != null) {
			for (int id : FIELDS) {
				((EditText) view.findViewById(id)).removeTextChangedListener(textWatcher);
			}
		}
	}

	final TextWatcher textWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		public void afterTextChanged(Editable s) {
			// The flag is set and all fields are saved before the icon is lit, so advanced already
			// holds the edit when the activity reacts.
			isTxtChangedEditTagFragment = true;
			save();
			Mp3Activity.getInstance().changeSaveIcon(true);
		}
	};

	@Override
	public boolean onItemLongClick(View view) {
		return false;
	}
}
