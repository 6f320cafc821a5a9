/*
 * Shows a bottom sheet of four music-library tools, each reachable through an icon and through its
 * label. Every tap closes the sheet and then calls the matching method on the MainActivity
 * instance: a search for untagged tracks, duplicates or missing lyrics, or a rescan through
 * refreshAdapter(1). Only the rescan actions log an event, and the icon and the label log
 * different event names, so the two entry points can be told apart.
 */
package com.zalvorio.autotagger;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ToolsSheetDialogFragment extends BottomSheetDialogFragment {
    
    View view;
    Context context;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        view = inflater.inflate(R.layout.menu_tools_sheet_dialog, container, false);
    
        // These views are local to onCreateView; only their listeners keep references to them.
        ImageView menu_untagged_tracks = view.findViewById(R.id.menu_untagged_tracks);
        ImageView menu_search_dups = view.findViewById(R.id.menu_search_dups);
        ImageView menu_rescan_tracks = view.findViewById(R.id.menu_rescan_tracks);
        ImageView menu_search_missing_lyrics = view.findViewById(R.id.menu_search_missing_lyrics);
    
        TextView txt_menu_untagged_tracks = view.findViewById(R.id.txt_menu_untagged_tracks);
        TextView txt_menu_search_dups = view.findViewById(R.id.txt_menu_search_dups);
        TextView txt_menu_rescan_tracks = view.findViewById(R.id.txt_menu_rescan_tracks);
        TextView txt_menu_search_missing_lyrics = view.findViewById(R.id.txt_menu_search_missing_lyrics);
    
        menu_untagged_tracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() comes first, so the sheet is already closing when MainActivity's work
                // starts.
                dismiss();
                MainActivity.getInstance().searchMissingTags();
                
            }
        });
    
        menu_search_dups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MainActivity.getInstance().searchForDups();
                
            }
        });
    
        menu_rescan_tracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MainActivity.getInstance().refreshAdapter(1);
                // The icon logs NavMenuRescanMusic, while the label below logs
                // RescanAllTracksTools for the same rescan.
                BaseActivity.logEvent("NavMenuRescanMusic");
    
            }
        });
    
        menu_search_missing_lyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MainActivity.getInstance().searchMissingLyrics();
                
            }
        });
    
        // The label listeners repeat the icon actions, so either the icon or the text triggers the
        // same tool.
        txt_menu_untagged_tracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MainActivity.getInstance().searchMissingTags();
    
            }
        });
    
        txt_menu_search_dups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MainActivity.getInstance().searchForDups();
    
            }
        });
    
        txt_menu_rescan_tracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MainActivity.getInstance().refreshAdapter(1);
                BaseActivity.logEvent("RescanAllTracksTools");
    
            }
        });
    
        txt_menu_search_missing_lyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MainActivity.getInstance().searchMissingLyrics();
    
            }
        });
        
        
        // The inflated view is also kept in the view field.
        return view;
    }
    
    
    
    
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
    }
    
    @Override
    public int getTheme() {
        // Uses the same bottom sheet style as the sorting sheet.
        return R.style.AppBottomSheetDialogTheme;
    }
    
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the host context when the fragment attaches.
        this.context = context;
    }
}
