package com.zalvorio.autotagger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.suddenh4x.ratingdialog.AppRating;
import com.suddenh4x.ratingdialog.buttons.RateDialogClickListener;
import com.suddenh4x.ratingdialog.preferences.RatingThreshold;
import com.zalvorio.autotagger.model.Mp3Info;
import com.zalvorio.autotagger.model.Mp3InfoAdvanced;
import com.zalvorio.autotagger.model.MusicProvider;
import com.zalvorio.autotagger.model.TrackInfoAdvanced;
import com.zalvorio.autotagger.model.UriInfoPermission;
import com.zalvorio.autotagger.player.MediaService;
import com.zalvorio.autotagger.player.PlayerActivity;
import com.zalvorio.autotagger.player.PlayerAdapter;
import com.zalvorio.autotagger.player.PlayerSongInfo;
import com.zalvorio.autotagger.tagger.AudioFingerPrint;
import com.zalvorio.autotagger.tagger.Engine;
import com.zalvorio.autotagger.tagger.ExportSyncedLyrics;
import com.zalvorio.autotagger.tagger.TagUtil;
import com.zalvorio.autotagger.util.FileUtil;
import com.zalvorio.autotagger.util.JobRunner;
import com.zalvorio.autotagger.util.UtilBasic;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import timber.log.Timber;

public class BaseActivity extends BaseMusicActivity {

    /**
     * Own preferences file, separate from the default preferences in mSharedPreferences;
     * saveLyricsDirectoryUri writes the chosen LRC export folder under KEY_LYRICS_EXPORT_DIR_URI
     * and getSavedLyricsDirectoryUri reads it back.
     */
    public static final String PREFS_NAME = "lyrics_exporter_prefs";
    public static final String KEY_LYRICS_EXPORT_DIR_URI = "lyrics_export_dir_uri";

    /**
     * Default preferences, assigned in onCreate; loadPreferences and showRatingDialog read through
     * it, so it is null until some instance of this class has been created.
     */
    public static SharedPreferences mSharedPreferences;
    public NavigationView navigationView;
    public Toolbar toolbar;

	/**
	 * Layout codes for the sort-by-tag screen: compared with sortByTagLayoutType to highlight a
	 * menu button, and sent as the string extra LAYOUT, so 1 travels as "1".
	 */
	public static final int LAYOUT_ARTIST = 1;
    public static final int LAYOUT_ALBUM = 2;
    public static final int LAYOUT_FOLDER = 3;

    /**
     * Store codes; showRatingDialog builds the rating prompt only when ANDROID_STORE equals
     * GOOGLE_STORE, which holds here because both are 1.
     */
    public static int ANDROID_STORE = 1;
    public static int PAYPRO_STORE = 2;
    public static int AMAZON_STORE = 3;
    public static int GOOGLE_STORE = 1;

    /**
     * Chance, out of 100, that showInterstitialAd goes on to load an ad when called with frequency
     * 0; the random draw must exceed 100 minus this value, so 20 lets draws 81 to 100 through.
     */
    public static int AD_PERCENTAGE_FREQUENCY = 20;
    public static int AD_PERCENTAGE_FREQUENCY_HIGHER = 35;
    public static final boolean IS_DEBUG = false;
    public static final boolean IS_CONSUME_ALL_PURCHASES = false;

    public static final boolean IS_GIVEAWAY = true;
	/**
	 * Gates every logEvent call; with it false no analytics bundle is built or sent.
	 */
	public static final boolean IS_FIREBASE = true;

    private Activity activity;
	public Bundle bundle;
    
    public static long refreshCount;
	public static boolean isMp3ActivityTagsChanged = false;
	public static boolean isShowCheckboxes;
	public static boolean isShowAutotagDialog;
	public static boolean isShowLyricsOverCover;
	public static boolean isShowGradientBackground = true;
	public static boolean isPlayerOnTop;	
	public static boolean isAppFirstTime;
	/**
	 * Field initializers in this group only hold until loadPreferences runs, which re-reads each
	 * flag from default preferences; isPlayerIconActive, for example, becomes false when its key
	 * is absent despite the true initializer.
	 */
	public static boolean isPlayerIconActive = true;
	public static boolean isPlayerIconExitActive = false;
	public static boolean isPlayerShuffleMode;
	public static boolean isVisualizationMode;
	public static boolean isPlayerModeForeground = true;
	public static boolean isPlayerExited;

	// Google Play Billing variables
	public static final String ITEM_SKU_PURCHASE_BUY = "zortam_autotagger";
	/**
	 * Registration state, changed through setRegistered; when true the ad methods return early and
	 * the trial checks stop limiting the user.
	 */
	public static boolean IS_REGISTERED;
	public static boolean IS_DEVICE_ID;
    /**
     * Filled in onCreate: a fresh random UUID and the app version, held only in these statics, so
     * a restarted process gets a new DEVICE_ID.
     */
    public static String DEVICE_ID = "";
	public static String APP_VERSION = "";

	public static String appVersion;
	/**
	 * Suffix "&v=<version>&d=<device id>" appended to every AUTOTAG_URL request built in
	 * zortamAutotag.
	 */
	public static String QUERY_STRING = "";   
	public static String[] orderDetails;
    
    // Settings parameters
    public static final int TRIAL_EXPIRED_COUNTER = 5;
    /**
     * Number of saved files after which an unregistered user is stopped; compared against the
     * "pref_count" preference that isBatchTagLimit increments.
     */
    public static final int TRIAL_AUTOTAGGING_LIMIT = 25;
    public static final int TRIAL_SELECT = 5;
    public static final int TIME_BACK_PRESSED_INTERVAL = 1500;
    /**
     * Which list screen a pending MediaStore write request belongs to:
     * requestAudioWritePermissions sets 0 or 1 before launching it and onActivityResult passes it
     * to updateFilesWithPermission; the value 3 makes onActivityResult skip its permission
     * handling entirely.
     */
    public static int activeActivity = -1;
        
    /**
     * Request code for the storage-tree picker opened by checkForExternalSdCards; also one of the
     * requestType values that makes that method ask for access.
     */
    static final int REQUEST = 0;
    static final int REQUEST_CLOSE_ACTIVITY = 1;    
    /**
     * Current working selection, overwritten by most menu actions from the active adapter's
     * getSelectedPaths; zortamAutotag's background loop, the LRC export and
     * updateFilesWithPermission all read it, so it must not be replaced while one of them is using
     * it.
     */
    public static List<Mp3Info> paths;
    /**
     * Every track parsed by the latest parseAutotagXml call; replaced with a new list on each
     * call, so it reflects only the last response.
     */
    public static List<TrackInfoAdvanced> mTrackList = new ArrayList<>();
    
	public static boolean IS_SHOW_INTERSTITIAL_ADS;
	/**
	 * Master ad switch; setRegistered(true) clears it, and within this class only setShowAds can
	 * set it back to true.
	 */
	public static boolean IS_SHOW_ADS = true;
	/**
	 * When IS_DEBUG is true, ads are requested even for registered users, because the ad methods
	 * skip their isRegistered check in that mode.
	 */
	public static boolean IS_SHOW_ADS_TESTING = BaseActivity.IS_DEBUG;
	/**
	 * Base of the fallback lookup script; callers append artist, album and tracktitle, each
	 * URL-encoded, plus QUERY_STRING.
	 */
	public static final String AUTOTAG_URL = "http://autotag.example/scripts/autotag.php";

    /**
     * Write modes passed to TagUtil.saveTag and used as replaceMode by replaceOrDeleteTags.
     */
    public static final int TAGS_REPLACE = 1;
    public static final int TAGS_COVER_DELETE = 2;
    public static final int TAGS_LYRICS_DELETE = 3;
    public static final int TAGS_DELETE_ALL_TAGS = 4;
    /**
     * Request code for the MediaStore write-permission dialog launched in
     * requestAudioWritePermissions and handled in onActivityResult.
     */
    public static final int WRITE_MEDIA_AUDIO_FILE = 55;    

    /**
     * Sort orders; the chosen one is stored as "prefSortingCriteria" and loaded into
     * sortingCriteria, with SORT_BY_ARTIST as the default.
     */
    public static final int SORT_BY_ARTIST = 1;
    public static final int SORT_BY_TITLE = 2;
    public static final int SORT_BY_ALBUM = 3;
    public static final int SORT_BY_YEAR = 4;
    public static final int SORT_BY_DATE_ADDED = 5;

    public static final int SEARCH_MISSING_TAGS = 4;
    public static final int SEARCH_FOR_DUPLICATES = 5;
    public static final int SEARCH_MISSING_LYRICS = 6;

    MusicProvider provider;
    public static NotificationManager notificationManager;
    
	/**
	 * Last interstitial delivered by a load callback; showInterstitialAd shows whatever is here at
	 * the moment it checks, which can come from an earlier call because loading is asynchronous.
	 */
	private InterstitialAd mInterstitialAd;
	Context context;

    /**
     * Replacement values for TAGS_REPLACE; replaceOrDeleteTags copies a field from here only when
     * the matching ...Changed flag below is true.
     */
    public static Mp3InfoAdvanced replaceTagsAdvanced;
    /**
     * Queue of tag sets produced by the current job's doWork and consumed by doUIAfter and
     * updateFilesWithPermission; each job's doUIBefore replaces it, and UriInfoPermission
     * positions index into it.
     */
    public static List<Mp3InfoAdvanced> autotagList = new ArrayList<>();
    /**
     * One entry per queued file on Android R and later, holding its MediaStore URI and its index
     * in autotagList; rebuilt in each job's doUIBefore.
     */
    public static List<UriInfoPermission> uriInfoPermissions = new ArrayList<>();
    Mp3InfoAdvanced infoAdvanced;
    /**
     * Both counters are reset to 0 when the artist or album sort-by-tag screen is opened from the
     * menu.
     */
    public static int cntArtistActivity = 0;
    public static int cntAlbumActivity = 0;
    /**
     * Records which sort-by-tag layout the user opened from the menu; set to LAYOUT_ARTIST or
     * LAYOUT_ALBUM before that screen starts.
     */
    public static int firstClickedListTrackActivity = -1; // 1 ARTIST LAYOUT, 2 ALBUM LAYOUT
    
    public static boolean isAppStarted = false;
    public static boolean isItemLongClicked = false;
    public static boolean isListTrackActivity = false;
    public static boolean isPlayerActivity = false;
    public static boolean isPlayerRunning = false;
    
    /**
     * Shared across instances so startFabAnimation can cancel the animator started by any earlier
     * screen before creating a new one.
     */
    static ValueAnimator valueAnimator = null;
    
    public static String dlgSearchArtist = "";
    public static String dlgSearchAlbum = "";
    public static String dlgSearchTitle = "";
    
    /**
     * Run flag for the batch jobs: doWork loops stop at the next item once it is false,
     * onCancelled clears it, and doUIAfter writes nothing unless it is true.
     */
    static boolean isRunning = false;
    /**
     * Mode of zortamAutotag, set by the menu handlers before each call; doWork tests isDeleteFiles
     * first, then isAddLyrics, then isAutoTag, so when more than one is true the earlier test
     * wins. updateFilesWithPermission's doUIAfter clears all three when it finishes.
     */
    public static boolean isAutoTag = false;
    public static boolean isDeleteFiles = false;
    public static boolean isAddLyrics = false;    
    public static boolean isTrackSaved = false;    
    public static boolean isListTrackChanged = false;
    /**
     * Layout of the sort-by-tag screen currently shown; menuButtons highlights the matching
     * button, and its click handlers skip reopening the same layout.
     */
    public static int sortByTagLayoutType = -1;
    public static int sortingCriteria = 1;
    public static List<String> playerFiles = new ArrayList<>();
	protected JobRunner runner;
    public AudioFingerPrint.Fingerprint fingerprint;
	public static boolean isKeyboardVisible = false;
	/**
	 * Selection copied by editTags and manuallyTag; replaceOrDeleteTags iterates over this list
	 * instead of paths.
	 */
	public static List<Mp3Info> adapterSelectedTrackList = new ArrayList<>();
	/**
	 * Player queue built by startPlayer from the selection; updateFilesWithPermission patches the
	 * same indexes it changes in the service's current playlist.
	 */
	public static List<PlayerSongInfo> playerTracks = new ArrayList<>();
	
	// REPLACE TAGS VARIABLES DECLARATION START
	public static boolean isArtistChanged = false;
	public static boolean isAlbumChanged = false;
	public static boolean isTrackChanged = false;
	public static boolean isYearChanged = false;
	public static boolean isGenreChanged = false;
	public static boolean isAlbumArtistChanged = false;	
	public static boolean isComposerChanged = false;
	public static boolean isCommentChanged = false;
	public static boolean isDiscNumberChanged = false;
	/**
	 * In TAGS_REPLACE a true value clears the cover instead of copying replaceTagsAdvanced's
	 * cover, and in the write steps it selects TAGS_COVER_DELETE; zortamAutotag's doUIBefore and
	 * updateFilesWithPermission's doUIAfter reset it.
	 */
	public static boolean isCoverDelete = false;
    /**
     * Selects the TAGS_DELETE_ALL_TAGS write path when isAutoTag, isAddLyrics and isCoverDelete
     * are all false; reset together with isCoverDelete.
     */
    public static boolean isRemoveAllTags = false;
	/**
	 * Id of the first selected track, set by editTags when it opens ReplaceTagsActivity.
	 */
	public static int listPosForReplaceTagActivity = 0;
	public static int trialExpiredCounter = 0;
    /**
     * When true, lyrics are looked up even if both plain and synced lyrics already exist, both in
     * lyrics mode and after an autotag match, and a lyrics result is queued even when it equals
     * the original tag.
     */
    public static boolean isOverwriteTagsMode;
    public static boolean isReplaceActivitySearchMode = false;
    
	// REPLACE TAGS VARIABLES DECLARATION END

	Random generator = null;
	/**
	 * Adapters of MainActivity and ListTrackActivity, fetched from their getInstance() before use;
	 * whichActivity 0 selects mp3ListAdapter and any other value listTrackAdapter.
	 */
	Mp3ListAdapter mp3ListAdapter = null;
	ListTrackAdapter listTrackAdapter = null;
	PlayerAdapter playerAdapter = null;

	boolean isFileDeleted = false;
	
    /**
     * Set by replaceOrDeleteTags from the top activity name: 0 for MainActivity, 1 for
     * ListTrackActivity; it keeps its previous value when neither is on top, and any value but 0
     * routes to listTrackAdapter.
     */
    int replaceTagsCurrentActivity = -1;	
    
	private static final String TAG = "TAG";
	/**
	 * Set once a banner reports onAdLoaded; nothing here resets it, so it stays true for the rest
	 * of the process.
	 */
	static boolean isAddLoaded = false;
    TrackInfoAdvanced trackInfoAdvanced;
    public static boolean isAskedForPermission;

    @Override
    protected void onMediaServiceConnected() {
		Timber.d("ztagger0: BaseActivity onMediaServiceConnected");
    }
    
    @Override
    protected void onMediaServiceDisconnected() {
    }
 
    /**
     * Sets up shared state in a fixed order: the static instance and context first so getInstance
     * works, preferences before loadPreferences reads them, and the JobRunner before any execute
     * call.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {   
    	super.onCreate(savedInstanceState);    
    	activity = BaseActivity.this;
		instance = this;
		context = this;
		
    	provider = MusicProvider.getInstance();       
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
       	generator = new Random(System.currentTimeMillis());

		// Must run before any content is added to the window, so subclasses need to call
		// setContentView after super.onCreate; showProgress and hideProgress rely on this feature.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		runner = new JobRunner(this);
		// Colours this task's entry in the recent-apps list; setUpTask swallows any failure.
		setUpTask(R.string.app_name, R.mipmap.icon_search, R.color.AppTitleBackgroundEnd);
        trackInfoAdvanced = new TrackInfoAdvanced();
               		
        loadPreferences();
        
		// Runs again only while APP_VERSION is still empty, so normally once per process; later
		// activities reuse the same DEVICE_ID and QUERY_STRING.
		if (APP_VERSION.isEmpty()) {
			APP_VERSION = UtilBasic.getAppVersion(BaseActivity.this);
			DEVICE_ID = UUID.randomUUID().toString();
			QUERY_STRING = "&" + "v="+APP_VERSION + "&" + "d=" + DEVICE_ID;
		}
    }    
    
    /**
     * Most recently created instance of this class or a subclass, not necessarily the visible one;
     * getInstance returns null until the first onCreate.
     */
    private static BaseActivity instance;
    
	public static BaseActivity getInstance() {
        return instance;
    }
	
    @Override
    protected void onResume() {
    	super.onResume();
    }    
        
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Sets the title, icon and colour shown for this task in the recent-apps list; any exception,
	 * such as an unavailable resource, is ignored so onCreate continues.
	 */
	@SuppressWarnings("deprecation")
	protected void setUpTask(int resTitle, int resIcon, int resColor) {		
		try {
			ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(
					getString(resTitle), BitmapFactory.decodeResource(getResources(), resIcon),
					getResources().getColor(resColor));
			setTaskDescription(td);
		} catch (Exception ignored) {}			
	}
	
    /**
     * Copies user settings from default preferences into the static flags; the second argument of
     * each read is the value used when the key is missing. Called from onCreate and again after
     * the storage-permission prompt stores prefAskedForPermission.
     */
    public void loadPreferences() {	
		isPlayerIconActive = mSharedPreferences.getBoolean("prefPlayerIconActive", false);
		isOverwriteTagsMode = mSharedPreferences.getBoolean("prefOverwriteTagsMode", false);
		isAskedForPermission = mSharedPreferences.getBoolean("prefAskedForPermission", false);
		isShowLyricsOverCover = mSharedPreferences.getBoolean("prefShowLyricsOverCover", false);
		isShowGradientBackground = mSharedPreferences.getBoolean("prefShowGradientBackground", true);
		isShowCheckboxes = mSharedPreferences.getBoolean("prefShowCheckboxes", false);
		isShowAutotagDialog = mSharedPreferences.getBoolean("prefShowAutotagDialog", true);
		isPlayerModeForeground = mSharedPreferences.getBoolean("prefPlayerModeForeground", true);
		isPlayerShuffleMode = mSharedPreferences.getBoolean("prefPlayerShuffleMode", false);
		isPlayerOnTop = mSharedPreferences.getBoolean("prefPlayerOnTop", false);
		isVisualizationMode = mSharedPreferences.getBoolean("prefVisualizationMode", true);
		sortingCriteria = mSharedPreferences.getInt("prefSortingCriteria", SORT_BY_ARTIST);    	
    }

	/**
	 * Sends an analytics event whose bundle repeats the event name as a key with value "1";
	 * requires the application class's mFirebaseAnalytics to be initialised, and does nothing when
	 * IS_FIREBASE is false.
	 */
	public static void logEvent(String s) {
		if (IS_FIREBASE){
			Bundle params = new Bundle();
			params.putString(s, "1");
			ZortamApp.mFirebaseAnalytics.logEvent(s, params);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// The toolbar's home arrow behaves like Back; the item still reaches super afterwards,
			// and if anything throws, the exception is logged and super is called again.
			if (item.getItemId() == android.R.id.home) {
				onBackPressed();
			}
			return super.onOptionsItemSelected(item);

		} catch (Exception e) {
			Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
			return super.onOptionsItemSelected(item);
		}

	}
	/**
	 * Runs a job in the background without a progress dialog.
	 */
	protected void execute(JobRunner.Job job) {
		runner.runBackground(job);
	}

	/**
	 * Runs a job behind a progress dialog showing the message resource; with cancelable true the
	 * user can stop it, which triggers the job's onCancelled.
	 */
	protected void executeWithMessage(int message, boolean cancelable, JobRunner.Job job) {
		runner.run(message, cancelable, job);

	}

	/**
	 * Opens this app's store page through the market: scheme; when no installed app handles that
	 * scheme, a toast is shown instead of letting ActivityNotFoundException escape.
	 */
	protected void launchGooglePlay() {
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.rate_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Toggles the title-bar spinner enabled by FEATURE_INDETERMINATE_PROGRESS in onCreate; any
	 * error is ignored.
	 */
	public void showProgress() {
		try {
			setProgressBarIndeterminateVisibility(true);
		} catch (Exception ignored) {}
	}

	public void hideProgress() {
		try {
			setProgressBarIndeterminateVisibility(false);

		} catch (Exception ignored) {}
	}	
	    
	// rate this app dialog 
	public void showRatingDialog(boolean isDebug) {
		
		// Once the user has pressed Rate now, this preference is true and the prompt is skipped
		// unless isDebug forces it.
		boolean isRatingDialogConfirmed = mSharedPreferences.getBoolean("pref_isRatingDialogConfirmed", false);

        if (!isRatingDialogConfirmed || isDebug) {
            if (ANDROID_STORE == GOOGLE_STORE) {              
              // Prepare the app rating
              AppRating.Builder builder = new AppRating.Builder(BaseActivity.this);
              builder.setDebug(isDebug);

              // The library shows the dialog only after at least 5 launches and 1 day since
              // install, and after a dismissal waits again for 3 launches and 3 days.
              builder.setCustomTheme(R.style.AppRateDialog).setMinimumLaunchTimes(5).setMinimumDays(1).setMinimumLaunchTimesToShowAgain(3).setMinimumDaysToShowAgain(3)
                      .setRatingThreshold(RatingThreshold.NONE).showIfMeetsConditions();
                
                // Replaces the library's Rate now action: in debug only a toast appears; otherwise
                // the confirmed flag is stored so later calls return early, then the store page
                // opens.
                builder.overwriteRateNowButtonClickListener(new RateDialogClickListener() {
					@Override
					public void onClick() {
						
		                if (isDebug) {
		                	Toast.makeText(getApplicationContext(), "DEBUG MODE - Go Goggle Play", Toast.LENGTH_SHORT).show();
		                }
		                else {
		                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("pref_isRatingDialogConfirmed", true).apply();

		                    // go to Rate App
		                    launchGooglePlay();		                    
		                }
					}
                });
            }
        }
	}

	public void showBannerAd() {

		// The layout may have no banner slot; then nothing is shown.
		final AdView adView = findViewById(R.id.adView);
		if (adView == null) return;

        // Hidden until onAdLoaded fires, so a failed or slow load leaves no empty space on screen.
        adView.setVisibility(View.GONE);

		if (!isShowAds()) {
			adView.setVisibility(View.GONE);
            return;
        }

        // With IS_SHOW_ADS_TESTING false, registered users get no banner; in testing mode this
        // check is skipped.
        if (!IS_SHOW_ADS_TESTING) {

			if (isRegistered()) {
				adView.setVisibility(View.GONE);
				return;
            }
        }

			adView.setAdListener(new AdListener() {
			    
				@Override
				public void onAdClosed() {				
				}

				@Override
				public void onAdLoaded() {

					isAddLoaded = true;
					Timber.d("ztagger9: showing banner ad onAdLoaded OK.");
					if (adView.getVisibility() == View.GONE) {
						adView.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAdOpened() {
				}			
				
				private void showToast(String message) {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}				 
			});
			
			// Start loading the ad.
			AdRequest adRequest = new AdRequest.Builder().build();		
			// loadAd returns before the ad arrives, so the check below sees isAddLoaded as set by
			// loads that have already finished, not by this request.
			adView.loadAd(adRequest);
            							
		if (!isAddLoaded) {
			Timber.d("ztagger9: showing banner ad FAILED.");
		}
        
	}
		
	/*
	* Show Full Screen Ad, capped by a random frequency
	*/
	public void showInterstitialAd(int frequency) {
		
		// Gates in order: interstitials enabled, ads enabled, isShowAds, and registration unless
		// in testing mode; the first failing gate returns without loading anything.
		if (!IS_SHOW_INTERSTITIAL_ADS) {
			return;
		}

		if (!IS_SHOW_ADS) {
			return;
		}

		if (!isShowAds()) {
            return;
        }

		if (!IS_SHOW_ADS_TESTING) {
			if (isRegistered()) {
				return;
            }
        }

        // Random cap with a draw from 1 to 100. With frequency 0 the ad goes on only when the draw
        // exceeds 100 minus AD_PERCENTAGE_FREQUENCY, so draws 81 to 100 pass; with frequency 35
        // only draws above 65 pass. A negative frequency matches neither branch, so the ad always
        // goes on.
        int randomNumber = new Random().nextInt(100) + 1;
        Timber.d("ztagger9: showing InterstitialAd freq.. %d", randomNumber);
        
        if (randomNumber <= 100 - AD_PERCENTAGE_FREQUENCY && frequency == 0) {            
            Timber.d("ztagger9: 1 showInterstitialAd declined by app freq. cap");
            return;
        }
        else if (randomNumber <= 100 - frequency && frequency > 0) { // if random number is lower than simulated frequency, return out of this method				
            Timber.d("ztagger9: 2 showInterstitialAd declined by app freq. cap");
            return;
        }	
        
		// The load is asynchronous and its callback only stores the ad, or null on failure, so the
		// check below sees mInterstitialAd as left by callbacks that have already run; an ad
		// requested here can only be shown by a later call.
		AdRequest adRequest = new AdRequest.Builder().build();       
        InterstitialAd.load(context, getString(R.string.ad_interstitial),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
						Timber.d("ztagger9: showInterstitialAd " + "onAdLoaded OK!");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        mInterstitialAd = null;
						Timber.d("ztagger9: showInterstitialAd " + "onAdFailedToLoad");
                    }
                });

		if (mInterstitialAd != null) {
            mInterstitialAd.show(BaseActivity.this);
        } else {
			Timber.d("ztagger9: showInterstitialAd " + "The interstitial ad wasn't ready yet." + " FAILED.");
        }

		Timber.d("ztagger9: showing Interstitial Ad...");        
		
	}
    
	/**
	 * Starts the Mobile Ads SDK; the completion callback is empty, so callers get no signal when
	 * initialisation finishes.
	 */
	public void initInterstitialAd() {
		
		// Intialize the Mobile Ads SDK
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});				
		
	}
	
    /**
     * Returns whether a service of the given class is listed by
     * ActivityManager.getRunningServices, matching class names while ignoring case. Before that it
     * inspects the front task, showing a toast for a few known system screens and logging its base
     * and top activities.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {

    	ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

    	// The top (front most) activity of the running task can be identified using
    	// aTask.topActivity.getClassName();
    	List<ActivityManager.RunningTaskInfo> aTaskList = am.getRunningTasks(1);

    	for (ActivityManager.RunningTaskInfo aTask : aTaskList) {

    		if (aTask.topActivity.getClassName().equals("com.android.phone.InCallScreen") || aTask.topActivity.getClassName().equals("com.android.contacts.DialtactsActivity"))
    			Toast.makeText(this, "Phone Call Screen.", Toast.LENGTH_SHORT).show();

    		if (aTask.topActivity.getClassName().equals("com.android.mms.ui.ConversationList") || aTask.topActivity.getClassName().equals("com.android.mms.ui.ComposeMessageActivity")) 
    			Toast.makeText(this, "Send SMS Screen.", Toast.LENGTH_SHORT).show();        		

    		if (aTask.topActivity.getClassName().equals("com.example.checkcurrentrunningapplication.Main")) 
    			Toast.makeText(this, "Check Current Running Application Example Screen.", Toast.LENGTH_SHORT).show();

    		Log.i(TAG, "===============================");
    		Log.i(TAG, "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
    		Log.i(TAG, "aTask.baseActivity: " + aTask.baseActivity.getClassName());
    		Log.i(TAG, "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
    		Log.i(TAG, "aTask.topActivity: " + aTask.topActivity.getClassName());
    		Log.i(TAG, "===============================");
    	}

    	// Integer.MAX_VALUE puts no limit on how many running services are returned.
    	for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
    		if (serviceClass.getName().equalsIgnoreCase(service.service.getClassName())) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * The message is passed before the title, the same order used for CustomDialogTwoButtons
     * elsewhere; pressing OK only closes the dialog.
     */
    public void showNotifyDialog(String title, String message, String button_ok) {
		CustomDialogOneButton.show(BaseActivity.this, message, title, button_ok, new CustomDialogOneButton.Handler() {
			@Override
			public void onOK() {
			}
		});
    }
	
    /**
     * Asks the user to rate the app and opens the store page only when OK is pressed.
     */
    public void goToGoogleStore() {

    	CustomDialogTwoButtons.show(BaseActivity.this,  getString(R.string.rate_dialog_message), getString(R.string.rate_dialog_title), getString(R.string.rate_dialog_ok), getString(R.string.rate_dialog_cancel), new CustomDialogTwoButtons.Handler() {
			@Override
			public void onOK() {
				launchGooglePlay();				
			}			

			@Override
			public void onCancel() {
			}
		});     	
    }
    
	/**
	 * true marks the app registered and turns ads off; false only clears registration and leaves
	 * IS_SHOW_ADS as it was.
	 */
	public void setAppRegistered(boolean isCheckOrder) {

		if (isCheckOrder) {
            setShowAds(false);
            setRegistered(true);
            return;
        }

		setRegistered(false);

    }    
	
	public boolean isShowAds() {
        return BaseActivity.IS_SHOW_ADS;
    }

	public void setShowAds(boolean IS_SHOW_ADS) {
        BaseActivity.IS_SHOW_ADS = IS_SHOW_ADS;
    }
	
	/**
	 * Registers the app as a purchase would and records an analytics event tagged with
	 * APP_VERSION.
	 */
	public void setGiveaway()
	{
		setRegistered(true);
		logEvent("GiveAwayVersion_" + APP_VERSION);
	}
	
	public static boolean isGiveaway()
	{
		return true;
	}
	
	public static boolean isRegistered() {

		return IS_REGISTERED;
	}

	/**
	 * Registering turns ads off for the rest of the process; unregistering does not turn them back
	 * on.
	 */
	public static void setRegistered(boolean aIsRegistered) {
		IS_REGISTERED = aIsRegistered;

		if (IS_REGISTERED) {
			IS_SHOW_ADS = false;
		}
	}
	
	/**
	 * Returns true when the caller may go on at once. Only REQUEST and TAGS_COVER_DELETE requests
	 * are checked; for those, if FileUtil reports external storage, a dialog asks for access to
	 * the file's parent folder and the method returns false, so the caller must wait for the
	 * picker result in onActivityResult. Any exception, such as a path without a parent folder,
	 * also returns false.
	 */
	public Boolean checkForExternalSdCards(int requestType, String fileDir) {
		try {

			if (requestType != REQUEST && requestType != TAGS_COVER_DELETE) {
				return true;
			}

			File file = new File(fileDir);
			String folderName = file.getParentFile().getName();
			// The dialog text's %s placeholder is replaced with the parent folder's name, so a
			// file at "/storage/x/Music/a.mp3" yields "Music".
			String strDialogText = getString(R.string.main_dialog_text).replace("%s", folderName);

			if (FileUtil.isExternalStorageExist()) {
				logEvent("PermissionAskBeforePermissionDialog");
				// external sd card exists here - ask for access to it
				CustomDialogTwoButtons.show(BaseActivity.this,  strDialogText, getString(R.string.main_dialog_title), getString(R.string.main_dialog_ok), getString(R.string.main_dialog_cancel), new CustomDialogTwoButtons.Handler() {
					
					@Override
					public void onOK() {

						Log.d("ztagger","startActivityForResult - REQUEST");
						// Opens the system folder picker; the result arrives in onActivityResult
						// with request code REQUEST, which records that the user was asked.
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						startActivityForResult(intent, REQUEST);
						logEvent("PermissionAskFromMainActivity");
					}

					@Override
					public void onCancel() {

						// Declining is remembered too, so isAskedForPermission becomes true even
						// without a folder grant.
						PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("prefAskedForPermission", true).apply();
						loadPreferences();
						logEvent("PermissionAskCanceled");
					}
				});

				return false;
			}
		}
		catch (Exception e) {
			Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
			return false;
		}
		return true;
	}	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Two independent parts follow: the LRC export result, then the permission results guarded
		// by activeActivity; both are checked for every call, and super gets the result last.
		Timber.d("ztagger9: BASEACTIVITY onActivityResult %d", activeActivity);

		// Result of requestLyricsExportDirectory: the chosen tree gets a persistable write grant
		// so it stays usable later, is stored in the lyrics preferences file, and the tracks left
		// in paths by the export button are handed with it to ExportSyncedLyrics.
		if (requestCode == REQUEST_CODE_OPEN_LYRICS_DIRECTORY && resultCode == Activity.RESULT_OK) {
			if (intent != null && intent.getData() != null) {
				Uri treeUri = intent.getData();

				getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				saveLyricsDirectoryUri(treeUri);

				Toast.makeText(this, "Lyrics folder selected: " + treeUri.getPath(), Toast.LENGTH_LONG).show();

				ExportSyncedLyrics exporter = new ExportSyncedLyrics(context);
				exporter.onBatchExportLrcsClicked(paths, treeUri);
			}
		}

		// activeActivity 3 skips all permission handling below.
		if (activeActivity != 3) {

	    	// Any result of the storage-folder picker, granted or not, marks the user as asked and
	    	// reloads the flags.
	    	if (requestCode == REQUEST) {
        		PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("prefAskedForPermission", true).apply();
				loadPreferences();
			}
    	
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

				// After the MediaStore write dialog is accepted the queued files are written: one
				// file runs silently, more than one shows an updating-tags progress message. Every
				// other request code or result on R and later, including a declined dialog, falls
				// to the else branch and is logged as a cancel.
				if (requestCode == WRITE_MEDIA_AUDIO_FILE && resultCode == Activity.RESULT_OK) {

					if (uriInfoPermissions.size() <= 1) {
						execute(updateFilesWithPermission(activeActivity, false));
					} else {
						executeWithMessage(R.string.updating_tags, true, updateFilesWithPermission(activeActivity, true));
					}

				} else {

					logEvent("MA_PermisionDilaogCanceled");
	            	Timber.d("ztagger4: Permission dialog closed with CANCEL");
	            }
			}
		}

    	super.onActivityResult(requestCode, resultCode, intent);
    }
    
 
	/**
	 * Clears both screen counters, records the artist layout as the entry point and opens the
	 * sort-by-tag screen with TAG_ARTIST; the album variant below differs only in its tag and
	 * layout values.
	 */
	public void startSortByTagActivityArtist() {
		cntAlbumActivity = 0;
		cntArtistActivity = 0;
		firstClickedListTrackActivity = LAYOUT_ARTIST;

		Intent i = new Intent(BaseActivity.this, SortByTagActivity.class);
		i.putExtra("TAGTYPE", "TAG_ARTIST");
		i.putExtra("LAYOUT", String.valueOf(LAYOUT_ARTIST));
		startActivity(i);
	}

	public void startSortByTagActivityAlbum() {
		cntAlbumActivity = 0;
		cntArtistActivity = 0;
		firstClickedListTrackActivity = LAYOUT_ALBUM;

		Intent i = new Intent(BaseActivity.this, SortByTagActivity.class);
		i.putExtra("TAGTYPE", "TAG_ALBUM");
		i.putExtra("LAYOUT", String.valueOf(LAYOUT_ALBUM));
		startActivity(i);
	}

	/**
	 * navigationView must be assigned by the subclass before either of these is called.
	 */
	public void hideDrawerItemRate(boolean hide) {
		navigationView.getMenu().findItem(R.id.nav_rate_us).setVisible(!hide);		
	}	
	public void hideDrawerItemLicense(boolean hide) {
		navigationView.getMenu().findItem(R.id.nav_license).setVisible(!hide);		
	}

	/**
	 * Brings an existing MainActivity forward with a fade instead of creating a new one, then
	 * rebuilds its list in the current sort order and resets the adapter's filtered songs to the
	 * provider's full track list. If MainActivity has no instance, the resulting exception is
	 * logged and reported as an event.
	 */
	public void refreshMp3ListAdapter() {

		try {
			Intent intent = new Intent(MainActivity.getInstance(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Bundle bundle = ActivityOptions.makeCustomAnimation(context, R.anim.fadein, R.anim.fadeout).toBundle();
			startActivity(intent, bundle);
			
			MainActivity.getInstance().addTracksBySortingCriteria(true);
			MainActivity.getInstance().getAdapter().setFilteredSongs(provider.getTracks());
			MainActivity.getInstance().getAdapter().notifyDataSetChanged();

			Timber.d("ztagger9 - refreshMp3ListAdapter OK ");
		}
		catch (Exception e) {
			Timber.d("ztagger9 - refreshMp3ListAdapter EXCEPTION %s ", e.getLocalizedMessage());
			logEvent("switchToMainActivity EXCEPTION");
		}
	}
	
	/**
	 * Unlike the artist and album variants, it leaves the counters and
	 * firstClickedListTrackActivity untouched.
	 */
	public void startSortByTagActivityFolder() {

		Intent i = new Intent(BaseActivity.this, SortByTagActivity.class);
		i.putExtra("TAGTYPE", "TAG_FOLDER");
		i.putExtra("LAYOUT", String.valueOf(LAYOUT_FOLDER));
		startActivity(i);			
	}		
	
	public void startPurchaseActivity() {
		startActivity(new Intent(BaseActivity.this, PurchaseActivity.class));
	}  
	
	public void startLicenseActivity() {
		startActivity(new Intent(BaseActivity.this, LicenseActivity.class));
	}
	
	public void startPreferenceActivity() {
		startActivity(new Intent(BaseActivity.this, PreferenceActivity.class));
	}
	
	public void startAboutUsActivity() {
		startActivity(new Intent(BaseActivity.this, AboutUsActivity.class));
	}  	
	
	/**
	 * For unregistered users: when "pref_count" has reached TRIAL_AUTOTAGGING_LIMIT, shows the
	 * purchase dialog with dialogTitle as its text and returns true. With the limit at 25, a count
	 * of 25 returns true and 24 returns false.
	 */
	public boolean isShowTrialMessage(String dialogTitle) {
		
		if (isRegistered() ) {   			
			return false;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		if (prefs.getInt("pref_count", 0) >= TRIAL_AUTOTAGGING_LIMIT) {
			showTrialLimitDialog(dialogTitle);
            return true;
		}
		
		return false;
	}
	
	/**
	 * Same test as isShowTrialMessage, but without a dialog.
	 */
	public boolean isTrialExpired() {
		
		if (isRegistered() ) {
    			return false;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		if (prefs.getInt("pref_count", 0) >= TRIAL_AUTOTAGGING_LIMIT) {
            return true;
		}
		
		return false;
	}	
	
	/**
	 * The caller's title goes into the slot other calls use for the message, while the dialog's
	 * title is a fixed string; OK opens PurchaseActivity.
	 */
	public void showTrialLimitDialog(String title) {

		logEvent("TrialLimitReachedDialog_v" + APP_VERSION);

		CustomDialogTwoButtons.show(BaseActivity.this, title, getString(R.string.batch_limit_dialog_title), getString(R.string.batch_limit_dialog_ok), getString(R.string.batch_limit_dialog_cancel), new CustomDialogTwoButtons.Handler() {
			@Override
			public void onOK() {
				startPurchaseActivity();
				logEvent("showTrialLimitDialog_OK");
			}
			@Override
			public void onCancel() {
				logEvent("showTrialLimitDialog_CANCELED");
			}
		});
	}
	
	/**
	 * Counts and checks the trial quota. Registered users get true. Otherwise it reads
	 * "pref_count", stores count + 1 when addCount is set, and tests the value read before the
	 * increment: above 24, which is TRIAL_AUTOTAGGING_LIMIT or more, it logs a limit event and
	 * returns false. A stored 24 with addCount stores 25 and returns true; the next call reads 25
	 * and returns false.
	 */
	public boolean isBatchTagLimit(boolean addCount) {
		
		if (!isRegistered()) {
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			int count = prefs.getInt("pref_count", 0);
			
			if (addCount){
				
				prefs.edit().putInt("pref_count", count + 1).apply();
			}
			
			if (count > 24) {
                PackageManager packageManager = activity.getPackageManager();
                ActivityInfo activityInfo;
                try {
                    activityInfo = packageManager.getActivityInfo(activity.getComponentName(), 0);
                    // Builds the event prefix by splitting the activity's class name on the
                    // package name plus a dot, so package p with class p.MainActivity gives
                    // "MainActivity". split treats the prefix as a regex, where each dot matches
                    // any character. If the prefix is absent there is no second part, and the
                    // index error lands in the generic catch.
                    String prefixToRemove = getApplicationContext().getPackageName() + ".";
                    String[] parts = activityInfo.name.split(prefixToRemove);
                    logEvent(parts[1] + "TrialLimitReached_v" + APP_VERSION);
                }
                catch (PackageManager.NameNotFoundException e) {
					Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
				}
                catch (Exception e) {
					Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
				}
                return false;
            }
			
            if ((count > 24) && addCount) {
                return false;
            }
		}
		
		return true;
	}
	
	/**
	 * Compares the top activity of the first running task with the given fully qualified class
	 * name; an empty task list makes get(0) throw to the caller.
	 */
	public Boolean isActivityOnTop(String activityName) {
       	
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);

        String topActivityClass = taskInfo.get(0).topActivity.getClassName();

        if (topActivityClass.equals(activityName)) {
            return true;
        } else {
            return false;
        }
 
    }
	
	/**
	 * Searches the iTunes search service and returns Autotag XML for parseAutotagXml, or "" when
	 * the request or parsing fails. With existCover false the term is the first non-empty of
	 * title, artist and album, and every accepted result is returned; with existCover true the
	 * term is the title and at most one track is returned, picked by the cover rules below.
	 */
	public static String getiTunesTracks(Mp3InfoAdvanced info, boolean existCover) {
		String query;
		String track;
		String response;

		if (!existCover) {
			if (!info.getTitle().isEmpty()) {
				query = info.getTitle();
			} else if (!info.getArtist().isEmpty()) {
				query = info.getArtist();
			} else if (!info.getAlbum().isEmpty()) {
				query = info.getAlbum();
			} else {
				query = "";
			}

		} else {
			query = info.getTitle();
		}

		// Parenthesised parts are cut from the term before URL encoding; Java always supports
		// UTF-8, so the catch is not expected to run.
		query = new UtilBasic(ZortamApp.appContext).cutParenthesis(query);
		try {
			query = URLEncoder.encode(query, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
        }
		// Asks for at most 25 music results matched on song names.
		String urlApple = "https://itunes.apple.com/search?term=" + query + "&media=music&attribute=songTerm&limit=25";

		response = UtilBasic.getHttpContent(urlApple);
		if (response.isEmpty()) {
			return "";
		}
		
        JSONObject searchResponse;
        List<TrackInfoAdvanced> infos = new ArrayList<>();
        StringBuilder tracksXml = new StringBuilder();

        try {
			JSONArray songs;
			searchResponse = new JSONObject(response);
			songs = searchResponse.getJSONArray("results");   
			tracksXml.append("<?xml version='1.0' encoding='UTF-8'?>\n");
			tracksXml.append("<Autotag>\n");
			tracksXml.append("<Tracks>\n");

            // A result is kept only when its artistName starts with the tag's artist, ignoring
            // case, and it has a non-empty album. A tag artist "the band" keeps "The Band &
            // Friends" but rejects "Other The Band"; an empty tag artist keeps every result
            // because indexOf("") is 0.
            for(int i = 0; i < songs.length(); i++) {
            	TrackInfoAdvanced trackInfo = new TrackInfoAdvanced();
            	String artistNew = songs.getJSONObject(i).getString("artistName");

            	StringBuilder result = new StringBuilder();            	
            	if (!artistNew.isEmpty()) {
            		trackInfo.setArtist(artistNew);

            		if (artistNew.toLowerCase(Locale.ROOT).indexOf(info.getArtist().toLowerCase(Locale.ROOT)) == 0)		
            		{
            			result.append("\t<Track>\n");
            			result.append("\t\t<Source>iTunes</Source>\n");
            			result.append("\t\t<Artist>").append(artistNew).append("</Artist>\n");
            			
        				// A missing JSON field throws here and only this result is skipped; its
        				// partial text in result is never used, because tracksXml receives it only
        				// after every field was read.
        				try {
        					String album = songs.getJSONObject(i).getString("collectionCensoredName");
        					// Only tracks with an album are kept
        					if (!album.isEmpty()) {
        						trackInfo.setAlbum(album);
        		    			Timber.d("ztagger9 - Album !!! %s ", album);        					
        		    			result.append("\t\t<Album>").append(trackInfo.getAlbum()).append("</Album>\n");

        				    	trackInfo.setTitle(songs.getJSONObject(i).getString("trackName"));
        				    	result.append("\t\t<TrackName>").append(trackInfo.getTitle()).append("</TrackName>\n");

        				    	String year = songs.getJSONObject(i).getString("releaseDate");
        				    	// releaseDate starts with a four-digit year, so a value shaped
        				    	// like "YYYY-MM-DD..." keeps only "YYYY"; a value shorter than
        				    	// four characters throws and skips this result.
        				    	year = year.substring(0, 4);
        				    	trackInfo.setYear(year);        				    
        				    	result.append("\t\t<Year>").append(year).append("</Year>\n");

	    						String coverURL = songs.getJSONObject(i).getString("artworkUrl100");
	    						// Asks for the 1000-pixel artwork by rewriting the size in the
	    						// returned URL, so ".../100x100.jpg" becomes ".../1000x1000.jpg".
	    						coverURL = coverURL.replace("100x100", "1000x1000");
	    						trackInfo.setCoverURL(coverURL);
	    						result.append("\t\t<PictureURL>").append(coverURL).append("</PictureURL>\n");
        				    
	    						String trackNumber = songs.getJSONObject(i).getString("trackNumber");
	    						trackInfo.setTrack(trackNumber);
	    						result.append("\t\t<TrackNumber>").append(trackInfo.getTrack()).append("</TrackNumber>\n");
        				    
	    						String trackCount = songs.getJSONObject(i).getString("trackCount");        				    
	    						trackInfo.setTrackCount(trackCount);
        				    	result.append("\t\t<TrackCount>").append(trackInfo.getTrackCount()).append("</TrackCount>\n");
        				    
	    						String discCount = songs.getJSONObject(i).getString("discCount");
	    						trackInfo.setDiscCount(discCount);
        				    	result.append("\t\t<DiscCount>").append(trackInfo.getDiscCount()).append("</DiscCount>\n");

	    						String genre = songs.getJSONObject(i).getString("primaryGenreName");
	    						trackInfo.setGenre(genre);
        				    	result.append("\t\t<Genre>").append(trackInfo.getGenre()).append("</Genre>\n");
        				    
        		            	result.append("\t</Track>\n");
        				    	tracksXml.append(result);
        				    	infos.add(trackInfo);         				    
        					}
        					else {
		    					Timber.d("ztagger9 - NO ALBUM !!! %s ", album);        						
        					}        					
        				} 
        				catch (Exception e) {
		    				Timber.d("ztagger9 - EXCEPTION json %s ", e.getLocalizedMessage());
        				}
            		}
            	}                
            }
            tracksXml.append("</Tracks>\n");
            tracksXml.append("</Autotag>\n");         

            // In cover mode the list document is dropped and replaced by a single-track document
            // for the first kept result that meets any of the three rules below, tested in order
            // for each result; its artist comes from the tag, not from the search. If no result
            // qualifies, an empty string is cleaned and returned.
            if (existCover) {
	            tracksXml = new StringBuilder();

	            for (int i = 0; i < infos.size(); i++) {	        	
	            	TrackInfoAdvanced trackInfo = infos.get(i);

	            	// album matches and the tag already has a cover: keep the original cover
	            	if (!trackInfo.getAlbum().isEmpty() && !info.getAlbum().isEmpty() && trackInfo.getAlbum().toLowerCase().contains(info.getAlbum().toLowerCase()) && info.getCover() != null) {

	            		// An empty PictureURL makes the merge in zortamAutotag keep the tag's own
	            		// cover; this rule requires the result's album to contain the tag's album
	            		// and the tag to have a cover.
	            		track = "<?xml version='1.0' encoding='UTF-8'?>\n" +
	            			"<Autotag>\n" +
	            			"<Tracks>\n" +
	            			"\t<Track>\n" +
	            			"\t\t<Album>" + trackInfo.getAlbum() + "</Album>\n" +
	            			"\t\t<Artist>" + info.getArtist() + "</Artist>\n" +
	            			"\t\t<TrackName>" + trackInfo.getTitle() + "</TrackName>\n" +
	            			"\t\t<Year>" + trackInfo.getYear() + "</Year>\n" +
	            			"\t\t<Genre>" + trackInfo.getGenre() + "</Genre>\n" +
	            			"\t\t<PictureURL></PictureURL>\n" +
	            			"\t\t<TrackNumber>" + trackInfo.getTrack() + "</TrackNumber>\n" +
	            			"\t\t<TrackCount>" + trackInfo.getTrackCount() + "</TrackCount>\n" +
	            			"\t\t<DiscCount>" + trackInfo.getDiscCount() + "</DiscCount>\n" +
	            			"\t</Track>\n" +
	            			"</Tracks>\n" +
	            			"</Autotag>\n";
	            		tracksXml.append(track);
	            		Timber.d("ztagger9 - iTunes case 1   LEAVE ORIGINAL COVER FROM TAG");
	            		break;
	            	}

	            	// the tag has no cover: take the iTunes cover
	            	if (!trackInfo.getAlbum().isEmpty() && !info.getAlbum().isEmpty() && info.getCover() == null) {

	            		// Applies to the first result when the tag has an album but no cover,
	            		// whether or not the album names match.
	            		track = "<?xml version='1.0' encoding='UTF-8'?>\n" +
	            			"<Autotag>\n" +
	            			"<Tracks>\n" +
	            			"\t<Track>\n" +
	            			"\t\t<Album>" + trackInfo.getAlbum() + "</Album>\n" +
	            			"\t\t<Artist>" + info.getArtist() + "</Artist>\n" +
	            			"\t\t<TrackName>" + trackInfo.getTitle() + "</TrackName>\n" +
	            			"\t\t<Year>" + trackInfo.getYear() + "</Year>\n" +
	            			"\t\t<Genre>" + trackInfo.getGenre() + "</Genre>\n" +
	            			"\t\t<PictureURL>" + trackInfo.getCoverURL() + "</PictureURL>\n" +
	            			"\t\t<TrackNumber>" + trackInfo.getTrack() + "</TrackNumber>\n" +
	            			"\t\t<TrackCount>" + trackInfo.getTrackCount() + "</TrackCount>\n" +
	            			"\t\t<DiscCount>" + trackInfo.getDiscCount() + "</DiscCount>\n" +
	            			"\t</Track>\n" +
	            			"</Tracks>\n" +
	            			"</Autotag>\n";
	            		tracksXml.append(track);
	            		Timber.d("ztagger9 - iTunes case 2  ADD ITUNES COVER, COVER DOESN'T EXIST IN TAG");
	            		Timber.d("ztagger9 - iTunes case 2  %s", trackInfo.getCoverURL());
	            		break;
	            	}

	            	// the tag has no album: overwrite with the iTunes cover
	            	if (!trackInfo.getAlbum().isEmpty() && !trackInfo.getCoverURL().isEmpty() && info.getAlbum().isEmpty()) {

	            		// Applies when the tag has no album and the result has both an album and a
	            		// cover URL.
	            		track = "<?xml version='1.0' encoding='UTF-8'?>\n" +
	            			"<Autotag>\n" +
	            			"<Tracks>\n" +
	            			"\t<Track>\n" +
	            			"\t\t<Album>" + trackInfo.getAlbum() + "</Album>\n" +
	            			"\t\t<Artist>" + info.getArtist() + "</Artist>\n" +
	            			"\t\t<TrackName>" + trackInfo.getTitle() + "</TrackName>\n" +
	            			"\t\t<Year>" + trackInfo.getYear() + "</Year>\n" +
	            			"\t\t<Genre>" + trackInfo.getGenre() + "</Genre>\n" +
	            			"\t\t<PictureURL>" + trackInfo.getCoverURL() + "</PictureURL>\n" +
	            			"\t\t<TrackNumber>" + trackInfo.getTrack() + "</TrackNumber>\n" +
	            			"\t\t<TrackCount>" + trackInfo.getTrackCount() + "</TrackCount>\n" +
	            			"\t\t<DiscCount>" + trackInfo.getDiscCount() + "</DiscCount>\n" +
	            			"\t</Track>\n" +
	            			"</Tracks>\n" +
	            			"</Autotag>\n";
	            		tracksXml.append(track);
	            		Timber.d("ztagger9 - iTunes case 3  OVERWRITE EXISTING WITH ITUNES COVER, BECAUSE ALBUM DOESN'T EXIST");
	            		break;
	            	}
	            }
            }
        } catch (Exception e) {
        	// A malformed response or a missing results array returns "", which callers treat as
        	// not found.
        	Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
            return "";
        }		
        
        return UtilBasic.xmlCleanString(tracksXml.toString());
	} 	
	
	/**
	 * Searches the iTunes service like getiTunesTracks but returns every result that fits one of
	 * the cover rules below, so the XML can hold several tracks. Here a result is kept even
	 * without an album. Returns "" on an empty response or a parsing error.
	 */
	public static String getiTunesCoverForTracks(Mp3InfoAdvanced info, boolean existCover) {
		
		String query = "";
		String track;
		String response = "";

		// The search term falls back from title to artist to album; with all three empty it stays
		// "".
		if (!info.getTitle().isEmpty()) {
			query = info.getTitle();
		} else if (!info.getArtist().isEmpty()) {
			query = info.getArtist();
		} else if (!info.getAlbum().isEmpty()) {
			query = info.getAlbum();
		}

		query = new UtilBasic(ZortamApp.appContext).cutParenthesis(query);
		try {
			query = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
        }

		String urlApple = "https://itunes.apple.com/search?term=" + query + "&media=music&attribute=songTerm&limit=25";
		
		response = UtilBasic.getHttpContent(urlApple);

		if (response.isEmpty()) {
			return "";
		}
		
        JSONObject searchResponse;
        List<TrackInfoAdvanced> infos = new ArrayList<>();
        StringBuilder tracksXml = new StringBuilder();
        
        try {          
			JSONArray songs;
			searchResponse = new JSONObject(response);
			songs = searchResponse.getJSONArray("results");   
			tracksXml.append("<?xml version='1.0' encoding='UTF-8'?>\n");
			tracksXml.append("<Autotag>\n"); 
			tracksXml.append("<Tracks>\n"); 
			
            for(int i = 0; i < songs.length(); i++) {
            	TrackInfoAdvanced trackInfo = new TrackInfoAdvanced();
            	String artistNew = songs.getJSONObject(i).getString("artistName");
            	
            	StringBuilder result = new StringBuilder();            	
            	if (!artistNew.isEmpty()) {
            		trackInfo.setArtist(artistNew);

            		if (artistNew.toLowerCase(Locale.ROOT).indexOf(info.getArtist().toLowerCase(Locale.ROOT)) == 0) {
            			result.append("\t<Track>\n");
            			result.append("\t\t<Source>iTunes</Source>\n");
            			result.append("\t\t<Artist>").append(artistNew).append("</Artist>\n");
        				try {
        					// An empty album is only logged; the result is still kept with its
        					// other fields.
        					String album = songs.getJSONObject(i).getString("collectionCensoredName");
        					if (!album.isEmpty()) {
        						trackInfo.setAlbum(album);
        		    			Timber.d("ztagger9 - Album !!! %s ", album);        					
        		    			result.append("\t\t<Album>").append(trackInfo.getAlbum()).append("</Album>\n");
        					}
        					else {
		    					Timber.d("ztagger9 - NO ALBUM !!! %s ", album);        						
        					}
        				    
        				    trackInfo.setTitle(songs.getJSONObject(i).getString("trackName"));
        				    result.append("\t\t<TrackName>").append(trackInfo.getTitle()).append("</TrackName>\n");

        				    String year = songs.getJSONObject(i).getString("releaseDate");
        				    year = year.substring(0, 4);
        				    trackInfo.setYear(year);        				    
        				    result.append("\t\t<Year>").append(year).append("</Year>\n");

	    					String coverURL = songs.getJSONObject(i).getString("artworkUrl100");
	    					coverURL = coverURL.replace("100x100", "1000x1000");
	    					trackInfo.setCoverURL(coverURL);
	    					result.append("\t\t<PictureURL>").append(coverURL).append("</PictureURL>\n");
        				    
	    					String trackNumber = songs.getJSONObject(i).getString("trackNumber");
	    					trackInfo.setTrack(trackNumber);
	    					result.append("\t\t<TrackNumber>").append(trackInfo.getTrack()).append("</TrackNumber>\n");
        				    
	    					String trackCount = songs.getJSONObject(i).getString("trackCount");        				    
	    					trackInfo.setTrackCount(trackCount);
        				    result.append("\t\t<TrackCount>").append(trackInfo.getTrackCount()).append("</TrackCount>\n");
        				    
	    					String discCount = songs.getJSONObject(i).getString("discCount");
	    					trackInfo.setDiscCount(discCount);
        				    result.append("\t\t<DiscCount>").append(trackInfo.getDiscCount()).append("</DiscCount>\n");

	    					String genre = songs.getJSONObject(i).getString("primaryGenreName");
	    					trackInfo.setGenre(genre);
        				    result.append("\t\t<Genre>").append(trackInfo.getGenre()).append("</Genre>\n");
        				    
        		            result.append("\t</Track>\n");
        				    tracksXml.append(result);
        				    infos.add(trackInfo);         				    
        				} catch (Exception e) {
		    				Timber.d("ztagger9 - EXCEPTION json %s ", e.getLocalizedMessage());
        				}
            		}
            	}                
            }
            tracksXml.append("</Tracks>\n");
            tracksXml.append("</Autotag>\n");
	        // The document built by the loop is discarded and a new one is started; only the
	        // filtered tracks below are returned.
	        tracksXml = new StringBuilder();
	        tracksXml.append("<?xml version='1.0' encoding='UTF-8'?>\n");
	        tracksXml.append("<Autotag>\n"); 
	        tracksXml.append("<Tracks>\n");
	        
	        for (int i = 0; i < infos.size(); i++) {	        	
	        	TrackInfoAdvanced trackInfo = infos.get(i);

	        	// if iTunes track title is the same as our track title and image url is not empty
	        	if (!trackInfo.getCoverURL().isEmpty() && !info.getTitle().isEmpty() && trackInfo.getTitle().toLowerCase().contains(info.getTitle().toLowerCase())) {
		        	
	        		// Rule 1: the result title contains the tag title, ignoring case, so tag
	        		// "Song" matches "Song (Live)"; the result also needs a cover URL.
	        		track = "\t<Track>\n" + 
			        	"\t\t<Album>" + trackInfo.getAlbum() + "</Album>\n" +
			        	"\t\t<Artist>" + info.getArtist() + "</Artist>\n" +
			        	"\t\t<TrackName>" + trackInfo.getTitle() + "</TrackName>\n" +
			        	"\t\t<Year>" + trackInfo.getYear() + "</Year>\n" +
			        	"\t\t<Genre>" + trackInfo.getGenre() + "</Genre>\n" +
			        	"\t\t<PictureURL>" + trackInfo.getCoverURL() + "</PictureURL>\n" +
			        	"\t\t<TrackNumber>" + trackInfo.getTrack() + "</TrackNumber>\n" +
			        	"\t\t<TrackCount>" + trackInfo.getTrackCount() + "</TrackCount>\n" +
			        	"\t\t<DiscCount>" + trackInfo.getDiscCount() + "</DiscCount>\n" +			        	
			        	"\t</Track>\n";	
	        		tracksXml.append(track);	         
		            Timber.d("ztagger9 - iTunes case 1  album not empty track the same");
	            }
	        	
	        	// if our track title and album are empty and cover url is not empty
	        	else if (!trackInfo.getCoverURL().isEmpty() && info.getTitle().isEmpty() && info.getAlbum().isEmpty()) {  			
	        		
	        		// Rule 2: the tag has neither title nor album, so any result with a cover URL
	        		// is accepted.
	        		track = "\t<Track>\n" + 
				        	"\t\t<Album>" + trackInfo.getAlbum() + "</Album>\n" +
				        	"\t\t<Artist>" + info.getArtist() + "</Artist>\n" +
				        	"\t\t<TrackName>" + trackInfo.getTitle() + "</TrackName>\n" +
				        	"\t\t<Year>" + trackInfo.getYear() + "</Year>\n" +
				        	"\t\t<Genre>" + trackInfo.getGenre() + "</Genre>\n" +
				        	"\t\t<PictureURL>" + trackInfo.getCoverURL() + "</PictureURL>\n" +
				        	"\t\t<TrackNumber>" + trackInfo.getTrack() + "</TrackNumber>\n" +
				        	"\t\t<TrackCount>" + trackInfo.getTrackCount() + "</TrackCount>\n" +
				        	"\t\t<DiscCount>" + trackInfo.getDiscCount() + "</DiscCount>\n" +			        	
				        	"\t</Track>\n";	
	        		tracksXml.append(track);	 
		            Timber.d("ztagger9 - iTunes case 2  album not empty tracks the same");
		            Timber.d("ztagger9 - iTunes case 2  %s", trackInfo.getCoverURL());
	        	}        	
	        	// if iTunes album contains our album, our title is empty and image url is not empty
	        	else if (!trackInfo.getCoverURL().isEmpty() && info.getTitle().isEmpty() && !info.getAlbum().isEmpty() && trackInfo.getAlbum().toLowerCase().contains(info.getAlbum().toLowerCase())) {
	        		
	        		// Rule 3: the tag has no title but has an album, and the result's album
	        		// contains it.
	        		track = "\t<Track>\n" + 
			        	"\t\t<Album>" + trackInfo.getAlbum() + "</Album>\n" +
			        	"\t\t<Artist>" + info.getArtist() + "</Artist>\n" +
			        	"\t\t<TrackName>" + trackInfo.getTitle() + "</TrackName>\n" +
			        	"\t\t<Year>" + trackInfo.getYear() + "</Year>\n" +
			        	"\t\t<Genre>" + trackInfo.getGenre() + "</Genre>\n" +
			        	"\t\t<PictureURL>" + trackInfo.getCoverURL() + "</PictureURL>\n" +
			        	"\t\t<TrackNumber>" + trackInfo.getTrack() + "</TrackNumber>\n" +
			        	"\t\t<TrackCount>" + trackInfo.getTrackCount() + "</TrackCount>\n" +
			        	"\t\t<DiscCount>" + trackInfo.getDiscCount() + "</DiscCount>\n" +			        	
			        	"\t</Track>\n";	
	        		tracksXml.append(track);	 
		            Timber.d("ztagger9 - iTunes case 3  album empty tracks are not the same");
		            Timber.d("ztagger9 - iTunes case 3  %s", trackInfo.getCoverURL());
	        	}
	        }
	        tracksXml.append("</Tracks>\n");
	        tracksXml.append("</Autotag>\n");	        
	        return UtilBasic.xmlCleanString(tracksXml.toString());	                
        } catch (Exception e) {
        	Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
        }    	
		
		return "";
	} 	
	
    /**
     * Parses Autotag XML into one TrackInfoAdvanced per Track element, stores all of them in
     * mTrackList and returns the last one. Returns null when there is no Track element or parsing
     * throws, for example on the empty string returned by a failed lookup. Fields the XML lacks
     * keep the tag's values.
     */
    public static TrackInfoAdvanced parseAutotagXml(Mp3InfoAdvanced info, String result) {
    	
        try {

			mTrackList = new ArrayList<>();
            TrackInfoAdvanced trackInfo = null;
            Document doc = new Engine().getDocument(result);
            String textTagValue;
            NodeList tracks = doc.getElementsByTagName("Track");

            for (int x = 0; x < tracks.getLength(); x++) {
                trackInfo = new TrackInfoAdvanced();
                Element element = (Element) tracks.item(x);  
                
				// These fields are not read from the XML, so they are carried over from the
				// existing tag and survive the merge in zortamAutotag.
				trackInfo.setPath(info.getPath());
				trackInfo.setDiscnumber(info.getDiscnumber());
                trackInfo.setComposer(info.getComposer());                
                trackInfo.setLyrics(info.getLyrics());
                trackInfo.setSyncedLyrics(info.getSyncedLyrics());
                trackInfo.setAlbumArtist(info.getAlbumArtist());
                trackInfo.setComments(info.getComment());

                textTagValue = Engine.getNodeText(element, "TrackName");
                if (textTagValue != null) {
                    trackInfo.setTitle(textTagValue);
                }
                else {
                	// Without TrackName the tag's track number is copied; a TrackNumber element
                	// further down still overrides it.
                	trackInfo.setTrack(info.getTrack());
                }
         
                textTagValue = Engine.getNodeText(element, "Artist");
                if (textTagValue != null) {
                    trackInfo.setArtist(textTagValue);
                }
                textTagValue = Engine.getNodeText(element, "Album");
                if (textTagValue != null) {
            		trackInfo.setAlbum(textTagValue);
                }
                
                textTagValue = Engine.getNodeText(element, "PictureURL");
                if (textTagValue != null) {
                    trackInfo.setCoverURL(textTagValue);
                }
                               
                textTagValue = Engine.getNodeText(element, "Genre");
                if (textTagValue != null) {
                    trackInfo.setGenre(textTagValue);
                }
                textTagValue = Engine.getNodeText(element, "TrackNumber");
                if (textTagValue != null) {
                    trackInfo.setTrack(textTagValue);
                }
                textTagValue = Engine.getNodeText(element, "Year");
                if (textTagValue != null) {
                    trackInfo.setYear(textTagValue);
                }         

                Engine.getNodeText(element, "Publisher");
                textTagValue = Engine.getNodeText(element, "DiscCount");
                if (textTagValue != null) {
                    trackInfo.setDiscCount(textTagValue);                          
                    
                }                 

                textTagValue = Engine.getNodeText(element, "TrackCount");
                if (textTagValue != null) {                              
                    trackInfo.setTrackCount(textTagValue);
                }  
                mTrackList.add(trackInfo);                
            }
            
            // With several Track elements the returned object is the last one; getiTunesTracks in
            // cover mode emits only one.
            if (!mTrackList.isEmpty()) {
            	return trackInfo;
            }
        }
        catch (Exception e) {
        	Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());            
        }

        return null;
    }
    
	private static final int REQUEST_CODE_OPEN_LYRICS_DIRECTORY = 123;
    
    public void startFabAnimation() {

    	// Seven frames indexed 0 to 6, matching the animator's integer range below.
    	final int[] animIcons = new int[] { 
    			R.drawable.ic_play_anim1,
    			R.drawable.ic_play_anim2,
    			R.drawable.ic_play_anim3,
    			R.drawable.ic_play_anim4,
    			R.drawable.ic_play_anim5,
    			R.drawable.ic_play_anim6,
    			R.drawable.ic_play_anim7
    	};

    	// The layout must contain fab_player; a null from findViewById here throws on the next
    	// line.
    	final FloatingActionMenu fabPlayer = findViewById(R.id.fab_player);
    	fabPlayer.getMenuIconView().setImageDrawable(getResources().getDrawable(animIcons[0]));

		Timber.d("ztagger0 - BaseActivity - startFabAnimation()");

		// Only one animator runs at a time, even across screens, because the previous one is
		// cancelled before the static field is replaced.
		if (valueAnimator != null) {
			Timber.d("ztagger0 - BaseActivity - startFabAnimation()");
			valueAnimator.cancel();
			Timber.d("ztagger0 - BaseActivity - valueAnimator CANCELED");						
		}

		// Cycles through 0 to 6 every 2500 ms forever at a linear pace; the int evaluator
		// truncates, so index 6 appears only at the very end of each cycle.
		valueAnimator = ValueAnimator.ofInt(0, 6).setDuration(2500);
		valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
		valueAnimator.setInterpolator(new LinearInterpolator());

		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			// Remembers the frame last drawn so the drawable is replaced only when the index
			// changes, not on every animation tick.
			int lastFrame = -1;

			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {

				int current = (int) valueAnimator.getAnimatedValue();

				// Without a bound media service the icon is reset to frame 0; while playback is
				// paused the last frame stays on screen.
				if (mediaService == null) {
					fabPlayer.getMenuIconView().setImageDrawable(getResources().getDrawable(animIcons[0]));
					return;
				}

				if (mediaService.isPlaying()) {

					if (lastFrame != current){

						fabPlayer.getMenuIconView().setImageDrawable(getResources().getDrawable(animIcons[current]));
						lastFrame = current;
					}
				}
			}
		});
		valueAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				valueAnimator.cancel();
			}
		});

		valueAnimator.start();
    }

    /**
     * The later checks override the first: the button stays visible only while MediaService has a
     * media player, foreground mode is on and the player has not been exited. The frame animation
     * starts whenever a player exists, even if a later check hides the button.
     */
    public void setPlayerButtonVisibility() {    	

		FloatingActionMenu fabPlayer = findViewById(R.id.fab_player);
    	if (fabPlayer != null) {

    		if (isPlayerRunning()) {
    			fabPlayer.setVisibility(View.VISIBLE);
    			startFabAnimation();
    		}
    		else {
    			fabPlayer.setVisibility(View.GONE);
    		}    			
    		
    		if (!isPlayerModeForeground) {
    			fabPlayer.setVisibility(View.GONE);
    		}
			
		    // Hide player button when player is exited
			if (isPlayerExited)
            {
				fabPlayer.setVisibility(View.GONE);
            }    		 
    	}

    }

	/**
	 * Sets up the bottom navigation of the list screens: whichActivity 0 means MainActivity, where
	 * the tracks button is highlighted; otherwise the button for sortByTagLayoutType is. Each
	 * button opens its screen only when that screen is not already shown, and the floating player
	 * button reopens the existing player.
	 */
	public void menuButtons(final int whichActivity){  
		
		final Context context = BaseActivity.this;
		setPlayerButtonVisibility();
		
		// Pressed-state icons, wrapped as rounded drawables, mark the button of the current
		// screen.
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_tracks_black_pressed);
		final RoundedBitmapDrawable tracks_black = RoundedBitmapDrawableFactory.create(getResources(), bm);
		
		bm = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_music_album_pressed);
		final RoundedBitmapDrawable albums_black = RoundedBitmapDrawableFactory.create(getResources(), bm);
		
        bm = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_artist_36px_pressed);
        final RoundedBitmapDrawable artists_black = RoundedBitmapDrawableFactory.create(getResources(), bm);
        
        bm = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_folder_music_36px_pressed);
        final RoundedBitmapDrawable folders_black = RoundedBitmapDrawableFactory.create(getResources(), bm);

		final ImageButton btn_tracks = findViewById(R.id.btn_tracks);
		final ImageButton btn_artists = findViewById(R.id.btn_artists);
		final ImageButton btn_albums = findViewById(R.id.btn_albums);
		final ImageButton btn_folders = findViewById(R.id.btn_folders);

        FloatingActionMenu fabPlayer = findViewById(R.id.fab_player);

		// Active Activity => MainActivity
		if (whichActivity == 0) {
			btn_tracks.setImageDrawable(tracks_black);
		}
		else {
		
			if (sortByTagLayoutType == LAYOUT_ARTIST )  	   
				btn_artists.setImageDrawable(artists_black);

			if (sortByTagLayoutType == LAYOUT_ALBUM )  	   
				btn_albums.setImageDrawable(albums_black);

			if (sortByTagLayoutType == LAYOUT_FOLDER )
	       		btn_folders.setImageDrawable(folders_black);
		}
		
		// TRACKS BUTTON  
		btn_tracks.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Nothing happens when MainActivity is already on top; otherwise it is brought
				// forward and its list refreshed.
				String topActivity = UtilBasic.getTopActivity(context);
				Timber.d("ztagger10: com.zalvorio.autotagger.MainActivity ENTERED");

				if (topActivity.equals("com.zalvorio.autotagger.MainActivity")) {    	        			
				}            		
				else {
					Timber.d("ztagger10: com.zalvorio.autotagger.MainActivity OK TO SHOW");
					refreshMp3ListAdapter();								
					logEvent("buttonsTracks_MA");
				}

			}
		});
		
		// ARTISTS BUTTON  
		btn_artists.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// No relaunch when the artist layout is already shown, but the click is still
				// logged; the album and folder buttons follow the same rule.
				if (sortByTagLayoutType != LAYOUT_ARTIST) {
					startSortByTagActivityArtist();
				}

				logEvent("buttonsArtist_MA");
			}

		});
		
		// ALBUMS BUTTON  
		btn_albums.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (sortByTagLayoutType != LAYOUT_ALBUM){					
					startSortByTagActivityAlbum();
				}

				logEvent("buttonsSortByTag_MA");
			}

		});  
       
		// FOLDERS BUTTON 
		btn_folders.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (sortByTagLayoutType != LAYOUT_FOLDER) {
					startSortByTagActivityFolder();
				}

				logEvent("buttonsFolders_MA");
			}
		});	       
		
		// PLAYER BUTTON - opens the existing playlist

		fabPlayer.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                
                // Closes the menu without animation before leaving; playType 2 opens the player on
                // its existing playlist.
                fabPlayer.setIconAnimated(false);
                fabPlayer.setAnimated(false);
                fabPlayer.toggle(false);
                startPlayer(whichActivity, 2);
            }
        });  
		
	}	   
	
    /**
     * Opens the player only in foreground mode, when the service is bound and has a non-empty
     * playlist.
     */
    public void startRunningPlayer() {
    	
        if (mediaService != null) {
			if (mediaService.getPlaylist() != null) {
          	  
                if (isPlayerModeForeground && !mediaService.getPlaylist().isEmpty()) {

          			Timber.d("ztagger8: setPlaylist().isEmpty()");

                    Intent player = new Intent(context, PlayerActivity.class);                              
                    player.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(player);

          			Timber.d("ztagger8: MainActivity startMusicPlayback");                  
                }
            }
		}           
    } 

	/**
	 * Checks MediaService's static media player, not the bound mediaService field.
	 */
	public boolean isPlayerRunning() {
    	
    	if (MediaService.getMediaPlayer() != null) {

			Timber.d("ztagger8: mediaService TRUE");
            return true;
		}

		Timber.d("ztagger8: mediaService FALSE");
        return false; 	   	
	}
	
	/**
	 * Returns true for registered users, meaning a selection over five files may proceed;
	 * otherwise it shows the trial dialog and returns false, which every caller treats as a stop.
	 */
	private boolean isSelectedMoreThanAllowed() {

		if (isRegistered()) {
			return true;
        }
		else {
			showTrialLimitDialog(getString(R.string.batch_overselected_title));
			logEvent("SelectedTracks_TRIAL_RICHED");
		}

		return false;
	}	
 
	public void manuallyTag(int whichActivity) {		
		
        // paths is the selection just stored by closeMenuTrialReached, which the menu handlers
        // call first; more than five files need registration.
        if (paths.size() > 5) {

			if (!isSelectedMoreThanAllowed()) {
				if (whichActivity == 0) {
					mp3ListAdapter.resetChecks();
                }
				else {
					listTrackAdapter.resetChecks();
                }
				
				return;
			}
        }
        
        // The selection reaches Mp3Activity through the static adapterSelectedTrackList, not
        // through the intent, whose MP3LIST extra is null.
        adapterSelectedTrackList = new ArrayList<>();
        
		if (whichActivity == 0) {
			mp3ListAdapter = MainActivity.getInstance().getAdapter();
			adapterSelectedTrackList = MainActivity.getInstance().getAdapter().getSelectedPaths();			
        }
		else {
			listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
			adapterSelectedTrackList = ListTrackActivity.getInstance().getAdapter().getSelectedPaths();			
        }
		
        Intent intent = new Intent(BaseActivity.this, Mp3Activity.class);
        intent.putExtra("MP3LIST", (Serializable) null);
        intent.putExtra("REFRESH_ACTIVITY", "1");
        startActivity(intent);

		// Checks are cleared only after the selection has been read and the editor started.
		if (whichActivity == 0) {
        	mp3ListAdapter.resetChecks();
        }
        else {
        	listTrackAdapter.resetChecks();			
        }
    }
    

    /**
     * Builds a new Mp3Info for each entry from its getters, so setters on the results do not
     * change the input objects; only the twelve constructor values are copied.
     */
    private static List<Mp3Info> getMp3Infos(List<Mp3Info> mp3Infos) {

        List<Mp3Info> mp3InfoClones = new ArrayList<>(); 

        for (int i = 0; i < mp3Infos.size(); i++) {
        	mp3InfoClones.add(new Mp3Info(
					mp3Infos.get(i).getId(),
					mp3Infos.get(i).getPath(),
					mp3Infos.get(i).getArtist(),
					mp3Infos.get(i).getTitle(),
					mp3Infos.get(i).getAlbum(), 
					mp3Infos.get(i).getSongId(),
					mp3Infos.get(i).getSortTitle(),
					mp3Infos.get(i).getComment(),
					mp3Infos.get(i).getFileSize(),
					mp3Infos.get(i).getDuration(),
					mp3Infos.get(i).getYear(),
					mp3Infos.get(i).getDate_added()));
		}

        return mp3InfoClones;		
	}
    
    /**
     * Confirms deletion of the checked files. OK switches the static mode flags to delete and runs
     * zortamAutotag, which reloads the selection and, in delete mode, skips the five-file trial
     * check; Cancel closes the sheet and clears the checks.
     */
    public void showDeleteDialog(final int whichActivity) {		
		String line1 = "Are you sure you want to delete the selected music?";
		
        if (whichActivity == 0) {
			mp3ListAdapter = MainActivity.getInstance().getAdapter();  
    		paths = MainActivity.getInstance().adapter.getSelectedPaths();			
        }
		else {	
			listTrackAdapter = ListTrackActivity.getInstance().getAdapter();	
    		paths = ListTrackActivity.getInstance().adapter.getSelectedPaths();			
        }

		isFileDeleted = false;
		logEvent("TrialLimitReachedDialog_v" + appVersion);

		CustomDialogTwoButtons.show(BaseActivity.this, line1, "Deletion", "Yes", "No", new CustomDialogTwoButtons.Handler() {
			@Override
			public void onOK() {

				isFileDeleted = true;
				isDeleteFiles = true;
				isAutoTag = false;
				isAddLyrics = false;
				logEvent("MA_Delete_OK");

				isListTrackChanged = true;

				if (whichActivity == 0) {					
					zortamAutotag(0);
				}
				else {
					zortamAutotag(1);
				}
			}

			@Override
			public void onCancel() {

				if (whichActivity == 0) {
					MainActivity.getInstance().hideSheetMenu();	
				}
				else {
					ListTrackActivity.getInstance().hideSheetMenu();	
				}

				logEvent("MA_Delete_Canceled");

				if (whichActivity == 0 ) {
					mp3ListAdapter.resetChecks();
				}
				else {
					listTrackAdapter.resetChecks();
				}				
			}
		});
    }

    private void startPlayer(int whichActivity, int playType) {

		// playType 1 builds a new playlist from the checked tracks; any other value reopens the
		// player with the playlist it already has.
		if (playType == 1) { // new playlist from the selected songs

			List<Mp3Info> selectedSongs = new ArrayList<>();
			List<PlayerSongInfo> playerSongs = new ArrayList<>();
			playerTracks = new ArrayList<>();

			if (whichActivity == 0){
				mp3ListAdapter = MainActivity.getInstance().getAdapter();
				selectedSongs = MainActivity.getInstance().adapter.getSelectedPaths();
				mp3ListAdapter.resetChecks();

			}else{
				listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
				selectedSongs = ListTrackActivity.getInstance().adapter.getSelectedPaths();
				listTrackAdapter.resetChecks();
			}

			// Stop playback if we have running media player
			if (mediaService != null) {
				// Current playback stops and the service playlist is cleared before the new list
				// is built.
				mediaService.stopPlayback();
				mediaService.setPlaylist(null);
			}

			for (int i = 0; i < selectedSongs.size(); i++) {
				Mp3Info cTrack = selectedSongs.get(i);
				// Each song gets its selection index as its id; the song id must parse as an int,
				// so a non-numeric value throws out of this method. The duration is passed for two
				// constructor parameters.
				PlayerSongInfo songInfo = new PlayerSongInfo(i, cTrack.getPath(), Integer.parseInt(cTrack.getSongId()), cTrack.getAlbumdId(),
						cTrack.getTitle(), cTrack.getArtist(), cTrack.getAlbum(), cTrack.getDuration(), cTrack.getDuration());

				// The new list is left in the static playerTracks before the player screen starts.
				playerTracks.add(i, songInfo);
			}

			Intent playIntent = new Intent(BaseActivity.this, PlayerActivity.class);
			playIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(playIntent);

			Timber.d("ztagger0: BaseActivity startPlayer with new playlist");

		}
		else { // Start Media Player with the existing playlist

			Intent playIntent = new Intent(BaseActivity.this, PlayerActivity.class);
			// REORDER_TO_FRONT brings an existing player screen forward instead of stacking a new
			// one.
			playIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			playIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			startActivity(playIntent);
			Timber.d("ztagger0: BaseActivity startPlayer with existing playlist");
		}
	}

	/**
	 * Opens ReplaceTagsActivity for the checked tracks. The selection is copied into
	 * adapterSelectedTrackList, which replaceOrDeleteTags later processes, and the first track's
	 * id is kept. An empty selection makes paths.get(0) throw; the catch logs it and no screen
	 * opens.
	 */
	private void editTags(int whichActivity) {

		try {
			if (whichActivity == 0) {
				mp3ListAdapter = MainActivity.getInstance().getAdapter();
				paths = MainActivity.getInstance().adapter.getSelectedPaths();

				adapterSelectedTrackList = new ArrayList<>(paths);
				listPosForReplaceTagActivity = paths.get(0).getId();

				Intent intent = new Intent(BaseActivity.this, ReplaceTagsActivity.class);
				intent.putExtra("FILTER", MainActivity.filterSong);
				intent.putExtra(ReplaceTagsActivity.FROM_ACTIVITY, String.valueOf(whichActivity));
				startActivity(intent);

				Timber.d("ztagger11: editTags called activity 0 ");
				mp3ListAdapter.resetChecks();

			}
			else {
				listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
				paths = ListTrackActivity.getInstance().adapter.getSelectedPaths();

				adapterSelectedTrackList = new ArrayList<>(paths);
				listPosForReplaceTagActivity = paths.get(0).getId();

				Intent intent = new Intent(BaseActivity.this, ReplaceTagsActivity.class);
				intent.putExtra(ReplaceTagsActivity.FROM_ACTIVITY, String.valueOf(whichActivity));
				// From the list screen both the artist/album/folder filter and the song search
				// filter are passed, together with the layout type.
				intent.putExtra("FILTER", ListTrackActivity.filterArtistAlbumFolder);
				intent.putExtra("SEARCH_FILTER", ListTrackActivity.filterSong);
				intent.putExtra(ReplaceTagsActivity.LAYOUT_TYPE, String.valueOf(ListTrackActivity.layoutType));

				Timber.d("ztagger11: ListTrackActivity.LAYOUT_TYPE %s", ListTrackActivity.filterArtistAlbumFolder);

				startActivity(intent);

				Timber.d("ztagger11: editTags called activity 1");
				listTrackAdapter.resetChecks();
			}
		} catch (Exception e) {
			Timber.d("ztagger11: editTags exception");
		}
	}
	
	/*
	 * Description: Checks if user is out of trial limit of selecting files
	 * 
	 * return value : True = Trial Limit is smaller than is selected or you have reached trial value
     *                False = Trial Limit ok! 
     * 
	 */
	public boolean closeMenuTrialReached(int currentTrialLimit, int whichActivity) {

		// Returns true, after clearing the checks, when the trial blocks the action.
		// currentTrialLimit 0 is used for autotag and lyrics, which are blocked whenever the trial
		// is used up; 1 is used for manual tagging and editing, blocked only when more than one
		// track is checked. With pref_count at 25, editing one checked track returns false. The
		// dialog appears only when the earlier conditions hold, and paths is set to the current
		// selection as a side effect that manuallyTag relies on.
		int checkedItems = 1;
		
        if (whichActivity == 0) {
			mp3ListAdapter = MainActivity.getInstance().getAdapter();
			paths = MainActivity.getInstance().adapter.getSelectedPaths();
		}
		else {
			listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
			paths = ListTrackActivity.getInstance().adapter.getSelectedPaths();			
		}
		
		if (whichActivity == 0) {		
			checkedItems = mp3ListAdapter.countCheckedItems();
		}
		else {
			checkedItems = listTrackAdapter.countCheckedItems();			
		}
		
		if (currentTrialLimit == 0 && isShowTrialMessage(getString(R.string.batch_limit_title))) {

			if (whichActivity == 0) {
				mp3ListAdapter.resetChecks();
			}
			else {
				listTrackAdapter.resetChecks();				
			}			
			return true;

		} else if (checkedItems > 1 && currentTrialLimit == 1 && isShowTrialMessage(getString(R.string.batch_limit_title))) {

			if (whichActivity == 0) {
				mp3ListAdapter.resetChecks();
			}
			else {
				listTrackAdapter.resetChecks();				
			}			
  			return true;                   
		}

		return false;
	}	

	/**
	 * Wires the selection bottom sheet; every action has an icon and a text label with the same
	 * handler. Actions that run zortamAutotag set exactly one of isAutoTag, isAddLyrics and
	 * isDeleteFiles first, because the job picks its mode from those statics.
	 */
	public void menuAutoTagger(final int whichActivity){   	
			    	
		if (whichActivity == 0) {
			mp3ListAdapter = MainActivity.getInstance().getAdapter();
        } else {
        	listTrackAdapter = ListTrackActivity.getInstance().getAdapter();			
		}
		
		ImageView btn_selectall = findViewById(R.id.btn_selectall);	    
        ImageView btn_exit = findViewById(R.id.btn_exit);
	    ImageView btn_autotag = findViewById(R.id.btn_autotag);
	    ImageView btn_manually_tag = findViewById(R.id.btn_manually_tag);
	    ImageView btn_lyrics = findViewById(R.id.btn_lyrics);
	    ImageView btn_player = findViewById(R.id.btn_player);
	    ImageView btn_delete = findViewById(R.id.btn_delete);
	    ImageView btn_edit_tags = findViewById(R.id.btn_edit_tags);

		TextView txt_btn_autotag = findViewById(R.id.txt_btn_autotag);
		TextView txt_btn_manually_tag = findViewById(R.id.txt_btn_manually_tag);
		TextView txt_btn_lyrics = findViewById(R.id.txt_btn_lyrics);
		TextView txt_btn_player = findViewById(R.id.txt_btn_player);
		TextView txt_btn_delete = findViewById(R.id.txt_btn_delete);
		TextView txt_btn_edit_tags = findViewById(R.id.txt_btn_edit_tags);

        
        // CHECK ALL ITEMS BUTTON
        btn_selectall.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View view) {

		    	Timber.d("ztagger: btn_selectall clicked");  

				// Toggles every check in the active adapter, then refreshes that screen's
				// selection counter.
				if (whichActivity == 0) {
		    		mp3ListAdapter.toggleAllChecks();
		    	}
		    	else {
		    		listTrackAdapter.toggleAllChecks();
		    	}  
				
				if (whichActivity == 0) {
					MainActivity.getInstance().showTextCounter(1);
				}
				else {
					ListTrackActivity.getInstance().showTextCounter();					
				}
				
				logEvent("sheetSelectAll");
		    }
		});
        
		// EXIT SELECT MODE BUTTON
        
        btn_exit.setOnClickListener(new View.OnClickListener() {	

            @Override
			public void onClick(View view) {

            	if (whichActivity == 0) {
        			MainActivity.getInstance().hideSheetMenu();
            	}
            	else {
                	ListTrackActivity.getInstance().hideSheetMenu();	
            	}

            	if (whichActivity == 0) {
        			mp3ListAdapter.resetChecks();
            	}
            	else {
                	listTrackAdapter.resetChecks();	
            	}        	

				logEvent("sheetDeselectAll");
	        }
		});
   
		// AUTO-TAG BUTTON
        btn_autotag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

            	if (closeMenuTrialReached(0, whichActivity)) {
            		return;
            	}
            	// Mode flags are set only after the trial check passes, and the sheet is hidden
            	// before the job's progress dialog appears.
            	isAutoTag = true;
            	isDeleteFiles = false;
            	isAddLyrics = false;
                
            	logEvent("MA_MenuAutotagMain");
 	        	
            	if (whichActivity == 0) {
        			MainActivity.getInstance().hideSheetMenu();
            	}
            	else {
                	ListTrackActivity.getInstance().hideSheetMenu();	
            	}

            	zortamAutotag(whichActivity);
				Timber.d("ztagger9:  zortamAutotag EXITED.");
            }        
		});
        
		// MANUALLY TAG BUTTON
        btn_manually_tag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

            	// Here the flags are cleared before the trial check, so a blocked manual tag also
            	// leaves no batch mode set.
            	isAddLyrics = false;
            	isAutoTag = false;
            	isDeleteFiles = false;

            	if (closeMenuTrialReached(1, whichActivity)) {
            		return;
            	}
                         
                logEvent("MA_MenuManuallyTag");
            	
            	if (whichActivity == 0) {
        			MainActivity.getInstance().hideSheetMenu();
            	}
            	else {
                	ListTrackActivity.getInstance().hideSheetMenu();	
            	}

            	manuallyTag(whichActivity);
            }        
		});
        
		// EDIT TAGS BUTTON
        btn_edit_tags.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	
        		if (closeMenuTrialReached(1, whichActivity)) {
            		return;
            	}
                         
            	if (whichActivity == 0) {
        			MainActivity.getInstance().hideSheetMenu();
            	}
            	else {
                	ListTrackActivity.getInstance().hideSheetMenu();	
            	}

            	editTags(whichActivity);
            }        
		});        

		// LYRICS BUTTON
        btn_lyrics.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	
        		if (closeMenuTrialReached(0, whichActivity)) {
        			return;
        		}
        		
            	isAddLyrics = true;
            	isAutoTag = false;
            	isDeleteFiles = false; 
            	
            	logEvent("MA_MenuLyricsSearch");
 	        	
            	if (whichActivity == 0) {
        			MainActivity.getInstance().hideSheetMenu();
            	}
            	else {
                	ListTrackActivity.getInstance().hideSheetMenu();	
            	}

            	zortamAutotag(whichActivity);
            }        
		});  
        
		// DELETE FILES BUTTON
        btn_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
				showDeleteDialog(whichActivity);
            }        
		});          
         
		// PLAYER BUTTON
        btn_player.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                logEvent("MA_PlayerCalled");

                if (whichActivity == 0) {
                    MainActivity.getInstance().hideSheetMenu();
                }
                else {
                    ListTrackActivity.getInstance().hideSheetMenu();
                }

				// Starts a new playlist from the checked tracks.
				startPlayer(whichActivity, 1);
            }
		});

		// EXPORT SYNCED LYRICS BUTTON
        findViewById(R.id.btn_export_lrc).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (whichActivity == 0) {
                    // The selection must be stored in paths before the checks are cleared, because
                    // onActivityResult hands paths to the exporter once a folder is picked.
                    paths = MainActivity.getInstance().adapter.getSelectedPaths();
                    MainActivity.getInstance().adapter.resetChecks();
                    MainActivity.getInstance().hideSheetMenu();
                }
                else {
                    paths = ListTrackActivity.getInstance().adapter.getSelectedPaths();
                    ListTrackActivity.getInstance().adapter.resetChecks();
                    ListTrackActivity.getInstance().hideSheetMenu();
                }

                requestLyricsExportDirectory();
            }
		});
	    
	    ///////////////////////////////////////////////////////////////////////////
	    //////////////////////////////// TEXT VIEWS  /////////////////////////////
	    /////////////////////////////////////////////////////////////////////////

		// AUTO-TAG TEXTVIEW
        txt_btn_autotag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

            	// Same handler as the autotag icon above.
            	if (closeMenuTrialReached(0, whichActivity)) {
            		return;
            	}
            	isAutoTag = true;
            	isDeleteFiles = false;
            	isAddLyrics = false;
                
            	logEvent("MA_MenuAutotagMain");
 	        	
            	if (whichActivity == 0) {
        			MainActivity.getInstance().hideSheetMenu();
            	}
            	else {
                	ListTrackActivity.getInstance().hideSheetMenu();	
            	}

            	zortamAutotag(whichActivity);
            }        
		});
        
		// MANUALLY TAG TEXTVIEW
        txt_btn_manually_tag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

            	isAddLyrics = false;
            	isAutoTag = false;
            	isDeleteFiles = false;

            	if (closeMenuTrialReached(1, whichActivity)) {
            		return;
            	}
                         
                logEvent("MA_MenuManuallyTag");
            	
            	if (whichActivity == 0) {
        			MainActivity.getInstance().hideSheetMenu();
            	}
            	else {
                	ListTrackActivity.getInstance().hideSheetMenu();	
            	}

            	manuallyTag(whichActivity);
            }        
		});
        
		// EDIT TAGS TEXTVIEW
        txt_btn_edit_tags.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	
        		if (closeMenuTrialReached(1, whichActivity)) {
            		return;
            	}
        		
            	if (whichActivity == 0) {
        			MainActivity.getInstance().hideSheetMenu();
            	}
            	else {
                	ListTrackActivity.getInstance().hideSheetMenu();	
            	}

            	editTags(whichActivity);
            }        
		});        

		// LYRICS TEXTVIEW
        txt_btn_lyrics.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	
        		if (closeMenuTrialReached(0, whichActivity)) {
        			return;
        		}
        		
            	isAddLyrics = true;
            	isAutoTag = false;
            	isDeleteFiles = false;
            	
            	logEvent("MA_MenuLyricsSearch");
 	        	
            	if (whichActivity == 0) {
        			MainActivity.getInstance().hideSheetMenu();
            	}
            	else {
                	ListTrackActivity.getInstance().hideSheetMenu();	
            	}

            	zortamAutotag(whichActivity);
            }        
		});          
        
		// DELETE FILES TEXTVIEW
        txt_btn_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
				showDeleteDialog(whichActivity);            	
            }        
		});           
                
		// PLAYER TEXTVIEW
        txt_btn_player.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                logEvent("MA_PlayerInvoked");

                if (whichActivity == 0) {
                    MainActivity.getInstance().hideSheetMenu();
                }
                else {
                    ListTrackActivity.getInstance().hideSheetMenu();
                }

				startPlayer(whichActivity, 1);
			}
		});
	}
	
    /**
     * Asks for a folder for the LRC export; the persistable-permission flag is needed for
     * onActivityResult's takePersistableUriPermission. When no app can pick folders a toast is
     * shown and nothing else happens.
     */
    private void requestLyricsExportDirectory() {

        Toast.makeText(this, "Please select a folder to save your LRC files.", Toast.LENGTH_LONG).show();

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        try {
            startActivityForResult(intent, REQUEST_CODE_OPEN_LYRICS_DIRECTORY);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app found to handle picking a directory.", Toast.LENGTH_SHORT).show();
        }
    }
    
	/**
	 * Runs the batch over the checked tracks in the mode chosen by the static flags: deletion,
	 * lyrics search or full autotag. doWork runs off the UI thread and only fills autotagList;
	 * nothing is written until doUIAfter, which saves files directly below Android R or hands them
	 * to requestAudioWritePermissions on R and later.
	 */
	public void zortamAutotag(final int whichActivity) {
		
        if (whichActivity == 0) {
			mp3ListAdapter = MainActivity.getInstance().getAdapter();
			paths = MainActivity.getInstance().adapter.getSelectedPaths();
		}
		else {
			listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
			paths = ListTrackActivity.getInstance().adapter.getSelectedPaths();			
		}
		
        // More than five files need registration, except for deletion.
        if (paths.size() > 5 && !isDeleteFiles) {

			if (!isSelectedMoreThanAllowed()) {

				if (whichActivity == 0) {
					mp3ListAdapter.resetChecks();
				} else {
					listTrackAdapter.resetChecks();
					
				}  
				return;
			}
        }
        
        JobRunner.Job zortamAutotagJob = new JobRunner.Job() {

			// Keeps the device screen on while autotagging or saving
			Boolean isScreenAlwaysOn = true;
			Boolean isTrialLimit = false;
			Boolean isWebTagger = false;
			Boolean isCounter = false;
			// Partial wake lock owned by this job instance; doUIAfter, onCancelled and the error
			// path each release it only if it is still held.
			public PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			public PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZortamApp::MyWakelockTag");
            boolean autotagged = false;
            String url = "";
            String xml = "";
            int nCount = 0;
            Mp3InfoAdvanced tagger;
            Mp3InfoAdvanced original;
            String sfingerprint;
            String sduration;

			@Override
			public void doUIBefore() {
				
				// Each run starts with fresh result and permission lists and a fresh lookup
				// result, so entries from an earlier batch cannot be written again.
				isRunning = true;

                isCoverDelete = false;
                isRemoveAllTags = false;
				autotagList = new ArrayList<>();
				uriInfoPermissions = new ArrayList<>();
	            trackInfoAdvanced = new TrackInfoAdvanced();                	            
	            
				// screen is always on
	            isScreenAlwaysOn = true; 
	            // Timed acquire keeps the CPU running while the screen flag below keeps the
	            // display on.
	            wakeLock.acquire(6000000000L);
	                    
	            if (isScreenAlwaysOn) {
	            	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
	            }
			}

			@Override
			public void onCancelled() {

				// Cancelling stops the loop at the next item and releases the wake lock and screen
				// flag. When neither autotag nor lyrics mode is active, for example in deletion,
				// it returns without a dialog and the queued entries are dropped; otherwise the
				// user may save what was processed, which runs doUIAfter with whatever autotagList
				// holds.
				isRunning = false;
				// the stopped job no longer keeps the device awake
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				if (!isAutoTag && !isAddLyrics) {
					return;
				}

				CustomDialogTwoButtons.show(context, "Do you wish to save processed files?", "Auto Tagger stopped", "Yes", "No", new CustomDialogTwoButtons.Handler() {
					@Override
					public void onOK() {
						// isRunning must be true again, or doUIAfter writes nothing.
						isRunning = true;
						doUIAfter();
					}

					@Override
					public void onCancel() {
						if (whichActivity == 0) {
							mp3ListAdapter.resetChecks();
						} else {
							listTrackAdapter.resetChecks();
						}
						isRunning = false;
					}
				});
			}
			
			@Override
			public void doWork() {
				
				// Lookup type passed to getWebLyricsAndCover for every track.
				int webTaggerType = 1;
				isRunning = true;
				Engine engine = new Engine();
	            
				// isRunning is checked before every item, so a cancel takes effect between tracks,
				// not in the middle of one.
				for (int i = 0; i < paths.size() && isRunning; i++) {

					isWebTagger = false;
					isCounter = false;
					
					// Each track has its own try, so one failing file is logged and the loop moves
					// on to the next.
					try {
												
						Mp3Info cTrack = paths.get(i);
						nCount++;
						
						// Deleting files: queue the track with its basic fields
						if (isDeleteFiles) {
							// Deletion reads no tags: only the fields needed to locate and remove
							// the file are queued, with the other tag strings left empty.
							updateMessage(getString(R.string.main_deleting_file_format), i+1, paths.size(), cTrack.getDisplayName()); 							

							Mp3InfoAdvanced infoAdvanced = new Mp3InfoAdvanced(							
									cTrack.getId(), 
									cTrack.getPath(), 
									cTrack.getArtist(), 
									cTrack.getTitle(),
									cTrack.getAlbum(),
									cTrack.getGenre(),
									cTrack.getYear(),
									"","","","",
									"","","","",
									cTrack.getFileSize(),
									cTrack.getDuration(),
									cTrack.getSongId(),
									cTrack.getAlbumdId(),
									null);
								
							autotagList.add(infoAdvanced);
						}
						
						// Searching for lyrics                   
						else if (isAddLyrics) {

							updateMessage(getString(R.string.main_autotag_lyrics), i+1, paths.size(), cTrack.getDisplayName());
							autotagged = false;
							
							// original is a copy taken before the lookup; comparing with it
							// afterwards decides whether the file is queued.
							Mp3InfoAdvanced info = new TagUtil(context).getTagInfo(cTrack, true);    
							info.setDuration(cTrack.getDuration());
							info.setFileSize(cTrack.getFileSize());
		                    original = new Mp3InfoAdvanced(info);

							// The web lookup is skipped when both plain and synced lyrics exist,
							// unless overwrite mode is on.
							if (!info.getLyrics().isEmpty() && !info.getSyncedLyrics().isEmpty() && !isOverwriteTagsMode) {
								// Lyrics already present, nothing to search
							}
							else {
								Mp3InfoAdvanced track = engine.getWebLyricsAndCover(info, webTaggerType);
	
								if (track != null) {										

									// Only non-empty results replace existing lyrics, so a hit
									// with just one form keeps the other.
									if (!track.getLyrics().isEmpty()) {
										info.setLyrics(track.getLyrics());
									}
									if (!track.getSyncedLyrics().isEmpty()) {
										info.setSyncedLyrics(track.getSyncedLyrics());
									}
									
									if (track.getLyrics().isEmpty() && track.getSyncedLyrics().isEmpty()) {
										updateMessage(getString(R.string.main_autotag_lyrics_not_found),  cTrack.getTitle() + "  " + cTrack.getArtist());
										SystemClock.sleep(200);										
									}
									else {
										updateMessage(getString(R.string.main_autotag_lyrics_found), cTrack.getTitle() + "  " + cTrack.getArtist());
										SystemClock.sleep(200);										
									}									
								}
							}
							
							// Lyrics not changed
							if (original.equals(info) && !isOverwriteTagsMode) {
					    		Timber.d("ztagger9: MA_ZortamAutotag - autotagged lyrics NOT CHANGED (not added to the queue) - %s", info.getTitle());
							}
	
							// Lyrics changed							
							else {								
								autotagList.add(info);
								updateMessage(getString(R.string.main_autotag_lyrics_found), cTrack.getTitle() + "  " + cTrack.getArtist());
								SystemClock.sleep(600);										
					    		Timber.d("ztagger9: MA_ZortamAutotag - autotagged lyrics CHANGED (added to the queue) - %s", info.getTitle());
							}
						}                       

						// Autotagging track                     
						else if (isAutoTag) {	 
							
							// autotagged is cleared per track, so the lookup block below runs for
							// every track; a track with an empty title skips straight to the
							// fingerprint.
							autotagged = false;
							updateMessage(getString(R.string.main_autotag_files), i+1, paths.size(), cTrack.getShortPath());
							
							Mp3InfoAdvanced info;
							TagUtil tagutil = new TagUtil(context);
							String splitter = "&";

							info = tagutil.getTagInfo(cTrack, true);
							original = new Mp3InfoAdvanced(info);
							info.setDuration(cTrack.getDuration());
							info.setFileSize(cTrack.getFileSize());							

							if (!autotagged) {	

								xml = "";

								// AUTOTAG with iTunes if info.getTitle not empty
								if (!info.getTitle().isEmpty()) {									
									// First source: iTunes in cover mode, which returns at most
									// one track and keeps the existing cover when the album
									// matches.
									xml = getiTunesTracks(info, true);	
									trackInfoAdvanced = parseAutotagXml(info, xml);
									
									if (trackInfoAdvanced != null) {
										autotagged = true;	
										logEvent("MA_TrackFoundScript_IT");
							    		Timber.d("ztagger9: Tracks FOUND parseiTunesJson");
									}
									else {
										logEvent("MA_TrackNotFoundScript_IT");
							    		Timber.d("ztagger9: Tracks NOT FOUND parseiTunesJson");
									}

									// Not found by iTunes: try the autotag script
									if (!autotagged) {

										// Second source: the AUTOTAG_URL script queried with the
										// tag's artist, album and title.
										url = AUTOTAG_URL + "?artist=" + URLEncoder.encode(info.getArtist(), "UTF-8") + splitter + "album=" + URLEncoder.encode(info.getAlbum(), "UTF-8") + splitter + "tracktitle=" + URLEncoder.encode(info.getTitle(), "UTF-8") + QUERY_STRING;
										
										xml = UtilBasic.getHttpContent(url);
										
										if (!xml.isEmpty()) {

											trackInfoAdvanced = parseAutotagXml(info, xml);

											if (trackInfoAdvanced == null) {

												logEvent("MA_TrackNotFoundScript_Z");
									    		Timber.d("ztagger9: Tracks NOT FOUND zortam");							
									    		autotagged = false;						    			
											}
											else if (!trackInfoAdvanced.getAlbum().isEmpty() && !trackInfoAdvanced.getAlbum().toLowerCase().contains(info.getAlbum().toLowerCase())) { 
												
									    		// A script hit whose non-empty album does not
									    		// contain the tag's album is rejected, and continue
									    		// moves to the next file, skipping fingerprinting
									    		// and queuing for this one. An empty tag album
									    		// accepts any hit because contains("") is true; a
									    		// tag album "Live" accepts "Live at Home" but
									    		// rejects "Studio".
									    		Timber.d("ztagger11: zortamAutotag() - AUTOTAG_URL %s is not accepted ...", trackInfoAdvanced.getAlbum());							    		
									    		continue;
											}
											else {
												
												Timber.d("ztagger11: zortamAutotag() - AUTOTAG_URL %s is GOOD accepted ...", trackInfoAdvanced.getAlbum());
												autotagged = true;						

												logEvent("MA_TrackFoundScript_Z");
									    		Timber.d("ztagger9: Tracks FOUND zortam");
											}
										}
									}
								}

								logEvent("MA_TrackNotFoundAtAll");
					    		Timber.d("ztagger9: MA_TrackNotFoundAtAll - parseiTunesJson");
							}
							else {
								Timber.d("ztagger9: MA_Track Found %d.%s - %s -%s - parseiTunesJson ", i, info.getArtist(), info.getTitle(), info.getAlbum());
							}

							// Not found yet: identify the track by its audio fingerprint
							if (!autotagged) {

								// Third source: an audio fingerprint of the file, sent with its
								// duration to AudioFingerPrint.AcusticID.
								fingerprint = AudioFingerPrint.Fingerprint.getFingerprintForFile(context, info.getPath());

								if (fingerprint != null) {

									if (!fingerprint.isValid()) {
										logEvent("MA_FingerprintNotFound");
							    		Timber.d("ztagger9: MA_Fingerprint NOT OK");										
									}
									else {									
										sduration = String.valueOf(fingerprint.getDuration());
										sfingerprint = fingerprint.getFingerprint();
										logEvent("MA_FingerprintOK");
										Timber.d("ztagger9: MA_Fingerprint OK");
								
				            			if (!sfingerprint.isEmpty() && !sduration.isEmpty()) {

											boolean result = new AudioFingerPrint.AcusticID().getTrackInfo(Integer.parseInt(sduration), fingerprint.getFingerprint());

				            				if (result) {

												logEvent("MA_AcusticIdOk");
												Timber.d("ztagger9: MA_AcusticId OK");

												String track_title = AudioFingerPrint.AcusticID.getTitle();
												String track_artist = AudioFingerPrint.AcusticID.getArtist();
												track_title = new UtilBasic(context).cutParenthesis(track_title);
												track_artist = new UtilBasic(context).cutParenthesis(track_artist);

												// The returned title and artist replace the tag's
												// values in info itself, so the iTunes and script
												// lookups below search with them.
												info.setTitle(track_title);
												info.setArtist(track_artist);
												xml = "";

												// Scan with iTunes script if we have title and artist
												if (!track_title.isEmpty() && !track_artist.isEmpty()) {

													xml = getiTunesTracks(info, true);
													trackInfoAdvanced = parseAutotagXml(info, xml);

													if (trackInfoAdvanced != null) {
														autotagged = true;
														logEvent("MA_TrackFoundScriptFingerprint_IT");
														Timber.d("ztagger9: MA_Track FOUND iTunes");
													} else {
														logEvent("MA_TrackNotFoundScriptFingerprint_IT");
														Timber.d("ztagger9: MA_Track NOT FOUND iTunes");
													}

													// if not found scan with the autotag script
													if (!autotagged) {
														url = AUTOTAG_URL + "?artist=" + URLEncoder.encode(info.getArtist(), "UTF-8") + splitter + "album=" + URLEncoder.encode(info.getAlbum(), "UTF-8") + splitter + "tracktitle=" + URLEncoder.encode(info.getTitle(), "UTF-8") + QUERY_STRING;
														xml = UtilBasic.getHttpContent(url);

														if (!xml.isEmpty()) {
															trackInfoAdvanced = parseAutotagXml(info, xml);

															if (trackInfoAdvanced == null) {
																autotagged = false;
																logEvent("MA_TrackNotFoundScriptFingerprint_Z");
																Timber.d("ztagger9: MA_Track NOT FOUND zortam");
															} else if (!trackInfoAdvanced.getAlbum().isEmpty() && !trackInfoAdvanced.getAlbum().toLowerCase().contains(info.getAlbum().toLowerCase())) {

																Timber.d("ztagger11: zortamAutotag() - AUTOTAG_URL %s is not accepted ...", trackInfoAdvanced.getAlbum());
																continue;
															} else {

																Timber.d("ztagger11: zortamAutotag() - AUTOTAG_URL %s is GOOD accepted ...", trackInfoAdvanced.getAlbum());
																autotagged = true;
																logEvent("MA_TrackFoundScriptFingerprint_Z");
																Timber.d("ztagger9: MA_Track FOUND zortam");
																SystemClock.sleep(600);
															}
														}
													}
												}
				            				}
											else {
												logEvent("MA_acusticIdNotFound");
												Timber.d("ztagger9: acusticId  didn't find the track");
											}
				            			}
									}
								}
							}
							
							// if lyrics are missing scan with lyrics script
							if (autotagged) {

								// After a match, lyrics are looked up when either form is missing
								// from the match, or always in overwrite mode.
								if (trackInfoAdvanced.getLyrics().isEmpty() || trackInfoAdvanced.getSyncedLyrics().isEmpty() || isOverwriteTagsMode)
								{
									Mp3InfoAdvanced lyricsTrack = engine.getWebLyricsAndCover(info, webTaggerType);

									if (lyricsTrack != null) {														

										if (!lyricsTrack.getLyrics().isEmpty()) {
											trackInfoAdvanced.setLyrics(lyricsTrack.getLyrics());
										}
										if (!lyricsTrack.getSyncedLyrics().isEmpty()) {
											trackInfoAdvanced.setSyncedLyrics(lyricsTrack.getSyncedLyrics());
										}

										if (lyricsTrack.getLyrics().isEmpty() && lyricsTrack.getSyncedLyrics().isEmpty()) {
											updateMessage(getString(R.string.main_autotag_lyrics_not_found),  cTrack.getTitle() + "  " + cTrack.getArtist());
											SystemClock.sleep(300);										
										}
										else {
											updateMessage(getString(R.string.main_autotag_lyrics_found), cTrack.getTitle() + "  " + cTrack.getArtist());																		
											SystemClock.sleep(300);																		
										}									
									}										
								}
							}

							// if no script found the track
							if (!autotagged) {
								logEvent("MA_TrackNotFoundAtAll");
								Timber.d("ztagger9: MA_TrackNotFoundAtAll");							    		
								updateMessage(getString(R.string.main_autotag_files_not_found), i+1, paths.size(), cTrack.getShortPath());								
								SystemClock.sleep(100);
							}

							// if found with some of scripts
							if (autotagged) {
								updateMessage(getString(R.string.main_autotag_files_found), i+1, paths.size(), cTrack.getShortPath());								
								SystemClock.sleep(100);
							
								// Merge: start from the tag and take each non-empty field of the
								// match, so empty match fields never erase existing values.
								Mp3InfoAdvanced taggedInfo = new Mp3InfoAdvanced(info);

								if (trackInfoAdvanced != null) {
			                		
									if (!trackInfoAdvanced.getTitle().isEmpty()){
										taggedInfo.setTitle(trackInfoAdvanced.getTitle());
			                		}
									
									if (!trackInfoAdvanced.getArtist().isEmpty()){
										taggedInfo.setArtist(trackInfoAdvanced.getArtist());
			                		}
			                		if (!trackInfoAdvanced.getAlbum().isEmpty()){
				                		taggedInfo.setAlbum(trackInfoAdvanced.getAlbum());
			                		}
									if (!trackInfoAdvanced.getGenre().isEmpty()){
										taggedInfo.setGenre(trackInfoAdvanced.getGenre());
			                		}
									if (!trackInfoAdvanced.getYear().isEmpty()){
										taggedInfo.setYear(trackInfoAdvanced.getYear());
			                		}
									if (!trackInfoAdvanced.getTrack().isEmpty()){
										taggedInfo.setTrack(trackInfoAdvanced.getTrack());
			                		}
									if (!trackInfoAdvanced.getAlbumArtist().isEmpty()){
										taggedInfo.setAlbumArtist(trackInfoAdvanced.getAlbumArtist());
			                		}
									if (!trackInfoAdvanced.getComposer().isEmpty()){
										taggedInfo.setComposer(trackInfoAdvanced.getComposer());
			                		}
									if (!trackInfoAdvanced.getDiscnumber().isEmpty()){
										taggedInfo.setDiscnumber(trackInfoAdvanced.getDiscnumber());
			                		}
									if (!trackInfoAdvanced.getLyrics().isEmpty()) {
										taggedInfo.setLyrics(trackInfoAdvanced.getLyrics());
			                		}
									if (!trackInfoAdvanced.getSyncedLyrics().isEmpty()){
										taggedInfo.setSyncedLyrics(trackInfoAdvanced.getSyncedLyrics());
			                		}
			                		
									// The cover is downloaded only when the match has a URL; an
									// empty PictureURL or a failed download keeps the tag's cover.
									if (!trackInfoAdvanced.getCoverURL().isEmpty()) {	                			

										Bitmap cover = UtilBasic.getBitmapFromURL	(trackInfoAdvanced.getCoverURL());
		                    			if (cover != null) {
		                    				taggedInfo.setCover(cover);
		                    			}			                   			
			                    	}
			                	}
			                	else {
			                		Timber.d("ztagger9: \nLA_ZortamAutotag - ERROR trackInfoAdvanced NULL\n"); 
			                	}
			                	
								// track is the same object as paths.get(i); its duration and size
								// are reused when the changed tags are queued.
								Mp3Info track = paths.get(i);
								// Update mp3ListAdapter or listTrackAdapter paths so we can modify tags locally
								paths.get(i).setArtist(taggedInfo.getArtist());
								paths.get(i).setTitle(taggedInfo.getTitle());
								paths.get(i).setAlbum(taggedInfo.getAlbum());
								paths.get(i).setAlbumId(taggedInfo.getAlbumid());                        
								paths.get(i).setGenre(taggedInfo.getGenre());                        
								paths.get(i).setSongId(taggedInfo.getSongId());
								paths.get(i).setArtist(taggedInfo.getArtist());
								
								// Queue the track only if its tags changed
								if (!original.equals(taggedInfo)) {

									taggedInfo.setDuration(track.getDuration());
									taggedInfo.setFileSize(track.getFileSize());
									autotagList.add(taggedInfo);

									Timber.d("ztagger9: MA_ZortamAutotag - autotagged CHANGED (added to the queue) - %s", taggedInfo.getTitle());
								}
								else {
									Timber.d("ztagger9: MA_ZortamAutotag - autotagged NOT CHANGED (not added to the queue) - %s", taggedInfo.getTitle());
								}
							}
						}
					}
					catch (Exception e) {
						Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
						Log.d("ztagger9:", "\nEXCEPTION " + e.getMessage() + "\n");
					}
				}
			}                            

            @SuppressWarnings("ResultOfMethodCallIgnored")
			public void doUIAfter() {

            	Timber.d("ztagger9 - ztagger - doUIAfter()");
            	// The wake lock and screen flag are released before any writing, so the writes
            	// below run with neither held.
            	try {
					// releasing wakelock
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}

					// allowing screen to turn off //
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					if (whichActivity == 0) {
						mp3ListAdapter.resetChecks();
					} else {
						listTrackAdapter.resetChecks();
					}

					// Nothing is written when the queue is empty or the job was cancelled without
					// choosing to save.
					if (!autotagList.isEmpty() && isRunning)
					{
                		// Vibrate device after we tagged file, so user knows that tagging has ended
	    				new UtilBasic(context).shortVibrate(50);
						for (int i = 0; i < autotagList.size(); i++) {

							// Locates the queued file in paths by its path and copies the new tags
							// into that entry.
							Mp3Info cTrack = paths.get(new UtilBasic(context).getListPosition(autotagList.get(i).getPath(), paths));
							Mp3InfoAdvanced infoAdvanced = autotagList.get(i);

							cTrack.setArtist(infoAdvanced.getArtist());
							cTrack.setTitle(infoAdvanced.getTitle());
							cTrack.setAlbum(infoAdvanced.getAlbum());
							cTrack.setGenre(infoAdvanced.getGenre());
							cTrack.setSongId(infoAdvanced.getSongId());
							cTrack.setArtist(infoAdvanced.getArtist());

							// From Android R on, files are not written here: each queued entry is
							// collected with its MediaStore URI and its index i in autotagList,
							// which updateFilesWithPermission uses to find the tags again. The
							// trial counter still grows for every file.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								// Collect the files that need write permission
								UriInfoPermission uriInfo = new UriInfoPermission(null, 0, false);
								Uri uri = provider.getMediaStoreFileUriId(infoAdvanced.getSongId());
								uriInfo.setUri(uri);
								uriInfo.setPosition(i);
								uriInfo.setIsPermitted(false);
								uriInfoPermissions.add(uriInfo);

								// Count the file against the trial limit
								isBatchTagLimit(true);
							}
							else {
								int listPos = new UtilBasic(context).getListPosition(infoAdvanced.getPath(), provider.getTracks());

								// Below Android R files are written at once; an interstitial may
								// show first, with frequency 0 passing about 20 of 100 calls.
								showInterstitialAd(0);
								if (isAutoTag || isAddLyrics || isCoverDelete) {
									// In autotag or lyrics mode the tags are saved with
									// TAGS_REPLACE; cover-delete mode saves with TAGS_COVER_DELETE
									// and also updates the MediaStore row and the trial counter.
									if (!isCoverDelete) {
                                        // cover replace
										new TagUtil(context).saveTag(infoAdvanced, TAGS_REPLACE);
									} else {
                                        // cover delete mode
										new TagUtil(context).saveTag(infoAdvanced, TAGS_COVER_DELETE);
										provider.updateMediaStoreMp3FileId(infoAdvanced.getSongId(), infoAdvanced.getPath(), infoAdvanced.getArtist(), infoAdvanced.getTitle(), infoAdvanced.getAlbum(), infoAdvanced.getYear(), infoAdvanced.getTrack(), infoAdvanced.getDuration(), infoAdvanced.getAlbumdId());
										// Count the file against the trial limit
										isBatchTagLimit(true);
									}
								} else if (isRemoveAllTags) {
									// DELETE ALL TAGS
									new TagUtil(context).saveTag(infoAdvanced, TAGS_DELETE_ALL_TAGS);
									provider.updateMediaStoreMp3FileId(infoAdvanced.getSongId(), infoAdvanced.getPath(), "", "", "", "", "", infoAdvanced.getDuration(), infoAdvanced.getAlbumdId());
									// Count the file against the trial limit
									isBatchTagLimit(true);
								}
								if (isDeleteFiles) {
									// Removes the file, then its row from the provider's list at
									// the position found above and its MediaStore entry, and
									// refreshes the main screen's track count when called from it.
									if (new FileUtil(context).deleteFile(infoAdvanced.getPath())) {
										provider.getTracks().remove(listPos);
										provider.deleteMediaStoreMp3FileId(infoAdvanced.getSongId());
										if (whichActivity == 0) {
											MainActivity.getInstance().showStatusBarTrackCount();
										}
									}
								}
							}
						}
						// Asks once for write access to all collected URIs after the loop has
						// finished.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							requestAudioWritePermissions(whichActivity);
						}
					}
				}
				catch (Exception e) {
					// releasing wakelock
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
					Timber.d("ztagger9 - zortamaAutotag EXCEPTION %s ", e.getLocalizedMessage());
				}
            }
		};

		// Cancelable progress job, so onCancelled can offer to save partial results.
		executeWithMessage(R.string.main_processing_files, true, zortamAutotagJob);
	}
	
	/**
	 * Applies the edits from ReplaceTagsActivity, chosen by replaceMode, to every track in
	 * adapterSelectedTrackList, using the same queue, permission and write steps as zortamAutotag.
	 * Unlike zortamAutotag, every track is queued whether or not its tags change.
	 */
	public void replaceOrDeleteTags(final int replaceMode) {
		
        // The adapter is chosen from the top activity; when neither list screen is on top, the
        // previous replaceTagsCurrentActivity value stays.
        String topActivity = UtilBasic.getTopActivity(context);

        if (topActivity.equals("com.zalvorio.autotagger.MainActivity")) {
        	replaceTagsCurrentActivity = 0;
        	mp3ListAdapter = MainActivity.getInstance().getAdapter();
    	}
    	else if (topActivity.equals("com.zalvorio.autotagger.ListTrackActivity")){
    		listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
    		replaceTagsCurrentActivity = 1;	 		    		
    	}
		
        // More than five files need registration; isDeleteFiles exempts a deletion as it does in
        // zortamAutotag.
        if (adapterSelectedTrackList.size() > 5 && !isDeleteFiles) {

			if (!isSelectedMoreThanAllowed()) {

				if (replaceTagsCurrentActivity == 0) {
		        	if (mp3ListAdapter != null) {						
						mp3ListAdapter.resetChecks();
		        	}	    	
	        	}
				else {
		        	if (listTrackAdapter != null) {			    	
	        			listTrackAdapter.resetChecks();	    		
	        		}	    	        			
	        	}
				
				return;
			}
        }

        JobRunner.Job replaceTagsJob = new JobRunner.Job() {
			Boolean autotagged = false;
			String xml = "";
			String url = "";

			Boolean isScreenAlwaysOn = true;
			Boolean isTrialLimit = false;
			public PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			public PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZortamApp::MyWakelockTag");
			Mp3InfoAdvanced tagger;
			Boolean isWebTagger = false;
			Boolean isCounter = false;
			int nCount = 0;
			Mp3InfoAdvanced original;
			String sfingerprint;
			String sduration;

			@Override
			public void doUIBefore() {

				isRunning = true;			

				autotagList = new ArrayList<>();
				uriInfoPermissions = new ArrayList<>();
				
	            trackInfoAdvanced = new TrackInfoAdvanced();                	            
	            
				// screen is always on
	            isScreenAlwaysOn = true; 
	            wakeLock.acquire(6000000000L);
	                    
	            if (isScreenAlwaysOn) {
	            	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
	            }
			}

			@Override
			public void onCancelled() {

				isRunning = false;
				// the stopped job no longer keeps the device awake
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				// Unlike zortamAutotag, the save prompt appears in every mode.
				CustomDialogTwoButtons.show(context, "Do you wish to save processed files?", "Auto Tagger stopped", "Yes", "No", new CustomDialogTwoButtons.Handler() {
					@Override
					public void onOK() {
						isRunning = true;
						doUIAfter();
					}

					@Override
					public void onCancel() {
						if (replaceTagsCurrentActivity == 0) {
							mp3ListAdapter.resetChecks();
						} else {
							listTrackAdapter.resetChecks();
						}
						isRunning = false;
					}
				});
			}
			
			@Override
			public void doWork() {

				try {
					for (int i = 0; i < adapterSelectedTrackList.size() && isRunning; i++) {
						try {

							Mp3Info cTrack = adapterSelectedTrackList.get(i);
							nCount++;
							// Reading the tag fresh from the file means fields that are not
							// replaced keep the file's current values.
							Mp3InfoAdvanced info = new TagUtil(context).getTagInfo(cTrack, true);

							updateMessage(getString(R.string.main_processing_file_format), i + 1, adapterSelectedTrackList.size(), cTrack.getDisplayName());

							info.setDuration(cTrack.getDuration());

							// Some cases set isAutoTag and isAddLyrics because
							// updateFilesWithPermission chooses its write path from those statics
							// rather than from replaceMode.
							switch (replaceMode) {
								case TAGS_REPLACE: {
									isAutoTag = true;
									isAddLyrics = false;

									info.setDuration(cTrack.getDuration());
									info.setFileSize(cTrack.getFileSize());
									info.setAlbumId(cTrack.getAlbumdId());

									// Only fields the editor marked as changed are copied, so the
									// others keep each file's own value.
									if (isArtistChanged) {
										info.setArtist(replaceTagsAdvanced.getArtist());
									}

									if (isAlbumChanged) {
										info.setAlbum(replaceTagsAdvanced.getAlbum());
									}

									if (isTrackChanged) {
										info.setTrack(replaceTagsAdvanced.getTrack());
									}

									if (isYearChanged) {
										info.setYear(replaceTagsAdvanced.getYear());
									}

									if (isGenreChanged) {
										info.setGenre(replaceTagsAdvanced.getGenre());
									}

									if (isAlbumArtistChanged) {
										info.setAlbumArtist(replaceTagsAdvanced.getAlbumArtist());
									}

									if (isComposerChanged) {
										info.setComposer(replaceTagsAdvanced.getComposer());
									}

									if (isCommentChanged) {
										info.setComment(replaceTagsAdvanced.getComment());
									}
									if (isDiscNumberChanged) {
										info.setDiscnumber(replaceTagsAdvanced.getDiscnumber());
									}

									// A new cover is applied only when one was chosen and cover
									// deletion is off; with deletion on the cover becomes null.
									if (replaceTagsAdvanced.getCover() != null && !isCoverDelete) {
										info.setCover(replaceTagsAdvanced.getCover());
									}

									if (isCoverDelete) {
										info.setCover(null);
									}

									autotagList.add(info);
									break;
								}
								case TAGS_COVER_DELETE:
									info.setCover(null);
									autotagList.add(info);
									break;
								case TAGS_LYRICS_DELETE:
									isAutoTag = true;
									info.setDuration(cTrack.getDuration());
									info.setFileSize(cTrack.getFileSize());
									info.setAlbumId(cTrack.getAlbumdId());
									info.setLyrics("");
									info.setSyncedLyrics("");
									autotagList.add(info);
									break;
								case TAGS_DELETE_ALL_TAGS:
									info.setDuration(cTrack.getDuration());
									info.setFileSize(cTrack.getFileSize());
									info.setAlbumId(cTrack.getAlbumdId());
									info.setTitle("");
									info.setArtist("");
									info.setAlbum("");
									info.setTrack("");
									info.setYear("");
									info.setGenre("");
									info.setAlbumArtist("");
									info.setComposer("");
									info.setComment("");
									info.setDiscnumber("");
									info.setCover(null);
									// With isAutoTag and isAddLyrics false and isCoverDelete off,
									// updateFilesWithPermission writes only through its
									// isRemoveAllTags branch.
									isAutoTag = false;
									isAddLyrics = false;
									autotagList.add(info);
									break;
							}
						} catch (Exception e) {
							Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
							Log.d("ztagger9:", "\nEXCEPTION " + e.getMessage() + "\n");
						}
					}
				}
				catch (Exception e) {
					// releasing wakelock
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			}
			
			@SuppressWarnings("ResultOfMethodCallIgnored")
			public void doUIAfter() {

            	Timber.d("ztagger9 - ztagger - doUIAfter() replaceTagsActivity");
            	try {

					// releasing wakelock
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}

					// allowing screen to turn off //
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					if (!autotagList.isEmpty() && isRunning) {

                   		// Vibrate device after we tagged file, so user knows that tagging has ended
	    				new UtilBasic(context).shortVibrate(50);
						// Pairs entries by index, which relies on doWork having added exactly one
						// entry per selected track, in the same order.
						for (int i = 0; i < autotagList.size(); i++) {

                        	int listPos = 0;
							Mp3Info cTrack = adapterSelectedTrackList.get(i);
							Mp3InfoAdvanced infoAdvanced = autotagList.get(i);

							cTrack.setArtist(infoAdvanced.getArtist());
							cTrack.setTitle(infoAdvanced.getTitle());
							cTrack.setAlbum(infoAdvanced.getAlbum());
							cTrack.setGenre(infoAdvanced.getGenre());
							cTrack.setSongId(infoAdvanced.getSongId());
							cTrack.setArtist(infoAdvanced.getArtist());

							// On Android R and later writing waits for permission, as in
							// zortamAutotag.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								// Collect the files that need write permission
								UriInfoPermission uriInfo = new UriInfoPermission(null, 0, false);
								Uri uri = provider.getMediaStoreFileUriId(infoAdvanced.getSongId());
								uriInfo.setUri(uri);
								uriInfo.setPosition(i);
								uriInfo.setIsPermitted(false);
								uriInfoPermissions.add(uriInfo);

								// Count the file against the trial limit
								isBatchTagLimit(true);
							}
							else {
								if (replaceTagsCurrentActivity == 0) {
									listPos = new UtilBasic(context).getListPosition(infoAdvanced.getPath(), provider.getTracks());
								}
								else {
									listPos = new UtilBasic(context).getListPosition(infoAdvanced.getPath(), provider.getTracks());
								}

								// Below R only TAGS_REPLACE, possibly as cover deletion, and
								// TAGS_DELETE_ALL_TAGS write here; the latter also blanks artist,
								// title, album, year and track in MediaStore.
								if (replaceMode == TAGS_REPLACE) {

									if (!isCoverDelete) {
										new TagUtil(context).saveTag(infoAdvanced, TAGS_REPLACE);
									} else {
										new TagUtil(context).saveTag(infoAdvanced, TAGS_COVER_DELETE);
									}
									// Count the file against the trial limit
									isBatchTagLimit(true);
								} else if (replaceMode == TAGS_DELETE_ALL_TAGS) {
									new TagUtil(context).saveTag(infoAdvanced, TAGS_DELETE_ALL_TAGS);
									provider.updateMediaStoreMp3FileId(infoAdvanced.getSongId(), infoAdvanced.getPath(), "", "", "", "", "", infoAdvanced.getDuration(), infoAdvanced.getAlbumdId());
									// Count the file against the trial limit
									isBatchTagLimit(true);
								}
							}
						}
						
						// Checks are cleared and the list redrawn so the new tag values show.
						if (replaceTagsCurrentActivity == 0) {
							mp3ListAdapter.resetChecks();
							mp3ListAdapter.notifyDataSetChanged();
						}
						else {
							listTrackAdapter.resetChecks();
							listTrackAdapter.notifyDataSetChanged();
							Timber.d("ztagger9 - replaceTags listTrackAdapter");
						}

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							requestAudioWritePermissions(replaceTagsCurrentActivity);
						}
					}
				}
				catch (Exception e) {
					// releasing wakelock
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
					Timber.d("ztagger9 - replaceTags EXCEPTION %s ", e.getLocalizedMessage());
				}
            }
		};		

		executeWithMessage(R.string.main_processing_files, true, replaceTagsJob);
	}
    
    /**
     * On Android R and later, checks which queued MediaStore URIs this app can already write. If
     * all can, the update job runs at once, silently for one file and with a progress message for
     * more. If some cannot, one system dialog asks for just those, with activeActivity recording
     * the calling screen for onActivityResult. Three URIs with one granted show a dialog for two,
     * and once it is accepted updateFilesWithPermission still processes all three. An empty list
     * does nothing.
     */
    private void requestAudioWritePermissions(int whichActivity) {
        // Validates against the saved permissions and only asks for the missing ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ArrayList<Uri> urisToRequest = new ArrayList<>();
            ArrayList<Uri> urisAlreadyGranted = new ArrayList<>();

            try {
            for (int i = 0; i < uriInfoPermissions.size(); i++) {
                // Get the current item we are checking
                UriInfoPermission uriInfoPermission = uriInfoPermissions.get(i);

				// Checked against this process's own pid and uid, which Binder returns when no
				// cross-process call is being handled.
				if (checkUriPermission(uriInfoPermission.getUri(), Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                    // We don't have permission for this URI yet, so add it to the request list
                    uriInfoPermission.setIsPermitted(false);
                    urisToRequest.add(uriInfoPermission.getUri());
                } else {
                    // We have permission for this one already
                    uriInfoPermission.setIsPermitted(true);
                    urisAlreadyGranted.add(uriInfoPermission.getUri());
                }
            }

                Timber.d("ztagger9: %d URIs already have persisted permission.", urisAlreadyGranted.size());
                Timber.d("ztagger9: %d URIs need new permission request.", urisToRequest.size());

                // Check if we should proceed directly without showing the dialog
                if (!urisAlreadyGranted.isEmpty() && urisToRequest.isEmpty()) {
                    // All URIs were already granted. Skip the dialog.
                    if (uriInfoPermissions.size() <= 1) {
                        execute(updateFilesWithPermission(whichActivity, false));
                    } else {
                        executeWithMessage(R.string.updating_tags, true, updateFilesWithPermission(whichActivity, true));
                    }
                } else if (!urisToRequest.isEmpty()) {
                    // There are pending requests, so show the system dialog for them.
                    if (whichActivity == 0) activeActivity = 0; else activeActivity = 1;
                    Timber.d("ztagger9: requestAudioWritePermissions - FALSE - Show permission dialog.");
                    // The result comes back to onActivityResult with request code
                    // WRITE_MEDIA_AUDIO_FILE.
                    startIntentSenderForResult(MediaStore.createWriteRequest(getContentResolver(), urisToRequest).getIntentSender(), WRITE_MEDIA_AUDIO_FILE, null, 0, 0, 0);
                }

            } catch (Exception e) {
                Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());
            }
        }
    }

	/**
	 * Returns the stored LRC export folder, or null when none was saved.
	 */
	private Uri getSavedLyricsDirectoryUri() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String savedUri = prefs.getString(KEY_LYRICS_EXPORT_DIR_URI, null);
		return savedUri != null ? Uri.parse(savedUri) : null;
	}

	/**
	 * Opens the image screen for the given song, passing its path as SONG_PATH.
	 */
	public void showCoverArt(String songPath) {
		Intent intent = new Intent(getApplicationContext(), ImageActivity.class);
		intent.putExtra("SONG_PATH", songPath);
		startActivity(intent);
	}

	/**
	 * A null uri removes the stored folder; apply writes asynchronously.
	 */
	private void saveLyricsDirectoryUri(Uri uri) {
		SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
		if (uri != null) {
			editor.putString(KEY_LYRICS_EXPORT_DIR_URI, uri.toString());
		} else {
			editor.remove(KEY_LYRICS_EXPORT_DIR_URI);
		}
		editor.apply();
	}

	/**
	 * Builds, but does not start, the job that writes or deletes the files listed in
	 * uriInfoPermissions after write access was granted. Adapters and paths are read now, on the
	 * calling thread. doWork writes each file according to the static mode flags; doUIAfter then
	 * mirrors the new tags into the main list, the list screen and the player's playlist, and
	 * finally clears the mode flags.
	 */
	public JobRunner.Job updateFilesWithPermission(int whichActivity, boolean isMessage) {

		if (whichActivity == 0) {
			mp3ListAdapter = MainActivity.getInstance().getAdapter();
			paths = MainActivity.getInstance().adapter.getSelectedPaths();
		}
		else {
			listTrackAdapter = ListTrackActivity.getInstance().getAdapter();
			paths = ListTrackActivity.getInstance().adapter.getSelectedPaths();
		}

		return new JobRunner.Job() {

			@Override
			public void doUIAfter() {
				// Reset first, so the next batch starts without cover-delete or remove-all mode.
				isCoverDelete = false;
				isRemoveAllTags = false;                 	
				Timber.d("ztagger9 - doUIAfter updateFilesWithPermission - refresh adapters");

				// Refresh tracks if using MainActivity 
				if (whichActivity == 0 && mp3ListAdapter != null) {

					int listPos = 0;

					// Walks the entries from last to first; each entry's tags are found through
					// its position in autotagList.
					for (int j = uriInfoPermissions.size() - 1; j >= 0; j--) {					
						UriInfoPermission uriInfoPermission = uriInfoPermissions.get(j);			
						infoAdvanced = autotagList.get(uriInfoPermission.getPosition());
						listPos = new UtilBasic(context).getListPosition(infoAdvanced.getPath(), provider.getTracks());

						// A fresh Mp3Info replaces the provider's entry; sort title, comment and
						// date added are left empty.
						Mp3Info mp3Info = new Mp3Info(
								infoAdvanced.getId(),
								infoAdvanced.getPath(),
								infoAdvanced.getArtist(),
								infoAdvanced.getTitle(),
								infoAdvanced.getAlbum(),            
								infoAdvanced.getSongId(),
								"","",
								infoAdvanced.getFileSize(),
								infoAdvanced.getDuration(),
								infoAdvanced.getYear(),
								"");                       

						// Insert tags into list tracks only if is saved on device
						if (!isDeleteFiles && listPos != -1) {
							provider.setTracks(listPos, mp3Info);
						}

						// In search mode the file is located in the adapter's filtered songs, and
						// in delete mode it is removed there by that position.
						if (MainActivity.getInstance().isSearchMode()) {
							listPos = new UtilBasic(context).getListPosition(infoAdvanced.getPath(), Mp3ListAdapter.getFilteredSongs());

							if (isDeleteFiles && listPos != -1){
								Timber.d("ztagger9 - doUIAfter isDeleteFiles true mp3ListAdapter");
								if(mp3ListAdapter != null) {
									mp3ListAdapter.deleteAdapterItem(listPos);
								}
							}
						}
					}
					if (!isDeleteFiles && mp3ListAdapter != null) {
						mp3ListAdapter.notifyDataSetChanged();
						if (MainActivity.getInstance().isSearchMode()) {
							mp3ListAdapter.notifyDataSetInvalidated();

						}
					}

					// Outside search mode, a deletion ends by calling provider.deleteAllTracks().
					if (isDeleteFiles  && !MainActivity.getInstance().isSearchMode()) {
						Timber.d("ztagger9 - doUIAfter isDeleteFiles true mp3ListAdapter");
						if (mp3ListAdapter != null) {
							provider.deleteAllTracks();
						}
					}
				}

                // Refresh tracks if using ListTrackActivity
				if (whichActivity == 1 && listTrackAdapter != null) {                        	

					Timber.d("ztagger9 - doUIAfter isDeleteFiles true listTrackAdapter");
					for (int i = 0; i < uriInfoPermissions.size(); i++) {		
						UriInfoPermission uriInfoPermission = uriInfoPermissions.get(i);
						infoAdvanced = autotagList.get(uriInfoPermission.getPosition());
						// Positions here come from the list screen's own tracks, not from the
						// provider's list.
						int listPos = new UtilBasic(context).getListPosition(infoAdvanced.getPath(), listTrackAdapter.getTracks());
						
						if (!isDeleteFiles && listPos != -1) {
							Mp3Info mp3Info = new Mp3Info(
									infoAdvanced.getId(),
									infoAdvanced.getPath(),
									infoAdvanced.getArtist(),
									infoAdvanced.getTitle(),
									infoAdvanced.getAlbum(),            
									infoAdvanced.getSongId(),
									"",
									"",
									infoAdvanced.getFileSize(),
									infoAdvanced.getDuration(),
									infoAdvanced.getYear(),
									""                                                                    
							);                               			                   
							listTrackAdapter.setTracks(listPos, mp3Info);
						}

						// Delete item from listTrackAdapter if position is valid
						if (listPos != -1) {
							if (isDeleteFiles) {
								listTrackAdapter.deleteAdapterItem(listPos);
							}
							Timber.d("ztagger9 - deleted item (not file) from ListTrackAdapter");									
						}
					}

					// Both adapter notifications run after every batch, followed by a subtitle
					// refresh.
					listTrackAdapter.notifyDataSetChanged();							
					listTrackAdapter.notifyDataSetInvalidated();                       
					ListTrackActivity.getInstance().showToolBarSubtitle(0);
				}

				// Update the player's playlist
				if (mediaService != null && mediaService.currentPlaylist != null) {

					for (int i = uriInfoPermissions.size() - 1; i >= 0; i--) {					
						UriInfoPermission uriInfoPermission = uriInfoPermissions.get(i);			
						infoAdvanced = autotagList.get(uriInfoPermission.getPosition());
						// Title, artist and album are patched in the service's current playlist
						// and at the same index in playerTracks, so playerTracks must be at least
						// as long as that playlist for set to succeed.
						int listPos = new UtilBasic(context).getPlayerSongPosition(infoAdvanced.getPath(), mediaService.getCurrentPlaylist());

						if (listPos != -1) {
							PlayerSongInfo pInfo = mediaService.getCurrentPlaylist().get(listPos);
							pInfo.setTitle(infoAdvanced.getTitle());
							pInfo.setArtist(infoAdvanced.getArtist());
							pInfo.setAlbum(infoAdvanced.getAlbum());

							mediaService.getCurrentPlaylist().set(listPos,  pInfo);
							playerTracks.set(listPos,  pInfo);
						}
					}
				}

				// Clearing the mode flags keeps a later permission result from reusing this
				// batch's mode.
				isAddLyrics = false;
				isAutoTag = false;
				isDeleteFiles = false;
			}

			@Override
			public void doUIBefore() {
			}

			@Override
			public void doWork() {

				Timber.d("ztagger9 - doWork() - updateFilesWithPermission (save or delete) started for %d files", uriInfoPermissions.size());
				int size = uriInfoPermissions.size();

				for (int i = 0; i < uriInfoPermissions.size(); i++) {
					UriInfoPermission uriInfoPermission = uriInfoPermissions.get(i);
					infoAdvanced = autotagList.get(uriInfoPermission.getPosition());
					// Files missing from the provider's track list get -1 here and are skipped, so
					// they are neither written nor deleted.
					int listPos = new UtilBasic(context).getListPosition(infoAdvanced.getPath(), provider.getTracks());

					// Continue if position is valid
					if (listPos != -1) {

						// Save tags if not delete function
						if (!isDeleteFiles) {
							// Autotag, lyrics and cover-delete modes save the tag and update the
							// MediaStore row; the cover is also stored as a thumbnail, but only in
							// autotag mode.
							if (isAutoTag || isAddLyrics || isCoverDelete) {

								if (!isCoverDelete) {
									new TagUtil(context).saveTag(infoAdvanced, TAGS_REPLACE);
					    	
								} else {
									new TagUtil(context).saveTag(infoAdvanced, TAGS_COVER_DELETE);
			    				}

								provider.updateMediaStoreMp3FileId(infoAdvanced.getSongId(), infoAdvanced.getPath(), infoAdvanced.getArtist(), infoAdvanced.getTitle(), infoAdvanced.getAlbum(), infoAdvanced.getYear(), infoAdvanced.getTrack(), infoAdvanced.getDuration(),
										infoAdvanced.getAlbumdId());
								Timber.d("ztagger9 - TAG SAVED");

								Bitmap cover = infoAdvanced.getCover();
			    				if (cover != null && isAutoTag) {
			    					if (infoAdvanced.getCover() != null) {

			    						provider.saveBitmapToThumbs(cover, infoAdvanced.getSongId());
										Timber.d("ztagger9 - BITMAP SAVED");
									}
								}
			    			}
							else if (isRemoveAllTags) {
								// Remove-all mode blanks the tag and the MediaStore text fields.
								new TagUtil(context).saveTag(infoAdvanced, TAGS_DELETE_ALL_TAGS);
								provider.updateMediaStoreMp3FileId(infoAdvanced.getSongId(), infoAdvanced.getPath(), "", "", "", "", "", infoAdvanced.getDuration(), infoAdvanced.getAlbumdId());
							}

							if (isMessage) {
								// Progress uses 1-based positions, so i = 1 of 5 shows "track 2 of
								// 5".
								updateMessage("Please wait, updating tags for track %d of %d...", i+1, size);
							}
			    		} 

						// Delete files if delete function
						if (isDeleteFiles) {
							Timber.d("ztagger9 - delete mode");
							if (new FileUtil(context).deleteFile(infoAdvanced.getPath())) {
								// The main list shows this list, so it changes on the UI thread and the list is told.
								final Mp3Info deleted = provider.getTracks().get(listPos);
								// The entry is removed by object rather than by the position found
								// above, and the main adapter is told afterwards.
								runOnUiThread(() -> {
									provider.getTracks().remove(deleted);
									MainActivity.getInstance().getAdapter().notifyDataSetChanged();
								});
								Timber.d("ztagger9 - deleted files from Mp3ListAdapter or ListTrackAdapter");								
							}						
						}
					}
            	}
            }

        };
    } 
	
}
