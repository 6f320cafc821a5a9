/*
 * Dialog that shows a list of Mp3InfoAdvanced results one entry at a time, with artist, album and
 * cover, and hands the chosen entry to a Callback. Previous and next wrap around the ends of the
 * list. OK or a tap on the cover reports the current entry and dismisses the dialog, while Cancel
 * dismisses without reporting. The list must be set and non-empty before the dialog is shown,
 * because onCreate displays the entry at index 0; the static show() helper sets the list and
 * callback before showing.
 */
package com.zalvorio.autotagger;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvorio.autotagger.model.Mp3InfoAdvanced;

import java.util.List;

public class ResultListDialog extends Dialog implements View.OnClickListener {
    private List<Mp3InfoAdvanced> list;
    /**
     * Index of the displayed entry; it starts at 0 and the navigation handlers keep it within
     * 0..size-1.
     */
    private int currentPosition;
    private Callback callback;

    public static void show(Context context, List<Mp3InfoAdvanced> list, Callback callback) {
        ResultListDialog dialog = new ResultListDialog(context);
        dialog.setList(list);
        dialog.setCallback(callback);
        dialog.show();
    }

    public ResultListDialog(Context context) {
        super(context, R.style.AppDialog);
    }

    public void setList(List<Mp3InfoAdvanced> list) {
        this.list = list;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_results);
        setTitle(R.string.results_title);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.previous).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.coverFrame).setOnClickListener(this);
        loadCurrentPosition();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                onClickCancel();
                break;

            // A tap on the cover falls through to the OK case and accepts the current entry.
            case R.id.coverFrame:
            case R.id.ok:
                onClickOK();
                break;

            case R.id.next:
                onClickNext();
                break;

            case R.id.previous:
                onClickPrevious();
                break;
        }
    }

    /**
     * Rebinds artist, album and cover from the entry at currentPosition; it is called on create
     * and after each navigation step.
     */
    private void loadCurrentPosition() {
        Mp3InfoAdvanced mp3InfoAdvanced = list.get(currentPosition);
        setCtrlText(R.id.artist, mp3InfoAdvanced.getArtist());
        setCtrlText(R.id.album, mp3InfoAdvanced.getAlbum());
        ((ImageView) findViewById(R.id.coverFrame)).setImageDrawable(new BitmapDrawable(mp3InfoAdvanced.getCover()));
    }

    /**
     * Views missing from the layout are skipped instead of failing.
     */
    protected void setCtrlText(int id, String text) {
        final TextView edit = findViewById(id);
        if (edit != null) {
            edit.setText(text);
        }
    }

    private void onClickCancel() {
        dismiss();
    }

    private void onClickOK() {
        Mp3InfoAdvanced mp3InfoAdvanced = list.get(currentPosition);
        // With no callback set, OK still dismisses the dialog but reports nothing.
        if (callback != null) {
            callback.onChooseResult(mp3InfoAdvanced);
        }
        dismiss();
    }

    private void onClickNext() {
        // The modulo wraps forward: with 3 results, position 2 becomes (2+1)%3 = 0.
        currentPosition = (currentPosition + 1) % list.size();
        loadCurrentPosition();
    }

    private void onClickPrevious() {
        // Wraps backward: from position 0 the index drops to -1 and is reset to size-1, for
        // example 2 with 3 results.
        currentPosition--;
        if (currentPosition < 0) {
            currentPosition = list.size() - 1;
        }
        loadCurrentPosition();
    }

    /**
     * Receives the entry that was shown when OK or the cover was tapped.
     */
    public interface Callback {
        public void onChooseResult(Mp3InfoAdvanced mp3InfoAdvanced);
    }

}
