/*
 * Loads, expands and saves a playlist on a background worker thread and reports each outcome by
 * broadcast. Requests arrive in onHandleIntent one at a time, but ACTION_CANCEL is caught in
 * onStartCommand on the main thread so it can flag work already running. Each step stores a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can
 * report progress to other components. A successful load or expand replaces the static
 * currentPlaylist, which expand uses as its base and save writes out. The volatile playlistFile
 * and playlistBuilder fields let the cancel path and onDestroy reach the reader, writer or builder
 * in use.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio279009_PlaylistManager extends IntentService {

    public Audio279009_PlaylistManager() {
        // The name passed to the superclass names the worker thread that IntentService creates to
        // run onHandleIntent.
        super("Audio279009_PlaylistManager");
    }


    // internally kept global volatiles, controlled via onStartCommand & onDestroy
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save and kept after it ends, so onDestroy judges it by its state
     * field; volatile because the main thread writes that state while the worker thread reads it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set by each expand and kept afterwards; onStartCommand and onDestroy cancel it from the main
     * thread.
     */
    private volatile Playlist.Builder playlistBuilder;
    /**
     * In-memory copy of the last status given to setStatus; broadcasts read it for EXTRA_STATUS,
     * while other components must use readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // statically globally available current Playlist; once loaded, it stays until replaced
    private static Playlist currentPlaylist;

    /**
     * Returns null until a load or expand succeeds or a caller sets a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next expand builds on and the next ACTION_SAVE writes.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio279009_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    // shared preferences file and key
    private static final String PREFERENCES_FILE_NAME = "com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager";
    /**
     * setStatus stores the enum's name() under this key, which readStatus parses back.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    // service actions and broadcast actions
    public static final String ACTION_LOAD =
            "com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            "com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.broadcast.ERROR";

    // keys to extra Intent fields
    public static final String EXTRA_STATUS =
            "com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
            "com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise valueOf parses the stored name
     * and throws IllegalArgumentException for a string that is not a constant name; setStatus only
     * ever writes name(), so its own values parse.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                PREFERENCES_FILE_NAME, Context.MODE_PRIVATE
        );
        if (sharedPrefs!=null && sharedPrefs.contains(PREFS_KEY_STATUS)) {
            value = PlaylistStatus.valueOf(
                    sharedPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }
        return value;
    }

    /**
     * These helpers reflect the last persisted status, not whether the service is running;
     * onDestroy writes no status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus value = readStatus(contextWrapper);
        return value==PlaylistStatus.LOADING || value==PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus value = readStatus(contextWrapper);
        return value==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus value = readStatus(contextWrapper);
        return value==PlaylistStatus.SAVING || value==PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. A cancel handled only in
        // onHandleIntent would wait until the current load, expand or save had finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // if we're in some way currently reading, writing or (building/expanding) we tell
                // the reader, writer and builder to stop doing so (if they answer to request)
                if (playlistFile!=null) {
                    // Only asks the reader or writer to stop; it takes effect only if the
                    // PlaylistFile checks its state while working.
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistBuilder!=null) {
                    playlistBuilder.cancel();
                }
                // stopping results in onDestroy being called, which is where the clean-up happens
                stopSelf();
            }
        }
        // The superclass queues every intent, the cancel one included, which is a no-op when it
        // reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Written before reading starts, so isLoadingOrExpanding is true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; loadPlaylist skips the age check
                // when this is zero or negative.
                final long maxAgeInMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename goes straight to ERROR_LOADING; broadcastError then
                // omits EXTRA_FILENAME if it is null.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // a cancel request during loading takes precedence over the loaded result
                    if (cancelled ||
                            (playlistFile!=null && playlistFile.isCancelled()) ||
                            (playlistBuilder!=null && playlistBuilder.isCancelled())
                    ) {
                        // Any playlist loaded before the cancel is dropped and currentPlaylist
                        // keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_LOADED
                            );
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success; status here is already FRESH, set by
                            // loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_NOT_LOADED
                            );
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carries the reason set by loadPlaylist: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist call during the build cannot
                // change the base mid-expand.
                final Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    final String playlistName = existingPlaylist.playlistId;
                    // All four ids must name string-array resources: getStringArray throws
                    // Resources.NotFoundException for an unknown id such as the default 0, and
                    // nothing here catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test, because only the empty string fails.
                    // With the save flag set, the EXPANDED broadcast goes out and savePlaylist
                    // then rejects the null name with ERROR_SAVING and an error broadcast.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The flag is checked only once, before building; a later cancel is detected
                    // through the builder below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.playlistId);
                        return;
                    } else {
                        String[] filesArray;
                        String[] titlesArray;
                        String[] descriptionsArray;
                        String[] trackTypeArray;
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so a cancel arriving meanwhile
                            // can reach it; the id and debug level come from the base playlist.
                            playlistBuilder = new Playlist.Builder(existingPlaylist.playlistId, existingPlaylist.debugLevel);
                            if (playlistBuilder != null) {
                                filesArray = resources.getStringArray(filesResId);
                                titlesArray = resources.getStringArray(titlesResId);
                                descriptionsArray = resources.getStringArray(descriptionsResId);
                                trackTypeArray = resources.getStringArray(trackTypesResId);
                                final Playlist.Builder builder = playlistBuilder;
                                // The remaining settings are copied from the base so the expanded
                                // playlist keeps them; only the tracks come from the resources.
                                builder.repeatMode = existingPlaylist.repeatMode;
                                builder.cacheDurationInMinutes = existingPlaylist.cacheDurationInMinutes;
                                builder.subPlaylistId = existingPlaylist.subPlaylistId;
                                builder.flags = existingPlaylist.flags;
                                // A null result from build leads to ERROR_EXPANDING below.
                                playlist =
                                        builder.
                                                addTracks(filesArray, titlesArray, descriptionsArray, trackTypeArray).
                                                build();
                            }
                        }
                    }

                    // the builder may have been cancelled while expanding
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        // Cancellation wins over a completed build; the built playlist is dropped
                        // and currentPlaylist stays the base.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistName);
                    }
                    else {

                        // finish expanding, then broadcast and optionally save
                        if (playlist!=null) {
                            // EXPANDED is set before the optional save, which then moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED
                            );
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            sendBroadcast(broadcastIntent);
                            if (shouldSave) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistName);
                        }

                    }
                }
                else {
                    // Nothing has been loaded or set yet, so the error carries neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist or a missing or empty filename makes savePlaylist end in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist,filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }


    @Override
    public void onDestroy() {

        // clean-up phase
        //
        // cancel a running read or write, unless we're currently saving,
        // in which case we want to finish this first before the service dies;
        // a running build is always cancelled
        //
        if (
                status!=PlaylistStatus.SAVING &&
                playlistFile!=null && (
                        playlistFile.state == Playlist.PlaylistFile.State.READING ||
                        playlistFile.state == Playlist.PlaylistFile.State.WRITING
                )
        ) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (
                playlistBuilder!=null && (
                        playlistBuilder.state == Playlist.Builder.State.CREATED ||
                        playlistBuilder.state == Playlist.Builder.State.BUILDING
                )
        ) {
           // Only a builder that is CREATED or BUILDING is cancelled; one in any other state is
           // left alone.
           playlistBuilder.cancel();
        }
        super.onDestroy();
    }


    /**
     * Returns a playlist only when the read succeeded and the saved copy is young enough.
     * Otherwise it returns null with the reason in status; a cancelled read leaves status at
     * LOADING for the caller to change.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile!=null) {
            try {

                // First see if we can get a playlist at all
                final long now = System.currentTimeMillis();
                playlistFile.read(this,filename);

                // nothing to return if reading was cancelled or failed
                if (playlistFile.isCancelled()||playlistFile.state==Playlist.PlaylistFile.State.FAILED) {
                    playlist = null;
                    if (playlistFile.state==Playlist.PlaylistFile.State.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // if we've got a playlist we now check if it's too old
                    // (a non-positive max age means no age limit);
                    // if it's not, we build and return the Playlist
                    final long age = now - playlistFile.savedAtMillis;
                    // Example: max age 86,400,000 (one day) and a file saved 25 hours before now
                    // gives an age of 90,000,000, which is over the limit, so STALE. A negative
                    // age, from a save time later than now, is also STALE.
                    if (maxAgeInMillis > 0L && (age < 0L || age > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Built from the file's data only after the age check passes, so a stale
                        // file never becomes a Playlist.
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // SPECIAL CASE, because a file NOT FOUND at load time is a normal use-case,
                // e.g. when nothing has been saved yet
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                // The caller then sends PLAYLIST_NOT_LOADED carrying this status, as it does for
                // NOT_FOUND and STALE.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, sends
     * BROADCAST_PLAYLIST_SAVED and returns before the error tail; every other path falls through
     * to ERROR_SAVING and BROADCAST_ERROR.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field before writing, so onDestroy sees WRITING while status is SAVING
            // and lets the write finish.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.WRITING;
                    try (DataOutputStream dataOutputStream =
                                new DataOutputStream(
                                        new BufferedOutputStream(
                                                this.openFileOutput(filename, Context.MODE_PRIVATE)
                                        )
                                )) {
                        playlistFile.write(dataOutputStream);
                        playlistFile.state = Playlist.PlaylistFile.State.DONE;
                    } catch (IOException e) {
                        playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                        // Rethrown so the outer catch falls through to ERROR_SAVING. The stream is
                        // already flushed and closed here; a failed flush or close lands here too,
                        // and after a failed write it is kept as suppressed.
                        throw e;
                    }
                    // Reached only if write and the automatic close both succeeded; any failure
                    // was rethrown past this point.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            BROADCAST_PLAYLIST_SAVED
                    );
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then the same value goes to preferences. commit writes
     * synchronously, so readStatus in another component sees the new value once this returns;
     * every caller here is on the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs!=null) {
            final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

            if (sharedPrefsEditor!=null) {
                sharedPrefsEditor.putString(PREFS_KEY_STATUS, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the status the caller set just before, so receivers tell cancels from
     * failures by it; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String requestedPlaylistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                BROADCAST_ERROR
        );
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (requestedPlaylistId!=null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, requestedPlaylistId);
        }
        sendBroadcast(broadcastIntent);
    }


}
