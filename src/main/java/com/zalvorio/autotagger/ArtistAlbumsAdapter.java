/*
 * Binds a list of Mp3Info items to item_artist_album rows, where layoutType picks the row text:
 * album and track count, artist, or path. Each cover shows a bitmap from the shared MusicProvider,
 * or a placeholder when none is found. Tapping a cover opens a new ListTrackActivity filtered by
 * the tapped album or artist. Whether the current screen finishes first depends on the static
 * counters in BaseActivity. The hosting context must be a ListTrackActivity, because the click
 * handler casts it to one.
 */
package com.zalvorio.autotagger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.model.MusicProvider;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ArtistAlbumsAdapter extends RecyclerView.Adapter<ArtistAlbumsAdapter.ViewHolder> {

    /**
     * Only getBitmap and setBitmap read or write this; binding never uses it.
     */
    Bitmap bitmapHolder=null;

    MusicProvider provider;
    /**
     * The constructor replaces this list with the caller's, which may be null; getItemCount treats
     * null as empty.
     */
    List<Mp3Info> mList = new ArrayList<>();
    final LayoutInflater mInflater;

    ItemClickListener mClickListener;
    Context context;
    int layoutType;


    ArtistAlbumsAdapter(Context context, List<Mp3Info> list, int layoutType) {
        this.mInflater = LayoutInflater.from(context);
        this.context=context;
        mList=list;
        this.layoutType=layoutType;
        provider = MusicProvider.getInstance();
    }

    /**
     * Ids are row positions, so an id belongs to a position rather than to a track.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.item_artist_album, parent, false);

        // layoutType is checked only when the first holder is made, so an unsupported value passes
        // the constructor and throws here.
        if (!(this.layoutType == 1 ||
                this.layoutType == 2 ||
                this.layoutType == 3 ||
                this.layoutType == 4 ))
            throw new RuntimeException("The type has to be ONE or TWO" );

       return new ViewHolder(view);


    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        final Mp3Info track = getItem(position);

        // The listener is set again on every bind so that it captures the track for this position,
        // not one from a recycled row.
        holder.cover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((ListTrackActivity)context).getAdapter().resetChecks();
                // From an artist screen, opening a cover lists that album; if cntArtistActivity is
                // already 1 or more, this screen finishes first.
                if (layoutType == BaseActivity.LAYOUT_ARTIST) {
                    BaseActivity.cntAlbumActivity++;
                    Timber.d("ztagger10: LAYOUT_ALBUM  = %d", BaseActivity.cntAlbumActivity);
                    if (BaseActivity.cntArtistActivity >= 1) {
                        ((ListTrackActivity) context).finish();
                    }

                    Intent intent = new Intent(context, ListTrackActivity.class);
                    // sending ALBUM NAME
                    intent.putExtra("FILTER", track.getAlbum());
                    // sending LAYOUT TYPE
                    intent.putExtra("LAYOUT_TYPE", String.valueOf(BaseActivity.LAYOUT_ALBUM));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
               // From an album screen, a tap lists the artist; e.g. with cntAlbumActivity at 2,
               // the current screen finishes before the new one starts.
               if (layoutType == BaseActivity.LAYOUT_ALBUM) {
                    BaseActivity.cntArtistActivity++;
                   Timber.d("ztagger10: LAYOUT_ARTIST = %d", BaseActivity.cntArtistActivity);
                    if ((BaseActivity.cntAlbumActivity > 1) || (BaseActivity.cntArtistActivity >= 1 )) {
                        ((ListTrackActivity)context).finish();

                    }

                    Intent intent = new Intent(context, ListTrackActivity.class);
                    // sending ARTIST NAME
                    intent.putExtra("FILTER", track.getArtist());
                    // sending LAYOUT TYPE
                    intent.putExtra("LAYOUT_TYPE", String.valueOf(BaseActivity.LAYOUT_ARTIST));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);

                }
            }
        });

        // Clips the image to the view's outline so the bitmap follows the background's shape.
        holder.cover.setClipToOutline(true);
        // Looked up by path, song id and album id; a null result falls back to the bundled album
        // icon.
        Bitmap bmp = provider.getBitmapForApp(context,track.getPath(),track.getSongId(),track.getAlbumdId());
        if (bmp != null) {
        holder.cover.setImageBitmap(bmp);
        } else {
            holder.cover.setImageResource(R.mipmap.album);
        }
        if (this.layoutType == BaseActivity.LAYOUT_ARTIST) {
            String album = track.getAlbum();
            // Names longer than 20 characters are cut, e.g. a 25-character album name shows only
            // its first 20.
            if (album.length() > 20)
                album = album.substring(0, 20);
            holder.artist_album_name.setText( album );
            // In artist rows, the item's id value is shown as the number of tracks.
            holder.custom1.setText(track.getId() + " tracks");

        } else if (this.layoutType == BaseActivity.LAYOUT_ALBUM) {
            holder.artist_album_name.setText(track.getArtist());
            // Cleared explicitly because holders are recycled and would otherwise keep text from
            // an earlier row.
            holder.custom1.setText("");
        }

        else if (this.layoutType == BaseActivity.LAYOUT_FOLDER) {
            holder.artist_album_name.setText(track.getPath());
            holder.custom1.setText("");
        }
    }

    @Override
    public int getItemCount() {
        if (mList == null) return 0;
        return mList.size();
    }


    /**
     * Every row reports the same type, so RecyclerView uses one holder pool for the whole list.
     */
    @Override
    public int getItemViewType(int position) {

        return layoutType;

    }
    public int getLayoutType() {

        return layoutType;

    }
    public Bitmap getBitmap() {

        try {
            return bitmapHolder;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;

    }
    public void setBitmap(Bitmap bitmap) {

        try {
            this.bitmapHolder = bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    /**
     * An out-of-range position prints the stack trace and returns null instead of throwing.
     */
    public Mp3Info getItem(int position) {

        try {
            return mList.get(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;


    }

    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            {

        TextView artist_album_name;
        TextView custom1;
        ImageView cover;

        /**
         * Looks up the three views from item_artist_album once, so binding does no further
         * lookups.
         */
        ViewHolder(View itemView) {
            super(itemView);
            artist_album_name = itemView.findViewById(R.id.artist_album_name);
            custom1 = itemView.findViewById(R.id.custom1);
            cover = itemView.findViewById(R.id.cover);

        }
    }

}
