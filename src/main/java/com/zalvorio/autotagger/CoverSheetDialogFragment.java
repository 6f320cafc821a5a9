/*
 * Offers ReplaceTagsActivity's four cover actions in a bottom sheet. onCreateView routes a click
 * on any of the four rows to onClick, which closes the sheet and calls the matching method of the
 * host activity.
 */
package com.zalvorio.autotagger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet of ReplaceTagsActivity's cover actions: pick from the gallery, paste, delete, search
 * the web.
 */
public class CoverSheetDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_cover_sheet, container, false);
		view.findViewById(R.id.menu_select_image).setOnClickListener(this);
		view.findViewById(R.id.menu_clipboard_paste).setOnClickListener(this);
		view.findViewById(R.id.menu_delete_cover).setOnClickListener(this);
		view.findViewById(R.id.menu_search_web).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// The sheet is closed before the action runs. The host must be a ReplaceTagsActivity, or
		// the cast fails.
		dismiss();
		final ReplaceTagsActivity activity = (ReplaceTagsActivity) requireActivity();
		// A click on any other view id only closes the sheet.
		switch (v.getId()) {
			case R.id.menu_select_image:
				activity.selectCoverFromGallery();
				break;
			case R.id.menu_clipboard_paste:
				activity.pasteFromClipboard();
				break;
			case R.id.menu_delete_cover:
				activity.deleteCover();
				break;
			case R.id.menu_search_web:
				activity.searchCover();
				break;
		}
	}
}
