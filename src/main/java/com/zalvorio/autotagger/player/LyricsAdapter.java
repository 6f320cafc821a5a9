/*
 * Shows timed lyric lines in a RecyclerView and highlights the line that matches the playback
 * position. The owner passes the current time to updateTime, which finds the last line that has
 * already started and rebinds only the old and new highlighted rows. It then reports the new index
 * through OnLineActiveListener so the owner can scroll. Tapping a row reports that line's timeMs
 * through OnLyricClickListener, so the owner can seek there.
 */
package com.zalvorio.autotagger.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvorio.autotagger.R;

import java.util.List;

public class LyricsAdapter extends RecyclerView.Adapter<LyricsAdapter.LyricViewHolder> {

    /**
     * Must be sorted by ascending timeMs, because updateTime stops scanning at the first line that
     * starts later than the current time.
     */
    private final List<LyricItem> lyrics;
    private final Typeface poppinsNormal;
    private final Typeface poppinsBold;

    /**
     * Row currently drawn as active, or -1 when playback is before the first line or no time has
     * been applied yet.
     */
    private int activeIndex = -1;

    public LyricsAdapter(List<LyricItem> lyrics, OnLineActiveListener scrollListener, OnLyricClickListener clickListener, Context context) {
        this.lyrics = lyrics;
        this.scrollListener = scrollListener;
        this.clickListener = clickListener;
        this.poppinsNormal = context.getResources().getFont(R.font.poppins); // Load Poppins font
        // The bold face is derived from the loaded normal face so both styles use the same family.
        this.poppinsBold = Typeface.create(poppinsNormal, Typeface.BOLD);
    }

    private final OnLineActiveListener scrollListener;

    public interface OnLineActiveListener {
        void onLineActive(int index);
    }

    public interface OnLyricClickListener {
        void onLyricClick(long timeMs);
    }

    private final OnLyricClickListener clickListener;

    @NonNull
    @Override
    public LyricViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new LyricViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LyricViewHolder holder, int position) {
        LyricItem item = lyrics.get(position);
        holder.textView.setText(item.text);

        // Clickable lyric line
        holder.itemView.setOnClickListener(v -> {
            // The listener is replaced on every bind, so a recycled row always seeks to the time
            // of the line it now shows.
            if (clickListener != null) clickListener.onLyricClick(item.timeMs);
        });

        // Both branches set colour, size, alpha and typeface because rows are recycled, and a
        // reused row would otherwise keep the previous line's styling. setTextSize(float) takes
        // scaled pixels.
        if (position == activeIndex) {
            holder.textView.setTextColor(Color.WHITE);
            holder.textView.setTextSize(26);
            holder.textView.setAlpha(1f);
            holder.textView.setTypeface(poppinsBold);
        } else {
            holder.textView.setTextColor(Color.LTGRAY);
            holder.textView.setTextSize(18);
            holder.textView.setAlpha(0.5f);
            holder.textView.setTypeface(poppinsNormal);
        }
    }

    @Override
    public int getItemCount() {
        return lyrics.size();
    }

    static class LyricViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        LyricViewHolder(View itemView) {
            super(itemView);
            // The platform's one-line list item has a single TextView with the id text1.
            textView = itemView.findViewById(android.R.id.text1);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setPadding(0, 32, 0, 32); // vertical spacing
        }
    }

    public static class LyricItem {
        public long timeMs;
        public String text;

        public LyricItem(long timeMs, String text) {
            this.timeMs = timeMs;
            this.text = text;
        }
    }

    /**
     * Picks the last line whose timeMs is not after the given time. For lines at 0, 5000 and 9000
     * ms, a time of 7000 gives index 1 and a time of 9000 gives index 2. A time before the first
     * line gives -1, which clears the highlight. An empty or null list leaves the state unchanged.
     */
    public void updateTime(int currentTimeMs) {
        if (lyrics == null || lyrics.isEmpty()) return;

        int newIndex = -1;
        for (int i = 0; i < lyrics.size(); i++) {
            if (lyrics.get(i).timeMs <= currentTimeMs) {
                newIndex = i;
            } else {
                break;
            }
        }

        // Work is done only when the index changes, so per-tick calls with an unchanged line
        // neither rebind rows nor trigger a scroll.
        if (newIndex != activeIndex) {
            int prev = activeIndex;
            activeIndex = newIndex;

            // Refresh previously and newly active lines
            if (prev != -1) notifyItemChanged(prev);
            if (activeIndex != -1) notifyItemChanged(activeIndex);

            // Let the listener scroll to the active line
            if (activeIndex != -1 && scrollListener != null) {
                scrollListener.onLineActive(activeIndex);
            }

        }
    }
}
