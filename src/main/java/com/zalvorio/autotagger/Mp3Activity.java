/*
 * Edits the tags of one audio track, or of each selected track in turn: onCreate takes the track
 * from the intent or from adapterSelectedTrackList at checkPos, reads its tags through TagUtil
 * into the static advanced object and snapshots them in original. The autotagger and lyrics
 * lookups run as JobRunner jobs whose doWork runs off the main thread. Saving goes through
 * onClickSaveTag, which on Android R and later may first open a MediaStore write request answered
 * in onActivityResult, then saveTag, which writes the file and updates other screens' lists.
 * Moving to the next track finishes and restarts this activity, so static state such as checkPos
 * carries across instances.
 */
package com.zalvorio.autotagger;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.model.Mp3InfoAdvanced;
import com.zalvorio.autotagger.model.MusicProvider;
import com.zalvorio.autotagger.model.TrackInfoAdvanced;
import com.zalvorio.autotagger.player.PlayerActivity;
import com.zalvorio.autotagger.player.PlayerSongInfo;
import com.zalvorio.autotagger.tagger.AudioFingerPrint;
import com.zalvorio.autotagger.tagger.Clipboard;
import com.zalvorio.autotagger.tagger.Engine;
import com.zalvorio.autotagger.tagger.TagUtil;
import com.zalvorio.autotagger.util.FileUtil;
import com.zalvorio.autotagger.util.GenericPageAdapter;
import com.zalvorio.autotagger.util.JobRunner;
import com.zalvorio.autotagger.util.PaletteUtils;
import com.zalvorio.autotagger.util.UtilBasic;

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Uses members not declared here, such as adapterSelectedTrackList, mTrackList, provider,
 * mSharedPreferences, playerTracks and logEvent, which therefore come from BaseActivity or its
 * supertypes.
 */
public class Mp3Activity extends BaseActivity {

    /**
     * Completion callback type handed to onClickSaveTag and saveTag; noOp is its empty instance,
     * and the save dialogs pass null instead.
     */
    interface OnDone {
        void onDone();
    }

    /**
     * Intent extra holding one serialized Mp3Info; onCreate checks it before MP3LIST, so an intent
     * carrying both is treated as a single track.
     */
    public static final String MP3INFO = "MP3INFO";
    /**
     * Intent extra whose presence alone selects list mode; its value is not read, and the track
     * comes from adapterSelectedTrackList at index checkPos, which must already hold the selection
     * when this activity starts.
     */
    public static final String MP3LIST = "MP3LIST";
    /**
     * Intent extra; only the string value "1" makes onCreate read the tags with the counters reset
     * and possibly start the autotagger. A missing extra takes the plain loading path instead.
     */
    public static final String REFRESH_ACTIVITY = "REFRESH_ACTIVITY";
    public static final String LIST_ADAPTER = "LIST_ADAPTER";
    /**
     * Tab positions, which must match the order of the addTab calls in onCreate (edit tags,
     * lyrics, synced lyrics, file info), because pageAdapter.getItem results are cast to fragment
     * classes by these indices and pref_mp3Tab stores them.
     */
    public static final int TAB_EDITTAGFRAGMENT = 0;
    public static final int TAB_LYRICSFRAGMENT = 1;
    public static final int TAB_SYNCEDLYRICSFRAGMENT = 2;
    public static final int TAB_TRACKINFOFRAGMENT = 3;
    /**
     * Request code for the gallery picker. It must differ from WRITE_MEDIA_AUDIO_FILE, which is
     * used for the MediaStore write request.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * Per-tab counters, cleared together by resetFragmentsCounters after a reload, a lyrics fetch,
     * saveAllFragments or loadInfoToFragments.
     */
    public static int counterFragment;
    public static int counterLyricsFragment;
    public static int counterSyncedLyricsFragment;
    public static int counterTrackInfoFragment;
    /**
     * Static so the tab fragments can be reached by index from the jobs, dialogs and other
     * classes; rebuilt by each onCreate.
     */
    public static GenericPageAdapter pageAdapter;
    /**
     * True while unsaved edits exist: set by setTagsAreChanged, changeSaveIcon(true) and
     * deleteCover, and cleared only after a successful write in saveTag or by
     * resetTextWatchersFromFragments. Back, next and save read it to decide whether anything must
     * be written; volatile because the back-press waiting thread reads it.
     */
    public static volatile boolean isFragmentChanged;
    /**
     * Working copy of the current track's tags: rebuilt in onCreate, changed by cover edits and
     * the lookups, written to the file by saveTag, and returned by getInfo.
     */
    public static Mp3InfoAdvanced advanced;
    /**
     * Snapshot of the tags as first read, replaced with the submitted values each time
     * onClickSaveTag goes ahead with changes; the lyrics job checks its lyrics to decide whether
     * to ask before replacing them.
     */
    public static Mp3InfoAdvanced original;
    /**
     * Set true by onActivityResult once the write request is answered; volatile because the thread
     * started in onBackPressed polls it once a second.
     */
    public static volatile Boolean isPermissionDialogClosed = false;
    /**
     * Checked after a granted write in onActivityResult to run onBackPressed again; onCreate
     * resets it to false.
     */
    public static Boolean isBackPressed = false;
    /**
     * When true, a granted write request in onActivityResult deletes the file instead of saving
     * tags.
     */
    public static boolean isDeleteTrack = false;
    /**
     * MediaStore uri of the current track, looked up from the song id before each write or delete
     * request.
     */
    public static Uri uriAudioFile;
    /**
     * Track being edited, as received or as picked from the selection; after a successful write
     * saveTag replaces it with values merged from advanced.
     */
    public static Mp3Info info;
    /**
     * Set by each cover change; when true at a successful save, saveTag also stores the new cover
     * as a thumbnail.
     */
    public static Boolean isCoverChanged = false;
    /**
     * Set true when a lookup job starts.
     */
    public static boolean isRunning = false;
    public static Boolean isAutoTagDialogCalled = false;
    /**
     * True from a next-button press until the save button resets it; with more than one track
     * selected, a successful save then moves on to the next track instead of staying.
     */
    public static Boolean isFabNextTrack = false;
    /**
     * Latest created instance; requestAudioWritePermissions starts the system request through it.
     */
    static Mp3Activity instance;
    Toolbar toolbar;
    TrackInfoAdvanced trackInfoAdvanced = new TrackInfoAdvanced();
    Clipboard clipboard;
    Activity activity;
    Mp3InfoAdvanced mp3InfoAdvanced;
    String orgArtist;
    String orgAlbum;
    String orgTitle;
    /**
     * Empty OnDone for saves where nothing must follow.
     */
    static OnDone noOp = () -> {
    };
    /**
     * Intent extra with the track's row in the player list; saveTag updates that row after a
     * successful write.
     */
    public static String SONG_POSITION = "SONG_POSITION";
    /**
     * Index into adapterSelectedTrackList of the track being edited, static so it survives the
     * finish-and-restart used to move on. Example: with 3 tracks selected, a save at checkPos 1
     * restarts at 2; at 2 the last-item branch clears the selection, sets 0 and leaves.
     * onBackPressed also resets it to 0.
     */
    public static int checkPos = 0;
    /**
     * Application context captured in onCreate for static helpers such as
     * requestAudioWritePermissions and for the jobs.
     */
    private static Context context;

    /**
     * Result code of the last TagUtil.saveTag call, 0 meaning the file was written; static so
     * onBackPressed and the next-track logic can read the outcome after saveTag returns.
     */
    private static int saveTagResult = 0;
    /**
     * Tab restored from the pref_mp3Tab preference in onCreate.
     */
    private static int currentFragment = 0;
    private static boolean bIsFingerprintCover;
    /**
     * Gradient built from the cover by getRadiantBitmapBackground; null when there is no cover or
     * gradient backgrounds are off.
     */
    static Bitmap backgroundDominantColorBitmap;
    /**
     * Outcome of the last write-permission check. onBackPressed reads it right after
     * onClickSaveTag: false means the system write request is open and the answer arrives later in
     * onActivityResult.
     */
    static boolean hasPermission = false;
    /**
     * Root content view, used to hide the soft keyboard.
     */
    static View viewActivity;
    /**
     * Set true while a lookup runs and false afterwards, each change followed by
     * invalidateOptionsMenu so the menu is rebuilt.
     */
    public static boolean menuProgressCircle = false;
    /**
     * Returns the instance set by the latest onCreate, or null before any onCreate.
     */
    public static Mp3Activity getInstance() {
        return instance;
    }

    /**
     * True once a lookup step produced a parsed match; each later fallback runs only while it is
     * false.
     */
    private boolean autotagged = false;
    /**
     * Only ever set false in this class; while true, doWork skips the lookups and doUIAfter skips
     * the no-results toast.
     */
    private boolean isBackFromPlayer = false;
    ViewPager pager;
    /**
     * True when the save came from a save dialog (fromDialog 2); saveTag then leaves closing a
     * single-track editor to the dialog's caller.
     */
    boolean isSavedFromDialog = false;
    /**
     * Result of the last write-permission check made for a save or delete.
     */
    Boolean isPermissionOk = false;
    /**
     * Set after a save attempt; cleared at the start of saveTag and when there was nothing to
     * save.
     */
    boolean saved;

    /**
     * Set by saveAllFragments(1), which only onBackPressed calls; the thread waiting in
     * onBackPressed finishes the activity only while it is true, and a cancelled write request
     * clears it.
     */
    static volatile boolean isCalledFromBackPressed = false;
    /**
     * Scratch values for the autotag job: the fingerprint duration as text, the last lookup
     * response and the last request url.
     */
    String sduration, xml;
    String url;
    String sfingerprint;
    /**
     * Last fingerprint computed for a track; only the autotag job's fingerprint route assigns it.
     */
    AudioFingerPrint.Fingerprint fingerprint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mp3);

        // Stored statically so requestAudioWritePermissions and the background jobs can use a
        // context without an instance.
        context = getApplicationContext();
        activity = this;
        viewActivity = getWindow().getDecorView().findViewById(android.R.id.content);
        // These static flags outlive each instance, and the next-track flow finishes this activity
        // and starts a new one with the same intent, so they are reset here before anything reads
        // them.
        isAutoTagDialogCalled = false;
        isCoverChanged = false;
        isSavedFromDialog = false;
        instance = this;
        isPermissionDialogClosed = false;
        // Starts true so that before Android R, where no write request is made, onBackPressed
        // takes its direct-exit branch after saving.
        hasPermission = true;
        isTrackSaved = false;
        isFragmentChanged = false;
        isBackPressed = false;
        isFabNextTrack = false;

        // Starts empty: the autotag job only searches while this list is empty, and doUIAfter
        // opens the results screen only when it is not.
        mTrackList = new ArrayList<>();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The next button stays hidden unless list mode has more than one selected track.
        FloatingActionButton fab = findViewById(R.id.fab_autotag);
        fab.setOnClickListener(this::fabNextTrack);
        fab.setVisibility(View.GONE);

        menuButtonsMp3Activity();

        // A single track
        if (getIntent().hasExtra(MP3INFO)) {
            // A one-element selection, so the size checks elsewhere treat this as single-track
            // mode: the next-track logic never applies and saveTag closes the editor after a
            // successful save from the save button.
            adapterSelectedTrackList = new ArrayList<>();
            info = (Mp3Info) getIntent().getSerializableExtra(MP3INFO);
            adapterSelectedTrackList.add(info);
        }
        // A list of selected tracks
        else if (getIntent().hasExtra(MP3LIST)) {
            try {
                // List mode reads the selection set up by the launching screen instead of creating
                // one.
                if (adapterSelectedTrackList.size() > 1) {
                    fab.setVisibility(View.VISIBLE);
                } else {
                    fab.setVisibility(View.GONE);
                }

                if (checkPos == 0) {
                    info = adapterSelectedTrackList.get(checkPos);
                }
                // An index past the end means the last selected track was already handled, so the
                // selection is cleared and the activity closes. Example: with 2 tracks, the next
                // button on the second raises checkPos to 2, and the restarted activity finishes
                // at once.
                if (checkPos < adapterSelectedTrackList.size()) {
                    info = adapterSelectedTrackList.get(checkPos);
                } else {
                    Timber.d("ztagger9: LAST ITEM  %d %d", checkPos, adapterSelectedTrackList.size());
                    adapterSelectedTrackList = new ArrayList<>();
                    checkPos = 0;
                    finish();
                }
            } catch (final Exception e) {
                Timber.d("ztagger9: onCreate EXCEPTION checkPos > adapterSelectedTrackList.size() %d %d %s", checkPos,
                        adapterSelectedTrackList.size(),
                        e.getMessage());
                finish();
            }
        }
        // changeTitle catches its own exceptions, so a missing track only leaves the title
        // unchanged.
        changeTitle(info);

        // A new adapter for each instance; tabs are added only when a track is known, in the order
        // the TAB_ constants assume.
        pageAdapter = new GenericPageAdapter(getSupportFragmentManager(), this);
        if (info != null) {
            addTab(R.string.edit_tags, new EditTagFragment());
            addTab(R.string.tracks_lyrics, new LyricsFragment());
            addTab(R.string.tracks_synced_lyrics, new SyncedLyricsFragment());
            addTab(R.string.filo_info, new TrackInfoFragment());

            TabLayout tabLayout = findViewById(R.id.tabs);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // Reopens on the tab last stored by saveTabPos.
            currentFragment = sharedPrefs.getInt("pref_mp3Tab", 0);
            pager = findViewById(R.id.pager);
            pager.setAdapter(pageAdapter);
            tabLayout.setupWithViewPager(pager);
            pager.setCurrentItem(currentFragment);
            // The keyboard is hidden on every tab event so an edit field's keyboard from one tab
            // does not stay over another.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(final TabLayout.Tab tab) {
                    Timber.d("ztagger6: onTabSelected");
                    UtilBasic.hideKeyboard(context, viewActivity);
                }

                @Override
                public void onTabUnselected(final TabLayout.Tab tab) {
                    Timber.d("ztagger6: onTabUnselected");
                    UtilBasic.hideKeyboard(context, viewActivity);
                }

                @Override
                public void onTabReselected(final TabLayout.Tab tab) {
                    Timber.d("ztagger6: onTabReselected");
                    UtilBasic.hideKeyboard(context, viewActivity);
                }
            });
        }

        if (getIntent().hasExtra(REFRESH_ACTIVITY)) {

            if (getIntent().getStringExtra(REFRESH_ACTIVITY).equals("1")) {
                // A fresh advanced replaces the previous track's copy before TagUtil reads the
                // tags; song id, album id, duration and size are then copied from info.
                setEmptyAdvancedMp3Info();
                resetFragmentsCounters();

                advanced = new TagUtil(context).getTagInfo(info, true);
                advanced.setSongId(info.getSongId());
                advanced.setAlbumId(info.getAlbumdId());
                advanced.setDuration(info.getDuration());
                advanced.setFileSize(info.getFileSize());

                // original takes artist, title, album and year from info and every other field
                // from the tags just read.
                original = new Mp3InfoAdvanced(info.getId(),
                        info.getPath(),
                        info.getArtist(),
                        info.getTitle(),
                        info.getAlbum(),
                        advanced.getGenre(),
                        info.getYear(),
                        advanced.getTrack(),
                        advanced.getComment(),
                        advanced.getAlbumArtist(),
                        advanced.getComposer(),
                        advanced.getDiscnumber(),
                        advanced.getLyrics(),
                        advanced.getSyncedLyrics(),
                        advanced.getCoverURL(),
                        advanced.getFileSize(),
                        advanced.getDuration(),
                        advanced.getSongId(),
                        advanced.getAlbumdId(),
                        advanced.getCover());
                changeTitle(info);
                backgroundDominantColorBitmap = getRadiantBitmapBackground(advanced.getCover());
                // With the autotag dialog preference on and a track selected, the autotagger
                // starts by itself in automatic mode.
                if (isShowAutotagDialog && !adapterSelectedTrackList.isEmpty()) {
                    autoTagAsync(0);
                    logEvent("Mp3ActivityAutotagShowDialog");
                }
            }
        } else {
            // Plain opening: the same loading as the refresh path, without the counter reset or
            // the automatic autotag.
            setEmptyAdvancedMp3Info();
            advanced = new TagUtil(context).getTagInfo(info, true);
            advanced.setSongId(info.getSongId());
            advanced.setAlbumId(info.getAlbumdId());
            advanced.setDuration(info.getDuration());
            advanced.setFileSize(info.getFileSize());
            // Update radiant background for every track
            backgroundDominantColorBitmap = getRadiantBitmapBackground(advanced.getCover());
            original = new Mp3InfoAdvanced(info.getId(),
                    info.getPath(),
                    info.getArtist(),
                    info.getTitle(),
                    info.getAlbum(),
                    advanced.getGenre(),
                    info.getYear(),
                    advanced.getTrack(),
                    advanced.getComment(),
                    advanced.getAlbumArtist(),
                    advanced.getComposer(),
                    advanced.getDiscnumber(),
                    advanced.getLyrics(),
                    advanced.getSyncedLyrics(),
                    advanced.getCoverURL(),
                    advanced.getFileSize(),
                    advanced.getDuration(),
                    advanced.getSongId(),
                    advanced.getAlbumdId(),
                    advanced.getCover());
        }
        showBannerAd();

    }

    /**
     * Returns the gradient made from the current cover, or null when none was made.
     */
    public Bitmap getBackgroundBitmap() {
        return backgroundDominantColorBitmap;
    }

    /**
     * Builds a gradient bitmap at the cover's own width and height when gradient backgrounds are
     * on; otherwise, and for a null cover, the result is null. It also writes the static field, so
     * callers that assign the return value store it twice.
     */
    private Bitmap getRadiantBitmapBackground(final Bitmap bitmap) {
        backgroundDominantColorBitmap = null;
        if (null != bitmap) {
            if (isShowGradientBackground) {
                Timber.d("ztagger6: Bitmap: width: %d, height: %d", bitmap.getWidth(), bitmap.getHeight());
                backgroundDominantColorBitmap = PaletteUtils.getGradientBitmap(bitmap, bitmap.getWidth(),
                        bitmap.getHeight());
            }
        }
        return backgroundDominantColorBitmap;
    }

    public static Mp3InfoAdvanced getInfo() {
        return advanced;
    }

    /**
     * URL-encodes one query value as UTF-8; String.valueOf turns a null tag into the text null
     * rather than throwing.
     */
    private static String urlParam(final String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Opens a chooser for any image; the picked image arrives in onActivityResult under
     * PICK_IMAGE.
     */
    public void selectCoverFromGallery() {
        final Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.item_cover_select_from_storage)),
                PICK_IMAGE);
    }

    /**
     * Opens a browser image search built from the track's title and artist, encoded as UTF-8 into
     * the query.
     */
    public void searchWebForCover() throws UnsupportedEncodingException {
        final String query = URLEncoder.encode(info.getTitle() + " " + info.getArtist() + "++cover&udm=2", "UTF-8");
        final String searchURL = "http://www.duckduckgo.com/?q=" + query + "&t=h_&start=1&ia=images&iax=images";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(searchURL)));
        logEvent("Mp3ActivitySearchWeb");
    }

    /**
     * Opens a YouTube search for title and artist through an ACTION_VIEW intent.
     */
    public void playInYouTube() throws UnsupportedEncodingException {

        final String query = URLEncoder.encode(info.getTitle() + " " + info.getArtist(), "UTF-8");
        final String searchURL = "https://www.youtube.com/results?search_query=" + query;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(searchURL)));
        logEvent("playInYouTube");
    }

    /**
     * Writes the current cover to one fixed file under the app's files directory and hands that
     * path to Clipboard, so each copy replaces the previous one.
     */
    public void copyToClipboard() {
        clipboard = new Clipboard(context);
        final String path = context.getFilesDir().getPath() + "/albumthumbs/clipboard.bmp";
        final FileUtil fileUtil = new FileUtil(context);
        fileUtil.saveBitmapToFile(context, path, advanced.getCover());
        clipboard.doCopy(path);
    }

    /**
     * Pastes a cover from this app's clipboard file or from another app's clipboard uri; on
     * success the cover becomes changed and saving is enabled. A null uri means nothing to paste.
     */
    public void pasteFromClipboard() {
        try {
            clipboard = new Clipboard(this);
            final Uri fileUri = clipboard.doPaste();
            final ImageView coverImg = findViewById(R.id.coverImg);
            if (fileUri == null) {
                return;
            }
            // Local paste: the uri is shown in the cover view, then the view is redrawn into a
            // bitmap of the stored clipboard size, and that bitmap becomes the cover.
            if (clipboard.isLocalClipboard()) {
                coverImg.setImageURI(fileUri);

                // A width of 0 means no size was stored; then only the on-screen image changes and
                // advanced keeps its old cover.
                if (clipboard.getBitmapWidth() != 0) {
                    final Bitmap bmp = Bitmap.createBitmap(clipboard.getBitmapWidth(), clipboard.getBitmapHeight(),
                            Bitmap.Config.ARGB_8888);
                    coverImg.layout(0, 0, clipboard.getBitmapWidth(), clipboard.getBitmapHeight());
                    // Render the cover view into the bitmap
                    final Canvas c = new Canvas(bmp);
                    coverImg.draw(c);
                    advanced.setCover(bmp);
                    isCoverChanged = true;
                    changeSaveIcon(true);
                    loadInfoToFragments();
                }
                return;
            }
            // Try to paste from any application

            try (InputStream inputStream = context.getContentResolver().openInputStream(fileUri)) {
                // A stream that cannot be decoded gives null, and the paste is then ignored.
                final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap != null) {
                    coverImg.setImageBitmap(bitmap);
                    advanced.setCover(bitmap);
                    isCoverChanged = true;
                    changeSaveIcon(true);
                    loadInfoToFragments();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the visible tab in pref_mp3Tab, read back in onCreate; before the pager exists
     * nothing is stored.
     */
    private void saveTabPos() {
        if (pager != null) {
            final int position = pager.getCurrentItem();
            final SharedPreferences.Editor ed = mSharedPreferences.edit();
            ed.putInt("pref_mp3Tab", position);
            ed.apply();
        }
    }

    /**
     * Moves to the next selected track by finishing, raising checkPos and restarting with the same
     * intent; onCreate then picks the track at the new index. Zero transitions make the restart
     * look like an in-place swap.
     */
    private void fabNextTrack(final View view) {
        isFabNextTrack = true;
        saveTabPos();
        saveAllFragments(0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Show dialog if changes are not saved
        if (isFragmentChanged) {
            Timber.d("ztagger9: fabNextTrack");
            logEvent("Mp3ActivityfabNextTrack");
            // Unsaved edits prompt first: Save goes through onClickSaveTag as a dialog save, which
            // advances only after a successful write.
            CustomDialogTwoButtons.show(Mp3Activity.this, getString(R.string.save_title),
                    getString(R.string.save_dialog_title), "Save", "Discard",
                    new CustomDialogTwoButtons.Handler() {
                        @Override
                        public void onOK() {
                            Timber.d("ztagger9: FabNext - onClickSaveTag()");
                            onClickSaveTag(viewActivity, null, 2);
                        }

                        // Discard skips writing and restarts on the next index with the edits
                        // dropped.
                        @Override
                        public void onCancel() {
                            Timber.d("ztagger9: FABNEXT CANCELED. CheckPos %d  adapterSelectedTrackList.size() %d",
                                    checkPos, adapterSelectedTrackList.size());
                            finish();
                            overridePendingTransition(0, 0);
                            checkPos = checkPos + 1;
                            startActivity(getIntent());
                            overridePendingTransition(0, 0);
                        }
                    });
            // Tags were not changed. Go to next song
        } else {
            // Nothing changed, so the next track opens at once.
            Timber.d("ztagger9: FABNEXT tags are not changed. CheckPos %d  adapterSelectedTrackList.size() %d",
                    checkPos, adapterSelectedTrackList.size());
            finish();
            overridePendingTransition(0, 0);
            checkPos = checkPos + 1;
            startActivity(getIntent());
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Wires the bottom buttons; the save button starts disabled and only changeSaveIcon(true)
     * enables it.
     */
    public void menuButtonsMp3Activity() {
        final ImageButton menuMp3Activity = findViewById(R.id.menu_bottom);
        final ImageButton autoTagMp3Activity = findViewById(R.id.track_autotag);
        final ImageButton lyricsFetchButton = findViewById(R.id.track_search_lyrics);
        final ImageButton playButton = findViewById(R.id.track_play);
        final ImageButton saveButton = findViewById(R.id.track_save);
        final ImageButton searchButton = findViewById(R.id.track_search);
        saveButton.setEnabled(false);

        menuMp3Activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Mp3SheetDialogFragment bottomSheetDialogFragment = new Mp3SheetDialogFragment();
                bottomSheetDialogFragment.show(getSupportFragmentManager(), "");
            }
        });

        autoTagMp3Activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The search switches to the edit tab first; scrollToView(1) then brings the cover
                // view into sight.
                pager.setCurrentItem(TAB_EDITTAGFRAGMENT);
                autoTagAsync(0);
                logEvent("IconMp3ActivityAutotagger");
                scrollToView(1);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                logEvent("IconMp3ActivityManualSearch");
                // Manual search opens a dialog with the current tags; see searchForSong.
                searchForSong();
            }
        });

        lyricsFetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The lyrics lookup runs as a background job with a progress message.
                getLyricsAsync();
                logEvent("IconMp3ActivityAddLyrics");
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startPlayer();
                logEvent("IconMp3ActivityPlayer");
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Save-button saves use fromDialog 1, which clears isSavedFromDialog and
                // isFabNextTrack, so a successful single-track save closes the editor.
                onClickSaveTag(view, noOp, 1);
                logEvent("IconMp3ActivitySave");
            }
        });
    }

    /**
     * Enabling the save button also marks the tags as changed, so any caller that enables it makes
     * back and next ask before leaving.
     */
    public void changeSaveIcon(final boolean isSaveEnabled) {
        final ImageButton saveMP3 = findViewById(R.id.track_save);
        if (isSaveEnabled) {
            setTagsAreChanged();
            saveMP3.setImageResource(R.drawable.ic_save);
            saveMP3.setEnabled(true);
        } else {
            saveMP3.setImageResource(R.drawable.ic_save_disabled);
            saveMP3.setEnabled(false);
        }
    }

    /**
     * Stops any current playback and opens the player with a one-track playlist built from
     * advanced.
     */
    public void startPlayer() {
        if (null != mediaService) {
            mediaService.stopPlayback();
            mediaService.setPlaylist(null);
        }
        playerTracks = new ArrayList<>();
        final Mp3Info tagInfo = getInfo();
        // The song id must hold a decimal integer, as it is parsed for PlayerSongInfo; the
        // duration fills two fields.
        final PlayerSongInfo psong = new PlayerSongInfo(0, tagInfo.getPath(), Integer.parseInt(tagInfo.getSongId()),
                tagInfo.getAlbumdId(), tagInfo.getTitle(), tagInfo.getArtist(), tagInfo.getAlbum(),
                tagInfo.getDuration(), tagInfo.getDuration());
        playerTracks.add(psong);
        final Intent intent = new Intent(this, PlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        logEvent("Mp3ActivityStartPlayer");
    }

    /**
     * Clears the cover and marks it changed; the edit fragment's save and load then redisplay the
     * track without a cover.
     */
    public void deleteCover() {
        advanced.setCover(null);
        changeSaveIcon(true);
        isFragmentChanged = true;
        isCoverChanged = true;
        isAutoTagDialogCalled = false;
        final EditTagFragment fragment = (EditTagFragment) pageAdapter.getItem(TAB_EDITTAGFRAGMENT);
        fragment.save();
        fragment.load();
    }

    /**
     * Asks for confirmation, then deletes the file only when a write grant already exists,
     * removing the track by path from the list of whichever screen is on top.
     */
    private void deleteTrack() {
        CustomDialogTwoButtons.show(Mp3Activity.this, "Are you sure you want to delete this track?", "Deletion",
                "Yes", "No", new CustomDialogTwoButtons.Handler() {
                    @Override
                    public void onOK() {
                        isDeleteTrack = false;
                        logEvent("MP3_Delete_OK");

                        // On Android R and later the grant is checked first; if it is missing the
                        // system write request opens and this call deletes nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            uriAudioFile = MusicProvider.getInstance().getMediaStoreFileUriId(advanced.getSongId());
                            isPermissionOk = requestAudioWritePermissions(activity, uriAudioFile);
                        } else {
                            Timber.d("ztagger9: saveTag2() - onClickSaveTag");
                        }

                        // With the grant the file is deleted; only a successful delete closes the
                        // editor and updates the lists.
                        if (isPermissionOk) {
                            final FileUtil fileUtil = new FileUtil(context);
                            final boolean deleteResult = fileUtil.deleteFile(advanced.getPath());
                            if (deleteResult) {
                                finish();

                                // Find list position
                                final UtilBasic utilBasic = new UtilBasic(context);
                                final int mp3ListPosition = utilBasic.getListPosition(advanced.getPath(),
                                        provider.getTracks());
                                // The class name of the top activity decides which screen's lists
                                // are updated.
                                final String parentActivity = UtilBasic.getTopActivity(context);

                                // Delete from ListTrackActivity
                                if (parentActivity.equals("com.zalvorio.autotagger.ListTrackActivity")) {
                                    provider.getTracks().remove(mp3ListPosition);
                                    listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
                                    final int listTrackAdapterPosition = utilBasic.getListPosition(advanced.getPath(),
                                            listTrackAdapter.getTracks());
                                    if (listTrackAdapterPosition != -1) {
                                        listTrackAdapter.deleteAdapterItem(listTrackAdapterPosition);
                                    }
                                } else if (parentActivity.equals("com.zalvorio.autotagger.MainActivity")) {
                                    // delete from MainActivity
                                    provider.getTracks().remove(mp3ListPosition);
                                }
                            }
                            isDeleteTrack = false;
                        }
                    }

                    @Override
                    public void onCancel() {
                        logEvent("MP3_Delete_Canceled");
                        isDeleteTrack = false;
                    }
                });
    }

    /**
     * Back first resets checkPos and flags a back press, then either leaves directly or, with
     * unsaved edits, offers Save or Discard.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Leaving ends any run through the selection, so a later opening in list mode starts at
        // the first track.
        checkPos = 0;
        // Sets isCalledFromBackPressed, which the waiting thread below requires before it
        // finishes.
        saveAllFragments(1);

        // After a save, ListTrackActivity is told to filter on the saved album.
        if ((isListTrackActivity) && (isTrackSaved)) {
            ListTrackActivity.filterArtistAlbumFolder = advanced.getAlbum();
        }

        // If MP3 tags were edited
        if (isFragmentChanged) {
            // Tells other screens that tags were edited here.
            isMp3ActivityTagsChanged = true;
            Timber.d("ztagger9: onBackPressed tags changed");
            logEvent("Mp3ActivityChangesNotSaved");
            // Show save dialog
            CustomDialogTwoButtons.show(Mp3Activity.this, getString(R.string.save_title),
                    getString(R.string.save_dialog_title), "Save", "Discard", new CustomDialogTwoButtons.Handler() {
                        @Override
                        public void onOK() {
                            Timber.d("ztagger9: buttonOk onClick");

                            // Save Tags
                            onClickSaveTag(viewActivity, null, 2);

                            // hasPermission was not defined yet. It goes async. Wait for WRITE permission.
                            if (!hasPermission) {
                                // Before Android R hasPermission keeps onCreate's true, so only a
                                // still-missing grant on R and later reaches this branch, with the
                                // system write request already open.
                                Timber.d("ztagger9: onBackPressed no permissions.");
                                // Polls once a second until onActivityResult sets the flag for the
                                // answered write request (WRITE_MEDIA_AUDIO_FILE), then finishes the
                                // activity from this worker thread unless the request was cancelled or the
                                // write failed. The flag is cleared first, as an earlier cancelled
                                // request left it set.
                                isPermissionDialogClosed = false;
                                final Thread thread = new Thread() {
                                    @Override
                                    public void run() {

                                        while (!isPermissionDialogClosed) {
                                            try {
                                                Timber.d("ztagger9: Thread sleeping waiting for dialog answer ...");
                                                SystemClock.sleep(1000L);
                                            } catch (final Exception e) {
                                                Log.d("ztagger9:", ("\nEXCEPTION " + e.getMessage() + "\n"));
                                            }
                                        }

                                        // A failed write leaves the edits pending, and the editor open.
                                        if (isCalledFromBackPressed && !isFragmentChanged) {
                                            Timber.d("ztagger9: isCalledFromBackPressed buttonOk onClick");
                                            finish();
                                        }
                                    }
                                };
                                thread.start();
                                Thread.interrupted();
                                // Already had permission. Exit the activity once the write succeeded
                            } else if (saveTagResult == 0) {
                                isMp3ActivityTagsChanged = true;
                                Timber.d("ztagger9: Just exit the activity");
                                finish();
                            }
                        }

                        // Discard closes without writing, dropping the edits.
                        @Override
                        public void onCancel() {
                            finish();
                        }
                    });
        } else {
            // Without unsaved edits back behaves as usual.
            super.onBackPressed();
        }
    }

    /**
     * Removes tab fragments from their fragment manager, one transaction each; any exception is
     * logged and ends the removal.
     */
    private void destroyFragments() {
        try {
            EditTagFragment editTagFragment = (EditTagFragment) pageAdapter.getItem(TAB_EDITTAGFRAGMENT);
            FragmentTransaction ft = editTagFragment.getFragmentManager().beginTransaction();
            ft.remove(editTagFragment);
            ft.commit();

            LyricsFragment fragmentLyrics = (LyricsFragment) pageAdapter.getItem(TAB_LYRICSFRAGMENT);
            ft = fragmentLyrics.getFragmentManager().beginTransaction();
            ft.remove(fragmentLyrics);
            ft.commit();

            TrackInfoFragment fragmentTrackInfo = (TrackInfoFragment) pageAdapter.getItem(2);
            ft = fragmentTrackInfo.getFragmentManager().beginTransaction();
            ft.remove(fragmentTrackInfo);
            ft.commit();

        } catch (final Exception e) {
            Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is shown again on each resume.
        showBannerAd();
    }

    @Override
    protected void onDestroy() {
        // Clears the manual search strings that zortamTagger reads in dialog mode, so the next
        // search starts from the track's own tags.
        dlgSearchArtist = "";
        dlgSearchAlbum = "";
        dlgSearchTitle = "";
        super.onDestroy();
        // The tab is stored after super.onDestroy, which still works because the pager field is
        // kept.
        saveTabPos();
    }

    /**
     * Sets the bar title to "title - artist" when either contains <unknown> or the artist is not
     * empty. Example: artist "" and title "Song" leaves the title unchanged; a null artist or
     * title does too.
     */
    @SuppressWarnings("ConstantConditions")
    private void changeTitle(final Mp3Info info) {
        try {
            if (info.getArtist() != null) {
                if (info.getTitle() != null) {
                    if ((info.getArtist().contains("<unknown>")) || (info.getTitle().contains("<unknown>"))) {
                        getSupportActionBar().setTitle(info.getTitle() + " - " + info.getArtist());
                    } else if (!info.getArtist().isEmpty()) {
                        getSupportActionBar().setTitle(info.getTitle() + " - " + info.getArtist());
                    }
                }
            }
        } catch (final Exception e) {
            Timber.d("ztagger9 -  EXCEPTION is is  %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Saves the edits. fromDialog 1 is the save button, 2 a save dialog; any other value keeps the
     * flags as they are. With nothing changed it returns early, and on Android R and later without
     * a grant the write waits for onActivityResult.
     */
    private void onClickSaveTag(final View v, final OnDone onDone, final int fromDialog) {

        if (fromDialog == 1) {
            isSavedFromDialog = false;
            isFabNextTrack = false;
        } else if (fromDialog == 2) {
            isSavedFromDialog = true;
        }
        // The keyboard is hidden before a save so no edit is left mid-input.
        UtilBasic.hideKeyboard(context, viewActivity);
        saveAllFragments(0);
        // Save info and tags to advanced object
        advanced.setSongId(info.getSongId());
        advanced.setAlbumId(info.getAlbumdId());
        advanced.setDuration(info.getDuration());
        advanced.setFileSize(info.getFileSize());

        // NOT SAVE IF NOTHING HAS CHANGED
        if (!isFragmentChanged) {
            // No changes, so no write and no permission request.
            logEvent("Mp3ActivityNothingChanged");
            saved = false;
            return;
        }
        // The state being saved becomes the new original
        original = new Mp3InfoAdvanced(advanced.getId(), advanced.getPath(), advanced.getArtist(),
                advanced.getTitle(), advanced.getAlbum(), advanced.getGenre(), advanced.getYear(),
                advanced.getTrack(), advanced.getComment(), advanced.getAlbumArtist(), advanced.getComposer(),
                advanced.getDiscnumber(), advanced.getLyrics(), advanced.getSyncedLyrics(), advanced.getCoverURL(),
                advanced.getFileSize(), advanced.getDuration(), advanced.getSongId(),
                advanced.getAlbumdId(), advanced.getCover());
        // On Android R and later, the file can only be written with a MediaStore grant. If the
        // grant is missing, the system dialog opens and the save continues in onActivityResult
        // (WRITE_MEDIA_AUDIO_FILE) instead of here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Both advanced and the provider are needed to look up the MediaStore uri for the
            // request.
            if ((advanced != null) && (provider != null)) {
                uriAudioFile = provider.getMediaStoreFileUriId(advanced.getSongId());
                isPermissionOk = requestAudioWritePermissions(activity, uriAudioFile);
                if (isPermissionOk) {
                    if (isFragmentChanged) {
                        saveTag(3, noOp);
                    }
                    Timber.d("ztagger9: saveTag() - onClickSaveTag");
                    saved = true;
                    // if there are more files to process, SAVE button clicked and the write succeeded
                    if ((adapterSelectedTrackList.size() > 1) && (isFabNextTrack) && (saveTagResult == 0)) {
                        // Example: 3 selected and checkPos 1 restarts on index 2; at checkPos 2,
                        // size equals checkPos + 1, so the selection is cleared and the activity
                        // leaves through onBackPressed.
                        if (checkPos < adapterSelectedTrackList.size() - 1) {
                            Timber.d("ztagger9:save and next got permissions");
                            finish();
                            overridePendingTransition(0, 0);
                            checkPos = checkPos + 1;
                            startActivity(getIntent());
                            overridePendingTransition(0, 0);
                        }
                        // If reached the end. Finish Mp3Activity
                        else if (adapterSelectedTrackList.size() == checkPos + 1) {
                            adapterSelectedTrackList = new ArrayList<>();
                            checkPos = 0;
                            Timber.d("ztagger9:save and next LAST ITEM");
                            // After a successful save isFragmentChanged is false, so onBackPressed
                            // leaves without a dialog.
                            onBackPressed();
                        }
                    }
                }
            }
        } else {
            // Before Android R the file is written directly without a write request.
            uriAudioFile = provider.getMediaStoreFileUriId(advanced.getSongId());
            Timber.d("ztagger9: saveTag2() - onClickSaveTag");
            saveTag(5, onDone);
            saved = true;
            // As on R and later, a successful save from the next button moves on to the next
            // selected track. Past the last one, onCreate clears the selection and closes.
            if ((adapterSelectedTrackList.size() > 1) && (isFabNextTrack) && (saveTagResult == 0)) {
                finish();
                overridePendingTransition(0, 0);
                checkPos = checkPos + 1;
                startActivity(getIntent());
                overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Scrolls the edit tab to the lyrics box (0) or the cover (1), after clearing focus from any
     * edit field.
     */
    private void scrollToView(final int position) {
        final View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
        final ScrollView myScrollView = findViewById(R.id.scrollView);
        final LinearLayout layout = findViewById(R.id.layoutLyrics);
        final ImageView coverImg = findViewById(R.id.coverImg);
        final Rect scrollBounds = new Rect();

        // Show lyrics box
        if (position == 0) {
            layout.requestFocus();
            myScrollView.getHitRect(scrollBounds);
            // getLocalVisibleRect returns false when no part of the view is visible inside the
            // scroll view; only then is a scroll needed.
            if (!layout.getLocalVisibleRect(scrollBounds)) {
                // The scroll is posted to this thread's looper so it runs after the current event
                // and the requestFocus call finish.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        myScrollView.smoothScrollTo(0, layout.getTop());
                    }
                });
            }
        }
        // Show Cover edit box when single Autotag
        if (position == 1) {
            coverImg.requestFocus();
            myScrollView.getHitRect(scrollBounds);
            if (!coverImg.getLocalVisibleRect(scrollBounds)) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        myScrollView.smoothScrollTo(0, coverImg.getTop());
                    }
                });
            }
        }
    }

    private void setEmptyAdvancedMp3Info() {
        advanced = new Mp3InfoAdvanced();
    }

    /**
     * Builds the lyrics job. The fragments are fetched now so all three callbacks use the same
     * instances; doWork fills advanced's lyrics, and doUIAfter pushes them into the three lyrics
     * fields.
     */
    private JobRunner.Job getLyricsFromZortam() {
        final EditTagFragment editTagFragment = (EditTagFragment) pageAdapter.getItem(TAB_EDITTAGFRAGMENT);
        final LyricsFragment lyricsFragment = (LyricsFragment) pageAdapter.getItem(TAB_LYRICSFRAGMENT);
        final SyncedLyricsFragment syncedLyricsFragment = (SyncedLyricsFragment) pageAdapter
                .getItem(TAB_SYNCEDLYRICSFRAGMENT);
        return new JobRunner.Job() {

            @Override
            public void doUIBefore() {

                // The menu is redrawn so it can show progress while the lookup runs.
                menuProgressCircle = true;
                isRunning = true;
                invalidateOptionsMenu();
            }

            @Override
            public void doWork() {
                try {
                    final Engine e = new Engine();
                    // Looks up lyrics for the tags in advanced; a null result means nothing was
                    // found.
                    mp3InfoAdvanced = e.getWebLyricsAndCover(advanced, 2);
                    // Only the lyrics are copied into advanced; other fields of the result are not
                    // used here.
                    if (mp3InfoAdvanced != null) {
                        advanced.setLyrics(mp3InfoAdvanced.getLyrics());
                        advanced.setSyncedLyrics(mp3InfoAdvanced.getSyncedLyrics());
                    } else {
                        // doWork runs on a worker thread, and a toast needs the main one.
                        runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.lyrics_not_found,
                                Toast.LENGTH_SHORT).show());
                    }
                } catch (final Exception e) {
                    Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                }
            }

            @Override
            public void doUIAfter() {
                menuProgressCircle = false;
                invalidateOptionsMenu();
                logEvent("IconFragmentGetLyrics");
                try {
                    // Lyrics are shown directly when the original has empty plain or synced
                    // lyrics, or in overwrite mode; otherwise the user is asked. Example: original
                    // plain lyrics filled, synced empty, result with both: replaced without
                    // asking.
                    if ((advanced != null) && (mp3InfoAdvanced != null) && ((!mp3InfoAdvanced.getLyrics().isEmpty())
                            || (!mp3InfoAdvanced.getSyncedLyrics().isEmpty()))) {
                        if (!mp3InfoAdvanced.getLyrics().isEmpty() || !mp3InfoAdvanced.getSyncedLyrics().isEmpty()) {
                            if (original.getLyrics().isEmpty() || original.getSyncedLyrics().isEmpty()
                                    || isOverwriteTagsMode) {
                                editTagFragment.setCtrlText(R.id.lyricsEdit, advanced.getLyrics());
                                lyricsFragment.setCtrlText(R.id.plainLyricsEdit, advanced.getLyrics());
                                syncedLyricsFragment.setCtrlText(R.id.syncedLyricsEdit, advanced.getSyncedLyrics());
                                resetFragmentsCounters();
                                changeSaveIcon(true);
                                new UtilBasic(context).shortVibrate(50);
                                logEvent("Mp3ActivityLyricsSaved");
                                Toast.makeText(getApplicationContext(), R.string.lyrics_found, Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                // Both original lyrics exist and overwrite mode is off, so the
                                // replacement needs a Yes; No leaves the fields as they were,
                                // although advanced already holds the new lyrics.
                                CustomDialogTwoButtons.show(Mp3Activity.this,
                                        "Are you sure you want to replace existing lyrics?", "Lyrics found.", "Yes",
                                        "No", new CustomDialogTwoButtons.Handler() {
                                            @Override
                                            public void onOK() {
                                                editTagFragment.setCtrlText(R.id.lyricsEdit, advanced.getLyrics());
                                                lyricsFragment.setCtrlText(R.id.plainLyricsEdit, advanced.getLyrics());
                                                syncedLyricsFragment.setCtrlText(R.id.syncedLyricsEdit,
                                                        advanced.getSyncedLyrics());
                                                resetFragmentsCounters();
                                                changeSaveIcon(true);
                                                new UtilBasic(context).shortVibrate(50);
                                                logEvent("Mp3ActivityLyricsDialogSaved");
                                            }

                                            @Override
                                            public void onCancel() {
                                                logEvent("Mp3ActivityLyricsDialogSavedNot");
                                            }
                                        });
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.lyrics_not_found, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else if (mp3InfoAdvanced != null) {
                        // A null result was already reported by doWork.
                        Toast.makeText(getApplicationContext(), R.string.lyrics_not_found, Toast.LENGTH_SHORT).show();
                    }
                } catch (final Exception e) {
                    Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                }
            }
        };
    }

    /**
     * Clears all four per-tab counters.
     */
    public void resetFragmentsCounters() {
        counterFragment = 0;
        counterLyricsFragment = 0;
        counterSyncedLyricsFragment = 0;
        counterTrackInfoFragment = 0;
    }

    /**
     * Marks the current state as saved: the two text fragments' watchers and flags are reset
     * together with the activity's change flags. Failures are printed only.
     */
    public void resetTextWatchersFromFragments() {
        try {
            final EditTagFragment editTagFragment = (EditTagFragment) pageAdapter.getItem(TAB_EDITTAGFRAGMENT);
            editTagFragment.resetTextWatcher();

            final LyricsFragment lyricsFragment = (LyricsFragment) pageAdapter.getItem(TAB_LYRICSFRAGMENT);
            lyricsFragment.resetTextWatcher();

            resetFragmentsCounters();
            editTagFragment.isTxtChangedEditTagFragment = false;
            lyricsFragment.isTxtChangedLyricsFragment = false;

            isAutoTagDialogCalled = false;
            isCoverChanged = false;
            isFragmentChanged = false;
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets the counters, flags an autotag result as applied and rebuilds the gradient from a new
     * cover; a null cover leaves the old gradient in place.
     */
    public void loadInfoToFragments() {
        isAutoTagDialogCalled = true;
        resetFragmentsCounters();
        if (advanced.getCover() != null) {
            backgroundDominantColorBitmap = getRadiantBitmapBackground(advanced.getCover());
        }
    }

    // MENU
    public void getLyricsAsync() {
        // From the file-info tab it first switches to the edit tab; without a pager nothing
        // happens.
        if (pager != null) {
            if (pager.getCurrentItem() == TAB_TRACKINFOFRAGMENT) {
                pager.setCurrentItem(TAB_EDITTAGFRAGMENT);
            }
            executeWithMessage(R.string.mp3_autotag_search_lyrics, true, getLyricsFromZortam());
        }
    }

    // MENU
    public void autoTagAsync(final int isDialogMode) {
        // An empty result list runs a fresh search with a progress message (type 0); otherwise, or
        // when the list is null, the job runs without a message (type 1). isDialogMode 1 searches
        // the dialog strings, 0 the track's own tags.
        if (mTrackList != null) {
            if (mTrackList.isEmpty()) {
                executeWithMessage(R.string.fab_autotag_files, true, zortamTagger(0, isDialogMode));
            } else {
                execute(zortamTagger(1, isDialogMode));
            }
        } else {
            execute(zortamTagger(1, isDialogMode));
        }
    }

    /**
     * doUIBefore saves the tags and sets the search terms; doWork tries iTunes, then the tag
     * server, then in automatic mode an audio fingerprint; doUIAfter opens AutotagActivity with
     * mTrackList or reports no results, and in dialog mode restores the saved tags.
     */
    public JobRunner.Job zortamTagger(final int type, final int isDialogMode) {
        return new JobRunner.Job() {

            @Override
            public void doUIBefore() {
                // Saved before the search terms overwrite them, so dialog mode can put them back
                // in doUIAfter.
                orgArtist = advanced.getArtist();
                orgAlbum = advanced.getAlbum();
                orgTitle = advanced.getTitle();
                // Skip tagging when a sort title is set
                if (!info.getSortTitle().isEmpty()) {
                    // Returning here leaves autotagged and isRunning as they were; doWork checks
                    // the same sort title and runs no lookup, while doUIAfter still reports on
                    // mTrackList.
                    return;
                }
                // Dialog mode searches the strings typed into the search dialog instead of the
                // track's tags.
                if (isDialogMode == 1) {
                    advanced.setArtist(dlgSearchArtist);
                    advanced.setAlbum(dlgSearchAlbum);
                    advanced.setTitle(dlgSearchTitle);
                } else {
                    advanced.setArtist(info.getArtist());
                    advanced.setAlbum(info.getAlbum());
                    advanced.setTitle(info.getTitle());
                }
                if (!isShowAutotagDialog) {
                    isBackFromPlayer = false;
                }
                bIsFingerprintCover = false;
                autotagged = false;
                isRunning = true;
            }

            @Override
            public void doWork() {
                try {
                    if (info.getSortTitle().isEmpty()) {
                        Timber.d("ztagger9: Starting zortamTagger - Mp3Activity");
                        // Lookups run when no results exist yet and the player flag is clear, or
                        // whenever edits are pending.
                        if (((mTrackList.isEmpty()) && (!isBackFromPlayer)) || (isTagsChanged())) {
                            if (!autotagged) {
                                // iTunes Tagger
                                xml = "";
                                // The query uses advanced's artist, album and title as set in
                                // doUIBefore; a null parse result counts as not found.
                                xml = BaseActivity.getiTunesTracks(advanced, false);
                                trackInfoAdvanced = BaseActivity.parseAutotagXml(advanced, xml);

                                if (trackInfoAdvanced != null) {
                                    autotagged = true;
                                    BaseActivity.logEvent("MP3A_TrackFoundScript_IT");
                                    Timber.d("ztagger9: MP3A_TrackFoundScript_iTunes");
                                } else {
                                    BaseActivity.logEvent("MP3A_TrackNotFoundScript_IT");
                                    Timber.d("ztagger9: MP3A_TrackNotFoundScript_iTunes");
                                }

                                // Fallback tagger service
                                if (!autotagged) {
                                    // Fallback request with the three encoded tags plus
                                    // QUERY_STRING; an empty response skips parsing and leaves
                                    // autotagged false.
                                    url = "http://music.tagserver.example/z_scripts/z_autotag.php?artist="
                                            + urlParam(advanced.getArtist()) + "&album="
                                            + urlParam(advanced.getAlbum()) + "&tracktitle="
                                            + urlParam(advanced.getTitle())
                                            + QUERY_STRING;
                                    xml = UtilBasic.getHttpContent(url);

                                    if (!xml.isEmpty()) {
                                        trackInfoAdvanced = BaseActivity.parseAutotagXml(advanced, xml);
                                        if (trackInfoAdvanced != null) {
                                            autotagged = true;
                                            BaseActivity.logEvent("MP3A_TrackFoundScript_Z");
                                            Timber.d("ztagger9: Tracks FOUND tagserver");
                                        } else {
                                            BaseActivity.logEvent("MP3A_TrackNotFoundScript_Z");
                                            Timber.d("ztagger9: Tracks NOT FOUND tagserver");
                                            autotagged = false;
                                        }
                                    }
                                }
                                // Both services failed for the tags as given.
                                if (!autotagged) {
                                    BaseActivity.logEvent("MP3A_TrackNotFoundAtAll");
                                    Timber.d("ztagger9: MP3A_TrackNotFoundAtAll");
                                }
                            }
                            // The fingerprint route runs only in automatic mode and only after
                            // both text lookups failed.
                            if ((!autotagged) && (isDialogMode == 0)) {
                                try {
                                    fingerprint = AudioFingerPrint.Fingerprint
                                            .getFingerprintForFile(context, info.getPath());
                                } catch (final Exception e) {
                                    Timber.d("ztagger9: fingerprint exception");
                                }
                                if (null != fingerprint) {
                                    // Only a valid fingerprint with non-empty text and duration is
                                    // sent for identification.
                                    if (fingerprint.isValid()) {
                                        sduration = String.valueOf(fingerprint.getDuration());
                                        sfingerprint = fingerprint.getFingerprint();
                                        Timber.d("ztagger9: FpcalcResult is %s", fingerprint.getFingerprint());
                                        BaseActivity.logEvent("MP3A_FingerprintOK");
                                        Timber.d("ztagger9: MP3A_Fingerprint OK");
                                        if (!(sfingerprint.isEmpty()) && !(sduration.isEmpty())) {
                                            final AudioFingerPrint.AcusticID acID = new AudioFingerPrint.AcusticID();
                                            Timber.d("ztagger9 duration: %d", Integer.parseInt(sduration));
                                            // On success the identified title and artist are read
                                            // from AudioFingerPrint.AcusticID's static getters.
                                            final boolean isSuccess = acID
                                                    .getTrackInfo(Integer.parseInt(sduration), fingerprint.getFingerprint());
                                            if (isSuccess) {
                                                BaseActivity.logEvent("MP3A_AcusticIdOk");
                                                Timber.d("ztagger9: MP3A_AcusticId OK");

                                                final String acousticTitle = AudioFingerPrint.AcusticID.getTitle();
                                                final String acousticArtist = AudioFingerPrint.AcusticID.getArtist();

                                                final UtilBasic utilBasic = new UtilBasic(context);
                                                // cutParenthesis is applied to both names before
                                                // they replace the working tags.
                                                final String newTitle = utilBasic.cutParenthesis(acousticTitle);
                                                final String newArtist = utilBasic.cutParenthesis(acousticArtist);

                                                // These replace the working tags; the restore in
                                                // doUIAfter applies only to dialog mode, which never
                                                // reaches this route, so they stay.
                                                advanced.setTitle(newTitle);
                                                advanced.setArtist(newArtist);

                                                xml = "";
                                                // The text lookups are repeated with the identified
                                                // names only when both are non-empty.
                                                if (!newTitle.isEmpty() && !newArtist.isEmpty()) {
                                                    xml = BaseActivity.getiTunesTracks(advanced, false);
                                                    trackInfoAdvanced = BaseActivity.parseAutotagXml(advanced, xml);

                                                    if (trackInfoAdvanced != null) {
                                                        autotagged = true;
                                                        BaseActivity.logEvent("MP3A_TrackFoundScriptFingerprint_IT");
                                                        Timber.d("ztagger9: parseiTunesJson - MP3A_Track FOUND iTunes");

                                                    } else {
                                                        BaseActivity.logEvent("MP3A_TrackNotFoundScriptFingerprint_IT");
                                                        Timber.d("ztagger9: MP3A_Track NOT FOUND iTunes");
                                                    }
                                                    // Same fallback as above, now with the fingerprint
                                                    // names.
                                                    if (!autotagged) {
                                                        url = "http://music.tagserver.example/z_scripts/z_autotag.php?artist="
                                                                + urlParam(advanced.getArtist())
                                                                + "&album=" + urlParam(advanced.getAlbum()) + "&tracktitle="
                                                                + urlParam(advanced.getTitle()) + QUERY_STRING;
                                                        xml = UtilBasic.getHttpContent(url);

                                                        if (!xml.isEmpty()) {
                                                            trackInfoAdvanced = BaseActivity.parseAutotagXml(advanced, xml);
                                                            if (trackInfoAdvanced != null) {
                                                                autotagged = true;
                                                                BaseActivity.logEvent("MP3A_TrackFoundScriptFingerprint_Z");
                                                                Timber.d("ztagger9: MP3A_Track FOUND tagserver");
                                                            } else {
                                                                autotagged = false;
                                                                BaseActivity.logEvent("MP3A_TrackNotFoundScriptFingerprint_Z");
                                                                Timber.d("ztagger9: MP3A_Track NOT FOUND tagserver");
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                BaseActivity.logEvent("MP3A_acusticIdNotFound");
                                                Timber.d("ztagger9: MP3A_acusticId didn't find the track");
                                            }
                                        }
                                    } else {
                                        BaseActivity.logEvent("MP3A_FingerprintNotFound");
                                        Timber.d("ztagger9: MP3A_Fingerprint NOT OK");
                                    }
                                }
                                // A short vibration marks the end of the fingerprint attempt.
                                new UtilBasic(context).shortVibrate(50);
                            }
                        }
                    }
                } catch (final Exception x) {
                    Timber.d("ztagger9 - EXCEPTION %s ", x.getLocalizedMessage());
                    // A null list makes mTrackList.isEmpty() throw in doUIAfter, whose catch shows
                    // the no-results toast; the next autoTagAsync call then takes its null branch.
                    mTrackList = null;
                    BaseActivity.logEvent("MP3A_Exception_Work");
                    Timber.d("ztagger9: MP3A_Exception_Work tagger");
                }
            }

            @Override
            public void doUIAfter() {
                menuProgressCircle = false;
                invalidateOptionsMenu();
                try {
                    // An empty list means no candidates; a set player flag is consumed here
                    // without a toast.
                    if ((mTrackList.isEmpty()) || (isBackFromPlayer)) {
                        if (isBackFromPlayer) {
                            isBackFromPlayer = false;
                        } else {
                            // No tracks found
                            logEvent("MP3A_Autotag_Mp3ActivityNoResults");
                            Toast.makeText(getApplicationContext(), R.string.autotag_mgs_no_results,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Tracks found
                        logEvent("MP3A_Autotag_Mp3ActivityFoundTracks");
                        Timber.d("ztagger9: Tagger track found %s - %s -%s", advanced.getArtist(), advanced.getTitle(),
                                advanced.getAlbum());
                        // The current working tags are packed for the results screen, which
                        // receives them with the candidate list.
                        final TrackInfoAdvanced originalTrack = new TrackInfoAdvanced(
                                advanced.getId(), advanced.getPath(), advanced.getArtist(), advanced.getTitle(),
                                advanced.getAlbum(), advanced.getGenre(), advanced.getYear(),
                                advanced.getTrack(), advanced.getComment(), advanced.getComment(),
                                advanced.getAlbumArtist(), advanced.getComposer(), advanced.getDiscnumber(), "",
                                advanced.getLyrics(), advanced.getSyncedLyrics(), advanced.getCoverURL());
                        final Intent intent = new Intent(context, AutotagActivity.class);
                        intent.putExtra("TRACKLIST", (Serializable) mTrackList);
                        intent.putExtra("ORIGINALTRACK", originalTrack);
                        // TYPE is "0" only for a search started from an empty list.
                        if (type == 0) {
                            intent.putExtra("TYPE", "0");
                        }
                        startActivity(intent);
                    }
                    // Dialog mode puts back the tags saved in doUIBefore and empties the list, so
                    // the next autoTagAsync runs a fresh search with a message.
                    if (isDialogMode == 1) {
                        advanced.setArtist(orgArtist);
                        advanced.setAlbum(orgAlbum);
                        advanced.setTitle(orgTitle);
                        mTrackList = new ArrayList<>();
                    }
                } catch (final Exception e) {
                    Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                    BaseActivity.logEvent("MP3A_Exception_doUIAfter");
                    Timber.d("ztagger9: MP3A_Exception_doUIAfter tagger");
                    Toast.makeText(getApplicationContext(), R.string.autotag_mgs_no_results, Toast.LENGTH_SHORT).show();
                    menuProgressCircle = false;
                    invalidateOptionsMenu();
                }
            }
        };
    }

    /**
     * Writes the tags to the file. Only when that succeeds, it updates the MediaStore row and the
     * cover thumbnail, clears the change flags, then copies the new values into every in-memory
     * list that shows this track, each matched by path. whereFrom is only logged.
     */
    private void saveTag(final int whereFrom, final OnDone onDone) {

        // Reset so a thrown exception leaves a success code behind only if the write never ran.
        saveTagResult = 0;
        saved = false;
        // This local provider shadows any provider field for the rest of saveTag.
        final MusicProvider provider = MusicProvider.getInstance();
        try {
            // Prepare for saving. Set required info
            advanced.setSongId(info.getSongId());
            // Ids are copied from info again right before the write.
            advanced.setAlbumId(info.getAlbumdId());

            // Save tags to file
            saveTagResult = new TagUtil(activity).saveTag(advanced, 1);

            // A failed write keeps the edits pending, so save stays on and back and next still ask.
            if (saveTagResult == 0) {
                // Lets onBackPressed tell ListTrackActivity to filter on the saved album.
                isTrackSaved = true;
                // Update MediaStore DB for this file
                MusicProvider.getInstance().updateMediaStoreMp3FileId(info.getSongId(), advanced.getPath(),
                        advanced.getArtist(), advanced.getTitle(), advanced.getAlbum(),
                        advanced.getYear(), advanced.getTrack(), advanced.getDuration(),
                        advanced.getAlbumdId());
                // Save new cover thumbnail for this file
                if (isCoverChanged) {
                    // The thumbnail is keyed by song id.
                    provider.saveBitmapToThumbs(advanced.getCover(), advanced.getSongId());
                    Timber.d("ztagger9: NEW COVER SAVED");
                } else {
                    Timber.d("ztagger9: COVER NOT CHANGED");
                }
                // The save button turns off and all change flags clear, so back and next no longer
                // ask.
                changeSaveIcon(false);
                isFragmentChanged = false;
                isCoverChanged = false;
                isAutoTagDialogCalled = false;
            }
            advanced.setDuration(advanced.getDuration());
            advanced.setFileSize(advanced.getFileSize());

            Timber.d("ztagger9: ORIGINAL - saveTag() functions - saveTag() %d", whereFrom);

            // Update the in-memory lists after a successful save
            if (saveTagResult == 0) {

                // save tags to ListTrackActivity
                if (isListTrackActivity) {
                    // Outside search mode the row is found by path in filteredMp3List and written
                    // to the adapter and that list at the same index, only when the adapter's
                    // filtered list is not empty.
                    listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
                    final UtilBasic utilBasic = new UtilBasic(context);
                    final int mp3ListPos = utilBasic.getListPosition(advanced.getPath(), ListTrackActivity.filteredMp3List);
                    if ((mp3ListPos != -1) && !ListTrackActivity.getInstance().isSearchMode()
                            && !listTrackAdapter.getFilteredList().isEmpty()) {
                        info = provider.setInfoFromAdvanced(info, advanced);
                        listTrackAdapter.setListTrackItem(mp3ListPos, info);
                        ListTrackActivity.filteredMp3List.set(mp3ListPos, info);
                        Timber.d("ztagger9: TagUtil saveTag isListTrackActivity true Mp3Activity %s ",
                                advanced.getAlbum());
                    }
                    // In search mode the row is found by path in the adapter's filtered list.
                    if (ListTrackActivity.getInstance().isSearchMode()) {
                        final int mp3ListSearchPos = utilBasic.getListPosition(advanced.getPath(),
                                listTrackAdapter.getFilteredList());
                        if (mp3ListSearchPos != -1) {
                            info = provider.setInfoFromAdvanced(info, advanced);
                            listTrackAdapter.setListTrackItem(mp3ListSearchPos, info);
                            ListTrackActivity.filteredMp3List.set(mp3ListSearchPos, info);
                        }
                    }
                }
                // save tags to PlayerActivity
                if (isPlayerActivity) {
                    // The player row comes from the SONG_POSITION extra; without that extra the
                    // player list is left alone.
                    playerAdapter = PlayerActivity.getInstance().getAdapter();
                    if (getIntent().hasExtra(SONG_POSITION)) {
                        final int playerPosition = getIntent().getIntExtra(SONG_POSITION, -1);
                        PlayerSongInfo playerSongInfo = provider.mapMp3InfoToPlayerSongInfo(advanced);
                        if (null != playerSongInfo) {
                            playerAdapter.setListTrackItem(playerPosition, playerSongInfo);
                            Timber.d("ztagger9: TagUtil saveTag isPlayerActivity true Mp3Activity %s ",
                                    advanced.getTrack());
                        }
                    }
                }
                // A running playlist gets the new title, artist and album for the entry found by
                // path.
                if (null != mediaService) {
                    if (null != mediaService.currentPlaylist) {
                        final UtilBasic utilBasic = new UtilBasic(context);
                        final int playlistPosition = utilBasic.getPlayerSongPosition(advanced.getPath(), mediaService.getCurrentPlaylist());
                        if (playlistPosition != -1) {
                            PlayerSongInfo playerSongInfo = mediaService.getCurrentPlaylist().get(playlistPosition);
                            playerSongInfo.setTitle(advanced.getTitle());
                            playerSongInfo.setArtist(advanced.getArtist());
                            playerSongInfo.setAlbum(advanced.getAlbum());
                            mediaService.getCurrentPlaylist().set(playlistPosition, playerSongInfo);
                            // playerTracks is written at the same index, so it must mirror the
                            // service playlist.
                            playerTracks.set(playlistPosition, playerSongInfo);
                        }
                    }
                }

                // save tags to MainFragment
                if (MainActivity.getInstance().isSearchMode()) {
                    // While MainActivity is searching, its filtered row is found by path and
                    // replaced.
                    final UtilBasic utilBasic = new UtilBasic(context);
                    final int filteredPosition = utilBasic.getListPosition(advanced.getPath(), Mp3ListAdapter.getFilteredSongs());
                    if (filteredPosition != -1) {
                        info = provider.setInfoFromAdvanced(info, advanced);
                        Mp3ListAdapter.setListTrackItem(filteredPosition, info);
                    }
                }

                // Save info to provider's list
                final UtilBasic utilBasic = new UtilBasic(context);
                // The provider's list is updated whenever the path is found in it.
                final int providerPosition = utilBasic.getListPosition(advanced.getPath(), provider.getTracks());
                if (providerPosition != -1) {
                    info = provider.setInfoFromAdvanced(info, advanced);
                    provider.setTracks(providerPosition, info);
                }
            }

            // A result of -2 becomes -3, which sends the path to checkForExternalSdCards; -1 is
            // kept as it is.
            if (saveTagResult == -2) {
                saveTagResult = -3;
            } else if (saveTagResult == -1) {
                saveTagResult = -1;
            }

            // Stays true unless the storage check ran and returned false.
            Boolean bSaveResult = true;
            if (saveTagResult == -3) {
                bSaveResult = checkForExternalSdCards(2, advanced.getPath());
            }

            // saved is set and the device vibrates unless the result is -3 or the storage check
            // returned false.
            if ((saveTagResult != -3) && bSaveResult) {
                new UtilBasic(context).shortVibrate(50);
                saved = true;
            }

            // SUCCESS SAVE
            if (saveTagResult == 0) {
                isBatchTagLimit(true);
                // log event when the number of edits is above the trial limit
                final int tagCount = mSharedPreferences.getInt("pref_count", 0);
                if (tagCount > 24) {
                    logEvent("TrialLimitReachedSingleSave_v" + APP_VERSION);
                }
                Timber.d("ztagger4: advanced title: %s ", advanced.getTitle());
            }

            // A single-track editor closes after a successful save from the save button. After a
            // save from the save dialog, closing is left to the dialog's caller.
            if ((adapterSelectedTrackList.size() == 1) && (saveTagResult == 0)) {
                // A dialog save leaves closing to its caller, which may still need the activity.
                if (!isSavedFromDialog) {
                    Timber.d("ztagger10: Tag saved activity still active. Reload tags");
                    finish();
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                }
            }
        } catch (final Exception e) {
            Timber.d("ztagger9 - EXCEPTION sav ing tags %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Inserts the cover into the device's images with a fixed title and description; without a
     * cover nothing happens and no toast appears.
     */
    public void saveImageToGallery() {
        final Bitmap bitmap = advanced.getCover();
        if (null != bitmap) {
            MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "ok", "ok");
            Toast.makeText(context, R.string.cover_saved_to_gallery, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call appends one tab, so call order sets the tab index.
     */
    private void addTab(final int resid, final BaseFragment fragment) {
        pageAdapter.addFragment(fragment, resid);
    }

    /**
     * Any edit marks unsaved changes, which back, next, save and the autotag job read.
     */
    public void setTagsAreChanged() {
        isFragmentChanged = true;
    }

    public boolean isTagsChanged() {
        return isFragmentChanged;
    }

    /**
     * Writes no fragment content: it only flags a back press (mode 1) and resets the counters.
     */
    public void saveAllFragments(final int mode) {
        if (mode == 1) {
            isCalledFromBackPressed = true;
        }
        resetFragmentsCounters();
    }

    /**
     * Handles two requests: PICK_IMAGE for a cover from the gallery, and WRITE_MEDIA_AUDIO_FILE for
     * the MediaStore write request. For that request with RESULT_OK, the order is: release the waiting back-press
     * thread, then delete, save, or advance, then handle the back press, then finish; a failed
     * write neither advances nor finishes. A cancelled write request releases that thread without
     * finishing, so the editor stays open with its edits. It and any other result then only reach
     * super, so the pending save or delete is not carried out.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        activeActivity = 3;
        Timber.d("ztagger9: - Mp3Activity onActivityResult() started");

        // A cancelled pick has null data; the resulting exception reaches the outer catch and is
        // only logged.
        if (requestCode == PICK_IMAGE) {
            try {
                // The decoded image becomes the cover at full size; a decode failure shows a
                // toast.
                final Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    try {
                        final InputStream imageStream = getContentResolver().openInputStream(selectedImage);
                        final Bitmap image = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        getInfo().setCover(image);
                        isCoverChanged = true;
                        changeSaveIcon(true);
                        loadInfoToFragments();
                    } catch (final Exception e) {
                        Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                        Toast.makeText(getApplicationContext(), R.string.cover_select_failed, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            } catch (final Exception e) {
                Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
            }
            return;
        }
        // ------------------------RETURN FROM SAVE FILE------------------
        // Write permission granted
        if (requestCode == WRITE_MEDIA_AUDIO_FILE && resultCode == RESULT_OK) {
            // Released first so the back-press thread stops waiting whatever follows.
            isPermissionDialogClosed = true;

            UtilBasic.hideKeyboard(context, viewActivity);
            // FAILED
            if (adapterSelectedTrackList == null) {
                // Without a selection nothing is saved and back-press handling runs.
                Timber.d("ztagger9: onActivityResult permission adapterSelectedTrackList IS NULL");
                isPermissionDialogClosed = true;
                onBackPressed();
                return;
                // DELETE THE TRACK AND RETURN
            } else if (isDeleteTrack) {
                // A delete waiting for the grant runs now; only a successful delete closes the
                // editor and updates the lists by path.
                final FileUtil fileUtil = new FileUtil(context);
                final boolean deleteResult = fileUtil.deleteFile(advanced.getPath());
                if (deleteResult) {
                    finish();
                    final UtilBasic utilBasic = new UtilBasic(context);
                    // Find list position
                    final int mp3ListPosition = utilBasic.getListPosition(advanced.getPath(),
                            provider.getTracks());
                    final String parentActivity = UtilBasic.getTopActivity(context);

                    // Delete from ListTrackActivity
                    if (parentActivity.equals("com.zalvorio.autotagger.ListTrackActivity")) {
                        provider.getTracks().remove(mp3ListPosition);
                        listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
                        final int listTrackAdapterPosition = utilBasic.getListPosition(advanced.getPath(),
                                listTrackAdapter.getTracks());
                        if (listTrackAdapterPosition != -1) {
                            listTrackAdapter.deleteAdapterItem(listTrackAdapterPosition);
                        }
                    } else if (parentActivity.equals("com.zalvorio.autotagger.MainActivity")) {
                        // delete from MainActivity
                        provider.getTracks().remove(mp3ListPosition);
                    }
                }
                // Cleared whether or not the delete succeeded.
                isDeleteTrack = false;
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            Timber.d("ztagger9: onActivityResult...");
            // Save the current track when FAB next was not clicked
            if (!isFabNextTrack) {
                // A plain save, as long as the index still points into the selection.
                if ((adapterSelectedTrackList != null) && (checkPos < adapterSelectedTrackList.size())) {
                    saveTag(1, noOp);
                    Timber.d("ztagger9: saveTag() - onActivityResult save tags.");
                }
            }
            // if there are more tracks and FAB NEXT button was clicked
            else if (adapterSelectedTrackList != null) {
                // More tracks remain, so save this one and, once it is written, restart on the next
                // index. On the last index, save, clear the selection, reset checkPos, and leave
                // through onBackPressed.
                if (checkPos < adapterSelectedTrackList.size() - 1) {
                    // More tracks remain, so this one is saved and the next index opens only after
                    // a successful write.
                    Timber.d("ztagger9: onActivityResult FabNext clicked - tags saved");
                    saveTag(2, noOp);
                    if (saveTagResult == 0) {
                        finish();
                        overridePendingTransition(0, 0);
                        checkPos = checkPos + 1;
                        startActivity(getIntent());
                        overridePendingTransition(0, 0);
                    }
                } else {
                    Timber.d("ztagger9: onActivityResult FabNext clicked - LAST ITEM REACHED");
                    // Last track: the selection and checkPos are reset before leaving.
                    saveTag(3, noOp);
                    adapterSelectedTrackList = new ArrayList<>();
                    checkPos = 0;
                    onBackPressed();
                }
            }
            //----  BACK BUTTON PRESSED
            if (isBackPressed) {
                // A pending back press is finished through onBackPressed, which checks
                // isFragmentChanged again.
                Timber.d("ztagger9: onActivityResult back button is pressed.");
                onBackPressed();
                return;
            }
            isPermissionDialogClosed = true;
            // A failed write keeps the editor open with its edits.
            if (saveTagResult == 0) {
                finish();
            }
        } else {
            Timber.d("ztagger9: Permission dialog closed with CANCEL");
            Timber.d("ztagger9: onActivityResult NEXT track");
            // A cancelled write request ends the waiting back-press thread without finishing.
            if (requestCode == WRITE_MEDIA_AUDIO_FILE) {
                isCalledFromBackPressed = false;
                isPermissionDialogClosed = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only when a write grant on the uri already exists. Otherwise, on API 30 and
     * later, it launches the system write request with request code WRITE_MEDIA_AUDIO_FILE and
     * returns false, and the outcome arrives later in onActivityResult. A null uri returns false without showing any
     * dialog. The request is started through the static instance, so an Mp3Activity must have run
     * onCreate first.
     */
    private static boolean requestAudioWritePermissions(final Activity activity, final Uri uri) {

        // No uri means no track to ask about.
        if (uri == null) {
            return false;
        }
        // Cleared before the check so onBackPressed sees false while the system request is
        // pending.
        hasPermission = false;
        UtilBasic.hideKeyboard(context, viewActivity);
        // Outside an incoming binder call these return this app's own pid and uid, so the check is
        // for this app.
        final int pid = Binder.getCallingPid();
        final int uid = Binder.getCallingUid();
        // Asks whether a write grant on the uri already exists.
        final int check = context.checkUriPermission(uri, pid, uid, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (check != PackageManager.PERMISSION_GRANTED) {
            Timber.d("ztagger9: requestAudioWritePermissions - permission denied");
            hasPermission = false;
        } else {
            hasPermission = true;
            Timber.d("ztagger9: requestAudioWritePermissions - permission already have been accepted");
        }
        // createWriteRequest takes a collection, here just the one uri.
        final List<Uri> uris = new ArrayList<>();
        uris.add(uri);
        if (!hasPermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Only on Android R and later; the answer arrives in onActivityResult with
                // WRITE_MEDIA_AUDIO_FILE.
                final PendingIntent editPendingIntent = MediaStore
                        .createWriteRequest(getInstance().getContentResolver(), uris);
                try {
                    getInstance().startIntentSenderForResult(editPendingIntent.getIntentSender(),
                            WRITE_MEDIA_AUDIO_FILE, null, 0, 0, 0);
                } catch (final IntentSender.SendIntentException e) {
                    Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
                }
            }
        }
        return hasPermission;
    }

    /**
     * Opens the manual search dialog on the current tags; the three values are saved first so they
     * can be put back afterwards.
     */
    void searchForSong() {
        orgArtist = advanced.getArtist();
        orgAlbum = advanced.getAlbum();
        orgTitle = advanced.getTitle();

        // Search using custom dialog
        DialogSearchSong.show(Mp3Activity.this, advanced.getArtist(), advanced.getAlbum(), advanced.getTitle(),
                "Ok", "Cancel", new DialogSearchSong.Handler() {
                    @Override
                    public void onOK() {
                        // Empties the results so autoTagAsync runs a fresh search with a progress
                        // message.
                        mTrackList = new ArrayList<>();
                        advanced.setArtist(orgArtist);
                        advanced.setAlbum(orgAlbum);
                        advanced.setTitle(orgTitle);
                        pager.setCurrentItem(TAB_EDITTAGFRAGMENT);
                        // Dialog mode searches with dlgSearchArtist, dlgSearchAlbum and
                        // dlgSearchTitle and restores the tags afterwards.
                        autoTagAsync(1);
                        logEvent("IconMp3ActivityAutotagger");
                        scrollToView(1);
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling only logs; the tags stay as they are.
                        Timber.d("ztagger11: onCancel %s - %s - %s", advanced.getArtist(), advanced.getAlbum(),
                                advanced.getTitle());
                    }
                });
    }
}
