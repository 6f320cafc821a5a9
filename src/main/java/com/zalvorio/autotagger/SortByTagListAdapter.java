/*
 * Displays grouped music entries as artist, album or folder rows in a RecyclerView, and opens
 * ListTrackActivity for the tapped group. The layout mode fixed at construction drives every
 * stage: onCreateViewHolder picks the row layout, the ViewHolder constructor looks up only that
 * layout's views, onBindViewHolder fills them and sets the click target, and filterResult picks
 * which field a search matches. Rows are read from mfilteredSortList, which setSortItems and
 * filterResult replace. filterResult draws its candidates from the static
 * SortByTagActivity.tagList, not from the list given to the constructor.
 */
package com.zalvorio.autotagger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvorio.autotagger.model.MusicProvider;

import java.util.ArrayList;

import timber.log.Timber;

public class SortByTagListAdapter extends RecyclerView.Adapter<SortByTagListAdapter.ViewHolder> {
	
	
	/**
	 * Values for layoutType; the click handler also sends them as strings in the LAYOUT_TYPE
	 * extra, so an album row sends "2".
	 */
	public static final int LAYOUT_ARTIST = 1;
	public static final int LAYOUT_ALBUM = 2;
	public static final int LAYOUT_FOLDER = 3;
	
	ArrayList<Mp3TagInfo> list;
	/**
	 * Working list that filterResult rebuilds on each call before handing it to setSortItems.
	 */
	ArrayList<Mp3TagInfo> filteredSortList = new ArrayList<Mp3TagInfo>();
	/**
	 * The list that is actually bound and counted; it starts as the constructor's list and may be
	 * null, in which case getItemCount reports zero rows.
	 */
	ArrayList<Mp3TagInfo> mfilteredSortList;
	/**
	 * Overwritten by each new ViewHolder with its item view's context, and then used to load cover
	 * bitmaps in onBindViewHolder.
	 */
	Context context;
	int layoutType;
	Boolean isPlayerIconActive;
	MusicProvider provider;

	/**
	 *
	 * @param layoutType           1:Artist , 2:Album , 3:Folder
	 */
	public SortByTagListAdapter(Context context,
									  ArrayList<Mp3TagInfo> list,
									  int layoutType,
									  Boolean isPlayerIconActive) {
		
		mfilteredSortList = list;
		this.context = context;
		this.layoutType = layoutType;
		this.isPlayerIconActive = isPlayerIconActive;
		provider = MusicProvider.getInstance();
	}
	
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final Mp3TagInfo mp3TagInfo = mfilteredSortList.get(position);
		
			// A fresh listener is set on every bind and captures this row's entry, so a recycled
			// view opens the entry it currently shows.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Context context = v.getContext();
					//artist
					if (layoutType == LAYOUT_ARTIST) {
						Intent intent = new Intent(context, ListTrackActivity.class);
						// Artist and album rows pass the tag text itself as FILTER.
						intent.putExtra("FILTER", mp3TagInfo.getArtist());
						intent.putExtra("LAYOUT_TYPE", String.valueOf(LAYOUT_ARTIST));
						context.startActivity(intent);
					}
					//album
					if (layoutType == LAYOUT_ALBUM) {
						Intent intent = new Intent(context, ListTrackActivity.class);
						intent.putExtra("FILTER", mp3TagInfo.getAlbum());
						intent.putExtra("LAYOUT_TYPE", String.valueOf(LAYOUT_ALBUM));
						context.startActivity(intent);
					}
					//folder
					if (layoutType == LAYOUT_FOLDER) {
						
						// Folder rows need the volume name tables; when they are not set, the tap
						// does nothing.
						if (SortByTagActivity.volumeCustomName == null) {
							return;
						}
						
						String outputPath = "";
						// volumeCustomName and volumePath are read as parallel lists: the first
						// custom name found in the path is replaced by the volume path at the same
						// index, and the search stops there. If no name matches, outputPath stays
						// empty and that empty string is sent as FILTER.
						for (int idx = 0; idx < SortByTagActivity.volumeCustomName.size(); idx++) {
							if (mp3TagInfo.getPath().contains(SortByTagActivity.volumeCustomName.get(idx))) {
								outputPath = mp3TagInfo.getPath().replace(SortByTagActivity.volumeCustomName.get(idx),
										SortByTagActivity.volumePath.get(idx));
								break;
							}
						}
						
						Intent intent = new Intent(context, ListTrackActivity.class);
						intent.putExtra("FILTER", outputPath);
						intent.putExtra("LAYOUT_TYPE", String.valueOf(LAYOUT_FOLDER));
						context.startActivity(intent);
						
					}
					
				}
			});
		
		// Artist rows show a cover, a padded artist name and a padded song count; a null bitmap
		// falls back to the generic album icon.
		if (layoutType == LAYOUT_ARTIST) {
			Bitmap cover = MusicProvider.getInstance().
					getBitmapForApp(context,
							mp3TagInfo.getPath(),
							mp3TagInfo.getSongId(),
							mp3TagInfo.getAlbumId());
			if (cover != null) {
				holder.cover.setImageBitmap(cover);
			} else {
				holder.cover.setImageResource(R.mipmap.album);
			}
			
			
			holder.artistname.setText("  " +mp3TagInfo.getArtist() + "  ");
			holder.songcount.setText("  " +mp3TagInfo.getSongCount() + "  ");
		}
		
		if (layoutType == LAYOUT_ALBUM) {
			Bitmap cover = MusicProvider.getInstance().
					getBitmapForApp(context,
							mp3TagInfo.getPath(),
							mp3TagInfo.getSongId(),
							mp3TagInfo.getAlbumId());
			if (cover != null) {
				holder.cover.setImageBitmap(cover);
			} else {
				holder.cover.setImageResource(R.mipmap.album);
			}
			
			holder.albumname.setText("  " +mp3TagInfo.getAlbum() + "  ");
			holder.artistname.setText("  " +mp3TagInfo.getArtist() + "  ");
			holder.songcount.setText("  " +mp3TagInfo.getSongCount() + "  ");
			
		}
		if (layoutType == LAYOUT_FOLDER) {
			// Folder rows look up the cover by full path rather than by path and fall back to a
			// folder icon; their texts are set without the padding used for artist and album rows.
			Bitmap cover = MusicProvider.getInstance().
					getBitmapForApp(context,
							mp3TagInfo.getFullPath(),
							mp3TagInfo.getSongId(),
							mp3TagInfo.getAlbumId());
			if (cover != null) {
				holder.cover.setImageBitmap(cover);
			} else {
				holder.cover.setImageResource(R.mipmap.ic_folder_music);
			}
			holder.folder.setText(mp3TagInfo.getFolder());
			holder.songcount.setText(mp3TagInfo.getSongCount());
			holder.sizecount.setText(mp3TagInfo.getSize());
		}
		
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		
		// viewType is not consulted: every row uses the layout for the adapter's layoutType, and
		// any other value throws.
		if (layoutType == LAYOUT_ARTIST) {
			view = inflater.inflate(R.layout.item_sortbytag_artist, parent, false);
			
			return new ViewHolder(view);
		}
		else if (layoutType == LAYOUT_ALBUM) {
			view = inflater.inflate(R.layout.item_sortbytag_album, parent, false);
			
			return new ViewHolder(view);
		}
		else if (layoutType == LAYOUT_FOLDER) {
			view = inflater.inflate(R.layout.item_sortbytag_folder, parent, false);
			
			return new ViewHolder(view);
		}
		else {
			throw new RuntimeException("The type has to be ONE or TWO");
		}
	}
	
	
	@Override
	public int getItemCount() {
		
		return mfilteredSortList == null ? 0 : mfilteredSortList.size();
		
	}
	
	/**
	 * Holds the views of one row. Only the views in the current layout are looked up, so fields
	 * for other modes stay null; for example, folder and sizecount are null in artist mode.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView cover;
		public TextView albumname;
		public TextView artistname;
		public TextView songcount;
		public TextView folder;
		public TextView sizecount;
		public Button playericon;
		
		public ViewHolder(View itemView) {
			super(itemView);
			
			context = itemView.getContext();
			if (layoutType == LAYOUT_ARTIST) {
				artistname = itemView.findViewById(R.id.artistname);
				songcount = itemView.findViewById(R.id.songcount);
				cover = itemView.findViewById(R.id.coverFrame);
			}
			else if (layoutType == LAYOUT_ALBUM) {
				cover = itemView.findViewById(R.id.coverFrame);
				albumname = itemView.findViewById(R.id.albumname);
				artistname = itemView.findViewById(R.id.artistname);
				songcount = itemView.findViewById(R.id.songcount);
			} else if (layoutType == LAYOUT_FOLDER) {
				cover = itemView.findViewById(R.id.coverFrame);
				folder = itemView.findViewById(R.id.folder);
				songcount = itemView.findViewById(R.id.songcount);
				sizecount = itemView.findViewById(R.id.totalsize);
			}
			
		}
		
	}
	
	public void setSortItems(ArrayList<Mp3TagInfo> list) {
		this.mfilteredSortList = list;
	}
	
	/**
	 * Case-insensitive substring search over SortByTagActivity.tagList. Artist mode matches the
	 * artist, folder mode matches the path, and album mode matches either the album or the artist.
	 * For example, the query "Rock" becomes "rock" and, in album mode, keeps an entry with the
	 * album "Classic Rock". An empty query keeps every entry.
	 */
	public void filterResult(String query) {
		
		// Any exception, such as a null query, a null tagList or a null tag field, is logged and
		// skips setSortItems, so the previously displayed list remains.
		try {
			query = query.toLowerCase();
			filteredSortList = new ArrayList<Mp3TagInfo>();
			ArrayList<Mp3TagInfo> tempList = SortByTagActivity.tagList;
			
			if (!query.isEmpty()) {
				for (Mp3TagInfo info : tempList) {
					if(layoutType == LAYOUT_ARTIST) {
						if (info.getArtist().toLowerCase().contains(query)) {
							filteredSortList.add(info);
						}
					}
					else if(layoutType == LAYOUT_FOLDER) {
						if (info.getPath().toLowerCase().contains(query)) {
							filteredSortList.add(info);
						}
					}
					else if(layoutType == LAYOUT_ALBUM){
						if ((info.getAlbum().toLowerCase().contains(query)) || (info.getArtist().toLowerCase().contains(query))) {
							filteredSortList.add(info);
						}
					}
				}
				setSortItems(filteredSortList);
			} else {
				for (Mp3TagInfo info : tempList) {
					filteredSortList.add(info);
				}
				setSortItems(filteredSortList);
			}
		} catch (Exception e) {
			Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
		}
		
	}
	
}
