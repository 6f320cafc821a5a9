/*
 * Supplies the player screen's ListView with one row per song in a list shared by reference with
 * the caller. Each row shows the title, "artist - album", a formatted duration and a cover image.
 * Row views are reused through a ViewHolder kept in the view's tag. setListTrackItem replaces one
 * entry and redraws the list, and getFilteredList hands back the same backing list.
 */
package com.zalvorio.autotagger.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvorio.autotagger.R;
import com.zalvorio.autotagger.model.MusicProvider;
import com.zalvorio.autotagger.util.UtilBasic;

import java.util.ArrayList;
import java.util.List;

public class PlayerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private final ArrayList<PlayerSongInfo> songs;
    private final Context context;
    private final MusicProvider provider = MusicProvider.getInstance();

    public PlayerAdapter(Context context, ArrayList<PlayerSongInfo> songs) {
        this.inflater = LayoutInflater.from(context);
        this.songs = songs;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Any exception from the list, such as a null list, is logged and reported as zero rows.
        int songsCount = 0;
        try {
            songsCount = songs.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return songsCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    protected static class ViewHolder {
        protected ImageView cover;
        protected TextView song_title;
        protected TextView song_artist;
        protected TextView song_duration;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // New rows are inflated and their child views cached once; recycled rows reuse the cached
        // holder from the tag.
        if (convertView == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.item_track_player, parent, false);
            holder = new ViewHolder();
            holder.cover = v.findViewById(R.id.coverFrame);
            holder.song_title = v.findViewById(R.id.song_title);
            holder.song_artist = v.findViewById(R.id.song_artist);
            holder.song_duration = v.findViewById(R.id.song_duration);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        PlayerSongInfo songInfo = songs.get(position);
        if (songInfo != null) {
            final String title = songInfo.getTitle();
            final String artist = songInfo.getArtist();
            final String album = songInfo.getAlbum();
            final String duration = songInfo.getDuration();

            holder.song_title.setText(title);
            holder.song_artist.setText(artist + " - " + album);
            // The duration is a millisecond string. An empty string shows a blank label, and a
            // non-numeric string makes Long.parseLong throw NumberFormatException.
            if(!duration.isEmpty()) {
                final long durationLong = Long.parseLong(duration);
                holder.song_duration.setText(UtilBasic.convertDurationTime(durationLong));
            } else {
                holder.song_duration.setText("");
            }

            // The image is cleared first so a recycled row doesn't keep the previous song's cover.
            // Songs with an id of 0 or below keep this blank image.
            holder.cover.setImageBitmap(null);
            if (songInfo.getSongId() > 0) {
                Bitmap songCover = MusicProvider.getInstance().getBitmapForApp(context,songInfo.getPath(),String.valueOf(songInfo.getSongId()),songInfo.getAlbumId());

                // When no cover can be loaded, the default album image is shown.
                if (songCover != null) {
                    holder.cover.setImageBitmap(songCover);
                } else {
                    holder.cover.setImageResource(R.mipmap.album);
                }
            }
        }
        return v;
    }

    /**
     * Returns the backing list itself, not a copy, so edits to it affect this adapter.
     */
    public List<PlayerSongInfo> getFilteredList() {
        return songs;
    }

    /**
     * Replaces the song at the given index, which must already exist, and redraws every visible
     * row.
     */
    public void setListTrackItem(final int position, PlayerSongInfo song) {
        songs.set(position, song);
        notifyDataSetChanged();
    }
}
