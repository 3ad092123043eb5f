/*
 * Runs one MediaPlayer at a time for the current track of a Playlist. onStartCommand maps the
 * start actions to play, resume, pause, stop, previous and next, and bound clients read and change
 * the same fields through the getters and setters. Each play(AudioItem, ...) releases the old
 * player, builds a new one and prepares it asynchronously. onPrepared then starts it, onCompletion
 * asks the playlist for the next index, and onError retries up to MAX_RETRIES before failing.
 * Every state change goes through setState, which mirrors it into playlist.playerState and
 * broadcasts it, and a receiver for the cache's download broadcasts can start a downloaded file.
 */
package com.ralnofen.salimbahanan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist. Started with one of its actions to control playback, and bound
 * to be asked about it; it tells its clients of every change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	static final String ACTION_START = "com.ralnofen.salimbahanan.audio.action.START";
	static final String ACTION_PLAY = "com.ralnofen.salimbahanan.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.ralnofen.salimbahanan.audio.action.PAUSE";
	static final String ACTION_STOP = "com.ralnofen.salimbahanan.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.ralnofen.salimbahanan.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.ralnofen.salimbahanan.audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = "com.ralnofen.salimbahanan.extra.TRACK_INDEX";

	static final String BROADCAST_STATE_CHANGED = "com.ralnofen.salimbahanan.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.ralnofen.salimbahanan.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ralnofen.salimbahanan.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.ralnofen.salimbahanan.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.ralnofen.salimbahanan.broadcast.ERROR";
	static final String EXTRA_STATE = "com.ralnofen.salimbahanan.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.ralnofen.salimbahanan.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.ralnofen.salimbahanan.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.ralnofen.salimbahanan.extra.ERROR_MESSAGE";

	private static final String CACHE_DOWNLOADED = "com.ralnofen.salimbahanan.AudioCache.broadcast.DOWNLOADED";
	private static final String CACHE_ALREADY_IN_CACHE = "com.ralnofen.salimbahanan.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String EXTRA_FROM_URI = "com.ralnofen.salimbahanan.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.ralnofen.salimbahanan.extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = "com.ralnofen.salimbahanan.extra.AUTOPLAY";

	/**
	 * How often a failing track is prepared again before the service gives up on it.
	 */
	private static final int MAX_RETRIES = 3;

	/**
	 * Errors in a row on the current track; a track that starts playing resets it.
	 */
	int retryCount;
	private boolean autoResume;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next releasePlayer; it guards every call that needs a
	 * prepared player, such as getDuration, getCurrentPosition and seekTo.
	 */
	private boolean prepared;
	private boolean streaming;
	/**
	 * Milliseconds at which onPrepared seeks before starting; 0 starts from the beginning.
	 */
	private int resumePosition;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private BroadcastReceiver cacheReceiver;

	/**
	 * The task broadcasts only while Playing, so a tick that lands while paused sends nothing;
	 * releasePlayer and onPrepared switch it off and on through its running flag and handler.
	 */
	private final RepeatingTimer positionTimer = new RepeatingTimer(new Runnable() {
		@Override
		public void run() {
			if (state == State.Playing) {
				broadcastPosition();
			}
		}
	}, 1000L);

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(CACHE_DOWNLOADED);
		filter.addAction(CACHE_ALREADY_IN_CACHE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		cacheReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only a download that asked to autoplay starts playback; other download
				// broadcasts are ignored here.
				if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
					playDownloaded(intent.getStringExtra(EXTRA_FROM_URI), intent.getStringExtra(EXTRA_TO_PATH));
				}
			}
		};
		// Android 13 added the exported flag for runtime receivers; NOT_EXPORTED keeps broadcasts
		// from other apps out of this receiver, and older releases take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(cacheReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Undoes the registration from onCreate and frees the player, so no prepare or playback
		// outlives the service.
		unregisterReceiver(cacheReceiver);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as no action.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			// Resumes only when no index is given or the index is the current one. For example,
			// Paused with index -1 resumes, while Paused with index 4 and current 2 prepares track
			// 4 afresh. Without an index, play falls back to the current track, or to track 0 when
			// currentIndex is -1; with no playlist it gets -1 and stops.
			if (state == State.Paused && (index == -1 || (playlist != null && playlist.isCurrentIndex(index)))) {
				resume();
			} else {
				play(index != -1 ? index : (playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : -1));
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				play(playlist.previous());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				play(playlist.next(Playlist.AdvanceMode.MANUAL));
			}
		}
		// The system does not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * True while the audio comes over the network rather than from a file on the device.
	 */
	public boolean isStreaming() {
		return state != State.Stopped && streaming;
	}

	public boolean isTrackLoaded() {
		return prepared && state != State.Stopped;
	}

	public int getDuration() {
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	/**
	 * Ignored until the track is prepared; the position is broadcast at once, so clients need not
	 * wait for the timer.
	 */
	public void seekTo(int position) {
		if (isTrackLoaded()) {
			player.seekTo(position);
			broadcastPosition();
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Copies the current state into the new playlist, so it matches the player from the start.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	/**
	 * When set, a track prepared again after an error goes on from where it failed.
	 */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * An index the playlist does not hold, or no playlist, stops playback. For an address item, a
	 * file already at the path the cache generates for it is played instead; otherwise path is
	 * null and the item is streamed or opened from the assets.
	 */
	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		String path = item.isUrl() ? AudioCacheMap.EMPTY_CACHE.generatePath(item.uri) : null;
		play(item, path != null && new File(path).exists() ? path : null, 0);
	}

	/**
	 * Plays, from the downloaded file, the first track whose address matches; nothing happens when
	 * none matches.
	 */
	private void playDownloaded(String uri, String path) {
		if (playlist != null && uri != null && path != null) {
			for (int i = 0; i < playlist.size(); i++) {
				if (uri.equals(playlist.getUri(i))) {
					playlist.setCurrentIndex(i);
					play(playlist.getItem(i), path, 0);
					return;
				}
			}
		}
	}

	/**
	 * Prepares the item from the file at path when one is given, else from the assets or its
	 * address, and starts it at position once prepared.
	 */
	private void play(AudioItem item, String path, int position) {
		releasePlayer();
		// Compared before currentItem is replaced, so TRACK_CHANGED goes out only for a different
		// item and not for a retry of the same one.
		boolean changed = !AudioItem.isSameItem(item, currentItem);
		currentItem = item;
		resumePosition = position;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (path != null) {
				streaming = false;
				player.setDataSource(path);
			} else if (item.isAsset()) {
				streaming = false;
				String folder = playlist != null ? playlist.audioFolder : null;
				// Assets live under playlist.audioFolder when it is set: folder music and uri
				// a.mp3 open music/a.mp3.
				AssetFileDescriptor fd = getAssets().openFd(
						folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer holds what it needs once setDataSource returns, so the descriptor is
				// closed here.
				fd.close();
			} else {
				streaming = true;
				player.setDataSource(item.uri);
			}
			// Preparing is broadcast only after the data source is set, so a bad source goes
			// straight to fail without a Preparing state.
			setState(State.Preparing);
			setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
			if (changed) {
				sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
			}
			// Asynchronous, so a network source does not block the main thread; the result arrives
			// in onPrepared or onError.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A null message falls back to toString, so the error broadcast always carries text.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void resume() {
		if (isTrackLoaded()) {
			player.start();
			setState(State.Playing);
		}
	}

	private void pause() {
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
	}

	private void releasePlayer() {
		// The timer is cleared and prepared reset before release, so nothing asks the released
		// player for its position.
		positionTimer.running = false;
		positionTimer.handler.removeCallbacks(positionTimer.task);
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Seeks before start, so a retried track picks up where it failed.
		if (resumePosition > 0) {
			mp.seekTo(resumePosition);
		}
		mp.start();
		// A successful start clears the count, so MAX_RETRIES limits errors in a row.
		retryCount = 0;
		setState(State.Playing);
		broadcastPosition();
		// The first tick is posted one delay later, since the position was just broadcast.
		positionTimer.running = true;
		positionTimer.handler.postDelayed(positionTimer.task, positionTimer.delayMillis);
	}

	/**
	 * Moves on by the playlist's repeat and shuffle modes, and stops at the end of the list.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// ONE_TRACK repeat gives back the same index and replays it; with repeat OFF, the last
		// track gives -1 and playback stops.
		int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
		if (next == -1) {
			stop();
		} else {
			play(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// A position can be read only from a prepared player; before that the retry starts from 0.
		int position = prepared ? mp.getCurrentPosition() : 0;
		// With MAX_RETRIES at 3, the first three errors each prepare the item again, now from the
		// assets or its address rather than a cached file, and the fourth reports failure.
		if (retryCount < MAX_RETRIES && currentItem != null) {
			retryCount++;
			play(currentItem, null, autoResume ? position : 0);
		} else {
			fail(getString(R.string.unable_to_play, currentItem != null ? currentItem.title : ""));
		}
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
		// it.
		return true;
	}

	private void fail(String message) {
		// Stops first, so Stopped reaches clients before the error does.
		stop();
		Intent intent = broadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = broadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text != null ? text : "";
		Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		sendBroadcast(intent);
	}

	private void broadcastPosition() {
		Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
		// Carries -1 when no track is loaded.
		intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
		sendBroadcast(intent);
	}

	private Intent broadcast(String action) {
		Intent intent = new Intent(action);
		// Every broadcast carries the DEFAULT category, which a receiving filter must list, as the
		// cache filter in onCreate does.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
