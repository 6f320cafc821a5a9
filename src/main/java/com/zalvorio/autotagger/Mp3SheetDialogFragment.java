/*
 * Bottom-sheet menu for one track that inflates a layout of paired icon and text-label views and
 * wires both views of each pair to the same action on Mp3Activity. The activity reference is
 * fetched once through Mp3Activity.getInstance() while the view is built, and every click listener
 * closes over that single reference. Each handler first dismisses the sheet and then delegates the
 * actual work to the activity, so the sheet keeps no track or tag state of its own. Most handlers
 * also record an analytics event through BaseActivity.logEvent.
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

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.UnsupportedEncodingException;

public class Mp3SheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * Holds the inflated sheet layout; onCreateView assigns it and returns it as the fragment's
     * content.
     */
    View view;
    /**
     * Set in onAttach to the host context the fragment was attached to.
     */
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the dialog
        // itself; attaching here as well would add the view to a parent twice.
        view = inflater.inflate(R.layout.menu_track_sheet_dialog, container, false);

        // Icon views of the menu; each one has a matching label view looked up in the block below.
        final ImageView autotag = view.findViewById(R.id.menu_autotag);
        final ImageView lyrics = view.findViewById(R.id.menu_add_lyrics);
        final ImageView selectImage = view.findViewById(R.id.menu_select_image);
        final ImageView saveImage = view.findViewById(R.id.menu_save_to_gallery);
        final ImageView searchImage = view.findViewById(R.id.menu_search_web);
        final ImageView playTrack = view.findViewById(R.id.menu_play_track);
        final ImageView copyTags = view.findViewById(R.id.menu_clipboard);
        final ImageView pasteTags = view.findViewById(R.id.menu_clipboard_paste);
        final ImageView playYoutube = view.findViewById(R.id.menu_play_youtube);
        final ImageView deleteCover = view.findViewById(R.id.menu_delete_cover);

        // Labels get the same actions as their icons, so a tap on either part of a menu item runs
        // it.
        final TextView autotagtxt = view.findViewById(R.id.txt_menu_autotag);
        final TextView lyricstxt = view.findViewById(R.id.txt_menu_add_lyrics);
        final TextView selectImagetxt = view.findViewById(R.id.txt_menu_select_image);
        final TextView saveImagetxt = view.findViewById(R.id.txt_menu_save_to_gallery);
        final TextView searchImagetxt = view.findViewById(R.id.txt_menu_search_web);
        final TextView playTracktxt = view.findViewById(R.id.txt_menu_play_track);
        final TextView copyTagstxt = view.findViewById(R.id.txt_menu_clipboard);
        final TextView pasteTagstxt = view.findViewById(R.id.txt_menu_clipboard_paste);
        final TextView playYoutubetxt = view.findViewById(R.id.txt_menu_play_youtube);
        final TextView deleteCovertxt = view.findViewById(R.id.txt_menu_delete_cover);

        // Captured once here; listeners created below act on this instance even if getInstance()
        // later returns a different one.
        final Mp3Activity mp3Activity = Mp3Activity.getInstance();

        autotag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before delegating closes the sheet whatever the delegated call does
                // next; the captured mp3Activity reference stays usable after the dismissal.
                dismiss();
                mp3Activity.autoTagAsync(0);
                BaseActivity.logEvent("Mp3ActivityAutotag");
            }
        });

        lyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
                mp3Activity.getLyricsAsync();
                BaseActivity.logEvent("Mp3ActivityAddLyrics");
            }
        });

        selectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mp3Activity.selectCoverFromGallery();
                BaseActivity.logEvent("Mp3ActivityAddImageFromStorage");
            }
        });

        saveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mp3Activity.saveImageToGallery();
                BaseActivity.logEvent("Mp3ActivitySaveImageToGallery");
            }
        });

        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // searchWebForCover declares the checked UnsupportedEncodingException, and onClick
                // cannot throw it, so the call is wrapped and the exception rethrown unchecked;
                // dismiss() has already run by then.
                try {
                    dismiss();
                    mp3Activity.searchWebForCover();
                } catch (UnsupportedEncodingException e) {
                    // This action logs no analytics event, unlike most of the other menu items.
                    throw new RuntimeException(e);
                }

            }
        });

        playYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    dismiss();
                    // Same wrapping as the web-search item, because playInYouTube declares the
                    // same checked exception.
                    mp3Activity.playInYouTube();
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }

            }
        });

        playTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
                mp3Activity.startPlayer();
                BaseActivity.logEvent("Mp3ActivityPlayTrack");
            }
        });


        copyTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
                mp3Activity.copyToClipboard();
                BaseActivity.logEvent("CopyToClipboard");
            }
        });

        pasteTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
                mp3Activity.pasteFromClipboard();
                BaseActivity.logEvent("PasteFromClipboard");
            }
        });

        deleteCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    dismiss();
                    mp3Activity.deleteCover();
                    BaseActivity.logEvent("Mp3ActivityDeleteCover");
            }
        });


        //actions textview
        autotagtxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same auto-tag call as the icon, but this label handler records no
                // analytics event.
                dismiss();
                mp3Activity.autoTagAsync(0);
            }
        });

        lyricstxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
                mp3Activity.getLyricsAsync();
                BaseActivity.logEvent("Mp3ActivityAddLyrics");
            }
        });

        selectImagetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mp3Activity.selectCoverFromGallery();
                BaseActivity.logEvent("Mp3ActivityAddImageFromStorage");
            }
        });

        saveImagetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mp3Activity.saveImageToGallery();
                BaseActivity.logEvent("Mp3ActivitySaveImageToGallery");
            }
        });

        searchImagetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    dismiss();
                    mp3Activity.searchWebForCover();
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }

            }
        });

        playYoutubetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    dismiss();
                    mp3Activity.playInYouTube();
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }

            }
        });

        playTracktxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
                mp3Activity.startPlayer();
                BaseActivity.logEvent("Mp3ActivityPlayTrack");
            }
        });

        copyTagstxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
                mp3Activity.copyToClipboard();
                BaseActivity.logEvent("CopyToClipboard");
            }
        });

        pasteTagstxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
                mp3Activity.pasteFromClipboard();
                BaseActivity.logEvent("PasteFromClipboard");
            }
        });
        deleteCovertxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mp3Activity.deleteCover();
                BaseActivity.logEvent("Mp3ActivityDeleteCover");
            }
        });

        // The returned view becomes the content of the bottom-sheet dialog.
        return view;
    }

    /**
     * The style returned here is the theme applied to the dialog this fragment creates.
     */
    @Override
    public int getTheme() {  // Override the Theme
        return R.style.AppBottomSheetDialogTheme;
    }

    /**
     * Only forwards to the superclass; dismissal needs no extra cleanup because the sheet holds no
     * resources.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    /**
     * Pure pass-through to the superclass with no added start-up work.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for use while the fragment is attached.
        this.context = context;
    }

}
