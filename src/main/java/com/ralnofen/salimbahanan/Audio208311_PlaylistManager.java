package com.ralnofen.salimbahanan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// NOTE:
// This service manager supposes that only one playlist can be loaded
// at the time, and it stores it in a static variable for later retrieval.
// Clients in the same package can retrieve the current playlist using:
// Audio208311_PlaylistManager.getCurrentPlaylist();
// NOTE:
// The complete process involves:
// 1. Load the playlist file
// 2. Expand the (partially-loaded) playlist
// 3. Save the expanded playlist to a file
// 4. Broadcasts a message (intent) after each operation
//
// Thus, we may need to use successively (from the client activity):
// A. startService(PlaylistManagerAction.actionLoad) -> load playlist
// B. startService(PlaylistManagerAction.actionExpand) -> expand playlist
// C. startService(PlaylistManagerAction.actionSave) -> save playlist
public class Audio208311_PlaylistManager extends IntentService {

    // Playlist manager variables
    private static final String PREFS_NAME = "com.ralnofen.salimbahanan.Audio208311.PlaylistManager"; // Shared preferences holding the status
    public interface PlaylistManagerAction {

        // Customized intent actions
        String actionLoad   = "com.ralnofen.salimbahanan.Audio208311.PlaylistManager.action.LOAD";
        String actionExpand = "com.ralnofen.salimbahanan.Audio208311.PlaylistManager.action.EXPAND";
        String actionSave   = "com.ralnofen.salimbahanan.Audio208311.PlaylistManager.action.SAVE";
        String actionCancel = "com.ralnofen.salimbahanan.Audio208311.PlaylistManager.action.CANCEL";
    }

    public interface PlaylistManagerIntentExtra {

        // Customized intent extras
        String extraFilename         = "com.ralnofen.salimbahanan.PlaylistManager.extra.FILENAME";
        String extraStatus           = "com.ralnofen.salimbahanan.PlaylistManager.extra.STATUS";
        String extraFilesInRes       = "com.ralnofen.salimbahanan.PlaylistManager.extra.FILES_RES_ID";    // args to expand playlist
        String extraTitlesInRes      = "com.ralnofen.salimbahanan.PlaylistManager.extra.TITLES_RES_ID";
        String extraDescriptionsInRes= "com.ralnofen.salimbahanan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        String extraTrackTypesInRes  = "com.ralnofen.salimbahanan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        String extraMaxAgeMilliSecs  = "com.ralnofen.salimbahanan.PlaylistManager.extra.MAX_AGE_MILLISECS";      // maximum age on loading (default = 24 h)
        String extraSaveAfterExpand  = "com.ralnofen.salimbahanan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";   // true -> save playlist to storage after expansion
        String extraPlaylistId       = "com.ralnofen.salimbahanan.PlaylistManager.extra.PLAYLIST_ID";          // playlist id
    }

    public interface PlaylistManagerBroadcast {

        // Playlist loaded/expanded/saved successfully (or not loaded)
        String playlistLoaded   = "com.ralnofen.salimbahanan.Audio208311.PlaylistManager.broadcast.PLAYLIST_LOADED";
        String playlistNotLoaded= "com.ralnofen.salimbahanan.Audio208311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        String playlistExpanded = "com.ralnofen.salimbahanan.Audio208311.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        String playlistSaved    = "com.ralnofen.salimbahanan.Audio208311.PlaylistManager.broadcast.PLAYLIST_SAVED";

        // Error on loading/expanding/saving playlist
        String playlistError    = "com.ralnofen.salimbahanan.Audio208311.PlaylistManager.broadcast.ERROR";
    }

    public interface PlaylistManagerMaxAgeMilliSecs {

        // Default maximum age of a loaded playlist in milliseconds (24 h)
        long maxAgeMilliSecs        = 1000L * 60L * 60L * 24L;              // 1 day  = 24 h
    }

    // Playlist to be loaded/expanded and persisted to file
    private static Playlist currentPlaylist;

    // File handler (read and write to file) and expander
    private volatile Playlist.FileHandler playlistFile;
    /**
     * The file handler and expander are replaced on the worker thread and read from onStartCommand
     * and onDestroy on the main thread, so both are volatile.
     */
    private volatile Playlist.Expander expander;

    // Status and cancelled (set on cancel request)
    private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so volatile
     * keeps the change visible.
     */
    private volatile boolean cancelled;

    public Audio208311_PlaylistManager() {

        // The name is used for the worker thread that runs onHandleIntent.
        super("Audio208311_PlaylistManager");
    }

    // Get current playlist
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    // Load playlist from file
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        // Init
        Playlist lPlaylist = null;

        // Instantiates the file handler and gets the file
        playlistFile = new Playlist.FileHandler();

        if ((playlistFile != null)) {

            // Get the playlist from storage
            try {
                // The current time is taken before loading, so the time spent reading the file is
                // not counted in the playlist's age.
                long lNow = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // Loaded OK?
                if(!playlistFile.isCancelled() &&
                        (playlistFile.state != Playlist.FileHandler.State.ERROR)) {

                    // Check age
                    long lAge = lNow - playlistFile.timestamp;
                    // An age check only runs when maxAgeMilliSecs is positive, so 0 or a negative
                    // value accepts a file of any age. A negative age (file timestamp later than
                    // now) counts as stale. Example: with the 24 h default of 86,400,000 ms, a
                    // file written 25 h ago has age 90,000,000 ms, so it is marked STALE and no
                    // playlist is returned.
                    if (maxAgeMilliSecs > 0 &&
                            (lAge < 0 || lAge > maxAgeMilliSecs)) {

                        //Update status (stale)
                        writeStatus(ManagerStatus.STALE);
                    } else {

                        // Build the playlist from the loaded file
                        lPlaylist = new Playlist(playlistFile, this);

                        //Update status (fresh)
                        writeStatus(ManagerStatus.FRESH);
                    }
                } else if (playlistFile.state == Playlist.FileHandler.State.ERROR) {

                    //Update status (error loading)
                    writeStatus(ManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException lFe) {

                //Update status (not found)
                writeStatus(ManagerStatus.NOT_FOUND);
            } catch (IOException lIoe) {

                lIoe.printStackTrace();

                //Update status (error loading)
                writeStatus(ManagerStatus.ERROR_LOADING);
            }
        }

        // Null when the file is stale, missing, unreadable, cancelled or in ERROR state. When
        // cancelled, no status is written here; the caller writes CANCELLED_LOADING.
        return lPlaylist;
    }

    // Read status from shared preferences
    static ManagerStatus readStatus(ContextWrapper cw) {

        // Default status is UNKNOWN
        ManagerStatus lStatus = ManagerStatus.UNKNOWN;

        // Read status from shared preferences
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if((prefs != null) &&
                (prefs.contains("STATUS"))) {

            String lStatusStr = prefs.getString("STATUS", ManagerStatus.UNKNOWN.name());
            // The stored string must be the name of a ManagerStatus constant; valueOf throws
            // IllegalArgumentException for any other name.
            lStatus = ManagerStatus.valueOf(lStatusStr);
        }

        return lStatus;
    }

    // Set current playlist
    static void setCurrentPlaylist(Playlist lPlaylist) {

        currentPlaylist = lPlaylist;
    }

    // Save playlist to file
    // lPlaylist -> playlist to be saved
    // lExpandedFilename -> expanded playlist filename
    private void savePlaylist(Playlist lPlaylist,
                              String lExpandedFilename) {

        //check for valid playlist / filename and savePlaylist
        if(lPlaylist != null &&
                lExpandedFilename != null &&
                !"".equals(lExpandedFilename)) {

            //Update status (saving)
            writeStatus(ManagerStatus.SAVING);

            // Write contents of playlist to file
            playlistFile = new Playlist.FileHandler(lPlaylist);

            try {
                if(playlistFile != null) {

                    playlistFile.state = Playlist.FileHandler.State.RUNNING;
                    DataOutputStream dos = null;
                    try {

                        // MODE_PRIVATE overwrites any existing file of this name in the app's
                        // private files directory.
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(lExpandedFilename, MODE_PRIVATE)));
                        playlistFile.write(dos);
                        playlistFile.state = Playlist.FileHandler.State.DONE;
                    } catch(IOException lIoe) {

                        // The state is marked ERROR before rethrowing, so onDestroy does not see a
                        // stale RUNNING state.
                        playlistFile.state = Playlist.FileHandler.State.ERROR;
                        throw lIoe;
                    } finally {

                        // Flushing and closing run even after a failed write. An IOException from
                        // them reaches the outer catch, which leads to ERROR_SAVING.
                        if (dos != null) {
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }

                    //Update status (saved)
                    writeStatus(ManagerStatus.SAVED);

                    //Notify client when the playlist has been saved
                    {
                        // Broadcast intent
                        Intent intent = new Intent();
                        intent.setAction(PlaylistManagerBroadcast.playlistSaved);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);// when sent implicitly
                        intent.putExtra(PlaylistManagerIntentExtra.extraFilename, lExpandedFilename);
                        sendBroadcast(intent);
                    }
                }
                // Returning here skips the error status and error broadcast below, which are
                // reached only on invalid arguments or an IOException.
                return;
            } catch(IOException lIoe) {

                lIoe.printStackTrace();
            }
        }

        //Update status (error saving)
        writeStatus(ManagerStatus.ERROR_SAVING);

        //Notify client of error (saving); fill with any parameters that are available
        broadcastError(lExpandedFilename, null);
    }

    // Write status to shared preferences
    private void writeStatus(ManagerStatus lStatus) {
        status = lStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Save status to shared preferences
                editor.putString("STATUS", lStatus.name());
                // commit() writes synchronously, so readStatus called from another component right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    // Broadcast error
    private void broadcastError(String lFilename, String lPlaylistId) {

        // Null filename or playlist id arguments are left out of the intent rather than sent as
        // null extras.
        Intent lIntent = new Intent();
        lIntent.setAction(PlaylistManagerBroadcast.playlistError);
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);   // when sent implicitly
        // This reports the in-memory status, so writeStatus must be called before broadcastError
        // for the error intent to carry the right status.
        lIntent.putExtra(PlaylistManagerIntentExtra.extraStatus, status.name());
        if(lFilename != null) {
            lIntent.putExtra(PlaylistManagerIntentExtra.extraFilename, lFilename);
        }
        if(lPlaylistId != null) {
            lIntent.putExtra(PlaylistManagerIntentExtra.extraPlaylistId, lPlaylistId);
        }
        sendBroadcast(lIntent);
    }

    //Check status
    static boolean isExpanding(ContextWrapper cw) {

        // Status comes from shared preferences, so it survives process death. A process killed
        // mid-operation can leave LOADING, EXPANDING or SAVING stored.
        return (readStatus(cw) == ManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {

        ManagerStatus lStatus = readStatus(cw);
        return ((lStatus == ManagerStatus.LOADING) || (lStatus == ManagerStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {

        ManagerStatus lStatus = readStatus(cw);
        return ((lStatus == ManagerStatus.SAVING) || (lStatus == ManagerStatus.EXPANDING));
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Cancel pending or running file operations, unless saving
        if (status != ManagerStatus.SAVING &&
                playlistFile != null &&
                ((playlistFile.state == Playlist.FileHandler.State.PENDING) ||
                        (playlistFile.state == Playlist.FileHandler.State.RUNNING))) {
            // While saving, the file handler is left alone, so destroying the service does not
            // mark a write in progress as cancelled.
            playlistFile.state = Playlist.FileHandler.State.CANCELLED;
        }

        // Cancel only pending or running expansions
        if (expander != null &&
                ((expander.state == Playlist.Expander.State.PENDING) ||
                        (expander.state == Playlist.Expander.State.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // onHandleIntent
    // the following actions are supported:
    //      load        -> load playlist from file
    //      expand      -> expand playlist
    //      save        -> save loaded + expanded playlist file
    //      cancel      -> handled in onStartCommand
    @Override
    protected void onHandleIntent(Intent intent) {

        // Null intents are ignored.
        if (intent != null) {

            final String action = intent.getAction();
            // Loads a playlist (if existing and not older than the maximum age)
            if (PlaylistManagerAction.actionLoad.equals(action)) {

                //Update status (loading)
                writeStatus(ManagerStatus.LOADING);

                // Get parameters
                final String filename = intent.getStringExtra(PlaylistManagerIntentExtra.extraFilename);
                // The default is 24 h when the extra is absent; pass 0 or less to accept any age.
                final long maxAgeMilliSecs = intent.getLongExtra(PlaylistManagerIntentExtra.extraMaxAgeMilliSecs, // maximum age in milliseconds
                        PlaylistManagerMaxAgeMilliSecs.maxAgeMilliSecs); // default = 24 h

                Playlist lPlaylist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) &&
                        !"".equals(filename)) {

                    // Load playlist
                    lPlaylist = loadPlaylist(filename, // use provided filename
                                             maxAgeMilliSecs);

                    // Cancelled while loading?
                    if (cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        //Update status (cancelled)
                        writeStatus(ManagerStatus.CANCELLED_LOADING);

                        //Send error message
                        broadcastError(filename, null);

                    } else if (lPlaylist != null) { // only notify client when the playlist has been loaded successfully

                        //Notify client when the playlist has been loaded
                        // i.e. make an intent to broadcast the loaded playlist
                        if (lPlaylist != null) {
                            // Broadcast intent
                            Intent lIntent = new Intent();
                            lIntent.setAction(PlaylistManagerBroadcast.playlistLoaded);
                            lIntent.addCategory(Intent.CATEGORY_DEFAULT);   // when sent implicitly
                            // The static playlist is replaced only on a successful, uncancelled
                            // load, and it outlives this service instance.
                            currentPlaylist = lPlaylist;
                            lIntent.putExtra(PlaylistManagerIntentExtra.extraFilename, filename);
                            sendBroadcast(lIntent);
                        }
                    } else {
                        //Notify client that the playlist was not loaded
                        // Broadcast intent
                        Intent lIntent = new Intent();
                        lIntent.setAction(PlaylistManagerBroadcast.playlistNotLoaded);
                        lIntent.addCategory(Intent.CATEGORY_DEFAULT);   // when sent implicitly
                        lIntent.putExtra(PlaylistManagerIntentExtra.extraStatus, status.name()); // reports the status left by loadPlaylist
                        lIntent.putExtra(PlaylistManagerIntentExtra.extraFilename, filename);
                        sendBroadcast(lIntent);
                    }
                } else {

                    //Update status (error loading)
                    writeStatus(ManagerStatus.ERROR_LOADING);

                    //Notify client of error (loading)
                    broadcastError(filename, null);
                }
            } else if (PlaylistManagerAction.actionExpand.equals(action)) { // Expands the playlist

                //Update status (expanding)
                writeStatus(ManagerStatus.EXPANDING);

                // The static playlist is copied once, so this expansion works on one source even
                // if setCurrentPlaylist is called meanwhile.
                Playlist lSourcePlaylist = currentPlaylist;
                if (lSourcePlaylist != null) { // abort immediately if there is no current playlist
                    // Get parameters
                    String lExpandPlaylistId = lSourcePlaylist.id;

                    // All four resource ids are needed. The default 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int lTrackFilesResId = intent.getIntExtra(PlaylistManagerIntentExtra.extraFilesInRes, 0);
                    int lTrackTitlesResId = intent.getIntExtra(PlaylistManagerIntentExtra.extraTitlesInRes, 0);
                    int lTrackDescriptionsResId = intent.getIntExtra(PlaylistManagerIntentExtra.extraDescriptionsInRes, 0);
                    int lTrackTypesResId = intent.getIntExtra(PlaylistManagerIntentExtra.extraTrackTypesInRes, 0);
                    String filename = intent.getStringExtra(PlaylistManagerIntentExtra.extraFilename);
                    // An empty filename disables saving. A missing (null) filename does not, so
                    // savePlaylist is then reached and reports ERROR_SAVING.
                    boolean lSavePlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(PlaylistManagerIntentExtra.extraSaveAfterExpand, false);

                    Playlist lPlaylist = null;

                    // Cancelled before expanding?
                    if (cancelled) {

                        //Update status (cancelled)
                        writeStatus(ManagerStatus.CANCELLED_EXPANDING);

                        //Send error message
                        broadcastError(null, lSourcePlaylist.id);

                    } else if (lSourcePlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {
                            // Instantiates the expander with the playlist id and description
                            expander = new Playlist.Expander(lSourcePlaylist.id,
                                    lSourcePlaylist.description);

                            // Expand playlist
                            if (expander != null) {
                                // Get arrays of strings from resources
                                final String[] tracksFiles = res.getStringArray(lTrackFilesResId);
                                final String[] trackTitles = res.getStringArray(lTrackTitlesResId);
                                final String[] trackDescs = res.getStringArray(lTrackDescriptionsResId);
                                final String[] trackTypes = res.getStringArray(lTrackTypesResId);

                                // Tag expanded playlist as equal to original
                                expander.title = lSourcePlaylist.title;
                                expander.author = lSourcePlaylist.author;
                                expander.genre = lSourcePlaylist.genre;
                                expander.year = lSourcePlaylist.year;

                                // Expand (pass info to expand)
                                lPlaylist = expander.expand(tracksFiles, trackTitles, trackDescs, trackTypes).build();
                            }
                        }
                    }

                    //Cancelled while expanding?
                    if ((expander != null) &&
                            expander.isCancelled()) {
                        //Update status (CANCELLED)
                        writeStatus(ManagerStatus.CANCELLED_EXPANDING);

                        //Send error message
                        broadcastError(null, lExpandPlaylistId);
                    } else if (lPlaylist != null) {
                        //Update status (expanded)
                        writeStatus(ManagerStatus.EXPANDED);

                        //Notify client when the playlist has been expanded
                        // i.e. make an intent to broadcast the expanded playlist
                        if (lPlaylist != null) {
                            // Broadcast intent
                            Intent lIntent = new Intent();
                            lIntent.setAction(PlaylistManagerBroadcast.playlistExpanded);
                            lIntent.addCategory(Intent.CATEGORY_DEFAULT);   // when sent implicitly
                            // The expanded playlist replaces the loaded one before saving, so a
                            // later actionSave writes the expanded version.
                            currentPlaylist = lPlaylist;    // update current loaded playlist with expansion
                            // Only the id is broadcast; clients fetch the playlist itself through
                            // getCurrentPlaylist().
                            lIntent.putExtra(PlaylistManagerIntentExtra.extraPlaylistId, lPlaylist.id);
                            sendBroadcast(lIntent);
                        }

                        //Save playlist to storage?
                        if (lSavePlaylist) {

                            //Save the expanded playlist to storage
                            savePlaylist(lPlaylist, filename);
                        }
                    } else {
                        //Update status (error expanding)
                        writeStatus(ManagerStatus.ERROR_EXPANDING);

                        //Notify client of error (expanding)
                        broadcastError(null, lExpandPlaylistId);
                    }
                } else {

                    //Update status (error expanding)
                    writeStatus(ManagerStatus.ERROR_EXPANDING);

                    //Notify client of error (expanding)
                    broadcastError(null, null);
                }
            } else if (PlaylistManagerAction.actionSave.equals(action)) { // Saves the playlist

                //Update status (saving)
                writeStatus(ManagerStatus.SAVING);

                // A null current playlist, or a null or empty filename, ends in ERROR_SAVING and
                // an error broadcast.
                String lExpandedFilename = intent.getStringExtra(PlaylistManagerIntentExtra.extraFilename);

                //Save playlist
                savePlaylist(currentPlaylist, // use current playlist
                        lExpandedFilename);
            } else if (PlaylistManagerAction.actionCancel.equals(action)) // Cancelling is handled in onStartCommand
            {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if( (intent != null) &&
                (PlaylistManagerAction.actionCancel.equals(intent.getAction()))) // only allow to cancel
        {

            // This flag is never cleared. Once a cancel arrives, every later load or expand
            // handled by this service instance is reported as cancelled until the service is
            // destroyed.
            cancelled = true;

            // Cancel the playlist file operation
            if (playlistFile != null) {
                playlistFile.state = Playlist.FileHandler.State.CANCELLED;
            }

            // Cancel the playlist expansion
            if (expander != null) {
                // Only the expander's own cancel() is used here; onDestroy cancels it again only
                // while it is pending or running.
                expander.cancel();
            }

            //Stop service
            stopSelf();
        }

        // onStartCommand runs on the main thread, while onHandleIntent runs one intent at a time
        // on the worker thread. Cancelling here sets the flags at once instead of waiting behind
        // the running intent. The cancel intent is still queued by super, and onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
