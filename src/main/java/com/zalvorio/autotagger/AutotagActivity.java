/*
 * Shows the tracks that a web search found and lets the user pick one. onCreate reads the intent
 * extras and lists the tracks, with a placeholder image for each cover. A worker thread then
 * downloads the covers into an array that shares its index with the track list. A tap goes to
 * pick, which gets that track's cover off the UI thread, and then to apply on the UI thread. apply
 * writes either into ReplaceTagsActivity's state or into Mp3Activity.advanced, and then closes the
 * screen.
 */
package com.zalvorio.autotagger;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvorio.autotagger.model.Mp3InfoAdvanced;
import com.zalvorio.autotagger.model.TrackInfoAdvanced;
import com.zalvorio.autotagger.util.UtilBasic;

import java.util.List;

/**
 * Lists the tracks a web search found (extra TRACKLIST), with their covers. The picked one goes
 * into Mp3Activity.advanced and the editor's tabs are reloaded; when opened from
 * ReplaceTagsActivity (FROM_ACTIVITY "REPLACE_TAGS_ACTIVITY") only its cover is taken.
 */
public class AutotagActivity extends AppCompatActivity {

	/**
	 * tracks and covers share their index, so covers[i] belongs to tracks.get(i); an entry stays
	 * null until its download ends, and stays null for good if the download fails.
	 */
	private List<TrackInfoAdvanced> tracks;
	private Bitmap[] covers;
	private boolean isReplaceTags;
	private ArrayAdapter<TrackInfoAdvanced> adapter;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_autotag);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.results_title);
		// The original track is optional and only sets the subtitle, e.g. "Artist - Title".
		final TrackInfoAdvanced original = (TrackInfoAdvanced) getIntent().getSerializableExtra("ORIGINALTRACK");
		if (original != null) {
			getSupportActionBar().setSubtitle(original.getArtist() + " - " + original.getTitle());
		}
		isReplaceTags = "REPLACE_TAGS_ACTIVITY".equals(getIntent().getStringExtra("FROM_ACTIVITY"));
		// TRACKLIST must be present, because its size fixes the length of covers.
		tracks = (List<TrackInfoAdvanced>) getIntent().getSerializableExtra("TRACKLIST");
		covers = new Bitmap[tracks.size()];

		adapter = new ArrayAdapter<TrackInfoAdvanced>(this, R.layout.item_autotag, tracks) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View view = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.item_autotag, parent, false);
				final TrackInfoAdvanced track = tracks.get(position);
				((TextView) view.findViewById(R.id.title)).setText(track.getTitle());
				((TextView) view.findViewById(R.id.artist)).setText(track.getArtist());
				((TextView) view.findViewById(R.id.album)).setText((track.getAlbum() + " " + track.getYear()).trim());
				final ImageView cover = view.findViewById(R.id.cover);
				if (covers[position] != null) {
					cover.setImageBitmap(covers[position]);
				} else {
					cover.setImageResource(R.mipmap.album);
				}
				return view;
			}
		};
		final ListView listView = findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> pick(position));

		// Covers are downloaded one after another off the UI thread; each shows up when it arrives.
		new Thread(() -> {
			// The loop stops early once the activity is finishing, and the list is redrawn after
			// every cover, so each image appears as soon as it arrives.
			for (int i = 0; i < covers.length && !isFinishing(); i++) {
				covers[i] = UtilBasic.getBitmapFromURL(tracks.get(i).getCoverURL());
				runOnUiThread(adapter::notifyDataSetChanged);
			}
		}).start();
	}

	/**
	 * A cover not downloaded yet is fetched first, off the UI thread.
	 */
	private void pick(final int position) {
		final TrackInfoAdvanced track = tracks.get(position);
		new Thread(() -> {
			// If the worker has not reached this position yet, the cover is downloaded here on its
			// own, so the pick does not wait for the whole list.
			final Bitmap cover = covers[position] != null ? covers[position]
					: UtilBasic.getBitmapFromURL(track.getCoverURL());
			runOnUiThread(() -> apply(track, cover));
		}).start();
	}

	/**
	 * Found values that are empty keep the track's own, as the batch autotagger does.
	 */
	private void apply(TrackInfoAdvanced track, Bitmap cover) {
		// In replace-tags mode only the cover is used, so a missing cover leaves the screen open
		// after the toast.
		if (isReplaceTags) {
			if (cover == null) {
				Toast.makeText(this, R.string.autotag_no_cover, Toast.LENGTH_SHORT).show();
				return;
			}
			BaseActivity.replaceTagsAdvanced.setCover(cover);
			ReplaceTagsActivity.getInstance().setCoverFromAutotagActivity();
		} else {
			final Mp3InfoAdvanced advanced = Mp3Activity.advanced;
			// Each field keeps its current value when the found one is empty, e.g. found year ""
			// with current "2001" keeps "2001".
			advanced.setTitle(found(track.getTitle(), advanced.getTitle()));
			advanced.setArtist(found(track.getArtist(), advanced.getArtist()));
			advanced.setAlbum(found(track.getAlbum(), advanced.getAlbum()));
			advanced.setGenre(found(track.getGenre(), advanced.getGenre()));
			advanced.setYear(found(track.getYear(), advanced.getYear()));
			advanced.setTrack(found(track.getTrack(), advanced.getTrack()));
			// isCoverChanged is raised only when an image was obtained, so a failed download
			// leaves the existing cover as it is.
			if (cover != null) {
				advanced.setCover(cover);
				Mp3Activity.isCoverChanged = true;
			}
			final Mp3Activity mp3Activity = Mp3Activity.getInstance();
			// The save icon is lit first, and then the tabs are refilled from advanced so they
			// show the picked values.
			mp3Activity.changeSaveIcon(true);
			mp3Activity.loadInfoToFragments();
		}
		BaseActivity.logEvent("AutotagActivityPicked");
		finish();
	}

	private static String found(String value, String current) {
		// Only an exactly empty string falls back; a value of " " still replaces the current one.
		return value.isEmpty() ? current : value;
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
