/*
 * Shows a bottom sheet with five sort choices and stores the chosen one as the integer preference
 * prefSortingCriteria. On creation it reads that preference, defaulting to 1, into the static
 * BaseActivity.sortingCriteria and checks the matching radio button. Taps on a radio button or its
 * label go through checkSortOption, which sets all five buttons. Apply writes the checked choice
 * and logs an event; sortTracks then reloads the value, clears MusicProvider's tracks, asks
 * MainActivity to rebuild its list and closes the sheet.
 */
package com.zalvorio.autotagger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalvorio.autotagger.model.MusicProvider;

public class SortingSheetDialogFragment extends BottomSheetDialogFragment {
	
	View view;
	Context context;
	
	RadioButton radio_sort_artist;
	RadioButton radio_sort_title;
	RadioButton radio_sort_album;
	RadioButton radio_sort_year;
	RadioButton radio_sort_date_added;
	
	TextView txt_sort_artist;
	TextView txt_sort_title;
	TextView txt_sort_album;
	TextView txt_sort_year;
	TextView txt_sort_date_added;
	
	
	Button btn_apply;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.menu_sorting_sheet_dialog, container, false);
		
		radio_sort_artist = view.findViewById(R.id.radio_sort_artist);
		radio_sort_title = view.findViewById(R.id.radio_sort_title);
		radio_sort_album = view.findViewById(R.id.radio_sort_album);
		radio_sort_year = view.findViewById(R.id.radio_sort_year);
		radio_sort_date_added = view.findViewById(R.id.radio_sort_date_added);
		
		txt_sort_artist = view.findViewById(R.id.txt_sort_artist);
		txt_sort_title = view.findViewById(R.id.txt_sort_title);
		txt_sort_album = view.findViewById(R.id.txt_sort_album);
		txt_sort_year = view.findViewById(R.id.txt_sort_year);
		txt_sort_date_added = view.findViewById(R.id.txt_sort_date_added);
		
		// Must run after all ten radio and label fields are found, since it checks a button and
		// sets a listener on each of them.
		setUpSortOptions(view);
		
		btn_apply = view.findViewById(R.id.btn_apply);
		
		btn_apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				// The first checked button wins. If none is checked, nothing is saved or logged,
				// and sortTracks still runs with the value already stored.
				if (radio_sort_artist.isChecked()) {
					saveSortingCriteria(BaseActivity.SORT_BY_ARTIST);
					BaseActivity.logEvent("SORT_BY_ARTIST");
				} else if (radio_sort_title.isChecked()) {
					saveSortingCriteria(BaseActivity.SORT_BY_TITLE);
					BaseActivity.logEvent("SORT_BY_TITLE");
				} else if (radio_sort_album.isChecked()) {
					saveSortingCriteria(BaseActivity.SORT_BY_ALBUM);
					BaseActivity.logEvent("SORT_BY_ALBUM");
				} else if (radio_sort_year.isChecked()) {
					saveSortingCriteria(BaseActivity.SORT_BY_YEAR);
					BaseActivity.logEvent("SORT_BY_YEAR");
				} else if (radio_sort_date_added.isChecked()) {
					saveSortingCriteria(BaseActivity.SORT_BY_DATE_ADDED);
					BaseActivity.logEvent("SORT_BY_DATE_ADDED");
				}
				
				// Runs after saving so that sortTracks reads the new value back from preferences.
				sortTracks();
				
				
			}
		});
		
		return view;
	}
	
	
	
	
	public void sortTracks() {
		
		
		// Reads through the static BaseActivity.mSharedPreferences. apply() in saveSortingCriteria
		// updates the in-memory preferences at once, so this getInt sees the new choice before the
		// disk write finishes; the value is then written back unchanged.
		SharedPreferences.Editor editor = BaseActivity.mSharedPreferences.edit();
		BaseActivity.sortingCriteria = BaseActivity.mSharedPreferences.getInt("prefSortingCriteria", 1);
		editor.putInt("prefSortingCriteria", BaseActivity.sortingCriteria).apply();
		
		// The provider's tracks are cleared before refreshList, so the refresh runs against an
		// emptied track store.
		MusicProvider.getInstance().deleteAllTracks();
		MainActivity.getInstance().refreshList();
		
		// Closes the sheet only after the list has been asked to refresh.
		dismiss();
		
		
	}
	
	private void saveSortingCriteria(int sortCriteria) {
		// Also points the shared BaseActivity.mSharedPreferences at the app's default preferences,
		// the same store that setUpSortOptions reads from.
		BaseActivity.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ZortamApp.appContext);
		BaseActivity.mSharedPreferences.edit().putInt("prefSortingCriteria", sortCriteria).apply();
	}
	
	/**
	 * Each branch sets every button explicitly, so exactly one of the five is checked after an id
	 * that matches a constant. An id that matches no constant leaves the buttons as they were.
	 */
	private void checkSortOption(int id) {
		
		//Artist Name
		if (id == BaseActivity.SORT_BY_ARTIST) {
			radio_sort_artist.setChecked(true);
			radio_sort_title.setChecked(false);
			radio_sort_album.setChecked(false);
			radio_sort_date_added.setChecked(false);
			radio_sort_year.setChecked(false);
		}
		//Title Name
		else if (id == BaseActivity.SORT_BY_TITLE) {
			radio_sort_artist.setChecked(false);
			radio_sort_title.setChecked(true);
			radio_sort_album.setChecked(false);
			radio_sort_date_added.setChecked(false);
			radio_sort_year.setChecked(false);
		}
		//Album
		else if (id == BaseActivity.SORT_BY_ALBUM) {
			radio_sort_artist.setChecked(false);
			radio_sort_title.setChecked(false);
			radio_sort_album.setChecked(true);
			radio_sort_date_added.setChecked(false);
			radio_sort_year.setChecked(false);
		}
		//Year
		else if (id == BaseActivity.SORT_BY_YEAR) {
			radio_sort_artist.setChecked(false);
			radio_sort_title.setChecked(false);
			radio_sort_album.setChecked(false);
			radio_sort_date_added.setChecked(false);
			radio_sort_year.setChecked(true);
		}
		//Date Added
		else if (id == BaseActivity.SORT_BY_DATE_ADDED) {
			radio_sort_artist.setChecked(false);
			radio_sort_title.setChecked(false);
			radio_sort_album.setChecked(false);
			radio_sort_date_added.setChecked(true);
			radio_sort_year.setChecked(false);
		}
		
	}
	
	private void setUpSortOptions(View view) {
		
		// A stored value that matches no sort constant leaves every button unchecked, and Apply
		// then saves nothing.
		BaseActivity.sortingCriteria = PreferenceManager.getDefaultSharedPreferences(ZortamApp.appContext).getInt("prefSortingCriteria", 1);
		checkSortOption(BaseActivity.sortingCriteria);
		
		//ArtistName
		txt_sort_artist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkSortOption(BaseActivity.SORT_BY_ARTIST);
			}
		});
		
		radio_sort_artist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkSortOption(BaseActivity.SORT_BY_ARTIST);
			}
		});
		
		
		//TitleName
		txt_sort_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkSortOption(BaseActivity.SORT_BY_TITLE);
			}
		});
		
		radio_sort_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkSortOption(BaseActivity.SORT_BY_TITLE);
			}
		});
		
		//Album
		txt_sort_album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkSortOption(BaseActivity.SORT_BY_ALBUM);
			}
		});
		
		radio_sort_album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkSortOption(BaseActivity.SORT_BY_ALBUM);
			}
		});
		
		//Year
		txt_sort_year.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkSortOption(BaseActivity.SORT_BY_YEAR);
			}
		});
		
		radio_sort_year.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkSortOption(BaseActivity.SORT_BY_YEAR);
			}
		});
		
		//Date Added
		txt_sort_date_added.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkSortOption(BaseActivity.SORT_BY_DATE_ADDED);
			}
		});
		
		radio_sort_date_added.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkSortOption(BaseActivity.SORT_BY_DATE_ADDED);
			}
		});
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
		// Applies the app's bottom sheet dialog style.
		return R.style.AppBottomSheetDialogTheme;
	}
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Keeps the host context from attach time.
		this.context = context;
	}
	
}
