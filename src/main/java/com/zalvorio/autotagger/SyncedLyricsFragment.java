/*
 * Edits a track's synced lyrics in an EditText and copies edits into the static
 * Mp3Activity.advanced. load fills the field from Mp3Activity.getInfo() only while
 * counterSyncedLyricsFragment is 0, a counter that onResume increments, and then attaches
 * textWatcher. A change that differs from the loaded lyrics sets the dirty flag, calls save and
 * turns on the activity's save icon.
 */
package com.zalvorio.autotagger;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalvorio.autotagger.model.Mp3InfoAdvanced;

import timber.log.Timber;

public class SyncedLyricsFragment extends BaseFragment implements View.OnClickListener {

    Mp3InfoAdvanced advanced = Mp3Activity.getInfo();

    /**
     * Dirty flag set by textWatcher and cleared by save; while it is false, save copies nothing.
     */
    public boolean
            isTxtChangedSyncedLyricsFragment = false;

    Context context;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_synced_lyrics, container, false);
        context = getActivity();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Mp3Activity.counterSyncedLyricsFragment++;
        Timber.d("LyricsFragment onResume called %d", Mp3Activity.counterLyricsFragment);
    }

    @Override
    public void onClick(View v) {

    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Text that still equals the loaded lyrics does not count as a change.
            if (!advanced.getSyncedLyrics().equals(String.valueOf(s))) {
                Timber.d("ztagger10: SyncedLyricsFragment onTextChanged...");
                isTxtChangedSyncedLyricsFragment = true;
                save();
                Mp3Activity.getInstance().changeSaveIcon(true);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    public boolean onItemLongClick(View v) {
        return false;
    }

    @Override
    public void load() {

        advanced = Mp3Activity.getInfo();
        // getView() is non-null only after onCreateView, so load must run once the view exists.
        final EditText editText = getView().findViewById(R.id.syncedLyricsEdit);


        if (Mp3Activity.counterSyncedLyricsFragment == 0) {
            setCtrlText(R.id.syncedLyricsEdit, advanced.getSyncedLyrics());
        }

        // Attached after the text is filled, so loading the lyrics does not fire the watcher. Each
        // call adds the watcher again, so repeated loads should be paired with resetTextWatcher.
        editText.addTextChangedListener(textWatcher);

    }

    @Override
    public void save() {
        super.save();

        if (isTxtChangedSyncedLyricsFragment) {

            Mp3Activity.advanced.setSyncedLyrics(getCtrlText(R.id.syncedLyricsEdit));
            isTxtChangedSyncedLyricsFragment = false;
        }

    }

    public void resetTextWatcher() {

        EditText editText = getView().findViewById(R.id.syncedLyricsEdit);
        editText.removeTextChangedListener(textWatcher);

    }

}
