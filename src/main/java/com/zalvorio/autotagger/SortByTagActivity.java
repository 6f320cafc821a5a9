/*
 * Shows the loaded tracks grouped into cards by artist, by album (keyed on album plus artist) or
 * by parent folder, with a song count for each group and, for folders, their total file size.
 * onCreate takes tracks from the MusicProvider. When a save or list change is pending it
 * re-queries the database; otherwise it uses the provider's current tracks. It then runs the
 * builder for the current layout type, which fills the static tagList of Mp3TagInfo entries, sorts
 * it and sets the toolbar subtitle, and only then hands tagList to SortByTagListAdapter.
 * Action-bar search writes filterSong and passes it to the adapter, and onResume restarts the
 * activity while the shared save or change flags are set.
 */
package com.zalvorio.autotagger;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.model.MusicProvider;
import com.zalvorio.autotagger.player.LyricsActivity;
import com.zalvorio.autotagger.util.UtilBasic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import timber.log.Timber;

/**
 * Uses fields and helpers not declared here, such as sortByTagLayoutType, mediaService,
 * mSharedPreferences and the isTrackSaved and isListTrackChanged flags, which it reads and clears.
 */
public class SortByTagActivity extends BaseActivity {

    /**
     * Intent extra key whose value is the layout type as a decimal string: onResume writes it with
     * String.valueOf and onCreate reads it back with Integer.parseInt.
     */
    public static final String LAYOUT = "LAYOUT";
    public static final String TAGTYPE = "TAGTYPE";
    List<Mp3Info> mp3List;
    RecyclerView rvSortByTagActivity;
    Context context;
    SortByTagListAdapter adapter;
    String filterSong = "";
    static SortByTagActivity instance;
    MusicProvider provider;
    RecyclerView.LayoutManager mGridLayoutManager;
    /**
     * Static, so it outlives a single instance. onCreate sets a fresh list, the album and folder
     * builders replace it again, and the adapter receives whichever list exists after the builder
     * has run.
     */
    static ArrayList<Mp3TagInfo> tagList;
    /**
     * Time in milliseconds of the last back press. It starts at 0, so the first press can never
     * count as the second of a pair.
     */
    long mBackPressed = 0;
    LinearLayout layoutButtons;
    DrawerLayout drawer;
    /**
     * Parallel lists filled by getFolderList: volumePath holds each storage volume's root, and
     * volumeCustomName holds the short name that replaces it in displayed folder paths at the same
     * index.
     */
    static List<String> volumePath = new ArrayList<>();
    static List<String> volumeCustomName = new ArrayList<>();


    public static SortByTagActivity getInstance() {
        return instance;
    }


    @Override
    protected  void onMediaServiceConnected() {
        Timber.d("ztagger0: SortByTagActivity: onMediaServiceConnected callback received.");
    }

    @Override
    protected void onMediaServiceDisconnected() {
        Timber.w( "ztagger0: SortByTagActivity: onMediaServiceDisconnected callback received.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_sortbytag_list);
        toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        provider = MusicProvider.getInstance();

        drawer =  findViewById(R.id.drawer_layout_sort_by_tag_activity);
        navigationView =  findViewById(R.id.nav_view_sort_by_tag);
        setSupportActionBar(toolbar);
        String[] navMenuTitles = getResources().getStringArray(R.array.nav_item_activity_titles);
        // Index 1 of the title array is the artist title; the layout switch below overwrites it
        // with index 2 for albums or 3 for folders.
        Objects.requireNonNull(getSupportActionBar()).setTitle(navMenuTitles[1]);
        context = getApplicationContext();
        rvSortByTagActivity =  findViewById(R.id.sortList);
        layoutButtons =  findViewById(R.id.layoutButtons);
        invalidateOptionsMenu();

        // With store values above 1 the rate item is hidden; otherwise the license item is hidden.
        if(ANDROID_STORE > 1) {
            hideDrawerItemRate(true);
        } else  {
            hideDrawerItemLicense(true);
        }

        mp3List = new ArrayList<>();
        tagList = new ArrayList<>();

        // Without the extra, the layout type keeps the value it already had, so the previously
        // shown grouping is reused.
        if(getIntent().hasExtra(LAYOUT)) {
            sortByTagLayoutType = Integer.parseInt((Objects.requireNonNull(getIntent().getStringExtra(LAYOUT))));
        }

        try {
            // With a pending save or list change, the list is read again from the database with
            // sortingCriteria and both flags are cleared. Otherwise the provider's current tracks
            // pass through deleteTracksWithCaption.
            if(isTrackSaved || isListTrackChanged) {
                if(provider != null)
                    mp3List = provider.queryTracksFromDB(0, sortingCriteria);
                Timber.d("ztagger10: adapter queryTracksFromDB");
                isTrackSaved = false;
                isListTrackChanged = false;
            } else {
                Timber.d("ztagger10: adapter deleteTracksWithCaption");
                if(provider != null)
                    mp3List = provider.deleteTracksWithCaption((provider.getTracks()));
                // A null list is reported only by this toast.
                if(mp3List == null)
                    Toast.makeText(context, "Something went wrong. Please try to refresh list.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Clearing the flags here keeps onResume from restarting the activity after a failed
            // load.
            isTrackSaved = false;
            isListTrackChanged = false;
        }

        // A layout type outside these three values builds nothing, leaving the empty tagList and
        // the artist title.
        if (sortByTagLayoutType == LAYOUT_ARTIST) {
            getSupportActionBar().setTitle(navMenuTitles[1]);
            getArtistList();
        } else if (sortByTagLayoutType == LAYOUT_ALBUM) {
            getSupportActionBar().setTitle(navMenuTitles[2]);
            getAlbumList();
        } else if (sortByTagLayoutType == LAYOUT_FOLDER) {
            getSupportActionBar().setTitle(navMenuTitles[3]);
            getFolderList();
        }

        // Artist and album cards use a two-column grid. Folders use a vertical LinearLayoutManager
        // created with reverseLayout true and with stackFromEnd set.
        if(sortByTagLayoutType != LAYOUT_FOLDER) {
            mGridLayoutManager = new GridLayoutManager(this, 2);
            rvSortByTagActivity.setLayoutManager(mGridLayoutManager);
        } else {
            LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, true);
            manager.setStackFromEnd(true);
            rvSortByTagActivity.setLayoutManager(manager);
        }
        // This must follow the builder call, because getAlbumList and getFolderList assign a new
        // tagList and the adapter keeps the reference it is given here.
        adapter = new SortByTagListAdapter(this, tagList, sortByTagLayoutType, isPlayerIconActive);
        rvSortByTagActivity.setAdapter(adapter);
        setUpNavigationView(navigationView);
        // The trial message appears on the first pass and then on every fifth: counter 0 shows it,
        // 1 to 4 do not, and 5 shows it again.
        if (isTrialExpired() && !isRegistered()) {
            logEvent("TRIAL_EXPIRED");
            if (trialExpiredCounter % 5 == 0 || trialExpiredCounter == 0) {
                isShowTrialMessage(getString(R.string.batch_limit_title));
            }
            ++trialExpiredCounter;
        }
    }



    /**
     * Registers drawer item handling and the toolbar drawer toggle. Every branch closes the drawer
     * first and then refreshes the song list or opens another screen.
     */
    public void setUpNavigationView(NavigationView navigationView) {
        navigationView.bringToFront();
        drawer.closeDrawers();
        navigationView.setNavigationItemSelectedListener(
                item -> {
                    switch (item.getItemId()) {
                        case R.id.nav_songs:
                            logEvent("NavMenuSongsRefreshAll");
                            drawer.closeDrawers();
                            refreshMp3ListAdapter();
                            break;
                        case R.id.nav_artists:
                            logEvent("NavMenuArtist");
                            drawer.closeDrawers();
                            startSortByTagActivityArtist();
                            break;
                        case R.id.nav_albums:
                            logEvent("NavMenuAlbum");
                            drawer.closeDrawers();
                            startSortByTagActivityAlbum();
                            break;
                        case R.id.nav_folder:
                            logEvent("NavMenuFolder");
                            drawer.closeDrawers();
                            startSortByTagActivityFolder();
                            break;
                        case R.id.nav_preference:
                            logEvent("NavMenuPrefrerence");
                            drawer.closeDrawers();
                            startPreferenceActivity();
                            break;
                        case R.id.nav_purchase:
                            logEvent("NavMenuPURCHASE");
                            drawer.closeDrawers();
                            startPurchaseActivity();
                            break;
                        case R.id.nav_about_us:
                            logEvent("NavMenuAboutUs");
                            drawer.closeDrawers();
                            // About-us is delegated to MainActivity's instance, so that activity
                            // must exist when this item is chosen.
                            MainActivity.getInstance().aboutUs();
                            break;
                        case R.id.nav_rate_us:
                            logEvent("NavMenuRateUs");
                            drawer.closeDrawers();
                            launchGooglePlay();
                            break;
                    }
                    // Flips the chosen item's checked state and returns true to mark the selection
                    // handled.
                    item.setChecked(!item.isChecked());
                    return true;
                });

        // The toggle ties the drawer to the toolbar's navigation icon, and syncState sets that
        // icon to match the drawer's current open or closed state.
        ActionBarDrawerToggle actBarDrawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawer.setDrawerListener(actBarDrawerToggle);
        actBarDrawerToggle.syncState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Back exits only on a second press within TIME_BACK_PRESSED_INTERVAL milliseconds of the
        // previous one; a first press only shows the hint toast.
        if (mBackPressed + TIME_BACK_PRESSED_INTERVAL > System.currentTimeMillis()) {

            super.onBackPressed();

            // Before leaving, the playlist is cleared, progress updates and playback are stopped,
            // and isPlayerRunning is reset.
            if (mediaService != null) {
                mediaService.setPlaylist(null);
                mediaService.stopProgressUpdater();
                mediaService.stopPlayback();
                isPlayerRunning = false;
            }
            // finishAffinity finishes this activity and the activities below it in the task that
            // share its affinity.
            finishAffinity();

        } else
            Toast.makeText(getApplicationContext(), R.string.main_menu_back_button, Toast.LENGTH_SHORT).show();
        // Recorded on every press, so a press after the interval has passed becomes the new first
        // press.
        mBackPressed = System.currentTimeMillis();

    }

    /**
     * Static, so it can be read without an instance. It holds the last value set by the intent or
     * by getFolder, which forces LAYOUT_FOLDER.
     */
    public static int getLayoutType() {
        return sortByTagLayoutType;
    }


    /**
     * Groups tracks by artist name compared in lower case. For artists "Alpha", "alpha" and "Beta"
     * the keys are "alpha" and "beta", with counts 2 and 1, texts "2 songs" and "1 song", and
     * titles "ALPHA" and "BETA".
     */
    private void getArtistList()
    {
        try {

            filterSong = "";
            isListTrackActivity = true;
            List<String> uniqueArtists = new ArrayList<>();
            List<String> allArtists = new ArrayList<>();

            for (Mp3Info f : mp3List) {
                uniqueArtists.add(f.getArtist().toLowerCase(Locale.ROOT));
                allArtists.add(f.getArtist().toLowerCase(Locale.ROOT));
            }

            // LinkedHashSet drops duplicates and keeps the original order.
            Set<String> artistSet = new LinkedHashSet<>();
            artistSet.addAll(uniqueArtists);

            uniqueArtists.clear();
            // Copy the unique names back into the list.
            uniqueArtists.addAll(artistSet);

            for (int i = 0; i < uniqueArtists.size(); i++) {
                String artistName = "";
                String albumName = "";
                String songId = "";
                String albumId = "";
                String path = "";
                // Counts the key in allArtists, which keeps one entry per track. Every group has
                // at least one track, so the singular label appears only when the count is exactly
                // one.
                int trackCount = Collections.frequency(allArtists, uniqueArtists.get(i));
                String listContent = String.valueOf(trackCount).concat(" " + ((trackCount > 1) ? getString(R.string.songs) : getString(R.string.song)));

                for (Mp3Info f : mp3List) {
                    // The first track whose artist matches ignoring case supplies the song id,
                    // album id, path and original-case artist name for the card.
                    if (f.getArtist().equalsIgnoreCase(uniqueArtists.get(i))) {
                        songId = f.getSongId();
                        albumName = f.getAlbum();
                        artistName = f.getArtist();
                        path = f.getPath();
                        albumId = f.getAlbumdId();
                        break;
                    }
                }
                // The card title is the lower-case group key turned to upper case, not the
                // artist's original spelling.
                tagList.add(new Mp3TagInfo(uniqueArtists.get(i).toUpperCase(Locale.ROOT), artistName, songId, albumId, listContent, path));
            }

            // The subtitle shows the number of entries, here distinct artists, not the number of
            // tracks.
            int cntSongs = tagList.size();
            Objects.requireNonNull(getSupportActionBar()).setSubtitle(getString(R.string.count_song) + " " + String.valueOf(cntSongs));
            // Sorted case-insensitively by each entry's getArtist value.
            Collections.sort(tagList, new Comparator<Mp3TagInfo>() {
                @Override
                public int compare(Mp3TagInfo lhs, Mp3TagInfo rhs) {
                    return lhs.getArtist().compareToIgnoreCase(rhs.getArtist());
                }

            });
            logEvent("SortActivityGetArtist");
        } catch (Exception ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        cntAlbumActivity = 0;
        cntArtistActivity = 0;
        // Skipped while a filter is active, so onCreateOptionsMenu does not inflate a fresh search
        // view over the typed query.
        if(!isSearchMode()) invalidateOptionsMenu();

        // These calls run only once onCreate has created the adapter.
        if (adapter != null) {
            setPlayerButtonVisibility();
            menuButtons(1);
            showBannerAd();
        }
        Timber.d("ztagger5: showBannerAd");

        // A pending save or list change starts a fresh instance with the same layout type, so the
        // lists are rebuilt, and this one finishes. FLAG_ACTIVITY_NEW_TASK is required because
        // context is the application context, not an Activity.
        if(isTrackSaved || isListTrackChanged) {
            Intent refresh = new Intent(context, SortByTagActivity.class);
            refresh.putExtra(LAYOUT, String.valueOf(sortByTagLayoutType));
            refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(refresh);
            finish();
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }


    /**
     * Opens LyricsActivity only when the media service is bound and has a current song. In every
     * other case the tap still returns true and does nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_lyrics:
                if (mediaService != null) {
                    logEvent("LyricsActivity");
                    if (mediaService.getCurrentSong() != null) {
                        Intent playerIntent = new Intent(context, LyricsActivity.class);
                        playerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(playerIntent);
                        logEvent("LyricsActivityStarted");
                    }
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Search mode means a non-empty filter. The builders and each getFolder call reset filterSong
     * to empty.
     */
    public boolean isSearchMode() {
        return !(filterSong.isEmpty());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_sortbytag, menu);
        MenuItem item_lyrics = menu.findItem(R.id.main_lyrics);
        final MenuItem item_search = menu.findItem(R.id.list_search_sortbytag);
        item_search.setVisible(true);
        // Lyrics is offered only while the player is running; search is always visible.
        if (isPlayerRunning())
            item_lyrics.setVisible(true);
        else
            item_lyrics.setVisible(false);

        final SearchView searchview = (SearchView) item_search.getActionView();
        // The close button clears the query without submitting it. The empty text reaches
        // onQueryTextChange, which resets the filter and hides the keyboard.
        ImageView closeButton = searchview.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchview.setQuery("", false);
                searchview.clearFocus();
            }
        });
        // When the search view is added to or removed from the window, the filter is cleared so
        // the full list shows. Lyrics is hidden while searching and restored to match the player
        // state afterwards.
        searchview.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            public void onViewDetachedFromWindow(View v) {
                filterSong = "";
                item_lyrics.setVisible(isPlayerRunning());
                adapter.filterResult(filterSong);
                logEvent("SortSearchIconCanceled");
            }

            public void onViewAttachedToWindow(View v) {
                filterSong = "";
                item_lyrics.setVisible(false);
                adapter.filterResult(filterSong);
                logEvent("SortSearchIconPressed");
            }
        });

        searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // On submit the filter is applied and the keyboard is hidden; the null check guards
            // the window token lookup.
            @Override
            public boolean onQueryTextSubmit(String query) {
                logEvent("SortSearchIconTextSubmit");
                filterSong = query;
                adapter.filterResult(filterSong);
                if (rvSortByTagActivity != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rvSortByTagActivity.getWindowToken(), 0);
                }
                return true;
            }

            // The adapter is filtered on every keystroke and redrawn, and the keyboard is hidden
            // once the text is empty.
            @Override
            public boolean onQueryTextChange(String newText) {
                filterSong = newText;
                adapter.filterResult(filterSong);
                adapter.notifyDataSetChanged();
                if (filterSong.isEmpty()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rvSortByTagActivity.getWindowToken(), 0);
                }
                return true;
            }
        });
        return true;
    }


    /**
     * Groups tracks by album and artist in lower case, joined as "album|artist", so the same title
     * by two artists gives two cards. For ("Live","X"), ("live","X") and ("Live","Y") the keys are
     * "live|x" with 2 songs and "live|y" with 1; both show as "LIVE", with artist X or Y.
     */
    private void getAlbumList() {
        try {

            filterSong = "";
            isListTrackActivity = true;
            tagList = new ArrayList<>();
            List<String> uniqueAlbums = new ArrayList<>();
            List<String> allAlbums = new ArrayList<>();
            // One builder is reused for every key and reset with setLength(0) after each use.
            StringBuilder albumKey = new StringBuilder();

            for (Mp3Info f : mp3List) {
                albumKey.append(f.getAlbum().toLowerCase(Locale.ROOT));
                albumKey.append("|").append(f.getArtist().toLowerCase(Locale.ROOT));
                uniqueAlbums.add(String.valueOf(albumKey));
                allAlbums.add(String.valueOf(albumKey));
                albumKey.setLength(0);
            }

            // LinkedHashSet drops duplicates and keeps the original order.
            Set<String> albumSet = new LinkedHashSet<>();
            albumSet.addAll(uniqueAlbums);

            uniqueAlbums.clear();
            // Copy the unique "album|artist" keys back into the list.
            uniqueAlbums.addAll(albumSet);

            for (int i = 0; i < uniqueAlbums.size(); i++) {

                String artistName = "";
                String songId = "";
                String albumId = "";
                String path = "";
                String listContent = "";

                int trackCount = Collections.frequency(allAlbums, uniqueAlbums.get(i));
                listContent = String.valueOf(trackCount).concat(" " + ((trackCount > 1) ? getString(R.string.songs) : getString(R.string.song)));

                for (Mp3Info f : mp3List) {
                    albumKey.setLength(0);
                    // The comparison key is rebuilt in original case and matched ignoring case
                    // against the lower-case group key.
                    albumKey.append(f.getAlbum()).append("|").append(f.getArtist());
                    if (String.valueOf(albumKey).equalsIgnoreCase(uniqueAlbums.get(i))) {
                        artistName = f.getArtist();
                        songId = f.getSongId();
                        path = f.getPath();
                        albumId = f.getAlbumdId();

                        // Keep only the album part of the key.
                        uniqueAlbums.set(i, uniqueAlbums.get(i).substring(0, uniqueAlbums.get(i).indexOf("|")));
                        break;
                    }
                }

                // The title is the album part in upper case; the artist name comes from the first
                // matching track.
                tagList.add(new Mp3TagInfo(uniqueAlbums.get(i).toUpperCase(Locale.ROOT), artistName, songId, albumId, listContent, path));

            }

            int cntSongs = tagList.size();
            // The subtitle counts distinct album and artist pairs, not tracks.
            getSupportActionBar().setSubtitle(getString(R.string.count_song) + " " + String.valueOf(cntSongs));
            Collections.sort(tagList, new Comparator<Mp3TagInfo>() {
                @Override
                public int compare(Mp3TagInfo lhs, Mp3TagInfo rhs) {
                    return lhs.getAlbum().compareToIgnoreCase(rhs.getAlbum());
                }

            });
            logEvent("SortActivityGetAlbum");
        } catch (Exception ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        }
    }


    /**
     * Groups tracks by parent folder and adds each folder's total file size. In displayed folder
     * paths, the storage volume root is swapped for a short name.
     */
    private void getFolderList() {
        try {
            isListTrackActivity = true;
            tagList = new ArrayList<>();
            List<String> uniqueFolders = new ArrayList<>();
            List<String> folderPaths = new ArrayList<>();
            List<String> allFolders = new ArrayList<>();
            volumePath = new ArrayList<>();
            volumeCustomName = new ArrayList<>();
            String filePath = "";
            String realFolder;
            String path = "";

            // Returns one app-specific directory per storage volume, primary first, such as
            // /storage/emulated/0/Android/data/<package>/files.
            File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(this, null);
            // Tracks with no path are dropped from a copy, so the provider's shared list keeps them.
            mp3List = new ArrayList<>(mp3List);
            // Iterating from the end keeps the indices of tracks not yet visited valid while
            // entries are removed.
            for (int i = mp3List.size() - 1; i >= 0; i--) {
                if (mp3List.get(i).getPath().isEmpty()) mp3List.remove(i);
            }

            if (externalFilesDirs != null) {
                if (externalFilesDirs.length > 0) {
                    if ((externalFilesDirs[0] != null)) {
                        for (int i = 0; i < externalFilesDirs.length; i++) {
                            volumePath.add(String.valueOf(externalFilesDirs[i]));
                                // Cutting at "/Android" leaves the volume root:
                                // /storage/emulated/0/Android/data/.../files becomes
                                // /storage/emulated/0, named /primary, and a second volume at
                                // /storage/ABCD-1234 is named /ABCD-1234.
                                int androidIndex = volumePath.get(i).lastIndexOf("/Android");
                                if (androidIndex > 0) {
                                    volumePath.set(i, volumePath.get(i).substring(0, androidIndex));
                                    // internal storage, then each removable volume by its own name
                                    volumeCustomName.add(i, i == 0 ? "/primary" : volumePath.get(i).substring(volumePath.get(i).lastIndexOf('/')));
                                }
                        }
                    }
                }

                // Each path has its first matching volume root replaced before the parent is
                // taken, so /storage/emulated/0/Music/a.mp3 gives /primary/Music. A path on no
                // known volume keeps its real parent.
                for (Mp3Info f : mp3List) {
                        path = f.getPath();
                        for (int i = 0; i < volumePath.size(); i++) {
                            if (f.getPath().contains(volumePath.get(i))) {
                                path = f.getPath();
                                path = path.replace(volumePath.get(i), volumeCustomName.get(i));
                                break;
                            }
                        }

                        uniqueFolders.add(getFolder(path));
                        allFolders.add(getFolder(path));
                }

            }

            // When no volume name was recorded, folders are the tracks' real parent paths.
            if(volumeCustomName.isEmpty()) {
                for (Mp3Info f : mp3List) {
                    uniqueFolders.add(getFolder(f.getPath()));
                    allFolders.add(getFolder(f.getPath()));
                }
            }

            // LinkedHashSet drops duplicates and keeps the original order.
            Set<String> folderSet = new LinkedHashSet<>();
            folderSet.addAll(uniqueFolders);

            uniqueFolders.clear();
            folderPaths.clear();
            // Copy the unique folders back into both lists.
            uniqueFolders.addAll(folderSet);
            // folderPaths holds the real path at the same index as each display name, so
            // it can be matched against track paths.
            folderPaths.addAll(folderSet);

            for (int i = 0; i < uniqueFolders.size(); i++) {
                // Counts tracks per display folder from allFolders, which holds one entry per
                // track.
                int trackCount = Collections.frequency(allFolders, uniqueFolders.get(i));

                String listContent = String.valueOf(trackCount).concat(" " + ((trackCount > 1) ? getString(R.string.songs) : getString(R.string.song)));
                long folderSize = 0;

                // Map the custom volume names back to the real volume paths.
                for (int x = 0; x < uniqueFolders.size(); x++) {
                    // Display names are turned back into real folders, so /primary/Music becomes
                    // /storage/emulated/0/Music at the same index in folderPaths, ready for
                    // comparison with File.getParent of each track.
                    for (int k = 0; k < volumePath.size(); k++) {
                        if ((uniqueFolders.get(x).contains(volumeCustomName.get(k)))) {
                                realFolder = uniqueFolders.get(x)
                                        .replace(volumeCustomName.get(k), volumePath.get(k));
                                folderPaths.set(x, realFolder);
                        }
                    }
                }

                // Sizes are summed over tracks whose parent equals the real folder, skipping null
                // or empty sizes; two tracks of 3000000 and 5000000 bytes give 8000000. filePath
                // is left holding the last matching track's path.
                for (int y = 0; y < mp3List.size(); y++) {
                    Mp3Info f = mp3List.get(y);
                        if ((folderPaths.get(i).equals(new File(f.getPath()).getParent()))
                                && (f.getFileSize() != null && !(f.getFileSize().isEmpty()))) {
                            folderSize = folderSize + Long.valueOf(f.getFileSize());
                            filePath = f.getPath();
                        }
                }

                String readableFolderSize = UtilBasic.readableFileSize(folderSize);

                // Folder entries use the four-argument constructor: display folder, song count
                // text, size text and a track path.
                tagList.add(new Mp3TagInfo(uniqueFolders.get(i), listContent, readableFolderSize, filePath));

            }

            int cntSongs = tagList.size();
            getSupportActionBar().setSubtitle(getString(R.string.count_song) + " " + String.valueOf(cntSongs));
            // Sorted case-insensitively by each entry's getPath value.
            Collections.sort(tagList, new Comparator<Mp3TagInfo>() {
                @Override
                public int compare(Mp3TagInfo lhs, Mp3TagInfo rhs) {
                    return lhs.getPath().compareToIgnoreCase(rhs.getPath());
                }
            });
            logEvent("SortActivityGetFolder");
        } catch (Exception ex) {
            Timber.d("ztagger5 - EXCEPTION %s ", ex.getLocalizedMessage());
        }
    }


    /**
     * Returns the parent directory of path, or null when it has none. Each call also clears the
     * filter, sets the layout type to LAYOUT_FOLDER and stores it as pref_sortByLayout, so
     * building the folder list saves folders as the chosen layout.
     */
    private String getFolder(String path) {
        filterSong = "";
        sortByTagLayoutType = LAYOUT_FOLDER;
        mSharedPreferences.edit().putInt("pref_sortByLayout", sortByTagLayoutType).apply();
        isListTrackActivity = true;
        File file = new File(path);
        return file.getParent();
    }


    /**
     * Splits spacing across columns so they keep equal widths. With includeEdge, spanCount 2 and
     * spacing 16, column 0 gets left 16 and right 8 and column 1 gets left 8 and right 16, so the
     * middle gap matches the outer edges at 16. Without edges, column 0 gets 0 and 8 and column 1
     * gets 8 and 0.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // With edges, only the first row gets top spacing and every item gets bottom
                // spacing. Without edges, only rows after the first get top spacing, so nothing is
                // added above the first row or below the last.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }


    /**
     * Converts density-independent pixels using the display metrics and rounds, so 8 dp at density
     * 2.0 gives 16 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

}
