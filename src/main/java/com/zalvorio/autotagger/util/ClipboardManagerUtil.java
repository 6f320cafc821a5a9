/*
 * Puts a URI parsed from a string on the system clipboard, and reads an image back by decoding the
 * content that the clipboard's first item points to. Both methods get the ClipboardManager from
 * the stored Context on each call.
 */
package com.zalvorio.autotagger.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public class ClipboardManagerUtil {

    private Context context;

    public ClipboardManagerUtil(Context context) {
        this.context = context;
    }

    public boolean doCopy(String text) {

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        Uri imageContentUri = Uri.parse(text);
        if (imageContentUri != null) {
            // newUri uses the resolver to look up the URI's MIME type for the clip description;
            // "Image" is the clip's label.
            ClipData clip = ClipData.newUri(context.getContentResolver(), "Image", imageContentUri);
            clipboard.setPrimaryClip(clip);
            return true;
        } else {
            return false;
        }
    }

    public Bitmap doPaste() {
        Bitmap bitmap = null;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            // Only item 0 is read; an item that holds only text has no URI, so the method returns
            // null.
            Uri imageContentUri = clipboard.getPrimaryClip().getItemAt(0).getUri();
            if (imageContentUri != null) {
                // try-with-resources closes the stream; if opening or reading fails, the stack
                // trace is printed and null is returned.
                try (InputStream stream = context.getContentResolver().openInputStream(imageContentUri)) {
                    // decodeStream returns null when the data is not a decodable image.
                    bitmap = BitmapFactory.decodeStream(stream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
