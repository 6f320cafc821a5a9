/*
 * Main screen that lists the music library held by MusicProvider in a ListView through
 * Mp3ListAdapter, with a navigation drawer, a toolbar search, sort and tools sheets, and a bottom
 * sheet for selected tracks. onCreate wires the views and reads intent extras (filter text, sort
 * type, replace-tag mode, purchase flag). It then calls checkPermission, which calls
 * permissionsGranted once audio read access is held, and that loads the list through refreshList.
 * Much of the state is static and shared with other screens: the instance, filterSong,
 * navItemIndex and the selected-track sheet behavior. A tap opens a track's editor and a long
 * press enters check mode; back either leaves check mode or, on a second quick press, stops
 * playback and closes the task.
 */
package com.zalvorio.autotagger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.model.Mp3InfoAdvanced;
import com.zalvorio.autotagger.model.MusicProvider;
import com.zalvorio.autotagger.model.UriInfoPermission;
import com.zalvorio.autotagger.player.LyricsActivity;
import com.zalvorio.autotagger.util.FileUtil;
import com.zalvorio.autotagger.util.JobRunner;
import com.zalvorio.autotagger.util.UtilBasic;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * Static running flag; it is set to false here on a back press and when the EXITPLAYERACTIVITY
     * extra arrives.
     */
    public static boolean isRunning;
    /**
     * Set by the search view's attach and detach callbacks; the isSearchMode() method does not
     * read it and instead tests filterSong.
     */
    Boolean isSearchMode = false;
    public ListView listView = null;
    public static final String ACTION_BAR_TITLE = "ACTION_BAR_TITLE";
    public static final String PROGRAM_PURCHASED = "PROGRAM_PURCHASED";
    public static final String REPLACE_TAG_ACTIVITY = "REPLACE_TAG_ACTIVITY";
    public static final String PLAYER_CALLED_FROM_NOTIFICATION = "PLAYER_PLAY";
    public static final String SHOW_STATUSBAR = "SHOW_STATUSBAR";
    public static final String SORT_TYPE = "SORT_TYPE";
    Mp3ListAdapter adapter;
    public static List<Mp3InfoAdvanced> autotagList = new ArrayList<>();
    public static final String EXITPLAYERACTIVITY = "EXITPLAYERACTIVITY";
    public static final String FILTER = "FILTER";
    /**
     * Current search text, static so other screens and a recreated activity see it; empty means no
     * search, and onResume, refreshList and onCreateOptionsMenu all branch on that.
     */
    public static String filterSong = "";
    private SearchView searchView;
    /**
     * Index into activityTitles used by setToolbarTitle, so it must stay within the
     * nav_item_activity_titles array.
     */
    public static int navItemIndex;
    private String[] activityTitles;
    public static List<UriInfoPermission> uriInfoPermissions = new ArrayList<>();
    /**
     * Set only by permissionsGranted; onResume refreshes the list only after it is true.
     */
    static boolean isPermissionsGranted;
    /**
     * Time in milliseconds of the last counted back press; starting at 0 means the first press
     * only shows the hint toast.
     */
    private long mBackPressed;

    /**
     * Android 13 added an exported flag to registerReceiver, and newer targets must state it for
     * receivers of non-system broadcasts; older versions keep the two-argument form.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter);
        }
    }
    /**
     * Set in onCreate and not cleared here, so getInstance returns the last created MainActivity,
     * or null before any onCreate.
     */
    private static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }
    private Context context;

    public Mp3ListAdapter getAdapter() {
        return adapter;
    }
    public String TAG = "TAG";
    public static BottomSheetBehavior mTrackSelectedSheetBehavior;
    BottomSheetBehavior mToolsSheetBehavior;
    LinearLayout bottom_tools_layout;
    LinearLayout trackSelectedLinearLayout;
    SharedPreferences mSharedPreferencesAppFirstTime;
    public DrawerLayout drawer;
    /**
     * Built with this activity at field initialisation, before onCreate runs; the adapter is given
     * this same provider.
     */
    private MusicProvider provider = new MusicProvider(this);
    View viewActivity = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(R.style.AppTheme);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        instance = this;
        activityTitles = getResources().getStringArray(R.array.nav_item_activity_titles);
        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // Root content view, passed to UtilBasic.hideKeyboard by the search callbacks.
        viewActivity = getWindow().getDecorView().findViewById((android.R.id.content));
        setSupportActionBar(toolbar);
        loadPreferences();
        isAppStarted = true;
        adapter = new Mp3ListAdapter(this, provider);
        Timber.d("ztagger8: MainAtivity onCreate()");
        listView = findViewById(R.id.listViewTracks);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // A FILTER extra seeds the search text; onCreateOptionsMenu later expands the search box
        // with it.
        if (getIntent().hasExtra(FILTER)) {
            filterSong = getIntent().getStringExtra(FILTER);
        }
        // An exit from the player with value "2" resets sorting to type 0 and clears the adapter
        // filter.
        if (getIntent().hasExtra(EXITPLAYERACTIVITY)) {
            final String exitValue = getIntent().getStringExtra(EXITPLAYERACTIVITY);
            isRunning = false;
            if (exitValue.equals("2")) {
                adapter.setSortingType(0);
                adapter.filterResult("");
            }
        }
        // When opened for a sort type the toolbar shows a back icon and the drawer listener and
        // toggle are not installed.
        if (getIntent().hasExtra(SORT_TYPE)) {
            toolbar.setNavigationIcon(R.drawable.ic_back);
        } else {
            setUpNavigationView(navigationView);
        }
        if (getIntent().hasExtra(PROGRAM_PURCHASED)) {
            logEvent("BillingProgramPurchased");
            goToGoogleStore();
        }
        loadPreferences();
        mSharedPreferencesAppFirstTime = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // A false value means the first full scan has not run yet; permissionsGranted and onResume
        // then rescan and store true.
        isAppFirstTime = mSharedPreferencesAppFirstTime.getBoolean("pref_isAppFirstTime", false);
        trackSelectedLinearLayout = findViewById(R.id.trackSelectedLinearLayout);
        bottom_tools_layout = findViewById(R.id.bottom_tools_layout);
        // Both sheets start hidden; a long press on a row expands the selected-track sheet.
        mTrackSelectedSheetBehavior = BottomSheetBehavior.from(trackSelectedLinearLayout);
        mToolsSheetBehavior = BottomSheetBehavior.from(bottom_tools_layout);
        mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mToolsSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        isAppStarted = false;
        isMp3ActivityTagsChanged = false;
        if (!getIntent().hasExtra(SHOW_STATUSBAR)) {
            setToolbarTitle();
        }
        // When access is already held, checkPermission calls permissionsGranted right away, which
        // needs mSharedPreferencesAppFirstTime set above.
        checkPermission();
        if (!getIntent().hasExtra(REPLACE_TAG_ACTIVITY)) {
            showRatingDialog(false);
        }
        if (isGiveaway()) {
            logEvent("GIVEAWAY_VERSION");
        }
        // The extra carries the mode as a numeric string; parseInt throws on other text, and a
        // number matching none of the four cases does nothing.
        if (getIntent().hasExtra(REPLACE_TAG_ACTIVITY)) {
            isReplaceActivitySearchMode = true;
            switch (Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra(REPLACE_TAG_ACTIVITY)))) {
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
            // Without a filter the list scrolls to one row above the remembered position, e.g. 5
            // selects row 4, while 0 stays at row 0; with a filter the menu is rebuilt so
            // onCreateOptionsMenu reapplies it.
            if (filterSong.isEmpty()) {
                if (listPosForReplaceTagActivity > 0)
                    listView.setSelection(listPosForReplaceTagActivity - 1);
                else
                    listView.setSelection(listPosForReplaceTagActivity);
            } else invalidateOptionsMenu();
        }
        // While the trial has expired and the app is unregistered, the message shows when the
        // counter is 0, 5, 10 and so on, i.e. on the 1st, 6th and 11th pass; the event is logged
        // only on the first.
        if (isTrialExpired() && !isRegistered()) {
            if (trialExpiredCounter == 0) {
                logEvent("TRIAL_EXPIRED");
            }
            if (trialExpiredCounter % 5 == 0 || trialExpiredCounter == 0) {
                isShowTrialMessage(getString(R.string.batch_limit_title));
            }
            trialExpiredCounter++;
        }
    }

    /**
     * Acts only when listEmptyView exists in the layout; it rebinds the static sheet behavior to
     * this activity's layout before hiding it.
     */
    public void hideSheetMenu() {
        View listEmptyView = findViewById(R.id.listEmptyView);
        if (listEmptyView != null) {
            listEmptyView.setVisibility(View.GONE);
            mTrackSelectedSheetBehavior = BottomSheetBehavior.from(trackSelectedLinearLayout);
            mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            Timber.d("ztagger9 - MainActivity - hideSheetMenu()");
        }
    }

    /**
     * Search mode means a non-empty filterSong, whatever the isSearchMode field holds.
     */
    public boolean isSearchMode() {
        return !(filterSong.isEmpty());
    }

    private void menuTools() {
        ToolsSheetDialogFragment toolsSheetDialogFragment = new ToolsSheetDialogFragment();
        toolsSheetDialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Sets the bare count label as subtitle; showStatusBarTrackCount later appends the number.
     */
    private void setToolbarTitle() {
        Objects.requireNonNull(getSupportActionBar()).setTitle(activityTitles[navItemIndex]);
        Objects.requireNonNull(getSupportActionBar()).setSubtitle(getString(R.string.count_song));
    }

    /**
     * Each item closes the drawer before starting its action, and the chosen item's checked state
     * is toggled afterwards; returning true marks the selection as handled.
     */
    public void setUpNavigationView(@NonNull NavigationView navigationView) {
        navigationView.bringToFront();
        navigationView
                .setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        // check to see which item was being clicked and perform appropriate
                        // action
                        switch (menuItem.getItemId()) {
                            case R.id.nav_songs:
                                logEvent("NavMenuSongsRefreshAll");
                                drawer.closeDrawers();
                                refreshAdapterView();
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
                            case R.id.nav_about_us:
                                logEvent("NavMenuAboutUs");
                                drawer.closeDrawers();
                                aboutUs();
                                break;
                            case R.id.nav_rate_us:
                                logEvent("NavMenuRateUs");
                                drawer.closeDrawers();
                                launchGooglePlay();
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
                            case R.id.nav_license:
                                logEvent("NavMenuPURCHASE");
                                drawer.closeDrawers();
                                startLicenseActivity();
                                break;
                            default:
                                break;
                        }
                        menuItem.setChecked(!menuItem.isChecked());
                        return true;
                    }
                });
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Any track selection is cleared whenever the drawer opens.
                adapter.resetChecks();
                super.onDrawerOpened(drawerView);
            }
        };
        drawer.setDrawerListener(actionBarDrawerToggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Timber.d("ztagger8: onStop");
    }

    @Override
    protected void onPause() {
        Timber.d("ztagger8: onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The media service is shut down before the activity's own teardown.
        if (mediaService != null)
            mediaService.onDestroy();
        super.onDestroy();
    }

    /**
     * On the first run with access it stores the first-time flag and runs a full rescan, then
     * loads the list and sets up ads and the tag and button menus.
     */
    private void permissionsGranted() {
        isPermissionsGranted = true;
        if (!isAppFirstTime) {
            mSharedPreferencesAppFirstTime.edit().putBoolean("pref_isAppFirstTime", true).apply();
            isAppFirstTime = true;
            refreshAdapter(1);
            logEvent("RescanAllTracksAppFirsTime");
        }
        Timber.d("ztagger9 - onResume refreshList");
        registrationInfo();
        refreshList();
        showBannerAd();
        menuAutoTagger(0);
        menuButtons(0);
        initInterstitialAd();
    }

    /**
     * From Android 11 only read access to audio is asked for, using READ_MEDIA_AUDIO on 13 and
     * later and READ_EXTERNAL_STORAGE on 11 and 12; earlier versions ask for
     * WRITE_EXTERNAL_STORAGE. Request code 1 is matched in onRequestPermissionsResult.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // READ_MEDIA_AUDIO exists from Android 13; before it the storage permission reads audio
            String audio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
            if (ContextCompat.checkSelfPermission(this,
                    audio) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {audio}, 1);
            } else {//Access granted
                permissionsGranted();
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                permissionsGranted();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted();
                } else {
                    // 'package:' is required at the beginning
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                    permissionsGranted();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resets the sort-by-tag layout marker each time this screen returns to the front.
        sortByTagLayoutType = -1;
        // The menu is rebuilt only outside search and replace mode, so an expanded search box is
        // not collapsed.
        if (!isSearchMode() && !isReplaceActivitySearchMode)
            invalidateOptionsMenu();
        if (adapter != null) {
            adapter.resetChecks();
            adapter.notifyDataSetChanged();
            setPlayerButtonVisibility();
            Timber.d("ztagger11 - MainActivity - onResume() -  adapter.resetChecks();");
        }
        // The list is reloaded only when no filter is active and access has been granted; any
        // exception is only logged so resuming does not crash.
        if (filterSong.isEmpty()) {
            try {
                if (isPermissionsGranted) {
                    if (!isAppFirstTime) {
                        mSharedPreferencesAppFirstTime.edit().putBoolean("pref_isAppFirstTime", true).apply();
                        isAppFirstTime = true;
                        refreshAdapter(1);
                        logEvent("RescanAllTracksAppFirsTime");
                    }
                    Timber.d("ztagger9 - onResume refreshList");
                    setPlayerButtonVisibility();
                    registrationInfo();
                    refreshList();
                    showBannerAd();
                }
            } catch (Exception e) {
                Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Order matters: the drawer closes first, check mode is left without touching mBackPressed,
     * and only two presses within TIME_BACK_PRESSED_INTERVAL exit, e.g. with a 2000 ms interval,
     * presses at t and t+1500 exit.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        isRunning = false;
        if (drawer.isDrawerOpen(navigationView)) {
            drawer.closeDrawers();
        }
        if (adapter.isCheckMode()) {
            adapter.setCheckMode(false);
            adapter.resetChecks();
            hideSheetMenu();
            // Returning here skips the timestamp update, so leaving check mode does not count as
            // the first of the two exit presses.
            return;
        } else if (mBackPressed + TIME_BACK_PRESSED_INTERVAL > System.currentTimeMillis()) {
            super.onBackPressed();

            // Playback and the progress updater are stopped before finishAffinity closes every
            // activity in the task.
            if (mediaService != null) {
                mediaService.setPlaylist(null);
                mediaService.stopProgressUpdater();
                mediaService.stopPlayback();
                isPlayerRunning = false;
            }
            finishAffinity();
        } else {
            Toast.makeText(getApplicationContext(), R.string.main_menu_back_button, Toast.LENGTH_SHORT).show();
        }
        mBackPressed = System.currentTimeMillis();
    }

    /**
     * Drawer items depend on the store: with ANDROID_STORE above 1 the rate item is hidden,
     * otherwise the license item is.
     */
    private void registrationInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean isRegistered = prefs.getBoolean("pref_Registered", false);
        if (isGiveaway()) {
            setGiveaway();
        }
        if (ANDROID_STORE > 1) {
            hideDrawerItemRate(true);
        } else
            hideDrawerItemLicense(true);
        // A stored non-empty device id sets IS_DEVICE_ID, marks the app registered and hides the
        // license and purchase items.
        if (!prefs.getString("pref_device_id", "").isEmpty()) {
            IS_DEVICE_ID = true;
            hideDrawerItemLicense(true);
            hideDrawerItem(true);
            setAppRegistered(true);
            hideDrawerItem(true);
        } else {
            IS_DEVICE_ID = false;
        }
        // The stored pref_Registered flag or isRegistered() marks the app registered and hides the
        // purchase item; if neither holds, the purchase item is shown.
        if (isRegistered) {
            setAppRegistered(true);
            hideDrawerItem(true);
        } else if (isRegistered()) {
            setAppRegistered(true);
            hideDrawerItem(true);
        } else {
            setAppRegistered(false);
            hideDrawerItem(false);
        }
    }

    /**
     * true hides the purchase item and false shows it.
     */
    private void hideDrawerItem(boolean result) {
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.nav_purchase).setVisible(!result);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_sort:
                adapter.resetChecks();
                SortingSheetDialogFragment sortingSheet = new SortingSheetDialogFragment();
                sortingSheet.show(getSupportFragmentManager(), "BS_DIALOG");
                return true;
            case R.id.main_tools:
                adapter.resetChecks();
                menuTools();
                return true;
            // The lyrics screen opens only when the media service exists and has a current song;
            // the item still reports handled either way.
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
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint({"WrongConstant", "NewApi"})
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        final MenuItem sortSearchIcon = menu.findItem(R.id.main_search);
        final MenuItem main_sort = menu.findItem(R.id.main_sort);
        final MenuItem main_tools = menu.findItem(R.id.main_tools);
        final MenuItem main_lyrics = menu.findItem(R.id.main_lyrics);
        // Lyrics are offered only while the player runs.
        if (isPlayerRunning())
            main_lyrics.setVisible(true);
        else main_lyrics.setVisible(false);
        searchView = (SearchView) sortSearchIcon.getActionView();
        // With a filter carried in, the other actions are hidden and the search box opens with the
        // text; the query listener is registered further down, so the filter is applied directly
        // on the next lines.
        if (!filterSong.isEmpty()) {
            main_sort.setVisible(false);
            main_tools.setVisible(false);
            main_lyrics.setVisible(false);
            sortSearchIcon.expandActionView();
            searchView.setQuery(filterSong, true);
            adapter.filterResult(filterSong);
            isReplaceActivitySearchMode = false;
            listView.requestFocus();
        }
        sortSearchIcon.setVisible(true);

        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Opening search remembers the first selected track's id as the scroll position to
                // restore later, then clears selection and the filter so the full list shows.
                paths = adapter.getSelectedPaths();
                listPosForReplaceTagActivity = 0;
                if (!paths.isEmpty()) {
                    listPosForReplaceTagActivity = paths.get(0).getId();
                }
                UtilBasic.hideKeyboard(context, viewActivity);
                isKeyboardVisible = false;
                adapter.resetChecks();
                main_sort.setVisible(false);
                main_tools.setVisible(false);
                main_lyrics.setVisible(false);
                isSearchMode = true;
                filterSong = "";
                adapter.filterResult(filterSong);
                logEvent("MA_SortSearchIconPressed");
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                adapter.resetChecks();
                isKeyboardVisible = false;
                main_sort.setVisible(true);
                main_tools.setVisible(true);
                main_lyrics.setVisible(true);
                isSearchMode = false;
                filterSong = "";
                UtilBasic.hideKeyboard(context, viewActivity);
                fullMainAdapterReload(1);
                // Same rule as in onCreate: a positive position p selects row p - 1, zero selects
                // row 0.
                if (listPosForReplaceTagActivity > 0)
                    listView.setSelection(listPosForReplaceTagActivity - 1);
                else
                    listView.setSelection(listPosForReplaceTagActivity);
                logEvent("MA_SortSearchIconCanceled");
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                UtilBasic.hideKeyboard(context, viewActivity);
                logEvent("LA_SortSearchIconTextSubmit");
                isKeyboardVisible = false;
                filterSong = query;
                adapter.resetChecks();
                adapter.filterResult(filterSong);
                adapter.notifyDataSetChanged();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                isKeyboardVisible = true;
                filterSong = newText;
                adapter.filterResult(filterSong);
                adapter.notifyDataSetChanged();
                adapter.resetChecks();
                return true;
            }
        });
        // Replacing the close button's click handler keeps the search box open; setQuery with
        // empty text fires onQueryTextChange, which reapplies the empty filter.
        ImageView closeButtonImage = searchView.findViewById(R.id.search_close_btn);
        closeButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isKeyboardVisible = false;
                filterSong = "";
                searchView.setQuery("", false);
                adapter.resetChecks();
            }
        });

        return true;
    }

    /**
     * Closing a panel leaves check mode when nothing is selected.
     */
    @Override
    public void onPanelClosed(int featureId, @NonNull Menu menu) {
        super.onPanelClosed(featureId, menu);
        if (getAdapter().getSelectedPaths().isEmpty()) {
            adapter.setCheckMode(false);
        }
    }

    /**
     * Shown count excludes rows counted by countCaptions, e.g. 120 entries with 8 such rows shows
     * 112.
     */
    public void showStatusBarTrackCount() {
        invalidateOptionsMenu();
        int trackSize = provider.getTracks().size() - adapter.countCaptions();
        Objects.requireNonNull(getSupportActionBar()).setSubtitle(getString(R.string.count_song) + " " + trackSize);
    }

    /**
     * Mode 1 outside search subtracts the rows counted by countCaptions from the checked count;
     * every other case shows the raw checked size.
     */
    public void showTextCounter(int mode) {
        TextView selectedText = findViewById(R.id.sheet_count_selected);
        if (mode == 1 && !isSearchMode()) {
            int count = adapter.checked.size() - adapter.countCaptions();
            selectedText.setText(String.valueOf(count));
        } else
            selectedText.setText(String.valueOf(adapter.checked.size()));
    }

    /**
     * Both modes empty the provider, so refreshList's empty-list branch queries the database
     * again; mode 0 also scrolls back to the top.
     */
    public void fullMainAdapterReload(int mode) {
        if (mode == 0) {
            provider.deleteAllTracks();
            refreshList();
            listView.invalidate();
            listView.setSelection(0);
        } else {
            provider.deleteAllTracks();
            refreshList();
        }
    }

    /**
     * doWork is empty, so all work runs in doUIAfter on the UI thread.
     */
    public void refreshList() {
        execute(new JobRunner.Job() {
            @Override
            public void doWork() {
            }

            @SuppressLint({"WrongConstant", "NewApi"})
            @Override
            public void doUIAfter() {
                Timber.d("ztagger9: refreshList() REFRESHING ADAPTER");
                try {
                    // An empty list triggers a full database query with the current sorting
                    // criteria; otherwise the held tracks are reused and only the filter or full
                    // list is reapplied.
                    if (MusicProvider.getInstance().getTracks().isEmpty()) {
                        provider.queryTracksFromDB(0, sortingCriteria);
                        addTracksBySortingCriteria(true);
                        adapter.setFilteredSongs(provider.getTracks());
                        adapter.notifyDataSetChanged();
                        Timber.d("ztagger9: queryTracksFromDB - GET ALL TRACKS FROM MediaStore DB. and sort them");
                    } else {
                        if (!filterSong.isEmpty()) {
                            adapter.filterResult(filterSong);
                            adapter.notifyDataSetChanged();
                            adapter.notifyDataSetInvalidated();
                        } else {
                            adapter.setFilteredSongs(provider.getTracks());
                            adapter.notifyDataSetChanged();
                        }
                        Timber.d("ztagger9: refreshList() REFRESHING ADAPTER - noRescan just update list");
                    }
                    // The subtitle count is refreshed on both paths; exceptions are only logged.
                    showStatusBarTrackCount();
                } catch (Exception e) {
                    Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press enters check mode with the pressed row toggled and shows the selection
        // sheet; returning true consumes the gesture so onItemClick does not also fire for it.
        adapter.setCheckMode(true);
        adapter.toggleCheck(position);
        isShowCheckboxes = true;
        isItemLongClicked = true;
        mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        showTextCounter(0);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView selectedText = findViewById(R.id.sheet_count_selected);
        try {
            // Outside long-click mode a tap opens the editor for the track; once long-click mode
            // is set, taps toggle rows and update the counter instead.
            if (!isItemLongClicked) {
                adapter.resetChecks();
                Mp3Info track = (Mp3Info) adapter.getItem(position);
                // Only rows whose getSortTitle() is empty open the editor; other rows ignore the
                // tap.
                if (track.getSortTitle().isEmpty()) {
                    Intent intent = new Intent(this, Mp3Activity.class);
                    intent.putExtra("MP3INFO", track);
                    intent.putExtra("REFRESH_ACTIVITY", "1");
                    startActivity(intent);
                    Timber.d("ztagger9: onItemClick");
                    // The interstitial ad is skipped while the autotag dialog is shown.
                    if (!isShowAutotagDialog)
                        showInterstitialAd(0);
                }
            } else {
                adapter.toggleCheck(position);
                selectedText.setText(String.valueOf(adapter.checked.size()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Timber.d("ztagger9: EXCEPTION onItemClick %s", e.getLocalizedMessage());
        }
    }

    public void aboutUs() {
        startAboutUsActivity();
    }

    /**
     * Points the adapter at the provider's current list without rescanning or re-sorting.
     */
    public void refreshAdapterView() {
        MusicProvider musicProvider = MusicProvider.getInstance();
        getAdapter().setFilteredSongs(musicProvider.getTracks());
        getAdapter().notifyDataSetInvalidated();
    }

    public void addTracksBySortingCriteria(boolean updateData) {
        MusicProvider musicProvider = MusicProvider.getInstance();
        // Sorting criteria come from preferences with 1 as the default; the adapter returns the
        // ordered list, which replaces the provider's tracks.
        sortingCriteria = mSharedPreferences.getInt("prefSortingCriteria", 1);
        List<Mp3Info> tracks = musicProvider.getTracks();
        musicProvider.setTracks(adapter.setAdapterListBySortingCriteria(tracks, sortingCriteria, updateData));
        logEvent("ACTIVE_SORT_" + sortingCriteria);
    }

    /**
     * Rescan failures are logged and swallowed so callers continue.
     */
    public void refreshAdapter(int mode) {
        try {
            rescanMusic(mode);
        } catch (Exception e) {
            Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
        }
    }

    public void rescanMusic(Integer mode) {
        FileUtil fileUtil = new FileUtil(this);
        // Cached album thumbnails under the app's files folder are deleted before the tracks are
        // queried again.
        fileUtil.deleteFolderFiles(getFilesDir().getPath() + "/albumthumbs");
        refreshSongs(mode);
    }

    public void refreshSongs(final int mode) {
        // Runs the provider's full-track database query job while showing the processing message.
        executeWithMessage(R.string.main_processing_tracks, false,
                provider.executeQueryAllTracksFromDB());
    }

    /**
     * Opens the track list in missing-tags layout with an empty filter; the layout type is passed
     * as a string.
     */
    public void searchMissingTags() {
        logEvent("searchMissingTags");
        Intent intent = new Intent(this, ListTrackActivity.class);
        intent.putExtra(FILTER, "");
        intent.putExtra(ListTrackActivity.LAYOUT_TYPE, String.valueOf(SEARCH_MISSING_TAGS));
        startActivity(intent);
        logEvent("MainActivityMissingTags");
    }

    public void searchMissingLyrics() {
        logEvent("searchMissingTags");
        Intent intent = new Intent(this, ListTrackActivity.class);
        intent.putExtra(FILTER, "");
        intent.putExtra(ListTrackActivity.LAYOUT_TYPE, String.valueOf(SEARCH_MISSING_LYRICS));
        startActivity(intent);
        logEvent("MainActivityMissingLyrics");
    }

    /**
     * Shows SearchForDupsDialog; the duplicate list opens with layout type SEARCH_FOR_DUPLICATES
     * and filter "1".
     */
    public void searchForDups() {
        logEvent("searchForDups");
        SearchForDupsDialog.show(this, "How to search?", "Search for duplicate files", "Cancel", "Ok",
                new SearchForDupsDialog.Handler() {

                    @Override
                    public void onCancel() {
                        Intent intent = new Intent(context, ListTrackActivity.class);
                        intent.putExtra(FILTER, "1");
                        intent.putExtra(ListTrackActivity.LAYOUT_TYPE, String.valueOf(SEARCH_FOR_DUPLICATES));
                        startActivity(intent);
                        logEvent("MainActivityMissingTags");
                    }

                    @Override
                    public void onOK() {

                    }
                });
    }
}
