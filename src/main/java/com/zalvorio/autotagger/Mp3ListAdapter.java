/*
 * Backs the main track list, whose rows come from a static list shared by every instance and may
 * include caption entries that open a group. setAdapterListBySortingCriteria builds such grouped
 * lists, and filterResult rebuilds the shown list from MusicProvider. getView draws caption
 * entries as headers and other entries as track rows with artwork and a check box. Check-box
 * toggles update the selection and drive MainActivity's bottom sheet and counter, and resetChecks
 * clears the selection together with the shared BaseActivity flags.
 */
package com.zalvorio.autotagger;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.model.MusicProvider;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import timber.log.Timber;

public class Mp3ListAdapter extends BaseAdapter {

	public static List<Mp3Info> list=new ArrayList<>();
	/**
	 * Static, so every instance and static caller see one shown list; setFilteredSongs and
	 * filterResult replace the reference.
	 */
	public static List<Mp3Info> filteredMp3List=new ArrayList<>();
	public static List<Mp3Info> arrayList=new ArrayList<>();
	/**
	 * Number of captions inserted by the last grouping; a title sort resets it to 0.
	 */
	private static int countCaptions=0;
	static Mp3ListAdapter adapter;
	private final LayoutInflater inflater;
	private final MusicProvider provider;
	public Set<Mp3Info> checked = new LinkedHashSet<>();
	private final Context context;
	private static int sortType;
	private View adapterView;
	private boolean checkMode;
	private HandlerThread thread;
	private Handler handler;
	private Bitmap bitmap = null;
	private final Handler uiHandler = new Handler();
	static int listPosition;
	Boolean isConvertView= false;

	public Mp3ListAdapter(Context context, MusicProvider provider) {
		this.inflater = LayoutInflater.from(context);
		this.provider = provider;
		this.context = context;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder vh;
		Mp3Info info = (Mp3Info) getItem(position);

		if (convertView == null) {
			isConvertView = false;
			convertView = inflater.inflate(R.layout.item_mp3, parent, false);
			vh = new ViewHolder();
			vh.title = convertView.findViewById(R.id.title);
			vh.artist = convertView.findViewById(R.id.artist);
			vh.album = convertView.findViewById(R.id.album);
			vh.size_duration = convertView.findViewById(R.id.size_duration);
			vh.icon = convertView.findViewById(R.id.icon);
			vh.check =  convertView.findViewById(R.id.check);
			vh.caption =  convertView.findViewById(R.id.caption);
			convertView.setTag(vh);

		} else {
			vh = (ViewHolder) convertView.getTag();
			isConvertView = true;
		}
		if (info == null) return convertView;

		Timber.d("ztagger7: Mp3ListAdapter path %s", info.getShortPath());

		// A non-empty sort title marks a caption entry: only the caption view shows, and the
		// method returns before the check box gets a listener.
		if(!info.getSortTitle().isEmpty()) {
			vh.caption.setVisibility(View.VISIBLE);
			vh.caption.setText(info.getSortTitle());
			vh.icon.setVisibility(View.GONE);
			vh.title.setVisibility(View.GONE);
			vh.artist.setVisibility(View.GONE);
			vh.album.setVisibility(View.GONE);
			vh.size_duration.setVisibility(View.GONE);
			vh.check.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.color.AppBackground);
			return convertView;
		}
		else
		{
			Bitmap bitmap = provider.getBitmapForApp(context, info.getPath(), info.getSongId(), info.getAlbumdId());

			if (bitmap != null)
				vh.icon.setImageBitmap(bitmap);
			else
				vh.icon.setImageResource(R.mipmap.album);
		}
	// A recycled view last used for a caption needs its track views shown again.
	vh.caption.setVisibility(View.GONE);
	vh.icon.setVisibility(View.VISIBLE);
	vh.title.setVisibility(View.VISIBLE);
	vh.artist.setVisibility(View.VISIBLE);
	vh.album.setVisibility(View.VISIBLE);
	vh.size_duration.setVisibility(View.VISIBLE);
	vh.check.setVisibility(View.VISIBLE);

		vh.title.setText(info.getTitle());
		vh.artist.setText(info.getArtist());
		vh.album.setText(info.getAlbum());
		vh.size_duration.setText(info.getSongDurationAndFileSize());
		vh.check.setTag(info);
		vh.check.setTag(position);
		vh.check.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleCheck(position);
				// isTracksChecked sets checkMode from whether anything is selected; with nothing
				// selected the sheet menu and bottom sheet are hidden.
				if (isTracksChecked() || countCheckedItems() > 0)
					MainActivity.mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				else {
					MainActivity.getInstance().hideSheetMenu();
					MainActivity.mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
				}
			}
		});

		// Boxes show in check mode, and always while the "Show check boxes" setting is on.
		if (!BaseActivity.isShowCheckboxes && !BaseActivity.mSharedPreferences.getBoolean("prefShowCheckboxes", false)) {
			vh.check.setVisibility(View.GONE);
		} else {
			vh.check.setVisibility(View.VISIBLE);
			vh.check.setChecked(checked.contains(info));
		}

		if(checked.contains(info))
			convertView.setBackground(ContextCompat.getDrawable(context,R.drawable.rounded_item));
		else
			convertView.setBackgroundResource(R.color.AppBackground);
		return convertView;

	}

	public Mp3ListAdapter getAdapter() {
		return adapter;
	}

	public List<Mp3Info> getSelectedPaths() {
		List<Mp3Info> selected = new ArrayList<>(checked);
		// The copied selection is passed through the provider's deleteTracksWithCaption, the same
		// call filterResult makes for non-empty queries.
		selected = MusicProvider.getInstance().deleteTracksWithCaption(selected);

		if (checked != null) {
			return selected;
		} else return null;
	}
	
	/**
	 * Starts a background looper thread; stop must follow start, because otherwise the null thread
	 * raises an exception that is only printed.
	 */
	public void start() {
		try {
			thread = new HandlerThread("get-images");
			thread.start();
			handler = new Handler(thread.getLooper());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			thread.quit();
			// join blocks until the looper thread has ended after quit.
			thread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		// Stays 0 when the list is null or its size throws.
		int count=0;
		try {
			if (!(filteredMp3List == null)) count= filteredMp3List.size();
		}
		catch (Exception e){}
		return count;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		try {
			listPosition = position;
			item = filteredMp3List.get(position);
		} catch (Exception e) {
			e.printStackTrace();
			Timber.d("EXCEPTION : Object getItem");
		}
		return item;
	}

	public boolean isTracksChecked() {

		if(checked.isEmpty())
			checkMode=false;
		else
			checkMode=true;

		return checkMode;
	}
	public boolean isCheckMode() {

		// Check mode drops once nothing is selected, but the BaseActivity flag forces it back on.
		if (checkMode && (checked.isEmpty())) checkMode = false;

		if (BaseActivity.isShowCheckboxes)
			checkMode = true;
		return checkMode;
	}

	public void setCheckMode(boolean mode) {
		checkMode = mode;
		// With nothing selected and the flag off, isCheckMode inside resetChecks turns checkMode
		// back to false, so setCheckMode(true) does not stay on in that case.
		resetChecks();
		notifyDataSetChanged();
	}

	public void toggleCheck(int position) {

		Mp3Info info = (Mp3Info) getItem(position);

		Timber.d("ztagger1: Mp3ListAdapter ListView position %d", listPosition);

		// Caption entries cannot be selected; adding stamps the id with the position that getItem
		// just stored in listPosition.
		if (checked.contains(info) && info.getSortTitle().isEmpty()) checked.remove(info);
		else if(info.getSortTitle().isEmpty()) {
			checked.add(info);
			info.setId(listPosition);
		}

		// With an empty selection, resetChecks acts only while the BaseActivity flag is on,
		// because isCheckMode otherwise reports false.
		if (checked.isEmpty()) resetChecks();
		notifyDataSetChanged();
		MainActivity.getInstance().showTextCounter(0);
	}

	public void resetChecks() {

		if(isCheckMode()) {
			BaseActivity.isShowCheckboxes = false;
			BaseActivity.isItemLongClicked = false;
			checked.clear();
			notifyDataSetChanged();
			MainActivity.getInstance().hideSheetMenu();
		}
	}

	public void toggleAllChecks() {

			// Selects every shown entry, caption entries included, and never deselects.
			checked.clear();
			checked.addAll(filteredMp3List);
			notifyDataSetChanged();
	}

	public int countCheckedItems() {
		// Subtracts the captions of the last grouping. For example, 10 tracks in 3 groups give 13
		// shown entries; after toggleAllChecks the selection holds 13 and this returns 10.
		return checked.size() - countCaptions();
	}

	public static List<Mp3Info> getFilteredSongs() {
		return filteredMp3List;
	}

	public void setFilteredSongs(List<Mp3Info> list) {
		filteredMp3List = list;
	}

	public void deleteAdapterItem(int itemID) {
		filteredMp3List .remove(itemID);
		notifyDataSetInvalidated();
	}

	public void filterResult(String s) {
		Timber.d("onQueryTextChange filterResult %s", s);
		String query = s.toLowerCase();

		// Rebuilds from the provider's tracks with a case-insensitive substring match. An empty
		// query keeps every track, and only it keeps the captions. The caller must notify.
		filteredMp3List = new ArrayList<>();

		for (Mp3Info track : MusicProvider.getInstance().getTracks()) {
			String artist = track.getArtist();
			String songTitle = track.getTitle();
			String albumName = track.getAlbum();
			if (artist.toLowerCase().contains(query) || songTitle.toLowerCase().contains(query) || albumName.toLowerCase().contains(query))
				filteredMp3List.add(track);
		}
		if (!query.isEmpty()) {
			MusicProvider.getInstance().deleteTracksWithCaption(filteredMp3List);
		}
	}

	public static void setListTrackItem(int position, Mp3Info item) {
		// No notify here, so the caller must refresh the view.
		filteredMp3List.set(position, item);
	}

	public void setSortingType(int type) {
		sortType=type;
	}

	private class ViewHolder {
		TextView title;
		TextView artist;
		TextView album;
		TextView size_duration;
		ImageView icon;
		CheckBox check;
		TextView caption;
	}

	public int countCaptions() {
		return countCaptions;
	}

	public void setList(List<Mp3Info> mp3InfoList) {
		list.clear();
		list.addAll(mp3InfoList);
	}

	// Criteria: 1 artist, 2 none, 3 album, 4 year, 5 date added.
	// Inserts a caption entry before the first track of each group.
	public List<Mp3Info> setAdapterListBySortingCriteria(List<Mp3Info> tracks, int sortCriteria, boolean sorting) {
		countCaptions=0;
		String title = "";
		MusicProvider musicProvider = MusicProvider.getInstance();
		List<Mp3Info> newList = new ArrayList<>();
		// A title sort stores the sorted tracks in the provider and returns the provider's list
		// with no captions and countCaptions left at 0.
		if(sortCriteria == BaseActivity.SORT_BY_TITLE)
			{
				musicProvider.setTracks(musicProvider.sortTrackByCriteria(tracks,sortCriteria)) ;
				return musicProvider.getTracks();
			}
		
		// Without sorting, each group's tracks must already be contiguous, since a caption goes
		// only before the first track with each key.
		if(sorting)
			tracks = musicProvider.sortTrackByCriteria(tracks,sortCriteria);

		List<String> groupKeys = new ArrayList<>();
		List<String> allGroupKeys = new ArrayList<>();

		// Collects each track's lowercased key and clears old sort titles, so every input entry
		// reads as a track. A criterion outside the four grouped ones collects no keys and returns
		// the tracks without captions.
		for (Mp3Info track : tracks) {
			if (sortCriteria == BaseActivity.SORT_BY_ARTIST) {
				groupKeys.add(track.getArtist().toLowerCase(Locale.ROOT));
				allGroupKeys.add(track.getArtist().toLowerCase(Locale.ROOT));
			} else if (sortCriteria == BaseActivity.SORT_BY_ALBUM) {
				groupKeys.add(track.getAlbum().toLowerCase(Locale.ROOT));
				allGroupKeys.add(track.getAlbum().toLowerCase(Locale.ROOT));
			} else if (sortCriteria == BaseActivity.SORT_BY_YEAR) {
				groupKeys.add(track.getYear().toLowerCase(Locale.ROOT));
				allGroupKeys.add(track.getYear().toLowerCase(Locale.ROOT));
			}else if (sortCriteria == BaseActivity.SORT_BY_DATE_ADDED) {
				groupKeys.add(track.getDate_added().toLowerCase(Locale.ROOT));
				allGroupKeys.add(track.getDate_added().toLowerCase(Locale.ROOT));
			}

			track.setSortTitle("");
		}

		// The linked set drops repeated keys but keeps first-seen order, so captions follow the
		// track order.
		LinkedHashSet<String> uniqueKeys = new LinkedHashSet<String>();
		uniqueKeys.addAll(groupKeys);

		groupKeys.clear();
		groupKeys.addAll(uniqueKeys);

		// newList is the input list itself, so captions are inserted into the caller's list.
		newList = tracks;
		for (int i = 0; i<groupKeys.size(); i++) {
			for (int j = 0; j<tracks.size(); j++) {

				if (sortCriteria == BaseActivity.SORT_BY_ARTIST)
					title = tracks.get(j).getArtist();
				else if (sortCriteria == BaseActivity.SORT_BY_ALBUM)
					title = tracks.get(j).getAlbum();
				else if (sortCriteria == BaseActivity.SORT_BY_YEAR)
					title = tracks.get(j).getYear();
				else if (sortCriteria == BaseActivity.SORT_BY_DATE_ADDED)
					title = tracks.get(j).getDate_added();

				// Finds the first track in the group and inserts before it a copy with the group
				// value as sort title and blank path, artist, album and year. With artists [A, A,
				// B], key a inserts at 0 giving [capA, A, A, B]; key b skips capA's blank artist
				// and inserts at 3, giving [capA, A, A, capB, B] and countCaptions 2.
				if (title.equalsIgnoreCase(groupKeys.get(i))) {
					Mp3Info groupTrack = tracks.get(j);
					Mp3Info caption = new Mp3Info(groupTrack.getId(),groupTrack.getPath(),groupTrack.getArtist(),groupTrack.getTitle(),groupTrack.getAlbum(),groupTrack.getSongId(),groupTrack.getSortTitle(),"",groupTrack.getFileSize(),groupTrack.getDuration(),groupTrack.getYear(),groupTrack.getDate_added());
					caption.setSortTitle(title);
					caption.setPath("");
					caption.setArtist("");
					caption.setAlbum("");
					caption.setYear("");
					newList.add(j,caption);
					countCaptions++;
					break;
				}
			}
		}
		return  newList;
	}
}
