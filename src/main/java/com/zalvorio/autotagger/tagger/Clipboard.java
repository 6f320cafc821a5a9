/*
 * Copies an image file path to the Android clipboard as a raw URI and pastes the first clip item
 * back as a URI, recording the copied thumbnail's size. The clipboard manager and the bitmap size
 * are static, so every instance shares the most recently constructed manager and the last copied
 * dimensions.
 */
package com.zalvorio.autotagger.tagger;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.zalvorio.autotagger.model.MusicProvider;

import timber.log.Timber;

@SuppressWarnings("deprecation")

    public class Clipboard {

        static Clipboard instance;
        static ClipboardManager clipboardManager;
        Context context;
        static int height;
        static int width;
        private boolean isLocalClipboard = true;

        @SuppressWarnings("deprecation")
        public Clipboard(Context context) {
            // Each construction replaces the static clipboard manager that all instances use.
            this.context = context;
            clipboardManager = (ClipboardManager) context.getSystemService(
                    Context.CLIPBOARD_SERVICE);
        }

        public static Clipboard getInstance() {
            return instance;
        }

        /**
         * Returns the URI of the first item of the current clip, or null when there is no clip;
         * for a clip without a URI, such as plain text, the item's URI is null. The toast is shown
         * for any clip, not only for images.
         */
        public Uri doPaste() {
            ClipData clipData = clipboardManager.getPrimaryClip();

            //clipboard may contain a image copied from system clipboard
            Uri clipboardUri = null;

            if (clipboardManager.hasPrimaryClip()) {
                ClipDescription clipDescription = clipboardManager.getPrimaryClipDescription();
                if (clipDescription.hasMimeType("image/*")) {
                    // Nothing in this class sets the flag back to true, so after one image paste
                    // it stays false for this object.
                    isLocalClipboard = false; //global clipboard holds an image
                }
                ClipData.Item item = clipData.getItemAt(0);
                Toast.makeText(context, "Image pasted from clipboard.",
                        Toast.LENGTH_SHORT).show();
                clipboardUri = item.getUri();
            }
            return clipboardUri;
        }

        public void doCopy(String filepath) {
            // The URI is placed on the clipboard before the thumbnail check, so it stays there
            // even when the failure toast is shown.
            ClipData clip = ClipData.newRawUri("Image label", Uri.parse(filepath));
            clipboardManager.setPrimaryClip(clip);
            Bitmap bitmap = MusicProvider.getInstance().getBitmapFromThumb(filepath);
            if(bitmap != null) {
                // The sizes are kept in static fields; when no bitmap is found the previous copy's
                // sizes remain.
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
            else
                Toast.makeText(context, "Can not copy image to clipboard.",
                        Toast.LENGTH_SHORT).show();
         }
        public int getBitmapWidth() {
            Timber.d("getBitmapWidth %d", width);
            return width;
        }

        public int getBitmapHeight() {
            Timber.d("getBitmapHeight %d", height);
            return height;
        }

        // only queries the clipboard; nothing is cleared
        public void clearClipboard() {
            clipboardManager.getPrimaryClip();
            clipboardManager.hasPrimaryClip();
        }

        public boolean isLocalClipboard() {
            return isLocalClipboard;
        }

        /**
         * True for any primary clip, whatever its type.
         */
        public boolean isClipboardActive() {
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData!=null){
                return true;
            }else {
                return false;
            }
        }
    }
