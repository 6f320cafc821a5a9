/*
 * Shows the tracks that match one artist, album or folder, or the results of a library-wide search
 * for duplicate files, missing tags or missing lyrics. onCreate reads the layout type and an
 * optional filter from the intent. For artist, album and folder it filters the database list at
 * once in getTrackListByLayout. Each of the three searches is a JobRunner job: its before step
 * loads the full list, its work step collects matches into filteredMp3List, and its after step
 * puts that list into a new adapter. The lists, layout type, instance and bottom sheet are static,
 * so they outlive this screen. The toolbar search keeps its text in the static filterSong, so a
 * return from tag replacing can reopen the same query.
 */
package com.zalvorio.autotagger;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.model.Mp3InfoAdvanced;
import com.zalvorio.autotagger.model.MusicProvider;
import com.zalvorio.autotagger.model.TrackInfoAdvanced;
import com.zalvorio.autotagger.player.LyricsActivity;
import com.zalvorio.autotagger.tagger.TagUtil;
import com.zalvorio.autotagger.util.FileUtil;
import com.zalvorio.autotagger.util.JobRunner;
import com.zalvorio.autotagger.util.PaletteUtils;
import com.zalvorio.autotagger.util.UtilBasic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

// Displays a list of tracks depending on the layout type selected by the user
// 1. Artist - displays all tracks of specific artist
// 2. Album - displays all tracks of specific album
// 3. Folder - displays all tracks from specific folder
// 4. Search for missing tags
// 5. Search for duplicates - find duplicate tracks on the basis of filenames or (<artist> + <title>)
// 6. Search for missing lyrics
public class ListTrackActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * Shared track list. After getTrackListByLayout or a finished search it holds only the listed
     * tracks, not the whole library.
     */
    static public List<Mp3Info> tracklist = null;
    /**
     * Tracks that passed the current filter or search. Being static, it still holds the last
     * search's result when the screen is rebuilt in replace-tags mode.
     */
    public static List<Mp3Info> filteredMp3List;
    // Items shown in the horizontal album/artist list
    public static List<Mp3Info> albumArtistList;
    /**
     * Title shown for a tool search result, set by each job's after step and reused by
     * showSubtitleForToolsMenu.
     */
    static String messageToolsMenu = null;
    /**
     * Artist, album or folder name from the FILTER extra. It is compared case-insensitively with
     * each track's value.
     */
    public static String filterArtistAlbumFolder;
    /**
     * Intent key whose value is a String holding an integer; onCreate parses it into layoutType.
     */
    public static final String LAYOUT_TYPE = "LAYOUT_TYPE";
    /**
     * Intent key that marks a return from tag replacing; its String value is parsed into one of
     * the replace modes.
     */
    public static final String REPLACE_TAG_ACTIVITY = "REPLACE_TAGS";

    Activity activity;
    Context context;
    View viewActivity = null;

    /**
     * True only while the toolbar search view is attached. It is separate from isSearchMode(),
     * which looks at filterSong instead.
     */
    boolean isSearchMode = false;
    /**
     * These three flags are set when a tool search starts; onBackPressed uses them to rebuild the
     * main screen's list.
     */
    boolean isSearchForDupsMode = false;
    boolean isSearchForMissingTags = false;
    boolean isSearchForMissingLyrics = false;
    public static final String FILTER = "FILTER";

    LinearLayout linearLayout;
    /**
     * Static so other code can reach the list; it is rebound to a new adapter each time a search
     * finishes.
     */
    public static ListView listView;

    ListTrackAdapter adapter;
    ArtistAlbumsAdapter rvAdapter;

    public static final String SEARCH_FILTER = "";
    public static String filterSong = SEARCH_FILTER;
    /**
     * Used for cover bitmaps and tag checks, while track queries go through
     * MusicProvider.getInstance().
     */
    MusicProvider provider = new MusicProvider(this);
    /**
     * Holds the most recently created screen; it is null until the first onCreate.
     */
    static ListTrackActivity instance = null;
    String[] activityTitles;

    // bottom sheet
    static BottomSheetBehavior mTrackSelectedSheetBehavior;
    LinearLayout trackSelectedLinearLayout;
    RecyclerView rvArtistAlbumList;
    /**
     * Static, so when an intent has no LAYOUT_TYPE extra it keeps the value from the previous
     * screen.
     */
    static int layoutType;

    public static ListTrackActivity getInstance() {
        return instance;
    }

    public BottomSheetBehavior getBottomSheet() {
        return mTrackSelectedSheetBehavior;
    }

    @Override
    protected void onMediaServiceConnected() {
        Timber.d("ztagger0: ListTrackActivity: onMediaServiceConnected callback received.");
    }

    @Override
    protected void onMediaServiceDisconnected() {
        Timber.w("ztagger0: ListTrackActivity: onMediaServiceDisconnected callback received.");
    }

    /**
     * The order here matters: the layout, and with it the toolbar, must exist before
     * setSupportActionBar, and getSupportActionBar is only non-null after that call.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        instance = this;
        setContentView(R.layout.activity_list_track);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true); // show or hide the default home button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        trackInfoAdvanced = new TrackInfoAdvanced();
        isListTrackActivity = true;
        activityTitles = getResources().getStringArray(R.array.nav_item_activity_titles);
        listView = findViewById(R.id.tracklist);
        rvArtistAlbumList = findViewById(R.id.album_artist_list);
        FrameLayout coverFrame = findViewById(R.id.coverFrame);
        context = getApplicationContext();
        activity = this;
        viewActivity = this.getWindow().getDecorView().findViewById(android.R.id.content);
        boolean isReplaceTagActivity = false;

        if (getIntent().hasExtra(REPLACE_TAG_ACTIVITY)) {
            isReplaceTagActivity = true;
        }

        invalidateOptionsMenu();

        if (getIntent().hasExtra(LAYOUT_TYPE)) {
            // requireNonNull throws if the extra exists but is not a String, and parseInt throws
            // if it is not a whole number.
            layoutType = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra(LAYOUT_TYPE)));

            if (getIntent().hasExtra(FILTER))
                filterArtistAlbumFolder = getIntent().getStringExtra(FILTER);

            // Only the artist, album and folder layouts are filled here; the three search layouts
            // are filled later by their jobs.
            if (layoutType != SEARCH_FOR_DUPLICATES
                    && layoutType != SEARCH_MISSING_TAGS
                    && layoutType != SEARCH_MISSING_LYRICS) {

                getTrackListByLayout();

                // finish() only schedules the close. The rest of onCreate still runs, so the
                // adapters below are built even when the lists are empty.
                if (tracklist.isEmpty() || albumArtistList.isEmpty()) {
                    finish();
                    Intent intent = new Intent(context, SortByTagActivity.class);
                    intent.putExtra("LAYOUT", String.valueOf(sortByTagLayoutType));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

                // The adapter gets the filtered list, since getTrackListByLayout has already
                // replaced tracklist with it.
                adapter = new ListTrackAdapter(this, tracklist, layoutType);
                rvAdapter = new ArtistAlbumsAdapter(this, albumArtistList, layoutType);
                listView.setAdapter(adapter);
                // Horizontal row of the album or cover entries built in getTrackListByLayout.
                rvArtistAlbumList.setLayoutManager(new  LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                rvArtistAlbumList.setAdapter(rvAdapter);
                showToolBarSubtitle(0); // show tracks numbers
            }

            // ---------------- Track list section -----------------------------------------
            if (isReplaceTagActivity) {
                // Tells onResume not to rebuild the menu, and onCreateOptionsMenu clears it once
                // the carried search text has been applied.
                isReplaceActivitySearchMode = true;

                if (getIntent().hasExtra(SEARCH_FILTER))
                    filterSong = getIntent().getStringExtra(SEARCH_FILTER);

                // Process retrieved paths and tags
                int replaceMode = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra(REPLACE_TAG_ACTIVITY)));
                switch (replaceMode) {
                    case TAGS_REPLACE:
                        replaceOrDeleteTags(TAGS_REPLACE);
                        break;
                    case TAGS_COVER_DELETE:
                        replaceOrDeleteTags(TAGS_COVER_DELETE);
                        break;
                    case TAGS_LYRICS_DELETE:
                        replaceOrDeleteTags(TAGS_LYRICS_DELETE);
                        break;
                    case TAGS_DELETE_ALL_TAGS:
                        replaceOrDeleteTags(TAGS_DELETE_ALL_TAGS);
                        break;
                }

                // In replace-tags mode a search layout is not searched again. It reuses the static
                // filteredMp3List left by the earlier run.
                if (layoutType == SEARCH_FOR_DUPLICATES
                        || layoutType == SEARCH_MISSING_TAGS
                        || layoutType == SEARCH_MISSING_LYRICS) {

                    coverFrame.setVisibility(View.GONE);
                    showSubtitleForToolsMenu();
                    adapter = new ListTrackAdapter(context, filteredMp3List, 5);
                    listView.setAdapter(adapter);
                }
            }

            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);

            // The selection sheet is only set up when a LAYOUT_TYPE extra was given, and it starts
            // hidden until a long press opens it.
            trackSelectedLinearLayout = findViewById(R.id.trackSelectedLinearLayout);
            mTrackSelectedSheetBehavior = BottomSheetBehavior.from(trackSelectedLinearLayout);
            mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        // ---------------- Search for duplicates ---------------------------------------
        if (!isReplaceTagActivity) {
            // Preference 1 (the default) matches tracks by file name; 2 matches them by artist
            // plus title.
            if (layoutType == SEARCH_FOR_DUPLICATES) {
                getSupportActionBar().setTitle("Searching for duplicate files...");
                int dupsSearchType = mSharedPreferences.getInt("pref_radioDups", 1);
                executeWithMessage(R.string.main_processing_files, true, searchForDups(dupsSearchType));
            }

            // ---------------- Search for missing tags ---------------------------------------
            if (layoutType == SEARCH_MISSING_TAGS) {
                getSupportActionBar().setTitle("Searching for missing tags...");
                executeWithMessage(R.string.main_processing_files, true, searchForMissingTags());
            }


            // ---------------- Search for missing lyrics ---------------------------------------
            if (layoutType == SEARCH_MISSING_LYRICS) {
                getSupportActionBar().setTitle("Searching for missing lyrics...");
                executeWithMessage(R.string.main_processing_files, true, searchForMissingLyrics());
            }
        }

        menuAutoTagger(1);
        initInterstitialAd();
        showBannerAd();
        menuButtons(1);

        if (getIntent().hasExtra(REPLACE_TAG_ACTIVITY)) {
            // With no search text the list scrolls back to the saved row, one row earlier when
            // that value is positive. With search text the menu is rebuilt so onCreateOptionsMenu
            // reopens the search.
            if (filterSong.isEmpty()) {
                if (listPosForReplaceTagActivity > 0)
                    listView.setSelection(listPosForReplaceTagActivity - 1);
                else
                    listView.setSelection(listPosForReplaceTagActivity);
            } else {
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows the adapter's count of checked rows in the bottom sheet.
     */
    public void showTextCounter() {
        TextView tv = findViewById(R.id.sheet_count_selected);
        tv.setText(String.valueOf(adapter.countCheckedItems()));
    }

    public ListTrackAdapter getAdapter() {
        return adapter;
    }

    /**
     * Counts as search mode whenever filterSong holds text, even when the search view is closed.
     */
    public boolean isSearchMode() {
        return !filterSong.isEmpty();
    }

    /**
     * Enters check mode and turns on isItemLongClicked, so later plain clicks toggle checks
     * instead of opening tracks. Returning true consumes the press, so onItemClick does not also
     * run for it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.setCheckMode(true);

        adapter.toggleCheck(position);
        isShowCheckboxes = true;
        isItemLongClicked = true;
        mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        showTextCounter();
        return true;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView textCounter = findViewById(R.id.sheet_count_selected);

        // Outside check mode a click opens the detail screen for a copy of the clicked track.
        if (!isItemLongClicked) {
            hideSheetMenu();

            int songId;
            String path;
            String artist;
            String title;
            String album;
            String sortTitle;

            String comment;
            String fileSize;
            String duration;
            String date_added;
            String year;
            String id_MediaStore;
            int id_db;

            // Gets the data at the position clicked
            Mp3Info item = (Mp3Info) adapter.getItem(position);
            sortTitle = item.getSortTitle();

            // Rows whose sort title is not empty do nothing when clicked.
            if (!sortTitle.isEmpty())
                return;

            id_db = item.getId();
            id_MediaStore = item.getSongId();
            path = item.getPath();
            artist = item.getArtist();
            title = item.getTitle();
            album = item.getAlbum();
            sortTitle = item.getSortTitle();
            comment = item.getComment();
            fileSize = item.getFileSize();
            duration = item.getDuration();
            year = item.getYear();
            date_added = item.getDate_added();

            // The detail screen gets a new Mp3Info built from the fields read above, not the
            // adapter's own item.
            Mp3Info mp3InfoNew = new Mp3Info(id_db, path, artist, title, album,
                    id_MediaStore, sortTitle, comment, fileSize, duration, year, date_added);

            Intent intent = new Intent(this, Mp3Activity.class);
            intent.putExtra("MP3INFO", mp3InfoNew);
            intent.putExtra("REFRESH_ACTIVITY", "1");
            this.startActivity(intent);

            // The interstitial ad is skipped while the autotag dialog flag is set.
            if (!isShowAutotagDialog)
                showInterstitialAd(0);
        }

        // In check mode the click only toggles the row and refreshes the sheet counter.
        if (isItemLongClicked) {
            adapter.toggleCheck(position);
            textCounter.setText(String.valueOf(adapter.countCheckedItems()));
        }
    }

    public static int getLayoutType() {
        return layoutType;
    }


    // Fills tracklist with the tracks of the selected artist, album or folder
    private void getTrackListByLayout() {
        try {
            Bitmap bitmap = null;
            String artist = "";
            String album = "";

            final ImageView coverImage = findViewById(R.id.coverImage);
            final ImageView bgImage = findViewById(R.id.img_background);

            coverImage.setVisibility(View.VISIBLE);
            rvArtistAlbumList.setVisibility(View.VISIBLE);

            tracklist = new ArrayList<>();
            // Loads the whole library; the branches below copy matching tracks into
            // filteredMp3List.
            tracklist = MusicProvider.getInstance().queryTracksFromDB(0, sortingCriteria);
            filteredMp3List = new ArrayList<>();
            albumArtistList = new ArrayList<>();

            // ------------------ List tracks by Artist ----------------------------
            if (layoutType == LAYOUT_ARTIST) {
                int totalTracks = 0;
                boolean isBitmapFound = false;
                String filteredArtist = "";

                for (Mp3Info mp3Info : tracklist) {
                    artist = mp3Info.getArtist();

                    if (!artist.isEmpty())
                        artist = mp3Info.getArtist();

                    // Keeps the spelling of the last matching track's artist for the toolbar
                    // title.
                    if (artist.toLowerCase().equalsIgnoreCase(filterArtistAlbumFolder)) {
                        filteredArtist = mp3Info.getArtist();
                        filteredMp3List.add(mp3Info);
                    }
                }

                // Sorting by album makes each album's tracks adjacent, which the grouping loop
                // below relies on.
                filteredMp3List.sort(new Comparator<Mp3Info>() {
                    @Override
                    public int compare(final Mp3Info object1, final Mp3Info object2) {
                        return object1.getAlbum().compareToIgnoreCase(object2.getAlbum());
                    }
                });

                // A copy of the first track of each album goes to albumArtistList, its id holds the album's track count
                totalTracks = filteredMp3List.size();
                if (totalTracks > 0) {
                    // Walks the sorted list one album run at a time. The inner loop counts the run
                    // from i, adds the entry once at the run's first track, then moves i to the
                    // run's end. Example with albums A, A, B: at i=0 the run breaks at j=2 with a
                    // count of 2, so A gets id 2 and i becomes 1; the outer i++ gives 2, B's run
                    // reaches the list end with a count of 1, and i becomes 3, which ends the
                    // loop.
                    for (int i = 0; i < totalTracks; i++) {
                        Mp3Info albumEntry = new Mp3Info(filteredMp3List.get(i));
                        int cntAlbumTracks = 0;
                        for (int j = i; j < totalTracks; j++) {
                            Mp3Info albumTrack = filteredMp3List.get(j);

                            if (!albumEntry.getAlbum().equalsIgnoreCase(albumTrack.getAlbum())) {
                                if (cntAlbumTracks > 0)
                                    albumEntry.setId(cntAlbumTracks);
                                // Lands on the run's last index, so the outer i++ moves to the
                                // next album's first track.
                                i = i + cntAlbumTracks - 1;
                                break;
                            }

                            if (++cntAlbumTracks == 1) {
                                albumArtistList.add(albumEntry);
                            }

                            // At the end of the list the run is closed here, since no differing
                            // album will break it.
                            if (j == totalTracks - 1) {
                                albumEntry.setId(cntAlbumTracks);
                                i = i + cntAlbumTracks;
                                break;
                            }
                        }

                        // Cover lookups stop after the first album entry that yields a bitmap.
                        if (!isBitmapFound) {
                            bitmap = provider.getBitmapForApp(context, albumEntry.getPath(),
                                    String.valueOf(albumEntry.getSongId()),
                                    String.valueOf(albumEntry.getAlbumdId()));
                            if (bitmap != null)
                                isBitmapFound = true;
                        }

                        if (i == totalTracks - 1) {
                            albumEntry.setId(cntAlbumTracks);
                            break;
                        }
                    }
                }

                // This return skips setting tracklist to the filtered list. onCreate then sees the
                // empty albumArtistList and closes the screen.
                if (tracklist.isEmpty() || albumArtistList.isEmpty())
                    return;

                if (bitmap != null) {
                    coverImage.setImageBitmap(bitmap);
                    // The cover is shown as is, and a gradient built from it becomes the
                    // background image.
                    bitmap = PaletteUtils.getGradientBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
                    bgImage.setImageBitmap(bitmap);
                }

                Objects.requireNonNull(getSupportActionBar()).setTitle(filteredArtist);
            }

            // ------------------ List tracks by Album ----------------------------
            if (layoutType == LAYOUT_ALBUM) {
                // Album and artist take the values of the last matching track and are used for the
                // title.
                for (Mp3Info mp3Info : tracklist) {
                    if (mp3Info.getAlbum().equalsIgnoreCase(filterArtistAlbumFolder)) {
                        filteredMp3List.add(mp3Info);
                        album = mp3Info.getAlbum();
                        artist = mp3Info.getArtist();
                    }
                }

                // Tracks in the album are listed by title, not case-sensitive.
                filteredMp3List.sort(new Comparator<Mp3Info>() {
                    @Override
                    public int compare(final Mp3Info object1, final Mp3Info object2) {
                        return object1.getTitle().compareToIgnoreCase(object2.getTitle());
                    }
                });

                int cntTrack = 0;
                // Adds one entry for the whole album, a copy of the first sorted track, then
                // searches in title order for the first track with a cover.
                for (Mp3Info mp3Info : filteredMp3List) {
                    if (++cntTrack == 1) {
                        albumArtistList.add(new Mp3Info(mp3Info));
                    }

                    bitmap = provider.getBitmapForApp(context, mp3Info.getPath(),
                            String.valueOf(mp3Info.getSongId()),
                            String.valueOf(mp3Info.getAlbumdId()));
                    if (bitmap != null) {
                        // albumArtistList's first entry is a copy of the first sorted track, so
                        // only the cover row shows the artist of the first track that has a cover.
                        albumArtistList.get(0).setArtist(mp3Info.getArtist());
                        break;
                    }
                }

                if (tracklist.isEmpty() || albumArtistList.isEmpty())
                    return;

                if (bitmap != null) {
                    coverImage.setImageBitmap(bitmap);
                    bitmap = PaletteUtils.getGradientBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
                    bgImage.setImageBitmap(bitmap);
                }
                Objects.requireNonNull(getSupportActionBar()).setTitle(album + " - " + artist);
            }

            // ------------------ List tracks by Folder -----------------------------------------------------
            if (layoutType == LAYOUT_FOLDER) {
                // Folder view hides the info block above the list.
                final RelativeLayout rloutInfo = findViewById(R.id.info);
                rloutInfo.setVisibility(View.GONE);

                for (Mp3Info mp3Info : tracklist) {
                    // Compares the track's parent folder, as FileUtil returns it, with the filter,
                    // not case-sensitive.
                    String path = new FileUtil(context).getFolder(mp3Info.getPath());

                    if (path.toLowerCase().equalsIgnoreCase(filterArtistAlbumFolder))
                        filteredMp3List.add(mp3Info);
                }

                // sort list by full path
                Collections.sort(filteredMp3List, new Comparator<Mp3Info>() {
                    @Override
                    public int compare(final Mp3Info object1, final Mp3Info object2) {
                        return object1.getPath().compareToIgnoreCase(object2.getPath());
                    }
                });

                // Same cover search as the album branch: one entry copied from the first track by
                // path, with its artist taken from the first track that has a cover.
                int cntTrack = 0;
                for (Mp3Info mp3Info : filteredMp3List) {
                    if (++cntTrack == 1)
                        albumArtistList.add(new Mp3Info(mp3Info));

                    bitmap = provider.getBitmapForApp(context, mp3Info.getPath(),
                            String.valueOf(mp3Info.getSongId()),
                            String.valueOf(mp3Info.getAlbumdId()));
                    if (bitmap != null) {
                        albumArtistList.get(0).setArtist(mp3Info.getArtist());
                        break;
                    }
                }

                if (tracklist.isEmpty() || albumArtistList.isEmpty())
                    return;

                if (bitmap != null) {
                    coverImage.setImageBitmap(bitmap);
                    bitmap = PaletteUtils.getGradientBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
                    bgImage.setImageBitmap(bitmap);
                }
                Objects.requireNonNull(getSupportActionBar()).setTitle(filterArtistAlbumFolder);
            }
            // From here on, tracklist and filteredMp3List refer to the same list.
            tracklist = filteredMp3List;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings the main screen to the front with a fade, then has it rebuild its sorted list and
     * gives its adapter the provider's current tracks. It needs MainActivity.getInstance() to be
     * non-null.
     */
    public void refreshMp3ListAdapter() {
        Intent intent = new Intent(MainActivity.getInstance(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.fadein, R.anim.fadeout).toBundle());
        MainActivity.getInstance().addTracksBySortingCriteria(true);
        MainActivity.getInstance().getAdapter().setFilteredSongs(provider.getTracks());
        MainActivity.getInstance().getAdapter().notifyDataSetChanged();
    }

    public void onBackPressed() {
        // Leaves check mode, so clicks on a reopened list open tracks again.
        isItemLongClicked = false;

        if (layoutType == LAYOUT_ARTIST)
            Timber.d("ztagger10: LAYOUT_ARTIST cntArtistActivity=%d cntAlbumActivity=%d", cntArtistActivity, cntAlbumActivity);

        if (layoutType == LAYOUT_ALBUM)
            Timber.d("ztagger10: LAYOUT_ALBUM cntArtistActivity=%d cntAlbumActivity=%d", cntArtistActivity, cntAlbumActivity);

        // After a tool search the main list is rebuilt, since the search may have led to tag
        // changes.
        if (isSearchForDupsMode || isSearchForMissingTags || isSearchForMissingLyrics)
            refreshMp3ListAdapter();

        super.onBackPressed();

        // The two screen counters and firstClickedListTrackActivity come from the base class. When
        // several album screens sit over an artist screen, the sort screen the user first came
        // from is reopened after this one closes.
        if (cntAlbumActivity > 1 && cntArtistActivity > 0) {
            if (firstClickedListTrackActivity == LAYOUT_ARTIST) {
                startSortByTagActivityArtist();
            } else if (firstClickedListTrackActivity == LAYOUT_ALBUM) {
                startSortByTagActivityAlbum();
            }
        }
    }

    /**
     * Sets the saved tool title and a track count as the subtitle.
     */
    public void showSubtitleForToolsMenu() {
        try {
            Objects.requireNonNull(getSupportActionBar()).setTitle(messageToolsMenu);

            if (adapter != null) {
                int cntTracks = adapter.getCount();

                // Counts above 1 are halved with integer division: 6 rows show "3 tracks" and 3
                // rows show "1 track".
                if (cntTracks > 1)
                    cntTracks /= 2;

                String messageTracks;
                if (cntTracks == 1)
                    messageTracks = " track";
                else
                    messageTracks = " tracks";

                Objects.requireNonNull(getSupportActionBar()).setSubtitle(String.valueOf(cntTracks) + messageTracks);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Halving only happens when the argument is 1. Every call in this file passes 0, so the
     * subtitle shows the adapter's full row count.
     */
    public void showToolBarSubtitle(int cntFilesPerGroup) {
        try {
            if (adapter != null) {
                int cntTracks = adapter.getCount();

                if (cntFilesPerGroup == 1 && cntTracks > 1)
                    cntTracks /= 2;

                String messageTracks;
                if (cntTracks == 1)
                    messageTracks = " track";
                else
                    messageTracks = " tracks";

                Objects.requireNonNull(getSupportActionBar()).setSubtitle(String.valueOf(cntTracks) + messageTracks);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the layout has a listEmptyView: it hides that view and the selection sheet.
     */
    public void hideSheetMenu() {
        View v = findViewById(R.id.listEmptyView);
        if (v != null) {
            v.setVisibility(View.GONE);
            mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            Timber.d("ztagger11 - MainActivity - hideSheetMenu()");
        }
    }

    protected void onResume() {
        super.onResume();

        // Outside search and replace modes the menu is rebuilt, so the lyrics item follows the
        // current player state.
        if (!isSearchMode() && !isReplaceActivitySearchMode)
            invalidateOptionsMenu();

        if (adapter != null) {
            // Any checks from before the pause are cleared, and the list is redrawn.
            adapter.resetChecks();
            adapter.notifyDataSetChanged();

            // Uses the field (search view attached), not isSearchMode().
            if (isSearchMode)
                listView.requestFocus();

            Timber.d("ztagger11 - ListTrackActivity - onResume() -  adapter.resetChecks();");
            showBannerAd();
            setPlayerButtonVisibility();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()) {
            // Opens lyrics only when the media service is bound and a song is current. Either way
            // the item counts as handled.
            case R.id.main_lyrics:
                if (mediaService != null) {
                    logEvent("LyricsActivity");

                    if (mediaService.getCurrentSong() != null) {
                        Intent intent = new Intent(context, LyricsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        logEvent("LyricsActivityStarted");
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_track, menu);
        MenuItem mainLyrics = menu.findItem(R.id.main_lyrics);
        final MenuItem menuItem = menu.findItem(R.id.list_search);
        final SearchView searchView = (SearchView) menuItem.getActionView();

        if (isPlayerRunning())
            mainLyrics.setVisible(true);
        else
            mainLyrics.setVisible(false);

        // Carried search text reopens the search view with the query and applies the filter at
        // once. The query listener is only attached further down, so the submit from setQuery does
        // not reach it.
        if (!filterSong.isEmpty()) {
            menuItem.expandActionView();
            searchView.setQuery(filterSong, true);
            adapter.filterResult(filterSong);
            isReplaceActivitySearchMode = false;
            listView.requestFocus();
        }

        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Opening the search saves the checked tracks into the shared paths list, and the
                // first one's id into listPosForReplaceTagActivity, before the checks are cleared.
                mainLyrics.setVisible(false);
                paths = adapter.getSelectedPaths();
                listPosForReplaceTagActivity = 0;

                if (!paths.isEmpty())
                    listPosForReplaceTagActivity = paths.get(0).getId();

                UtilBasic.hideKeyboard(context, viewActivity);
                isKeyboardVisible = false;

                isSearchMode = true;
                adapter.resetChecks();
                adapter.filterResult(filterSong);

                logEvent("LA_SortSearchIconPressed");
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Closing the search clears the filter and checks, then scrolls back to the saved
                // row, one row earlier when that value is positive.
                mainLyrics.setVisible(true);
                isKeyboardVisible = false;

                isSearchMode = false;
                filterSong = SEARCH_FILTER;
                UtilBasic.hideKeyboard(context, viewActivity);
                adapter.filterResult(filterSong);
                adapter.resetChecks();

                if (listPosForReplaceTagActivity > 0)
                    listView.setSelection(listPosForReplaceTagActivity - 1);
                else
                    listView.setSelection(listPosForReplaceTagActivity);

                logEvent("MA_SortSearchIconCanceled");
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                UtilBasic.hideKeyboard(context, viewActivity);
                adapter.resetChecks();
                logEvent("LA_SortSearchIconTextSubmit");
                isKeyboardVisible = false;
                filterSong = newText;
                adapter.filterResult(filterSong);
                adapter.notifyDataSetChanged();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                isKeyboardVisible = true;
                filterSong = newText;
                adapter.resetChecks();
                adapter.filterResult(filterSong);
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        ImageView searchClose = searchView.findViewById(R.id.search_close_btn);
        searchClose.setOnClickListener(new View.OnClickListener() {
            // Clears the text without submitting it and takes focus away from the search field.
            public void onClick(View v) {
                searchView.setQuery("", false);
                searchView.clearFocus();
            }
        });
        return true;
    }

    /**
     * Hides the cover and sets the duplicate flag when the job is built, before it runs.
     */
    private JobRunner.Job searchForDups(int dupsSearchType) {
        FrameLayout coverFrame = findViewById(R.id.coverFrame);

        if (coverFrame != null)
            coverFrame.setVisibility(View.GONE);

        isSearchForDupsMode = true;

        return new JobRunner.Job() {
            // Turned off by onCancelled; each loop checks it so a cancel stops the scan early.
            boolean isRunning = false;
            int cntDups = 0;

            @Override
            public void doUIBefore() {
                // Shows the whole library first. The sort below then places possible duplicates
                // next to each other: by file name plus folder, or by artist, title and folder.
                tracklist = new ArrayList<>();
                filteredMp3List = new ArrayList<>();
                tracklist = MusicProvider.getInstance().queryTracksFromDB(0, sortingCriteria);
                adapter = new ListTrackAdapter(context, tracklist, 5);
                listView.setAdapter(adapter);

                if (dupsSearchType == 1) {
                    tracklist.sort(new Comparator<Mp3Info>() {
                        @Override
                        public int compare(final Mp3Info object1, final Mp3Info object2) {
                            return (object1.getShortPath() + object1.getFolder()).
                                    compareToIgnoreCase(object2.getShortPath() + object2.getFolder());
                        }
                    });
                } else if (dupsSearchType == 2) {
                    Collections.sort(tracklist, new Comparator<Mp3Info>() {
                        @Override
                        public int compare(final Mp3Info object1, final Mp3Info object2) {
                            return (object1.getArtist() + object1.getTitle() + object1.getFolder()).
                                    compareToIgnoreCase(object2.getArtist() + object2.getTitle() + object2.getFolder());
                        }
                    });
                }
            }

            @Override
            public void doWork() {
                isRunning = true;
                cntDups = 0;

                if (dupsSearchType == 1) {
                    // Compares each track with the next one by exact short path. A matching pair
                    // adds both tracks, so a file in three folders X, Y, Z gives X, Y, Y, Z and a
                    // count of 2.
                    for (int i = 0; i < tracklist.size() - 1; i++) {
                        if (!isRunning)
                            break;

                        Mp3Info item_1 = tracklist.get(i);
                        Mp3Info item_2 = tracklist.get(i + 1);

                        String shortPath_1 = item_1.getShortPath();
                        String shortPath_2 = item_2.getShortPath();
                        String folder_1 = item_1.getFolder();
                        String folder_2 = item_2.getFolder();

                        if (shortPath_1.equals(shortPath_2)) {
                            Timber.d(" \n%s\n %s\n %d %s\n ", folder_1, folder_2, i, shortPath_1);
                            filteredMp3List.add(tracklist.get(i));
                            filteredMp3List.add(tracklist.get(i + 1));
                            cntDups++;
                            updateMessage(getString(R.string.search_dups_format), cntDups, tracklist.size());
                            // A short pause after each match, around the progress message.
                            SystemClock.sleep(10);
                        }
                    }

                    // ---------------- remove duplicates from group ----------------------
                    for (int i = 0; i < filteredMp3List.size() - 1; i++) {
                        if (!isRunning)
                            break;

                        Mp3Info item_1 = filteredMp3List.get(i);
                        Mp3Info item_2 = filteredMp3List.get(i + 1);

                        String path_1 = item_1.getPath();
                        String path_2 = item_2.getPath();

                        if (path_1.equals(path_2)) {
                            filteredMp3List.remove(i);
                            cntDups--;
                        }
                    }
                }
                else if (dupsSearchType == 2) {
                    for (int i = 0; i < tracklist.size() - 1; i++) {
                        if (!isRunning)
                            break;

                        String title_1 = tracklist.get(i).getArtist() + tracklist.get(i).getTitle();
                        String title_2 = tracklist.get(i + 1).getArtist() + tracklist.get(i + 1).getTitle();

                        // Here a pair matches when artist plus title are equal, not
                        // case-sensitive.
                        if (title_1.compareToIgnoreCase(title_2) == 0) {
                            filteredMp3List.add(tracklist.get(i));
                            filteredMp3List.add(tracklist.get(i + 1));
                            cntDups++;
                            updateMessage(getString(R.string.search_dups_format), cntDups, tracklist.size());
                        }
                    }

                    // ---------------- remove duplicates from group ----------------------
                    for (int i = 0; i < filteredMp3List.size() - 1; i++) {
                        if (!isRunning)
                            break;

                        Mp3Info item_1 = filteredMp3List.get(i);
                        Mp3Info item_2 = filteredMp3List.get(i + 1);

                        String path_1 = item_1.getPath();
                        String path_2 = item_2.getPath();

                        if (path_1.equals(path_2)) {
                            filteredMp3List.remove(i);
                            cntDups--;
                        }
                    }
                }
            }

            @Override
            public void doUIAfter() {
                // The result list becomes the shared tracklist and the source of a new adapter.
                tracklist = filteredMp3List;
                adapter = new ListTrackAdapter(context, filteredMp3List, 5);
                listView.setAdapter(adapter);
                menuAutoTagger(1);
                messageToolsMenu = "Found duplicate tracks";
                Objects.requireNonNull(getSupportActionBar()).setTitle(messageToolsMenu);
                showToolBarSubtitle(0);
                // The toast shows cntDups as left after the path check.
                String toast = "Found " + cntDups + " duplicate tracks";
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled() {
                isRunning = false;
            }
        };
    }

    private JobRunner.Job searchForMissingTags() {
        FrameLayout coverFrame = findViewById(R.id.coverFrame);

        if (coverFrame != null)
            coverFrame.setVisibility(View.GONE);

        isSearchForMissingTags = true;
        // A partial wake lock and the keep-screen-on flag are held for the whole scan and released
        // in doUIAfter, or in doWork's catch if the scan fails.
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "SampleTagger::MyWakelockTag");

        return new JobRunner.Job() {
            boolean isRunning = false;
            int cntMissingTags = 0;

            @Override
            public void doUIBefore() {
                // The timeout is in milliseconds and only limits the lock; doUIAfter normally
                // releases it sooner.
                wakeLock.acquire(6000000000L);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                tracklist = new ArrayList<>();
                filteredMp3List = new ArrayList<>();
                tracklist = MusicProvider.getInstance().queryTracksFromDB(0, sortingCriteria);
                adapter = new ListTrackAdapter(context, tracklist, 4);
                listView.setAdapter(adapter);
            }

            @Override
            public void doWork() {
                isRunning = true;
                isSearchForMissingTags = true;
                String artist = "";
                String title = "";
                String album = "";

                try {
                    int cntTracks = 0;

                    for (Mp3Info mp3Info : tracklist) {
                        if (!isRunning)
                            break;

                        cntTracks++;
                        artist = mp3Info.getArtist();
                        title = mp3Info.getTitle();
                        album = mp3Info.getAlbum();

                        //  Missing cover or missing tags
                        if (!provider.isBitmapFromMediaFileExists(mp3Info.getPath()) ||
                                title.isEmpty() || title.equalsIgnoreCase("<unknown>") ||
                                artist.isEmpty() || artist.equalsIgnoreCase("<unknown>") ||
                                album.isEmpty() || album.equalsIgnoreCase("<unknown>")) {
                            filteredMp3List.add(mp3Info);
                            cntMissingTags++;
                            updateMessage(getString(R.string.search_missing_tags_found_format), mp3Info.getTitle());
                        }

                        // Progress is reported for every track, while the message above is only
                        // sent for flagged ones.
                        updateMessage(getString(R.string.search_missing_tags_format), cntTracks, tracklist.size());
                    }

                    // Flagged tracks are listed by artist, not case-sensitive.
                    filteredMp3List.sort(new Comparator<Mp3Info>() {
                        @Override
                        public int compare(final Mp3Info object1, final Mp3Info object2) {
                            return object1.getArtist().compareToIgnoreCase(object2.getArtist());
                        }
                    });
                } catch (Exception e) {
                    // On failure only the wake lock is released here; the screen flag is cleared
                    // in doUIAfter.
                    if (wakeLock.isHeld())
                        wakeLock.release();
                }
            }

            @Override
            public void doUIAfter() {
                // The lock and screen flag are released before the list is swapped, so a failure
                // while showing results cannot keep them held.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                try {
                    tracklist = filteredMp3List;
                    adapter = new ListTrackAdapter(context, filteredMp3List, 4);
                    listView.setAdapter(adapter);
                    menuAutoTagger(1);
                    messageToolsMenu = "Found tracks with missing tags";
                    Objects.requireNonNull(getSupportActionBar()).setTitle(messageToolsMenu);
                    showToolBarSubtitle(0);
                    String toast = "Found " + cntMissingTags + " tracks with missing tags";
                    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }

            @Override
            public void onCancelled() {
                isRunning = false;
            }
        };
    }

    private JobRunner.Job searchForMissingLyrics() {
        FrameLayout coverFrame = findViewById(R.id.coverFrame);

        if (coverFrame != null)
            coverFrame.setVisibility(View.GONE);

        // Same lock handling as the missing-tags search, but the mode flag is set in doUIBefore
        // rather than when the job is built.
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "SampleTagger::MyWakelockTag");

        return new JobRunner.Job() {
            boolean isRunning = false;
            int cntMissingLyrics = 0;

            @Override
            public void doUIBefore() {
                wakeLock.acquire(6000000000L);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                isSearchForMissingLyrics = true;
                tracklist = new ArrayList<>();
                filteredMp3List = new ArrayList<>();
                tracklist = MusicProvider.getInstance().queryTracksFromDB(0, sortingCriteria);
                adapter = new ListTrackAdapter(context, tracklist, 4);
                listView.setAdapter(adapter);
            }

            @Override
            public void doWork() {
                try {
                    isRunning = true;
                    int cntTracks = 0;

                    for (Mp3Info mp3Info : tracklist) {
                        if (!isRunning)
                            break;

                        cntTracks++;

                        // Reads each file's tags with TagUtil, which is slower than the database
                        // fields the tag search uses.
                        TagUtil tagUtil = new TagUtil(context);
                        Mp3InfoAdvanced mp3InfoAdvanced = tagUtil.getTagInfo(mp3Info, false);

                        // check for lyrics
                        if (mp3InfoAdvanced.getLyrics().isEmpty() || mp3InfoAdvanced.getSyncedLyrics().isEmpty()) {
                            filteredMp3List.add(mp3Info);
                            cntMissingLyrics++;
                            updateMessage(getString(R.string.search_missing_tags_found_format), mp3Info.getTitle());
                        }

                        updateMessage(getString(R.string.search_missing_lyrics_format), cntTracks, tracklist.size());
                    }

                    filteredMp3List.sort(new Comparator<Mp3Info>() {
                        @Override
                        public int compare(final Mp3Info object1, final Mp3Info object2) {
                            return object1.getArtist().compareToIgnoreCase(object2.getArtist());
                        }
                    });
                } catch (Exception e) {
                    if (wakeLock.isHeld())
                        wakeLock.release();
                }
            }

            @Override
            public void doUIAfter() {
                try {
                    // Here the release sits inside the try, so the catch below only runs the
                    // release again if the lock is still held.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    tracklist = filteredMp3List;
                    adapter = new ListTrackAdapter(context, filteredMp3List, 4);
                    listView.setAdapter(adapter);
                    menuAutoTagger(1);
                    messageToolsMenu = "Found tracks with missing lyrics";
                    Objects.requireNonNull(getSupportActionBar()).setTitle(messageToolsMenu);
                    showToolBarSubtitle(0);
                    // The toast count is every track the work step flagged before it finished or
                    // was cancelled.
                    String toast = "Found " + cntMissingLyrics + " tracks with missing lyrics";
                    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }

            @Override
            public void onCancelled() {
                isRunning = false;
            }
        };
    }


}
