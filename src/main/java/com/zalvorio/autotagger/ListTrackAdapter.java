/*
 * Backs a list view of tracks with a private copy of the given list and a set of selected tracks.
 * getView binds each recycled row and wires its check box to toggleCheck, whose result drives
 * ListTrackActivity's counter and bottom sheet. resetChecks clears the selection together with the
 * shared check-box flags in BaseActivity. Each selection stamps the track's id with its list
 * position, which lets getSelectedTracks return the selection in list order.
 */
package com.zalvorio.autotagger;

import android.content.Context;
import android.graphics.Bitmap;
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
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class ListTrackAdapter extends BaseAdapter {

	/**
	 * Last position passed to getItem, shared by every instance because it is static; toggleCheck
	 * reads it right after its own getItem call, so there it equals the toggled position.
	 */
	static int listPosition;
	int layoutType;
	/**
	 * The linked set keeps insertion order and ignores a second add of an equal track; filtering
	 * does not touch it, so it can hold tracks no longer shown.
	 */
	private final Set<Mp3Info> checked = new LinkedHashSet<>();
	private List<Mp3Info> filteredMp3List;
	private final LayoutInflater inflater;
	private final Context context;
	boolean checkMode = false;



	public ListTrackAdapter(Context context, List<Mp3Info> list, int layoutType) {
		inflater = LayoutInflater.from(context);
		// Copied, so updateList clears and refills the adapter's own list; setTracks later
		// replaces it with the caller's list itself.
		filteredMp3List=new ArrayList<>(list);
		this.context = context;
		this.layoutType=layoutType;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		Mp3Info info = (Mp3Info) getItem(position);
		if (convertView == null) {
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
		}
		// An out-of-range position makes getItem return null, and the row is returned unbound.
		if (info == null) return convertView;

		// Recycled rows keep their old visibilities, so every view is reset before binding.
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

		Bitmap bitmap = MusicProvider.getInstance().getBitmapForApp(context, info.getPath(), info.getSongId(), info.getAlbumdId());

		if (bitmap != null)
			vh.icon.setImageBitmap(bitmap);
		else
			vh.icon.setImageResource(R.mipmap.album);

		vh.check.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleCheck(position);
				// After the toggle, a non-empty selection or check mode shows the activity's
				// counter; otherwise the sheet menu and bottom sheet are hidden.
				if (isCheckMode() || countCheckedItems() > 0) {
					ListTrackActivity.getInstance().showTextCounter();

					Timber.d("ztagger11 - showTextCounter");
				}
				else {
					ListTrackActivity.getInstance().hideSheetMenu();
					ListTrackActivity.mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
					Timber.d("ztagger11 - hideSheetMenu");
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

		// The app background also clears a highlight left on a recycled row.
		if(checked.contains(info))
			convertView.setBackground(ContextCompat.getDrawable(context,R.drawable.rounded_item));
		else
			convertView.setBackground(ContextCompat.getDrawable(context,R.color.AppBackground));

		vh.caption.setVisibility(View.GONE);
		return convertView;
	}


	/**
	 * Refills the current list object in place, so after setTracks the caller's list changes too.
	 */
	public void updateList(List<Mp3Info> list) {
		filteredMp3List.clear();
		filteredMp3List.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (!(filteredMp3List == null)) return filteredMp3List.size();
		else return 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// Index and null errors give null instead of an exception, and listPosition is updated
		// even when the lookup fails.
		Object item = null;
		try {
			listPosition = position;
			item = filteredMp3List.get(position);
		} catch (Exception ignored) {
			Timber.d("EXCEPTION : Object getItem");
		}
		return item;
	}

	public void toggleCheck(int position) {

		Mp3Info info = (Mp3Info) getItem(position);

		Timber.d("ztagger1: Mp3ListAdapter LitsView position %d", listPosition);

		// Only entries with an empty sort title can be selected. Adding stamps the id with the
		// position: toggling rows 5 then 2 gives ids 5 and 2, and getSelectedTracks returns them
		// as 2, 5.
		if (checked.contains(info) && info.getSortTitle().isEmpty()) checked.remove(info);
		else if(info.getSortTitle().isEmpty()) {
			checked.add(info);
			info.setId(listPosition);
		}

		notifyDataSetChanged();
		if (checked.isEmpty()) resetChecks();
	}
	public boolean isCheckMode() {

		// Check mode drops once nothing is selected, but the BaseActivity flag forces it back on
		// while boxes are shown.
		if (checkMode && (checked.size() == 0)) checkMode = false;

		if (BaseActivity.isShowCheckboxes)
			checkMode = true;
		return checkMode;
	}

	public List<Mp3Info> getSelectedTracks() {

		List<Mp3Info> list = new ArrayList<>(checked);
		list.sort(Comparator.comparingInt(Mp3Info::getId));

		return list;
	}

	public void resetChecks() {
		// Does nothing when the flag is off and nothing is selected, so repeated calls neither
		// notify nor touch the activity.
		if (BaseActivity.isShowCheckboxes || !checked.isEmpty()) {
			BaseActivity.isShowCheckboxes = false;
			BaseActivity.isItemLongClicked = false;
			checked.clear();
			notifyDataSetChanged();
			if(ListTrackActivity.getInstance() != null)
				ListTrackActivity.getInstance().hideSheetMenu();
		}
	}


	public void toggleAllChecks() {
			// When every shown track is already selected the selection is cleared, otherwise
			// every filtered track is selected.
			if (checked.size() == (filteredMp3List.size()) && checked.containsAll(filteredMp3List))
				checked.clear();
			else {
				checked.clear();
				checked.addAll(filteredMp3List);
				// As toggleCheck does, the list position becomes the id that getSelectedTracks sorts on.
				for (int i = 0; i < filteredMp3List.size(); i++) filteredMp3List.get(i).setId(i);
			}
		notifyDataSetChanged();
	}

	public int countCheckedItems() {
		return checked.size();
	}

	public List<Mp3Info> getTracks() {
		return filteredMp3List;
	}

	public List<Mp3Info> getSelectedPaths() {
		return new ArrayList<>(checked);
	}

	public void setTracks(List<Mp3Info> list) {
		filteredMp3List=list;
	}

	public void setTracks(int position, Mp3Info info) {
		filteredMp3List.set(position, info);
	}

	/**
	 * Removes by index, and invalidation makes the list view rebind every row.
	 */
	public void deleteAdapterItem(int itemID) {
		filteredMp3List .remove(itemID);
		notifyDataSetInvalidated();
	}

	public void setCheckMode(boolean mode) {
		checkMode = mode;
		resetChecks();
		notifyDataSetChanged();
	}

	/**
	 * Builds a new list from ListTrackActivity's list by case-insensitive substring match on
	 * artist, title or album; an empty query keeps every track. The caller must notify.
	 */
	void filterResult(String s) {

		String query = s.toLowerCase();
		filteredMp3List = new ArrayList<>();

		for (Mp3Info track : ListTrackActivity.getInstance().filteredMp3List) {
			String artist = track.getArtist();
			String songTitle = track.getTitle();
			String albumName = track.getAlbum();
			if (artist.toLowerCase().contains(query) || songTitle.toLowerCase().contains(query) || albumName.toLowerCase().contains(query))
				filteredMp3List.add(track);
			}
	}

	public List<Mp3Info> getFilteredList() {
		return filteredMp3List;
	}

	public void setListTrackItem(int position, Mp3Info item) {
		filteredMp3List.set(position, item);
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}

	private static class ViewHolder {
		TextView title;
		TextView artist;
		TextView album;
		TextView size_duration;
		ImageView icon;
		CheckBox check;
		TextView caption;
	}
}
