/*
 * Drives the playlist manager service through a SystemHost and checks two things: the broadcasts
 * it sends, and the status it stores in preferences. Each test registers a local broadcast
 * listener before starting any work. The listener records every broadcast as an "ACTION STATUS"
 * string in arrival order, and the test compares the whole list at once. The rename test uses two
 * hosts in sequence, so the playlist saved by the first process must be read back by the second.
 */
package com.cytenix.music;

import static com.cytenix.music.Audio588481_PlaylistManager.*;
import static com.cytenix.music.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The playlist jobs from the app's start, then the manager's error paths. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's actions ("action.") and broadcasts ("broadcast."); without its
     * trailing dot it is also the preferences file name. X prefixes the extra keys.
     */
    private static final String P = "com.cytenix.music.Audio588481.PlaylistManager.";
    private static final String X = "com.cytenix.music.PlaylistManager.extra.";

    @Test
    public void firstStartExpandsAndSavesShippedTracks() throws Exception {
        try (SystemHost host = new SystemHost()) {
            // Registered before launch so the broadcasts sent while the app starts are recorded
            // too.
            List<String> seen = listen(host);
            host.launch();
            // No saved file yet, so the load reports NOT_FOUND, and the expansion and save follow.
            assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", seen.toString());
            assertEquals(SAVED, readStatus(host.app));
            Playlist.Serializer file = new Playlist.Serializer();
            // Reads the saved file directly, independent of the manager's in-memory playlist.
            file.load(host.app, "playlist");
            assertEquals("Morning River Night ", titles(new Playlist(file, host.app)));
            // Compares with equals, not identity, against the service's static field.
            assertEquals(getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        }
    }

    @Test
    public void nextStartLoadsSavedRenamedPlaylist() throws Exception {
        try (SystemHost host = new SystemHost()) {
            // The first child of the items layout is taken as a FlipperItem; its current view is
            // clicked before the child at RENAME's ordinal is clicked.
            FlipperItem item = (FlipperItem) ((LinearLayout) host.launch().findViewById(R.id.items)).getChildAt(0);
            item.getCurrentView().performClick();
            ((LinearLayout) item.getCurrentView()).getChildAt(ItemAction.RENAME.ordinal()).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText("Dawn");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Lets the save triggered by the rename finish before close ends this process.
            host.settle();
        }
        // A second host acts as a new process: static state is cleared but the saved file remains.
        try (SystemHost host = new SystemHost()) {
            List<String> seen = listen(host);
            LinearLayout items = host.launch().findViewById(R.id.items);
            // The saved file is found, so only a load is reported, with no expansion or save.
            assertEquals("[PLAYLIST_LOADED null]", seen.toString());
            assertEquals(FRESH, readStatus(host.app));
            assertEquals("Dawn River Night ", titles(getCurrentPlaylist()));
            assertEquals(3, items.getChildCount());
        }
    }

    /** CANCEL's flag stays with the service: the LOAD and EXPAND after it end cancelled. */
    @Test
    public void errorPathsAndCancelGiveTheirStatus() throws Exception {
        try (SystemHost host = new SystemHost()) {
            List<String> seen = listen(host);
            assertEquals(UNKNOWN, readStatus(host.app));
            // The cleared statics leave no current playlist, so this SAVE is the first
            // ERROR_SAVING.
            start(host, "SAVE", "p");
            start(host, "EXPAND", null);
            host.settle();
            // With a playlist set, a SAVE without a filename still fails while one with "p"
            // succeeds.
            setCurrentPlaylist(new Playlist.Builder("p", "P").build());
            start(host, "SAVE", null);
            start(host, "SAVE", "p");
            host.settle();
            // Makes the file saved as "p" older than the 10 ms maximum age given below, so that
            // load reports STALE.
            Thread.sleep(20);
            host.app.startService(createLoadIntent(host.app, "p").putExtra(X + "MAX_AGE_MILLISECS", 10L));
            // An existing but empty file makes the following load end with ERROR_LOADING.
            host.app.openFileOutput("empty", 0).close();
            start(host, "LOAD", "empty");
            host.settle();
            // Starts only run in settle, in the order given, so this CANCEL is handled before the
            // LOAD and EXPAND behind it.
            start(host, "CANCEL", null);
            start(host, "LOAD", "p");
            start(host, "EXPAND", "p");
            host.settle();
            assertEquals("[ERROR ERROR_SAVING, ERROR ERROR_EXPANDING, ERROR ERROR_SAVING, PLAYLIST_SAVED null, PLAYLIST_NOT_LOADED STALE,"
                    + " PLAYLIST_NOT_LOADED ERROR_LOADING, ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", seen.toString());
            for (PlaylistStatus status : PlaylistStatus.values()) {
                // Writes each status straight under the STATUS key; commit is synchronous, so the
                // checks below see it.
                host.app.getSharedPreferences(P.substring(0, P.length() - 1), 0).edit().putString("STATUS", status.name()).commit();
                boolean expanding = status == EXPANDING;
                assertEquals(expanding, isExpanding(host.app));
                assertEquals(expanding || status == LOADING, isLoadingOrExpanding(host.app));
                assertEquals(expanding || status == SAVING, isSavingOrExpanding(host.app));
            }
        }
    }

    /**
     * The filename extra is put even when null, which the error cases rely on.
     */
    private static void start(SystemHost host, String action, String filename) {
        host.app.startService(new Intent(P + "action." + action, null, host.app, Audio588481_PlaylistManager.class).putExtra(X + "FILENAME", filename));
    }

    private static List<String> listen(SystemHost host) {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : "ERROR PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED".split(" ")) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips P plus the 10 characters of "broadcast."; e.g. an ERROR broadcast with
                // status ERROR_SAVING gives "ERROR ERROR_SAVING", and one with no status gives
                // "ERROR null".
                seen.add(intent.getAction().substring(P.length() + 10) + " " + intent.getStringExtra(X + "STATUS"));
            }
        }, filter);
        return seen;
    }

    private static String titles(Playlist playlist) {
        String titles = "";
        for (AudioItem track : playlist.tracks) {
            // Each title is followed by a space, hence the trailing space in expected strings such
            // as "Morning River Night ".
            titles += track.title + " ";
        }
        return titles;
    }
}
