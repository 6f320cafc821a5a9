package com.zalvorio.autotagger;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A tab of Mp3Activity. Every resume (first show, return from another screen, re-attach by the
 * pager) calls load(), which fills the views from Mp3Activity's current track.
 */
public abstract class BaseFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		load();
	}

	public abstract void load();

	public void save() {
	}

	public abstract boolean onItemLongClick(View view);

	/**
	 * Does nothing while the tab has no view (a page the pager has not built yet); its next load
	 * fills it from the track instead.
	 */
	public void setCtrlText(int id, String text) {
		final View view = getView();
		if (view != null) {
			((TextView) view.findViewById(id)).setText(text);
		}
	}

	public String getCtrlText(int id) {
		return ((TextView) getView().findViewById(id)).getText().toString();
	}
}
