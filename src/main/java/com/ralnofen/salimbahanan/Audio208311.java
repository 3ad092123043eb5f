/*
 * Runs a track list screen with play, pause, previous, next, shuffle and repeat controls on top of
 * a bound AudioService, plus a bound AudioCacheService for downloads. onCreate builds the Playlist
 * in one of two ways: straight from four parallel string-array resources, or, when the list is
 * expandable, by asking Audio208311_PlaylistManager to load or expand it. In the second case the
 * result comes back through PlaylistManagerReceiver, which syncs it with whatever the service is
 * playing. onStart binds both services and registers the receivers, and onStop undoes each step,
 * so service-driven updates arrive only between those calls. Playback state comes back from the
 * service as broadcasts that drive the seek bar, title and buttons, while shuffle and repeat modes
 * live in shared preferences.
 */
package com.ralnofen.salimbahanan;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Music list and player screen.
 */
public class Audio208311 extends AndromoActivity
    implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener,
    		   View.OnClickListener {

	private static boolean initialized = true;
	/**
	 * Static, so one instance is shared by every instance of this screen; isParentReachable asks
	 * it with the "material" key.
	 */
	private static AndromoActivity.ParentReachability reachability = new AndromoActivity.ParentReachability();

	/**
	 * Set only in playbackConnection.onServiceConnected and cleared in onDestroy; nearly every
	 * caller checks it for null, because user actions can arrive before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects; the context menu download, cancel and delete actions fall
	 * back to sending intents to AudioCacheService while it is still null.
	 */
	AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheListener cacheObserver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A new task is started on each cache-service connection and cancelled in onStop, so at most
	 * one is kept in this field.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and reused by onPrepareDialog;
	 * onSaveInstanceState reads the dialog's scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog; it is saved across recreation and reset to
	 * 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the texts shown in the track info dialog sections; an empty or
	 * null value hides that section in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; non-null means a fetch is pending, and it is parcelled
	 * into the saved state so onCreate can tell the dialog was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallbacks pass it
	 * to AppInfo.getAppName.
	 */
	int themeId = -1;
	/**
	 * The running metadata fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask metadataTask;
	/**
	 * A stream item whose uri equals this value skips the Shoutcast fetch and shows the dialog
	 * without metadata; volatile because it may be read off the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Request code and list position waiting on a permission dialog, the write-settings screen or
	 * a permission result; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors in onCreate before any control is tinted; used for the
	 * active play, pause, prev, next and time views and for active shuffle and repeat indicators.
	 */
	private int accentColor = -536870913;
	private int toolbarColor;
	/**
	 * Tint for shuffle and repeat when they are off; applyThemeColors derives it from the toolbar
	 * theme's secondary text colour, or else copies accentColor.
	 */
	private int inactiveColor = -536870913;
	private TextView titleView;
	private TextView currentTimeView;
	/**
	 * serviceBound is true only while playbackConnection is connected; serviceBinding marks a bind
	 * already requested, so onStart does not request a second one before the first connects.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both which context menu entries are added and whether the matching action
	 * runs when selected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True when the playlist comes from the playlist manager rather than the resource arrays;
	 * decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts once both the playlist and the service are available, from
	 * either onServiceConnected or refreshAdapter, and the flag is then cleared.
	 */
	private boolean expandPending;
	/**
	 * Dialog ids for the managed showDialog and onCreateDialog mechanism.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * These three codes serve both as permission request codes and as the selector in
	 * handleStoragePermission and onRequestPermissionsResult for the sound type to set.
	 */
	private static final int STORAGE_PERMISSION_REQUEST_FOR_RINGTONE = 1;
	private static final int STORAGE_PERMISSION_REQUEST_FOR_NOTIFICATION = 2;
	private static final int STORAGE_PERMISSION_REQUEST_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_PROGRESS_VISIBLE = "StartProgressWhenActionReady";
	private static final String STATE_REFRESH_MENU = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_STATUS_TEXT = "StatusText";
	/**
	 * True when the refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean progressVisible;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when the activity is being retained across a configuration change, and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Null until the options menu is created, or when the refresh item was removed; showRefreshing
	 * and hideRefreshing skip the view work while it is null.
	 */
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	private boolean blinkVisible = false;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing so it survives
	 * recreation; receivers compare it against the no_track string.
	 */
	private String statusText;
	/**
	 * Created on the thread that builds the activity, which is the main thread, so runnables
	 * posted here can touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run flips the elapsed-time view between visible and invisible, so the time blinks while
	 * playback is paused; startBlinking and stopBlinking schedule and cancel it.
	 */
	private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily by setCurrentTime, so there may be nothing to
			// blink yet.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Playback service connection; connecting reconciles this screen's playlist with the one the
	 * service already holds.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// Assigns audioService first, because bindSeekBar, the blink check and the playlist
		// hand-off below all read it.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			bindSeekBar();
			if (audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service has no list yet, so it is given this one, with retries reset and
				// auto-resume off so nothing starts playing by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else {
					// The service already plays an equivalent list, so its instance is adopted
					// here and in the adapter; both sides then share one object for current index
					// and player state.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending auto-start waits for the playlist and the service, which are both
				// present at this point.
				if (expandPending) {
					playTrack(0);
					expandPending = false;
				}
			}
			// Indicators come from the saved preferences, so they are correct even when the
			// service list was adopted above.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Cache service connection; it makes sure this screen's cache file is the one loaded, then
	 * starts a CacheSyncTask to reconcile cache entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			AudioCacheService cacheService = audioCacheService;
			if ("Audio208311_cache.dat".length() > 0) {
				// Three cases: another screen's cache file is loaded, so it is saved first and
				// this file is queued in pendingLoadName; this file is already loaded, so nothing
				// is queued; or no file is loaded, so this one is loaded directly.
				if (cacheService.cacheFileName != null && cacheService.cacheFileName.length() != 0) {
					if (!"Audio208311_cache.dat".equals(cacheService.cacheFileName)) {
						// Save the current cache first, then switch to this screen's cache file.
						cacheService.pendingLoadName = "Audio208311_cache.dat";
						cacheService.saveCache(cacheService.cacheFileName);
					} else {
						cacheService.pendingLoadName = "";
					}
				} else {
					cacheService.loadCache("Audio208311_cache.dat");
				}
			}
			// The sync task gets the activity through a field rather than a constructor and is
			// started only once the cache service reference is set, because doInBackground reads
			// it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio208311.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Drops the cache observer together with the bound flag, so a stale observer is not
			// reused after reconnecting.
			cacheObserver = null;
		}
	};

	/**
	 * When the playlist is expandable, the manager's stored status decides the next step after
	 * returning to the screen: EXPANDED expands again, and SAVED reloads the saved JSON if it is
	 * no older than 86,400,000 ms (24 × 60 × 60 × 1000, one day).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		boolean loadPlaylist = false;
		boolean expandPlaylist = false;
		if (playlistExpandable) {
			AdManager.reset();
			ManagerStatus status = Audio208311_PlaylistManager.readStatus(this);
			if (status == ManagerStatus.EXPANDED) {
				expandPlaylist = true;
			} else if (status == ManagerStatus.SAVED) {
				loadPlaylist = true;
			}
		}
		if (expandPlaylist) {
			expandPlaylist();
		} else if (loadPlaylist) {
			loadPlaylist(24 * 60 * 60 * 1000L);
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist no older than the given
	 * age; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxageMillisecs) {
		Intent intent = new Intent("com.ralnofen.salimbahanan.Audio208311.PlaylistManager.action.LOAD",
		        null, this, Audio208311_PlaylistManager.class);
		intent.putExtra("com.ralnofen.salimbahanan.PlaylistManager.extra.FILENAME",
				"Audio208311_playlist.json");
		intent.putExtra("com.ralnofen.salimbahanan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxageMillisecs);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
	 * save it afterwards; the result comes back as PLAYLIST_EXPANDED, or as ERROR with
	 * ERROR_EXPANDING, and both paths hide the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ralnofen.salimbahanan.Audio208311.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio208311_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio208311/playlist_684615_450419_208311";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// An empty playlist with this screen's id, modes and owner class is stored in the
		// manager's static slot before the service starts; the receiver later reads the finished
		// list from that same slot with getCurrentPlaylist.
		Audio208311_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ralnofen.salimbahanan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio208311_track_files);
		intent.putExtra("com.ralnofen.salimbahanan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio208311_track_titles);
		intent.putExtra("com.ralnofen.salimbahanan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio208311_track_descriptions);
		intent.putExtra("com.ralnofen.salimbahanan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio208311_track_types);
		intent.putExtra("com.ralnofen.salimbahanan.PlaylistManager.extra.FILENAME", "Audio208311_playlist.json");
		intent.putExtra("com.ralnofen.salimbahanan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshing();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the dialog is showing;
	 * otherwise the last stored trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_PROGRESS_VISIBLE, progressVisible);
		outState.putBoolean(STATE_REFRESH_MENU, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The first call creates the adapter with this activity as both click and context menu
	 * listener; later calls only swap its playlist. It then restores the scroll position stored
	 * under "listIndex" by saveScrollState.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
			} else {
				AudioListAdapter songListAdapter = (AudioListAdapter) recyclerView.getAdapter();
				if (songListAdapter != null) {
					songListAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// The auto-start only fires when the service is stopped, or is paused on a different
			// list, so it never interrupts something already playing; the flag stays set until
			// both playlist and service exist.
			if (expandPending) {
				if ((playlist != null) && (audioService != null)) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
						playTrack(0);
					}
					expandPending = false;
				}
			}
		}
	}

	/**
	 * Builds "title (composer, director, producer)", leaving out empty credits. For example, title
	 * "Song" with composer "A" and producer "C" gives "Song (A, C)". URL tracks add a space and
	 * the URI. Without a title the URI alone is used, and the text is wrapped in the "listening
	 * to" string. With neither, the text is empty, so callers can fall back to the app's name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying;
		if (item != null) {
			nowPlaying = item.title;
			if (nowPlaying != null && nowPlaying.length() > 0) {
				String composer = item.composer;
				String director = item.director;
				String producer = item.producer;
				boolean composerValid = composer != null && composer.length() > 0;
				boolean directorValid = director != null && director.length() > 0;
				boolean producerValid = producer != null && producer.length() > 0;
				if (composerValid || directorValid || producerValid) {
					String text = nowPlaying + " (";
					if (composerValid) {
						text += composer;
						if (directorValid) {
							text += ", " + director;
						}
						if (producerValid) {
							text += ", " + producer;
						}
					} else if (directorValid) {
						text += director;
						if (producerValid) {
							text += ", " + producer;
						}
					} else if (producerValid) {
						text += producer;
					}
					nowPlaying = text + ")";
				}
				if (item.isUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				if (item.uri != null
						&& item.uri.length() > 0) {
					nowPlaying = item.uri;
				} else {
					nowPlaying = "";
				}
			}
		} else {
			nowPlaying = "";
		}
		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static reachability checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return reachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens are listed as class names in a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio208311_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds the screen: inflates the control bar, wires buttons, restores saved state, then
	 * either builds the playlist synchronously or leaves it to the playlist manager, and finally
	 * applies theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio208311_activity_title);
		// The stub is swapped for the music_controls layout; setInflatedId(View.NO_ID) leaves the
		// inflated view with the id from its own layout instead of assigning it one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// All control buttons share this activity as click listener; onClick dispatches on the
		// view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; the guard keeps any value that is already set.
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }
        boolean gettingTrackInfo = false;
		// gettingTrackInfo is true when a metadata fetch was pending or the info dialog was open,
		// so the playlist load below avoids the one-day age limit.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			gettingTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// Restores the status line immediately, so it is not blank until the first broadcast
			// arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressVisible = savedInstanceState.getBoolean(STATE_PROGRESS_VISIBLE);
			needRefreshAction = savedInstanceState.getBoolean(STATE_REFRESH_MENU);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		expandPending = false;
		// When the manager is idle, this instance decides how the playlist is obtained; when it is
		// busy, the manager's broadcast will deliver the list instead.
		if (!Audio208311_PlaylistManager.isLoadingOrExpanding(this)){
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The one-day limit applies only when no track info is pending; otherwise 0 is
				// passed as the maximum age.
				boolean expandPlaylist = !showingTrackInfo && !gettingTrackInfo;
				loadPlaylist(expandPlaylist ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				// A non-expandable playlist is built on the spot from the four parallel resource
				// arrays, using the same expander type the manager uses, so the result has the
				// same shape.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio208311/playlist_684615_450419_208311";
				expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
				Resources res = getResources();
				String[] file = res.getStringArray(R.array.Audio208311_track_files);
				String[] titles_array = res.getStringArray(R.array.Audio208311_track_titles);
				String[] descriptions_array = res.getStringArray(R.array.Audio208311_track_descriptions);
				String[] types_array = res.getStringArray(R.array.Audio208311_track_types);
				expander.items = null;
				expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
				boolean ok = true;
				// All four arrays must exist and have equal lengths; otherwise items stays null
				// and an empty playlist is built.
				if (file == null
						|| titles_array == null
						|| descriptions_array == null
						|| types_array == null
						|| (file.length != titles_array.length)
						|| (file.length != descriptions_array.length)
						|| (file.length != types_array.length)) {
					ok = false;
				}
				boolean cancelled = false;
				if (ok) {
					expander.items = new ArrayList<>(file.length);
					for(int i = 0, _length = file.length; i < _length; i++) {
						// The loop stops early if the expander is marked CANCELLED, in which case
						// createdMillis and DONE are skipped below.
						if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
							cancelled = true;
							break;
						}
						String uri = file[i];
						// valueOf throws IllegalArgumentException when a type string is not an
						// AudioItem.Type name, so the types array must hold exact enum names.
						AudioItem.Type type = AudioItem.Type.valueOf(types_array[i]);
						AudioItem.Builder builder = new AudioItem.Builder();
						builder.uri = uri;
						builder.title = titles_array[i];
						builder.description = descriptions_array[i];
						builder.type = type;
						AudioItem item = builder.build();
						expander.items.add(item);
					}
				}
				if (!cancelled) {
					expander.createdMillis = System.currentTimeMillis();
					expander.state = Playlist.PlaylistExpander.ExpanderState.DONE;
				}
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				// The built list goes straight to the adapter; the service gets it later in
				// onServiceConnected or playTrack.
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start the expandable flag is computed here; after recreation the restored
			// values are kept, since the manager already owns the load.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio208311_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 tells applyThemeColors to read the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A toolbarColor of -1 means the accent is resolved from the toolbar_theme attribute; any
	 * other value is the accent itself. Shuffle and repeat get inactiveColor here, and the
	 * indicator updates switch them to the accent when active.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttribute != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeAttribute));
			}
		} else {
			accentColor = toolbarColor;
		}
		inactiveColor = accentColor;
		int themeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttribute != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeAttribute), accentColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * The code and list position are stored first, because the rationale dialog,
	 * onRequestPermissionsResult and onActivityResult only get the request code back. With
	 * permission already granted it acts at once; for example, "alarm" on row 5 gives code 3 and
	 * argument 5, which becomes setItemAsSound(5, TYPE_ALARM).
	 */
	private void handleStoragePermission(int requestCode, int pendingArg) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestArg = pendingArg;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener =
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The positive button reuses the stored pendingRequestCode, so the
								// permission result maps back to the same sound type.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio208311.this,
											new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
											},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRequestArg = -1;
									break;
								}
							}

						};
				DialogInterface.OnCancelListener onCancelListener =
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}

						};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						onClickListener,
						onCancelListener);
			} else {
				// No rationale is needed, so the request goes straight out and the answer arrives
				// in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				},
				requestCode);
			}
		} else {
			// An unknown code does nothing here, but the pending values are cleared anyway.
			switch (requestCode) {
			case STORAGE_PERMISSION_REQUEST_FOR_RINGTONE:
				setItemAsSound(pendingArg, RingtoneManager.TYPE_RINGTONE);
				break;
			case STORAGE_PERMISSION_REQUEST_FOR_NOTIFICATION:
				setItemAsSound(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case STORAGE_PERMISSION_REQUEST_FOR_ALARM:
				setItemAsSound(pendingArg, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Before Android M the write-settings permission is granted at install time, so only M and
	 * later need the runtime check.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * Explains why the permission is needed, then opens the system write-settings screen for this
	 * package; onActivityResult rechecks and continues to the storage permission step with the
	 * stored code and position.
	 */
	private void requestWriteSettings(int requestCode, int pendingArg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = pendingArg;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + "com.ralnofen.salimbahanan"));
					startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestArg = -1;
					break;
				}
			}

		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}

		};
		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing by
	 * back or an outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		    .setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	/**
	 * A single Toast instance is reused, so rapid mode changes update the text of the same toast;
	 * null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Moves the playlist to the position, then starts it in the service, but only when the
	 * adapter's playlist has an item there and the service is bound; with no service only the
	 * index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null)
				? (adapter.playlist != null ? adapter.playlist.getItem(position) : null)
				: null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				// The service is told which track to play through the TRACK_INDEX extra on the
				// play action.
				intent.putExtra("com.ralnofen.salimbahanan.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes the next bindSeekBar reload the now-playing
				// text from the service.
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					bindSeekBar();
				}
			}
		}
	}

	/**
	 * Saves the list position on every pause, so returning to the screen scrolls back to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveScrollState();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), along
	 * with the playlist's player state and current index; commit writes synchronously.
	 */
	private void saveScrollState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * False when either the service or the playlist is missing; otherwise it asks the playlist
	 * whether the service holds an equivalent list.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlaying;
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and the file at the cache
	 * path exists.
	 */
	private boolean hasCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * The running flag prevents a second post of the same task, which would double the blink rate.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			RepeatingTimer timer = blinkTimer;
			if (!timer.running) {
				timer.handler.postDelayed(timer.task, timer.delayMillis);
				timer.running = true;
			}
		}
	}

	/**
	 * Forces the time view visible, so stopping mid-blink never leaves it hidden; it does nothing
	 * until the view has been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			RepeatingTimer timer = blinkTimer;
			timer.handler.removeCallbacks(timer.task);
			timer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service, keeping the current
	 * track position when the service is already playing an equivalent list.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				Playlist current = playlist;
				boolean same;
				// The lists count as the same if they are the same object, or if all ten fields
				// compared below match; only then is the index transfer skipped.
				if (current == servicePlaylist) {
					same = true;
				} else if (current != null) {
					same = ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
							&& ObjectUtils.areEqual(servicePlaylist.id, current.id)
							&& ObjectUtils.areEqual(servicePlaylist.updateMode, current.updateMode)
							&& ObjectUtils.areEqual(servicePlaylist.audioFolder, current.audioFolder)
							&& ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
							&& ObjectUtils.areEqual(servicePlaylist.currentIndex, current.currentIndex)
							&& ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
							&& ObjectUtils.areEqual(servicePlaylist.createdMillis, current.createdMillis)
							&& ObjectUtils.areEqual(servicePlaylist.items, current.items)
							&& ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder);
				} else {
					same = false;
				}
				if (!same) {
					// The service is playing an unrelated list, so it is left untouched and the
					// new list is not handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at its current item.
					// Otherwise the new list is searched for that item, first by equals and then
					// by uri ignoring case. For example, a current item found at position 4 of the
					// new list gives index 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								for (int n = 0, size = newPlaylist.items.size(); n < size; n++) {
									if (currentItem.equals(newPlaylist.items.get(n))) {
										index = n;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									for (int n = 0, size = newPlaylist.items.size(); n < size; n++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
											index = n;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1, or one beyond the new list, leaves the new list's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's player state into the new list, so its rows show the right
				// playing or paused marker.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist at all, which gives it this one.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Reacts only when the service is playing this screen's list, so broadcasts about another
	 * screen's playback leave these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.ralnofen.salimbahanan.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.ralnofen.salimbahanan.extra.STATE");
					intent.getIntExtra("com.ralnofen.salimbahanan.extra.PLAYER_TYPE", 0);
					AudioService.State state = AudioService.State.valueOf(stateName);
					switch (state) {
					// A new track is loading: the title comes from the service, the pause button
					// shows, and the seek bar and time are reset to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						bindSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					// The seek bar is looked up again, because onStop clears the field and a
					// broadcast can arrive before bindSeekBar runs.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the status line is cleared, unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Rows show per-track playback state, so the whole list is redrawn after each
					// state change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralnofen.salimbahanan.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.ralnofen.salimbahanan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.ralnofen.salimbahanan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.ralnofen.salimbahanan.extra.NOW_PLAYING_TEXT");
					String title = text;
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.State.Stopped) {
								if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
									title = "";
								}
							}
						}
					}
					setTrackTitle(title);
				} else if ("com.ralnofen.salimbahanan.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ralnofen.salimbahanan.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.ralnofen.salimbahanan.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}

	}

	/**
	 * Applies the manager's results. Loaded or expanded lists replace this screen's playlist, a
	 * missing saved list triggers an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralnofen.salimbahanan.Audio208311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service list against
				// the previous list; a service with no list also counts, so it receives the new
				// one.
				final boolean isPlaying = (audioService != null) ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio208311_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The saved shuffle and repeat preferences override whatever modes the loaded
					// file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved back straight away, with the preference modes
					// applied above.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					bindSeekBar();
					// Restarts the paused-time blink for the rebound controls when the service is
					// paused on this list.
					boolean isServicePaused = (audioService != null) ? (isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) : false;
					if (isServicePaused) {
						startBlinking();
					}
				}
			} else if ("com.ralnofen.salimbahanan.Audio208311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ralnofen.salimbahanan.Audio208311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-off as the loaded case, without the extra save, because the expand
				// request already asked the manager to save afterwards.
				final boolean isPlaying = (audioService != null) ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio208311_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshing();
			} else if ("com.ralnofen.salimbahanan.Audio208311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ralnofen.salimbahanan.Audio208311.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ralnofen.salimbahanan.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf requires the extra to name a ManagerStatus constant; only
					// ERROR_EXPANDING changes the screen.
					ManagerStatus status = ManagerStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshing();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralnofen.salimbahanan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ralnofen.salimbahanan.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Reconciles cache entries with the files on storage and with the service's playback state, on
	 * a background thread; the activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio208311 activity;

		@Override
		protected Object doInBackground(Object... params) {
			boolean change = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				String mediaStorageState = Environment.getExternalStorageState();
				// Cached files count as present only when external storage is mounted, read-write
				// or read-only.
				final boolean readable = Environment.MEDIA_MOUNTED.equals(mediaStorageState)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaStorageState);
				final boolean connected = NetworkChecker.isConnected();
				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.none() stands in for the
					// current track, so no row here is treated as current.
					AudioItem currentTrack = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = false;
							if (currentTrack != null && item.uri != null && currentTrack.uri != null) {
								// Uris are normalised and compared ignoring case, so small
								// differences in form still match the playing track.
								isCurrentTrack = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
							}
							boolean isInCache = activity.audioCacheService.hasItem(uri);
							if (isInCache) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// An entry marked downloaded whose file is missing, or whose
								// storage is unreadable, is reset to not downloaded so the row
								// stops claiming it is offline.
								if (cacheItem.downloaded) {
									boolean hasFile = false;
									if (readable) {
										hasFile = activity.hasCachedFile(uri);
									}
									if (!hasFile) {
										activity.audioCacheService.setDownloaded(uri, false);
										change = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only while connected, and only
								// for downloadable items that are not streams.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isStream()) {
											activity.audioCacheService.download(item.uri,
													false, false);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isServicePlaylist || !isCurrentTrack) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										change = true;
									}
								}
							}
							// The current track's cache state is rewritten from the live service
							// state: STREAMING or PLAYING while playing, PAUSED while paused.
							if (isServicePlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
										change = true;
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
										change = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									change = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service only the downloaded-file check runs.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isInCache = activity.audioCacheService.hasItem(uri);
							if (isInCache) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean hasFile = false;
									if (readable) {
										hasFile = activity.hasCachedFile(uri);
									}
									if (!hasFile) {
										activity.audioCacheService.setDownloaded(uri, false);
										change = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(change);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when something changed and the task was not cancelled;
			// onStop cancels it when the screen goes away.
			boolean change = (Boolean) result;
			if (!isCancelled()) {
				if (change && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The menu item id carries the list position; the group id picks the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			// Groups 1-4 and 6 are added in onCreateTrackContextMenu; the item id is the list position.
			switch (item.getGroupId()) {
			// Setting a sound first needs the write-settings permission, then storage permission,
			// and each step continues into the next through the pending request fields.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(
								STORAGE_PERMISSION_REQUEST_FOR_RINGTONE,
								itemId);
					} else {
						requestWriteSettings(
								STORAGE_PERMISSION_REQUEST_FOR_RINGTONE,
								itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(
								STORAGE_PERMISSION_REQUEST_FOR_NOTIFICATION,
								itemId);
					} else {
						requestWriteSettings(
								STORAGE_PERMISSION_REQUEST_FOR_NOTIFICATION,
								itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(
								STORAGE_PERMISSION_REQUEST_FOR_ALARM,
								itemId);
					} else {
						requestWriteSettings(
								STORAGE_PERMISSION_REQUEST_FOR_ALARM,
								itemId);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							// Shares the built "listening to" text, falling back to the app name
							// when the item has neither title nor uri.
							String nowPlaying = buildNowPlayingText(selected);
							String msg = nowPlaying.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(this, themeId))
									: nowPlaying;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						selected.type.isStream();
						// Only the item is recorded here; onPrepareDialog for
						// DIALOG_GETTING_TRACK_INFO starts the actual metadata fetch.
						trackInfoItem = selected;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Downloads with autoplay; it calls the bound cache service directly or, while
			// unbound, sends it a DOWNLOAD intent with the same uri and flag.
			case 11:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selected.uri, false, true);
						} else {
							Intent intent = new Intent("com.ralnofen.salimbahanan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralnofen.salimbahanan.extra.FROM_URI", selected.uri);
							intent.putExtra("com.ralnofen.salimbahanan.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Same as the autoplay download, but without autoplay.
			case 12:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selected.uri, false, false);
						} else {
							Intent intent = new Intent("com.ralnofen.salimbahanan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralnofen.salimbahanan.extra.FROM_URI", selected.uri);
							intent.putExtra("com.ralnofen.salimbahanan.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling only applies to an entry currently in the DOWNLOADING state; the request
			// goes to FileDownloader through the cache service's context.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						String uri = selected.uri;
						if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
							CacheItem.CacheState state = audioCacheService.cache.getState(uri);
							if (state == CacheItem.CacheState.DOWNLOADING) {
								Intent intent = new Intent("com.ralnofen.salimbahanan.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.ralnofen.salimbahanan.extra.FROM_URI", uri);
								audioCacheService.startService(intent);
							}
						}
					}
				}
				break;
			case 14:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the list the service is
			// playing.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			// Rewind: the current track is also seeked to 0 in the service, and any other row only
			// has its stored cache progress reset; the list redraws when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Removes the cached copy, directly or through a DELETE intent while the cache service
			// is unbound.
			case 19:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selected.uri);
						} else {
							Intent intent = new Intent("com.ralnofen.salimbahanan.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralnofen.salimbahanan.extra.FROM_URI", selected.uri);
							startService(intent);
						}
					}
				}
				break;
			// Unknown groups go to the superclass, which returns before handled is set.
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Order of checks: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony for ringtones. Only then is SetRingtoneService started with the item, the audio
	 * folder and the sound type; every failed check shows a toast instead.
	 */
	private void setItemAsSound(int musicListPosition, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem ringtoneItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(musicListPosition)) {
					ringtoneItem = playlist.getItem(musicListPosition);
				}
				if (ringtoneItem != null) {
					if (ringtoneItem.type.isStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ralnofen.salimbahanan.SetRingtoneService.AUDIO_ITEM",
									ringtoneItem);
							intent.putExtra("com.ralnofen.salimbahanan.SetRingtoneService.AUDIO_FOLDER",
									playlist.audioFolder);
							intent.putExtra("com.ralnofen.salimbahanan.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
								R.string.unable_to_set_no_external_storage,
								getSoundTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as a
	 * device that cannot ring.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Each entry uses the list position as its item id and a group id matching the dispatch in
	 * onContextItemSelected; the ringtone entry is left out on devices without telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int musicListPosition) {
		if (playlist != null && playlist.isValidIndex(musicListPosition)) {
			AudioItem item = playlist.getItem(musicListPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, musicListPosition,
						Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, musicListPosition,
						Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, musicListPosition,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, musicListPosition,
						Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, musicListPosition,
						Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws, and callers pass
	 * only these three.
	 */
	private String getSoundTypeName(int type) {
		String name = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * The list position comes from pendingRequestArg, since the callback only carries the request
	 * code; the pending pair is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case STORAGE_PERMISSION_REQUEST_FOR_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case STORAGE_PERMISSION_REQUEST_FOR_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case STORAGE_PERMISSION_REQUEST_FOR_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Binds both services and registers the three receivers; each step is guarded so it happens at
	 * most once until onStop undoes it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackMode(this);
		// Checking serviceBinding as well stops a second bind while the first is still connecting.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent("com.ralnofen.salimbahanan.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.ralnofen.salimbahanan.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.ralnofen.salimbahanan.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter(
					"com.ralnofen.salimbahanan.broadcast.STATE_CHANGED");
			audioIntentFilter
					.addAction("com.ralnofen.salimbahanan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.ralnofen.salimbahanan.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.ralnofen.salimbahanan.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.ralnofen.salimbahanan.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.ralnofen.salimbahanan.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.ralnofen.salimbahanan.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.ralnofen.salimbahanan.Audio208311.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.ralnofen.salimbahanan.Audio208311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.ralnofen.salimbahanan.Audio208311.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.ralnofen.salimbahanan.Audio208311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.ralnofen.salimbahanan.Audio208311.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		// Refreshes the seek bar at once when the service is already connected; otherwise
		// onServiceConnected does it.
		bindSeekBar();
	}

	/**
	 * The playlist is saved only when it is expandable and the manager is not already saving or
	 * expanding; services are unbound and receivers unregistered in step with onStart's guards.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable
				&& !Audio208311_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views makes the next bindSeekBar look them up again and reload the
		// title.
		titleView = null;
		seekBar = null;
		hideRefreshing();
	}

	/**
	 * The list travels to the manager through its static slot, so it is set before the SAVE intent
	 * is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralnofen.salimbahanan.Audio208311.PlaylistManager.action.SAVE",
		        null, this, Audio208311_PlaylistManager.class);
		intent.putExtra("com.ralnofen.salimbahanan.PlaylistManager.extra.FILENAME", "Audio208311_playlist.json");
		Audio208311_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The seek bar is looked up on every call. It is enabled only while the service plays this
	 * list; then its maximum is the track duration, its progress and the time labels come from the
	 * service, and a position or duration of -1 shows "0:00".
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// While playing, progressUpdater is scheduled to refresh the position
						// after 1000 ms.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this list;
						// programmatic setProgress calls do not feed back into the service.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				// Once the service is confirmed on this list, the play and pause buttons follow
				// its playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Play and the mode toggles always act on this screen's list; prev and next go to the service
	 * when it plays this list, and otherwise just move the local index and redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.ralnofen.salimbahanan.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralnofen.salimbahanan.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast for the new
				// mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Back from the system write-settings screen; if the permission is now granted, the stored
	 * request continues to the storage permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					handleStoragePermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns "audio_event"; the callers in this class discard the value.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reschedules itself every second while the service is playing and stops once playback stops;
	 * bindSeekBar starts the cycle.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Pause shows only when the caller asks for it and the service plays this list; exactly one of
	 * the two buttons is visible once both are found.
	 */
	private void updatePlayPauseButtons(boolean visible) {
		boolean showPause = visible && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The listener keeps the item, because the metadata result alone does not say which track it
	 * belongs to.
	 */
	private MetadataTask.Listener onMetadataDownloaded(final AudioItem item) {
		MetadataTask.Listener listener = new MetadataTask.Listener() {

			@Override
			public void onMetadataReady(ShoutcastMetadata metadata) {
				showTrackInfo(item, metadata);
			}

		};
		return listener;
	}

	/**
	 * Clears the pending fetch state first, then does the dialog work on the handler's thread: it
	 * swaps the progress dialog for the info dialog and fills the fields that onPrepareDialog
	 * reads.
	 */
	private void showTrackInfo(final AudioItem item,
	        final ShoutcastMetadata metadata) {
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// ShoutcastMetadata.empty() is compared by identity and means no metadata, so
					// only the track title and description appear.
					if (metadata != null && metadata != ShoutcastMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						// A stream title is added below the item title after a blank line, for
						// example "Morning Radio", an empty line, then "Current Song".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						// A nonzero status is shown as online.
						sb.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline);
						sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline);
						sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline);
						sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline);
						sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so those dialog sections
					// stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastError(item.uri);
				}
			});
		}
	}

	static void showTrackInfo(Audio208311 audio, AudioItem item, ShoutcastMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	/**
	 * Nulls every text field, which hides every section except the title on the next prepare.
	 */
	static void clearTrackInfo(Audio208311 audio) {
		audio.trackInfoTitle = null;
		audio.trackInfoArtist = null;
		audio.trackInfoAlbum = null;
		audio.trackInfoYear = null;
		audio.trackInfoShoutcast = null;
		audio.trackInfoDescription = null;
	}

	/**
	 * New track info opens at its top.
	 */
	static void populateTrackInfo(Audio208311 audio) {
		audio.trackInfoScrollY = 0;
	}

	/**
	 * Static entry point to hide the refresh spinner on a given instance.
	 */
	static void hideRefreshing(Audio208311 audio) {
		audio.hideRefreshing();
	}

	/**
	 * False for a null uri; otherwise true unless the uri equals lastBadHtml.
	 */
	private boolean isDifferentFromLastError(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs: the info dialog is built once and refilled in onPrepareDialog. Cancelling
	 * the progress dialog stops the fetch and removes the dialog, so the next showDialog builds
	 * and prepares it from scratch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};
			builder.setPositiveButton(android.R.string.ok, listener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * In the info dialog, each section's heading, divider and text appear only when its string is
	 * non-empty; otherwise all three are GONE.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				{
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
				}
				{
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
				}
				{
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
				}
				{
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
				}
				{
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved offset is applied in a posted runnable, after the new
								// text has been laid out; that happens only when a description is
								// shown.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		// Starts the fetch for the pending item. Streams use Shoutcast metadata unless the uri
		// matches lastBadHtml, assets read the bundled file's descriptor, and anything else uses
		// UrlMetadataTask; every path ends in showTrackInfo.
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isStream()) {
					if (isDifferentFromLastError(item.uri)) {
						trackInfoItem = item;
						MetadataTask.Listener listener = onMetadataDownloaded(item);
						ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(listener);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					MetadataTask.Listener listener = onMetadataDownloaded(item);
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						metadataTask = assetTask;
						try {
							String uri = item.uri;
							// After a rotation the list may still be loading.
							String audioFolder = playlist != null ? playlist.audioFolder : null;
							// A non-empty audio folder is prepended, for example folder "audio"
							// with uri "a.mp3" opens "audio/a.mp3".
							String path = audioFolder != null && !"".equals(audioFolder)
									? audioFolder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ShoutcastMetadata.empty());
									}
								});
							}
						}
					} else {
						UrlMetadataTask urlTask = new UrlMetadataTask(listener);
						metadataTask = urlTask;
						urlTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item, for example after recreation, the progress dialog is
				// removed in a posted runnable, after this prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Share is pinned to the bar when enabled; the refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressVisible) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Without a menu item yet, only progressVisible is set, so onCreateOptionsMenu can show the
	 * spinner later.
	 */
	private void showRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressVisible = false;
		} else {
			progressVisible = true;
		}
	}

	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressVisible = false;
	}

	/**
	 * Checks the shuffle and repeat radio items to match the saved preferences each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				int modeItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleModeMenu.findItem(
						modeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int modeItemId = -1;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					modeItemId = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					modeItemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					modeItemId = R.id.repeat_mode_single;
					break;
				default:
					modeItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = repeatModeMenu.findItem(modeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			String msg = "";
			// A loaded track in the service wins: its now-playing text is wrapped unless it is the
			// no_track string, and URL items add their uri. Without one, the text is built from
			// this list's current item.
			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null) {
					if (current.isUrl()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += current.uri;
					}
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			// Falls back to "listening to" with the app name when nothing else produced text.
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, AppInfo.getAppName(Audio208311.this, themeId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position before the expansion replaces the adapter's list, so
			// refreshAdapter can restore it.
			saveScrollState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// The shuffle items leave handled false, so the superclass also receives them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the mode on both this list and the service's list. When shuffling, the service copies
	 * this list's order if its item count matches or it is empty, so both orders agree; otherwise
	 * it shuffles on its own. The mode is stored as PLAYLIST_MODE for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
		        String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean syncTracks = false;
				if (playlist != null) {
					if (playlist.shuffleOrder != null) {
						if (servicePlaylist.items == null
						        || servicePlaylist.items.size() == 0) {
							syncTracks = true;
						} else {
							if (playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
								syncTracks = true;
							}
						}
					}
				}
				if (syncTracks) {
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs =
		        getSharedPreferences("com.ralnofen.salimbahanan.AudioActivity",
		                MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor =
			        prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE only changes the tint to the accent, while the other cases also reset the drawable
	 * and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service gets the mode first, then this list, and the mode is stored as REPEAT_MODE so
	 * getRepeatMode and later screens read it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
	        String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs =
		        getSharedPreferences("com.ralnofen.salimbahanan.AudioActivity",
		                MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor =
			        prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The stored preference, defaulting to OFF, is the source; the playlist and service are
	 * consulted only if no preferences object exists. A stored name that is not a RepeatMode
	 * constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs =
		        getSharedPreferences("com.ralnofen.salimbahanan.AudioActivity",
		                MODE_PRIVATE);
		if (prefs != null) {
			String defaultMode = Playlist.RepeatMode.OFF.name();
			String modeName = prefs.getString("REPEAT_MODE", defaultMode);
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, for shuffle, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs =
		        getSharedPreferences("com.ralnofen.salimbahanan.AudioActivity",
		                MODE_PRIVATE);
		if (prefs != null) {
			String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
			String modeName = prefs.getString("PLAYLIST_MODE", defaultMode);
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A primaryColor of -1 leaves the control bar background alone; textColor goes to
	 * applyThemeColors, where -1 again means resolve from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Negative positions, such as a row with no adapter position, are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancels any metadata fetch and drops the item and service references, so late callbacks find
	 * nothing to act on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
