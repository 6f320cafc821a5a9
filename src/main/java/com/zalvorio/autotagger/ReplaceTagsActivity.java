/*
 * Edits replacement tags for the selected tracks: nine text fields feed the shared
 * replaceTagsAdvanced holder and raise a per-field change flag, and the cover can come from the
 * gallery, the clipboard or an online search, or be marked for deletion. Every edit goes through
 * changeSaveIcon, which enables saving and sets isLayoutChanged; that flag decides whether leaving
 * by back press asks to save first. Confirming a save or delete dialog runs processTags, which
 * finishes this screen and relaunches MainActivity or ListTrackActivity with the action code as a
 * string extra. The static instance and the static search query advanced are shared with callers
 * and survive between screen instances, and onCreate must reset the change flags before init
 * attaches the listeners.
 */
package com.zalvorio.autotagger;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.zalvorio.autotagger.model.Mp3InfoAdvanced;
import com.zalvorio.autotagger.model.TrackInfoAdvanced;
import com.zalvorio.autotagger.tagger.Clipboard;
import com.zalvorio.autotagger.util.JobRunner;
import com.zalvorio.autotagger.util.UtilBasic;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

import timber.log.Timber;

/**
 * Holds three views for each of the nine tags (a TextInputLayout wrapper, an EditText and a label
 * TextView), plus the caller context read from the launching Intent.
 */
public class ReplaceTagsActivity extends BaseActivity {
	/**
	 * Intent extra keys; FROM_ACTIVITY and LAYOUT_TYPE are read as strings and parsed with
	 * Integer.parseInt in onCreate, so callers must put numeric strings, not ints.
	 */
	public static final String FROM_ACTIVITY = "FROM_ACTIVITY";
	public static final String SEARCH_FILTER = "SEARCH_FILTER";
	public static final String MP3LIST = "MP3LIST";
	public static final String LAYOUT_TYPE = "LAYOUT_TYPE";
	/**
	 * Request code that onActivityResult matches to recognise the gallery pick started by
	 * selectCoverFromGallery.
	 */
	static final int PICK_IMAGE = 1;
	/**
	 * Set in onCreate and returned by getInstance; it holds the most recently created screen and
	 * is not cleared here when that screen finishes.
	 */
	static ReplaceTagsActivity instance;
	public static final String FILTER = "FILTER";
	Toolbar toolbar;
	/**
	 * -1 means no FROM_ACTIVITY extra; processTags returns to MainActivity only for 0, so -1 and
	 * every other value lead to ListTrackActivity.
	 */
	int fromActivity = -1;
	/**
	 * Stays -1 without a LAYOUT_TYPE extra and is then forwarded to ListTrackActivity as the
	 * string "-1".
	 */
	int layoutType = -1;
	/**
	 * Mirrors the save button state; changeSaveIcon is the only method here that writes it, and
	 * onBackPressed asks to save only while it is true.
	 */
	boolean isLayoutChanged = false;
	String filterArtistAlbumFolder;
	String filterSong;
	/**
	 * Static query for the cover search: searchCover fills artist and album, the search dialog's
	 * OK fills artist, album and title, and the job reads it on its worker thread. Being static,
	 * its values carry over to the next screen instance.
	 */
	static Mp3InfoAdvanced advanced = new Mp3InfoAdvanced();
	TextInputLayout l_artistEdit, l_albumEdit, l_trackEdit, l_yearEdit, l_genreEdit, l_albumArtistEdit,l_composerEdit,l_commentEdit,l_discnumberEdit;
	EditText artistEdit, albumEdit, trackEdit, yearEdit, genreEdit,albumArtistEdit,composerEdit,commentEdit,discnumberEdit  ;
	TextView mp3Album, mp3Artist, mp3Track, mp3Year, mp3Genre,mp3AlbumArtist,mp3Composer,mp3Comment,mp3Discnumber;
	/**
	 * Static copy of the last full-size image decoded from the gallery.
	 */
	static Bitmap bitmapGallery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.activity_replace_tags);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Starts with save disabled, which also clears isLayoutChanged, so an untouched screen
		// closes on back without a dialog.
		changeSaveIcon(false);
		// New tag holder for this edit session; the text watcher and the cover actions write into
		// it, and the flags reset below record which fields the user edited.
		replaceTagsAdvanced = new Mp3InfoAdvanced();
		isArtistChanged = false;
		isAlbumChanged = false;
		isTrackChanged = false;
		isYearChanged = false;
		isGenreChanged = false;
		isAlbumArtistChanged = false;
		isComposerChanged = false;
		isCommentChanged = false;
		isDiscNumberChanged = false;
		isCoverDelete = false;
		isRemoveAllTags = false;
		// Empty search terms let searchCover fall back to the first selected track's artist when
		// all selected tracks share one.
		dlgSearchArtist = "";
		dlgSearchAlbum = "";
		dlgSearchTitle = "";

		if (getIntent().hasExtra(FROM_ACTIVITY)) {
			// parseInt throws NumberFormatException on a non-numeric value, and requireNonNull
			// throws if the extra is present but null; either aborts onCreate.
			fromActivity = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra(FROM_ACTIVITY)));
			Timber.d("ztagger11: hasExtra(FROM_ACTIVITY) %s, %d", getIntent().getStringExtra(FROM_ACTIVITY), fromActivity);
			// FILTER, SEARCH_FILTER and LAYOUT_TYPE are read only when FROM_ACTIVITY is present;
			// otherwise the filters stay null and are forwarded as null by processTags.
			if (getIntent().hasExtra(FILTER)) {
				filterArtistAlbumFolder = getIntent().getStringExtra(FILTER);
				Timber.d("ztagger11: FILTER %s", filterArtistAlbumFolder);
			}
			if (getIntent().hasExtra(SEARCH_FILTER)) {
				filterSong = getIntent().getStringExtra(SEARCH_FILTER);
				Timber.d("ztagger11: SEARCH_FILTER %s", SEARCH_FILTER);
			}
			if (getIntent().hasExtra(LAYOUT_TYPE)) {
				layoutType = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra(LAYOUT_TYPE)));
				Timber.d("ztagger11: LAYOUT_TYPE %d", layoutType);
			}
		}
		l_artistEdit = findViewById(R.id.l_artistEdit);
		l_albumEdit = findViewById(R.id.l_albumEdit);
		l_trackEdit = findViewById(R.id.l_trackEdit);
		l_yearEdit = findViewById(R.id.l_yearEdit);
		l_genreEdit = findViewById(R.id.l_genreEdit);
		l_albumArtistEdit = findViewById(R.id.l_albumArtistEdit);
		l_composerEdit = findViewById(R.id.l_composerEdit);
		l_commentEdit = findViewById(R.id.l_commentEdit);
		l_discnumberEdit = findViewById(R.id.l_discnumberEdit);
		artistEdit = findViewById(R.id.artistEdit);
		albumEdit = findViewById(R.id.albumEdit);
		trackEdit = findViewById(R.id.trackEdit);
		yearEdit = findViewById(R.id.yearEdit);
		genreEdit = findViewById(R.id.genreEdit);
		albumArtistEdit = findViewById(R.id.albumArtistEdit);
		composerEdit = findViewById(R.id.composerEdit);
		commentEdit = findViewById(R.id.commentEdit);
		discnumberEdit = findViewById(R.id.discnumberEdit);
		mp3Album = findViewById(R.id.mp3Album);
		mp3Artist = findViewById(R.id.mp3Artist);
		mp3Track = findViewById(R.id.mp3Track);
		mp3Year = findViewById(R.id.mp3Year);
		mp3Genre = findViewById(R.id.mp3Genre);
		mp3AlbumArtist = findViewById(R.id.mp3AlbumArtist);
		mp3Composer = findViewById(R.id.mp3Composer);
		mp3Comment = findViewById(R.id.mp3Comment);
		mp3Discnumber = findViewById(R.id.mp3Discnumber);
		// Must come after every findViewById above, because init attaches listeners to the
		// EditText fields and would fail on null views.
		init();
	}

	public static ReplaceTagsActivity getInstance() {
		return instance;
	}

	@Override
	public void onBackPressed() {
		// With unsaved edits, back press opens the save dialog with the back-press flag set, so OK
		// processes the tags and Cancel closes the screen without saving.
		if (isLayoutChanged) {
			showReplaceDialog("Would you like to save tags?", TAGS_REPLACE, true);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * One focus listener and one text watcher serve all nine fields; both tell the fields apart by
	 * comparing the view or its Editable by reference.
	 */
	void init() {
		EditText[] fields = new EditText[]{artistEdit, albumEdit, genreEdit,
				trackEdit, yearEdit,discnumberEdit,albumArtistEdit,composerEdit,commentEdit};
		for (EditText field : fields) {
			field.setOnFocusChangeListener(focusListener);
		}
		for (EditText field : fields) {
			field.addTextChangedListener(textWatcher);
		}
		menuButtons();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// activeActivity is set to 3 for every returning result, before the request code is
		// checked.
		activeActivity = 3;
		
		Timber.d("ztagger11: - ReplaceTagActivity onActivityResult() ...");
		if (requestCode == PICK_IMAGE) {
			// A null data Intent throws NullPointerException here and ends in the catch below, so
			// no cover is set.
			try {  if (data.getData() != null) {  
				Timber.d("ztagger11: - ReplaceTagActivity onActivityResult() Image selected ...");
				Uri imageUri = data.getData();
		        if (imageUri == null) {
		            return;
		        }
		        InputStream inputStream = getContentResolver().openInputStream(imageUri);

				if (inputStream != null) {
					// The full-size bitmap becomes the cover to write, and only the on-screen
					// preview is scaled to 200 x 200.
					bitmapGallery = BitmapFactory.decodeStream(inputStream);
					replaceTagsAdvanced.setCover(bitmapGallery);
					inputStream.close();
					final ImageView coverImg = findViewById(R.id.coverImg);
					coverImg.setImageBitmap(Bitmap.createScaledBitmap(bitmapGallery, 200, 200, true));
					// Enabling save here also sets isLayoutChanged, so leaving by back press now
					// asks to save.
					changeSaveIcon(true);
				}
			}}
			catch ( Exception e ) { 
				Timber.d("ztagger11: - Exception onActivityResult() Image selected ...");
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		// Reached for every request code, so the base class always sees the result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Takes the cover from the clipboard in one of two ways: a local clipboard URI is loaded by
	 * the ImageView and then re-rendered into a bitmap, while any other URI's content is decoded
	 * directly. The cover and the save state change only when a bitmap is produced.
	 */
	public void pasteFromClipboard() {
		try {
			Clipboard clip = new Clipboard(this);
			Uri uri = clip.doPaste();
			final ImageView coverImg = findViewById(R.id.coverImg);
			if (uri == null) {
				return;
			}
			if (clip.isLocalClipboard()) {
				coverImg.setImageURI(uri);
				// A width of 0 means no size is known, so no bitmap is built and the cover stays
				// unchanged even though the preview already shows the image.
				if ( clip.getBitmapWidth() != 0) {
					Bitmap bitmap = Bitmap.createBitmap(clip.getBitmapWidth(), clip.getBitmapHeight(), Bitmap.Config.ARGB_8888);
					// Laying the view out at the clipboard image size makes draw() render at those
					// dimensions instead of the view's on-screen size, so the ARGB_8888 bitmap
					// gets the full image.
					coverImg.layout(0, 0, clip.getBitmapWidth(), clip.getBitmapHeight());
					Canvas canvas = new Canvas(bitmap);
					coverImg.draw(canvas );					
					changeSaveIcon(true);
					replaceTagsAdvanced.setCover(bitmap);
				}
				return;
			} else {
				// try-with-resources closes the stream; when decodeStream returns null, the
				// preview, the cover and the save state all stay as they were.
				try (InputStream input = context.getContentResolver().openInputStream(uri)) {
					Bitmap bitmap = BitmapFactory.decodeStream(input);
					if (bitmap != null) {
						coverImg.setImageBitmap(bitmap);
						changeSaveIcon(true);
						replaceTagsAdvanced.setCover(bitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void menuButtons() {
		// Tapping the cover image and pressing the edit-cover button both open the same cover
		// sheet through menuCover.
		final ImageView coverImg = findViewById(R.id.coverImg);
		final Button btnDeleteTags = findViewById(R.id.btn_delete_tags);
		final Button btnDeleteLyrics = findViewById(R.id.btn_delete_lyrics);
		final Button btnEditCover = findViewById(R.id.btn_editCover);
		final ImageButton btnSave = findViewById(R.id.btn_save);

		coverImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuCover();
				Timber.d("ztagger11: coverImg clicked. open menu cover ...");
				logEvent("ReplaceTagsMenuCover");
			}
		});    
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Timber.d("ztagger11: btn_save clicked...");
				showReplaceDialog("Would you like to save tags?", TAGS_REPLACE, false);
				logEvent("ReplaceTagsSave");
			}
		});
		btnDeleteLyrics.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the flag first means a cover deletion chosen earlier no longer stands
				// once lyrics deletion is requested.
				isCoverDelete = false;
				// The code is forwarded to the caller as the redirect code, which the caller's
				// replaceOrDeleteTags handles.
				showReplaceDialog("Would you like to delete lyrics?", TAGS_LYRICS_DELETE, false);
				Timber.d("ztagger11: btn_delete_lyrics clicked...");
				logEvent("ReplaceTagsDeleteLyrics");
			}
		});
		btnDeleteTags.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showReplaceDialog("Would you like to delete all tags?", TAGS_DELETE_ALL_TAGS, false);
				Timber.d("ztagger11: btn_delete_tags clicked...");
				isRemoveAllTags = true;
				logEvent("ReplaceTagsDeleteTags");
			}
		});
		btnEditCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Timber.d("ztagger11: btn_editCover clicked...");
				menuCover();
				logEvent("ReplaceTagsMenuCover");
			}
		});
	}
	 
	/**
	 * Closes this screen and passes the action code to the caller as a string extra: fromActivity
	 * 0 goes to MainActivity under REPLACE_TAG_ACTIVITY, and any other value goes to
	 * ListTrackActivity under REPLACE_TAGS, together with the search filter and the layout type.
	 * Example: saving from a list opened with LAYOUT_TYPE "2" sends REPLACE_TAGS as
	 * String.valueOf(TAGS_REPLACE) and LAYOUT_TYPE "2".
	 */
	void processTags(int redirectTo) {
		Timber.d("ztagger11: ReplaceTagActivity processTags called.");
		logEvent("ReplaceTagsProcessing");
		if (fromActivity == 0 ) {
			finish();
			// The Intent is built from MainActivity.getInstance(), so this branch depends on that
			// screen having been created.
			Intent intent = new Intent(MainActivity.getInstance(), MainActivity.class);
			intent.putExtra("REPLACE_TAG_ACTIVITY", String.valueOf(redirectTo));
			intent.putExtra(FILTER, filterArtistAlbumFolder);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		} else {
			finish();
			Intent intent = new Intent(context,ListTrackActivity.class);
			intent.putExtra("REPLACE_TAGS", String.valueOf(redirectTo));
			intent.putExtra(FILTER, filterArtistAlbumFolder);
			intent.putExtra(ListTrackActivity.SEARCH_FILTER, filterSong);
			intent.putExtra("LAYOUT_TYPE", String.valueOf(layoutType));
			// CLEAR_TOP reuses a ListTrackActivity already on the back stack and removes the
			// activities above it instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        startActivity(intent);		
		} 
	}

	// BANNER ADS CODE
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so the banner is requested again each time the screen returns to
		// the foreground.
		showBannerAd();
	}
	// BANNER ADS end

	// Asks for confirmation before processing the tags; on cancel after back press the screen is closed
	void showReplaceDialog(String dialogMessage, final int redirectTo, final boolean isDisplayBackPressedDialog) {

		logEvent("ReplaceTagsDialog");
		CustomDialogTwoButtons.show(this, dialogMessage, getString(R.string.save_dialog_title), "Ok", "Cancel", new CustomDialogTwoButtons.Handler() {
			@Override
			public void onOK() {
				logEvent("ReplaceDialogOK");
				Timber.d("ztagger11: processTags...");
				processTags(redirectTo);
			}

			@Override
			public void onCancel() {
				logEvent("ReplaceDialogCANCEL");
				Timber.d("ztagger11: showReplaceDialog Cancel clicked...");
				// Only the back-press path closes on Cancel; after the save or delete buttons,
				// Cancel just dismisses the dialog and keeps the edits.
				if (isDisplayBackPressedDialog) {
					finish();
				}
			}
		});
	}

	/**
	 * Keeps the button icon, its enabled state and isLayoutChanged in step, so a disabled save
	 * button always means nothing counts as unsaved.
	 */
	public void changeSaveIcon( boolean isSaveEnabled) {
		ImageButton btnSave = findViewById(R.id.btn_save);
		if (isSaveEnabled) {
			btnSave.setImageResource(R.drawable.ic_save);
			btnSave.setEnabled(true);
			isLayoutChanged = true;
		} else {
			btnSave.setImageResource(R.drawable.ic_save_disabled);
			btnSave.setEnabled(false );
			isLayoutChanged = false;
		}
	}

	public void selectCoverFromGallery() {
		logEvent("ReplaceTagsCoverGallery");
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The chooser's result returns to onActivityResult with request code PICK_IMAGE.
		startActivityForResult(Intent.createChooser(intent, getString(R.string.item_cover_select_from_storage)), PICK_IMAGE);
	}

	/**
	 * Each branch matches the Editable of one field by reference, sets that field's change flag,
	 * enables save, copies the whole text into replaceTagsAdvanced and appends " (changed)" to the
	 * field's label. Clearing a field still counts as a change and stores an empty string, and any
	 * setText call on these fields also fires this.
	 */
	private final TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			if (s == artistEdit.getEditableText()) {
				isArtistChanged = true;
				changeSaveIcon(true);
				replaceTagsAdvanced.setArtist(artistEdit.getText().toString());
				mp3Artist.setText(getString(R.string.edit_mp3artist)+" (changed)");
				Timber.d("ztagger11: artistEdit afterTextChanged %s ...", replaceTagsAdvanced.getArtist());
			}
			if (s == albumEdit.getEditableText()) {
				changeSaveIcon(true);
				isAlbumChanged = true;
				replaceTagsAdvanced.setAlbum(albumEdit.getText().toString());
				mp3Album.setText(getString(R.string.edit_mp3album)+" (changed)");
				Timber.d("ztagger11: albumEdit afterTextChanged %s ...", replaceTagsAdvanced.getAlbum());
			}
			if (s == trackEdit.getEditableText()) {
				isTrackChanged = true;
				changeSaveIcon(true);
				replaceTagsAdvanced.setTrack(trackEdit.getText().toString());
				mp3Track.setText(getString(R.string.edit_mp3track)+" (changed)");
				Timber.d("ztagger11: trackEdit afterTextChanged %s ...", replaceTagsAdvanced.getTrack());
			}
			if (s == yearEdit.getEditableText()) {
				isYearChanged = true;
				changeSaveIcon(true);
				replaceTagsAdvanced.setYear(yearEdit.getText().toString());
				mp3Year.setText(getString(R.string.edit_mp3year)+" (changed)");
				Timber.d("ztagger11: yearEdit afterTextChanged %s ...", replaceTagsAdvanced.getYear());
			}
			if (s == genreEdit.getEditableText()) {
				isGenreChanged = true;
				changeSaveIcon(true);
				replaceTagsAdvanced.setGenre(genreEdit.getText().toString());
				mp3Genre.setText(getString(R.string.edit_mp3genre)+" (changed)");
				Timber.d("ztagger11: genreEdit afterTextChanged %s ...", replaceTagsAdvanced.getGenre());
			}
			if (s == albumArtistEdit.getEditableText()) {
				isAlbumArtistChanged = true;
				changeSaveIcon(true);
				replaceTagsAdvanced.setAlbumArtist(albumArtistEdit.getText().toString());
				mp3AlbumArtist.setText(getString(R.string.edit_mp3albumartist)+" (changed)");
				Timber.d("ztagger11: albumArtistEdit afterTextChanged %s ...", replaceTagsAdvanced.getAlbumArtist());
			}
			if (s == composerEdit.getEditableText()) {
				isComposerChanged = true;
				changeSaveIcon(true);
				replaceTagsAdvanced.setComposer(composerEdit.getText().toString());
				mp3Composer.setText(getString(R.string.edit_mp3composer)+" (changed)");
				Timber.d("ztagger11: composerEdit afterTextChanged %s ...", replaceTagsAdvanced.getComposer());
			}
			if (s == commentEdit.getEditableText()) {
				isCommentChanged = true;
				changeSaveIcon(true);
				replaceTagsAdvanced.setComment(commentEdit.getText().toString());
				mp3Comment.setText(getString(R.string.edit_mp3comment)+" (changed)");
				Timber.d("ztagger11: commentEdit afterTextChanged %s ...", replaceTagsAdvanced.getComment());
			}
			if (s == discnumberEdit.getEditableText()) {
				isDiscNumberChanged = true;
				changeSaveIcon(true);
				replaceTagsAdvanced.setDiscnumber(discnumberEdit.getText().toString());
				mp3Discnumber.setText(getString(R.string.edit_discnumber)+" (changed)");
				Timber.d("ztagger11: discnumberEdit afterTextChanged %s ...", replaceTagsAdvanced.getDiscnumber());
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	};

	/**
	 * Only the focused field shows its clear-text icon, and it loses it on blur, so at most one
	 * clear icon is visible at a time.
	 */
	private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// show the clear-text icon on the focused field
				if (v == artistEdit) {
					l_artistEdit.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
				}
				if (v == albumEdit) {
					l_albumEdit.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
				}
				if (v == trackEdit) {
					l_trackEdit.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
				}
				if (v == yearEdit) {
					l_yearEdit.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
				}
				if (v == genreEdit) {
					l_genreEdit.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
				}
				if (v == albumArtistEdit) {
					l_albumArtistEdit.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
				}
				if (v == composerEdit) {
					l_composerEdit.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
				}
				if (v == commentEdit) {
					l_commentEdit.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
				}
				if (v == discnumberEdit) {
					l_discnumberEdit.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
				}
			} else {
				// hide the end icon when the field loses focus
				if (v == artistEdit) {
					l_artistEdit.setEndIconMode(TextInputLayout.END_ICON_NONE);
				}
				if (v == albumEdit) {
					l_albumEdit.setEndIconMode(TextInputLayout.END_ICON_NONE);
				}
				if (v == trackEdit) {
					l_trackEdit.setEndIconMode(TextInputLayout.END_ICON_NONE);
				}
				if (v == yearEdit) {
					l_yearEdit.setEndIconMode(TextInputLayout.END_ICON_NONE);
				}
				if (v == genreEdit) {
					l_genreEdit.setEndIconMode(TextInputLayout.END_ICON_NONE);
				}
				if (v == albumArtistEdit) {
					l_albumArtistEdit.setEndIconMode(TextInputLayout.END_ICON_NONE);
				}
				if (v == composerEdit) {
					l_composerEdit.setEndIconMode(TextInputLayout.END_ICON_NONE);
				}
				if (v == commentEdit) {
					l_commentEdit.setEndIconMode(TextInputLayout.END_ICON_NONE);
				}
				if (v == discnumberEdit) {
					l_discnumberEdit.setEndIconMode(TextInputLayout.END_ICON_NONE);
				}
			}
		}
	};

	/**
	 * Reset in doUIBefore and set on the worker thread in doWork, so every search starts as not
	 * found.
	 */
	boolean isCoverFound = false;

	/**
	 * Shows the cover options sheet under an empty fragment tag.
	 */
	private void menuCover() {
		final CoverSheetDialogFragment bottomSheetDialogFragment = new CoverSheetDialogFragment();
		bottomSheetDialogFragment.show(getSupportFragmentManager(), "");
	}

	/**
	 * Only swaps the preview for a delete icon and raises isCoverDelete; the cover bitmap already
	 * held in replaceTagsAdvanced is not touched here.
	 */
	public void deleteCover() {
		logEvent("ReplaceTagsDeleteCovers");
		final ImageView coverImg = findViewById(R.id.coverImg);
		coverImg.setImageResource(R.drawable.ic_delete_black);
		isCoverDelete = true;
		changeSaveIcon(true);
	}

	/**
	 * Builds a three-phase job: doUIBefore marks it running and resets isCoverFound; doWork asks
	 * the iTunes cover script and then, if nothing parses, the second script with the URL-encoded
	 * artist, album and title from advanced; doUIAfter opens AutotagActivity when mTrackList holds
	 * results and shows a no-results toast otherwise.
	 */
	public JobRunner.Job zortamSearchCover(final int fabIndex) {
		return new JobRunner.Job() {
			@Override
			public void doUIBefore() {
				isRunning = true;
				isCoverFound = false;
				logEvent("ReplaceTagsSearchCover");
			}

			@Override
			public void doWork() {
				try {
					// The searches run only while mTrackList is empty; searchCover and its OK
					// handler both replace it with a new empty list before the job starts.
					if (mTrackList.isEmpty() && !isCoverFound) {
						// Search by 1st script iTunes Cover Search
						String result = getiTunesCoverForTracks(advanced, false);
						// A non-null parse result counts as a hit and skips the second script.
						trackInfoAdvanced = parseAutotagXml(advanced, result);
						if (trackInfoAdvanced != null) {
							isCoverFound = true; // do not execute the following statements
							logEvent("MP3A_TrackFoundScript_IT");
							Timber.d("ztagger9: MP3A_TrackFoundScript_iTunes");
						} else {
							logEvent("MP3A_TrackNotFoundScript_IT");
							Timber.d("ztagger9: MP3A_TrackNotFoundScript_iTunes");
						}

						// Fall back to the 2nd search script
						if (!isCoverFound) {
							// URLEncoder turns spaces into + and escapes &, so an artist such as
							// "Simon & Garfunkel" cannot split the query; a null artist, album or
							// title throws and goes to the catch.
							result = UtilBasic.getHttpContent("http://music.tagsearch.example/z_scripts/z_autotag.php?artist=" +
									URLEncoder.encode(advanced.getArtist(), "UTF-8") + "&album=" + URLEncoder.encode(advanced.getAlbum(), "UTF-8")
									+ "&tracktitle=" + URLEncoder.encode(advanced.getTitle(), "UTF-8") + QUERY_STRING);
							// An empty response skips parsing and leaves isCoverFound false.
							if (!result.isEmpty()) {								
								trackInfoAdvanced = parseAutotagXml(advanced, result);
										if (trackInfoAdvanced != null) {
											isCoverFound = true;
											logEvent("MP3A_TrackFoundScript_Z");
											Timber.d("ztagger9: Tracks FOUND tagsearch");
										} else {
											logEvent("MP3A_TrackNotFoundScript_Z");
											Timber.d("ztagger9: Tracks NOT FOUND tagsearch");
											isCoverFound = false;
										}
							}
						}
						if (!isCoverFound) {
							logEvent("MP3A_TrackNotFoundAtAll");
							Timber.d("ztagger9: MP3A_TrackNotFoundAtAll");
						}

					}
				} catch (Exception e) {
					// After any failure mTrackList is null, so the isEmpty call in doUIAfter
					// throws and its catch shows the no-results toast.
					mTrackList = null;
					Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
					logEvent("MP3A_Exception_Work");
					Timber.d("ztagger9: MP3A_Exception_Work tagger");
				}
			}

			@Override
			public void doUIAfter() {
				try {
					// The outcome depends on mTrackList alone, not on isCoverFound or
					// trackInfoAdvanced.
					if (!mTrackList.isEmpty()) {
						logEvent("MP3A_Autotag_Mp3ActivityFoundTracks");
						Timber.d("ztagger9: Tagger track found %s - %s -%s", advanced.getArtist(), advanced.getTitle(), advanced.getAlbum());
						// Packs the current query values from advanced into a TrackInfoAdvanced,
						// sent as ORIGINALTRACK alongside the result list.
						TrackInfoAdvanced originalTrack = new TrackInfoAdvanced(
								advanced.getId(),
								advanced.getPath(),
								advanced.getArtist(),
								advanced.getTitle(),
								advanced.getAlbum(),
								advanced.getGenre(),
								advanced.getYear(),
								advanced.getTrack(),
								advanced.getComment(),
								advanced.getComment(),
								advanced.getAlbumArtist(),
								advanced.getComposer(),
								advanced.getDiscnumber(),
								"",
								advanced.getLyrics(),
								advanced.getSyncedLyrics(),
								advanced.getCoverURL()
						);
						Intent intent = new Intent(context, AutotagActivity.class);
						// putExtra needs the Serializable cast, so mTrackList must hold a
						// serializable list at runtime, as the ArrayList set in searchCover is.
						intent.putExtra("TRACKLIST", (Serializable) mTrackList);
						intent.putExtra("ORIGINALTRACK", originalTrack);
						// Here FROM_ACTIVITY carries a name string, unlike the numeric string this
						// screen parses from its own launching Intent.
						intent.putExtra("FROM_ACTIVITY", "REPLACE_TAGS_ACTIVITY");
						startActivity(intent);
					} else {
						logEvent("MP3A_Autotag_Mp3ActivityNoResults");
						Toast.makeText(getApplicationContext(), R.string.autotag_mgs_no_results, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
					logEvent("MP3A_Exception_doUIAfter");
					Timber.d("ztagger9: MP3A_Exception_doUIAfter tagger");
					Toast.makeText(getApplicationContext(), R.string.autotag_mgs_no_results, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Compares neighbouring selected tracks with contains, so the order matters: "Queen & Bowie"
	 * followed by "Queen" matches, but the reverse order sets commonAlbum to false.
	 */
	public void searchCover( ) {
		// check if all selected tracks share the artist; an album mismatch only stops the check
		boolean commonAlbum = true;
		// With a single selected track the loop body never runs and commonAlbum stays true.
		for (int i = 0; i < adapterSelectedTrackList.size() - 1; i++) {
			if (adapterSelectedTrackList.get(i).getArtist().contains(adapterSelectedTrackList.get(i + 1).getArtist())) {
				if (adapterSelectedTrackList.get(i).getAlbum().contains(adapterSelectedTrackList.get(i + 1).getAlbum())) {
					commonAlbum = true;
				} else {
					break;
				}
			} else {
				commonAlbum = false;
				break;
			}
		}
		// The first track's artist is used only when no artist was typed earlier and no artist
		// mismatch was found; otherwise the last typed artist is used, even if empty.
		if (dlgSearchArtist.isEmpty() && commonAlbum) {
			advanced.setArtist(adapterSelectedTrackList.get(0).getArtist());
		} else advanced.setArtist(dlgSearchArtist);
		advanced.setAlbum(dlgSearchAlbum);
		mTrackList = new ArrayList<>();
		logEvent("ReplaceTagsCoverMenu");
		DialogSearchSong.show(this, advanced.getArtist(), advanced.getAlbum(), advanced.getTitle(), "Ok", "Cancel", new DialogSearchSong.Handler() {
			@Override
			public void onOK() {
				// Copies the dlgSearch values into advanced before the job starts, so the search
				// uses the terms as they stand when OK is pressed.
				mTrackList = new ArrayList<>();
				advanced.setArtist(dlgSearchArtist);
				advanced.setAlbum(dlgSearchAlbum);
				advanced.setTitle(dlgSearchTitle);
				Timber.d("ztagger11: onOK %s - %s - %s", dlgSearchArtist, dlgSearchAlbum, dlgSearchTitle);
				searchCoverAsync();
				logEvent("IconMp3ActivityAutotagger");
			}

			@Override
			public void onCancel() {
				Timber.d("ztagger11: onCancel %s - %s - %s", advanced.getArtist(), advanced.getAlbum(), advanced.getTitle());
			}
		});
	}

	/**
	 * Runs the search job through executeWithMessage with the autotag progress text; the index 0
	 * is passed to zortamSearchCover.
	 */
	public void searchCoverAsync() {
		executeWithMessage(R.string.fab_autotag_files, true, zortamSearchCover(0));
	}

	/**
	 * Shows the cover already in replaceTagsAdvanced as a 200 x 200 preview and enables save; that
	 * cover must be set, since createScaledBitmap throws on a null bitmap.
	 */
	public void setCoverFromAutotagActivity () {
		final ImageView coverImg = findViewById(R.id.coverImg);
		coverImg.setImageBitmap(Bitmap.createScaledBitmap(replaceTagsAdvanced.getCover(), 200, 200, true));
		changeSaveIcon(true);
	}
}
