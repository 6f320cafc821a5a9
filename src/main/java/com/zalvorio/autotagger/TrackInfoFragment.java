/*
 * Shows read-only technical details of the current track. load takes the track record from
 * Mp3Activity.getInfo() and the audio properties from the static TagUtil.tagInfo, then writes them
 * into the text views inflated in onCreateView. Because of that, load only works while the
 * fragment's view exists. save, onClick and onItemLongClick add no behaviour of their own.
 */
package com.zalvorio.autotagger;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvorio.autotagger.model.Mp3InfoAdvanced;
import com.zalvorio.autotagger.tagger.TagUtil;
import com.zalvorio.autotagger.util.FileUtil;
import com.zalvorio.autotagger.util.UtilBasic;

import timber.log.Timber;

public class TrackInfoFragment extends BaseFragment implements View.OnClickListener {

	Context context;
	/**
	 * Read once, when the fragment object is built; load does not use this field and fetches the
	 * info again.
	 */
	Mp3InfoAdvanced advanced = Mp3Activity.getInfo();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_track_info, container, false);
		context = getActivity();
		return rootView;
	}


	@Override
	public void onResume() {
		super.onResume();

		// Static counter shared through Mp3Activity, bumped on every resume and only logged here.
		Mp3Activity.counterTrackInfoFragment += 1;

		Timber.d("LyricsFragment onResume called %d", Mp3Activity.counterTrackInfoFragment);
	}

	@Override
	public void load() {

		Mp3InfoAdvanced info = Mp3Activity.getInfo();

		// getView() is null before onCreateView runs and after the view is destroyed, so every
		// lookup here needs the view to exist.
		TextView path = getView().findViewById(R.id.path);
		TextView filesize = getView().findViewById(R.id.filesize);
		TextView duration = getView().findViewById(R.id.duration);
		TextView bitrate = getView().findViewById(R.id.bitrate);
		TextView samplerate = getView().findViewById(R.id.samplerate);
		TextView channels = getView().findViewById(R.id.channels);
		TextView format = getView().findViewById(R.id.format);
		TextView lossless = getView().findViewById(R.id.lossless);
		TextView tagversion = getView().findViewById(R.id.tagVersion);
		TextView albumArt = getView().findViewById(R.id.albumArt);

		path.setText(info.getPath());
		bitrate.setText(TagUtil.tagInfo.getBitrate() + " KB/s");
		samplerate.setText(TagUtil.tagInfo.getSampleRate() + " Hz");
		channels.setText(TagUtil.tagInfo.getChannels());
		format.setText(TagUtil.tagInfo.getAudioFormat());
		lossless.setText(TagUtil.tagInfo.getLosslessAudio());
		tagversion.setText(TagUtil.tagInfo.getTagVersion());
		// Builds text such as 500x500 JPEG Embedded (48213 bytes) from the image width, height and
		// byte size.
		albumArt.setText(TagUtil.tagInfo.getImageWidth() + "x" + TagUtil.tagInfo.getImageHeight() + " JPEG Embedded (" + TagUtil.tagInfo.getImageSize() + " bytes)");

		// Both parses share one try, so a non-numeric size throws before the duration is set and
		// both views keep their layout text; an empty string skips its view without parsing.
		try {
			if (!info.getFileSize().isEmpty()) {
				// The size string is parsed as a long and passed to FileUtil for rounding to
				// megabytes.
				filesize.setText(FileUtil.showRoundedFileSizeInMB(Long.parseLong(info.getFileSize())) + " MB");
			}


			if (!info.getDuration().isEmpty()) {
				// The duration string is parsed as a long and turned into display text by
				// UtilBasic.
				duration.setText(UtilBasic.convertDurationTime(Long.parseLong(info.getDuration())));
			}
		} catch (Exception ignored) {
		}

	}

	@Override
	public void save() {
		super.save();

	}

	@Override
	public void onClick(View view) {

	}

	@Override
	public boolean onItemLongClick(View view) {
		return false;
	}
}
