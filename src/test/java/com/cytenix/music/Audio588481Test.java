/*
 * Drives the main activity through SystemHost against a local HTTP server, tapping rows and dialog
 * buttons as a user would. Before each test, a three-track playlist pointing at that server is
 * built and written to the app's "playlist" file, so the launched activity shows Alpha, Beta and
 * Gamma. Each test then checks row text, cache files, dialogs, toasts or the stored playlist
 * status.
 */
package com.cytenix.music;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static com.cytenix.music.ItemAction.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main activity's jobs, driven as a user would, on tracks served locally. */
@RunWith(RobolectricTestRunner.class)
public class Audio588481Test {
    private HttpServer server;
    private String base;
    private Audio588481 activity;

    @Before
    public void serveAndSaveTracks() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path answers with the same four bytes as audio/wav, which is enough for a
            // download to finish and leave a file.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("RIFF".getBytes());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // One empty array serves for both descriptions and types; its length matches the three
        // files.
        String[] none = {"", "", ""};
        Playlist playlist = new Playlist.Builder("playlist", "Test").addTracks(
                new String[] {base + "a.wav", base + "b.wav", base + "c.wav"},
                new String[] {"Alpha", "Beta", "Gamma"}, none, none).build();
        // Mode 0 is Context.MODE_PRIVATE. The file is written before any launch, so the activity
        // starts from these tracks.
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("playlist", 0))) {
            new Playlist.Serializer(playlist).write(out);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void opensAsLauncherAndShowsEachTrackWithItsReportedStatus() throws Exception {
        try (SystemHost host = new SystemHost()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
            // Asks the package manager which activity answers a launcher intent for this package.
            assertEquals(Audio588481.class.getName(), host.app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
            activity = host.launch();
            assertTrue(activity.findViewById(R.id.cover).isShown());
            assertEquals(3, ((ViewGroup) activity.findViewById(R.id.items)).getChildCount());
            assertEquals("Beta\nREADY", shown(1));
            // A status set directly on the cache service reaches the row only after settle() runs
            // the queued work.
            host.service(AudioCacheService.class).setItemStatus(base + "b.wav", CacheItem.Status.QUEUED);
            host.settle();
            assertEquals("Beta\nQUEUED", shown(1));
        }
    }

    @Test
    public void downloadAndDeleteReachTheCacheService() throws Exception {
        try (SystemHost host = new SystemHost()) {
            activity = host.launch();
            act(0, DOWNLOAD);
            host.settle();
            // getCachePath gives where the service keeps a.wav; the file appears on download and
            // goes away on delete.
            File file = new File(host.service(AudioCacheService.class).getCachePath(base + "a.wav"));
            assertTrue(file.exists());
            assertEquals("Alpha\nDOWNLOADED (cached)", shown(0));
            act(0, DELETE);
            host.settle();
            assertFalse(file.exists());
            assertEquals("Alpha\nREADY", shown(0));
        }
    }

    @Test
    public void infoShowsEachDownloadedTracksTagsElseTitleAndUrl() throws Exception {
        try (SystemHost host = new SystemHost()) {
            activity = host.launch();
            act(0, DOWNLOAD);
            act(1, DOWNLOAD);
            host.settle();
            AudioCacheService cache = host.service(AudioCacheService.class);
            String alpha = cache.getCachePath(base + "a.wav");
            // Robolectric's metadata retriever answers by path, so tags are keyed by each cached
            // file's path. b.wav gets only an album, and c.wav, never downloaded, gets none.
            addMetadata(alpha, METADATA_KEY_ARTIST, "Ann");
            addMetadata(alpha, METADATA_KEY_ALBUM, "First");
            addMetadata(alpha, METADATA_KEY_GENRE, "Jazz");
            addMetadata(cache.getCachePath(base + "b.wav"), METADATA_KEY_ALBUM, "Second");
            act(0, INFO);
            // Until settle() the lookup is still pending, so dialog 3 is the progress dialog;
            // after it, that dialog is removed and dialog 2 holds the result.
            assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
            host.settle();
            assertNull(shadowOf(activity).getDialogById(3));
            // track_info is formatted with title, artist, album, genre, an empty field and the
            // URL; missing tags show as empty strings.
            assertEquals(expected("Alpha", "Ann", "First", "Jazz", "", base + "a.wav"), info());
            act(1, INFO);
            host.settle();
            assertEquals(expected("Beta", "", "Second", "", "", base + "b.wav"), info());
            act(2, INFO);
            host.settle();
            assertEquals(expected("Gamma", "", "", "", "", base + "c.wav"), info());
        }
    }

    @Test
    public void infoWithNoAnswerInTimeClosesProgressAndToasts() throws Exception {
        try (SystemHost host = new SystemHost()) {
            activity = host.launch();
            act(0, DOWNLOAD);
            host.settle();
            // AudioService, bound second, goes away.
            shadowOf(host.app).getBoundServiceConnections().get(1).onServiceDisconnected(new ComponentName(host.app, AudioService.class));
            act(0, INFO);
            host.settle();
            assertTrue(shadowOf(activity).getDialogById(3).isShowing());
            // Ten seconds of main-looper time lets the activity's timeout run, which removes the
            // progress dialog and shows the toast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertNull(shadowOf(activity).getDialogById(3));
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void renameOkRetitlesAndSavesCancelChangesNothing() throws Exception {
        try (SystemHost host = new SystemHost()) {
            activity = host.launch();
            // Cancel leaves both the title and the FRESH status alone; OK retitles the row, and
            // the playlist is saved, which shows as SAVED in the stored status.
            rename("Dusk", DialogInterface.BUTTON_NEGATIVE);
            host.settle();
            assertEquals("Alpha\nREADY", shown(0));
            assertEquals(PlaylistStatus.FRESH, Audio588481_PlaylistManager.readStatus(host.app));
            rename("Dawn", DialogInterface.BUTTON_POSITIVE);
            host.settle();
            assertEquals("Dawn\nREADY", shown(0));
            assertEquals(PlaylistStatus.SAVED, Audio588481_PlaylistManager.readStatus(host.app));
        }
    }

    private FlipperItem item(int index) {
        return (FlipperItem) ((ViewGroup) activity.findViewById(R.id.items)).getChildAt(index);
    }

    /** Taps the item's front, then the action's button in the row shown. */
    private void act(int index, ItemAction action) {
        FlipperItem item = item(index);
        // The first click flips the row, so the next getCurrentView() is the button row, whose
        // child at action.ordinal() is that action's button.
        item.getCurrentView().performClick();
        ((ViewGroup) item.getCurrentView()).getChildAt(action.ordinal()).performClick();
    }

    private void rename(String title, int button) {
        act(0, RENAME);
        // RENAME opens the title dialog; its view is the EditText that FlipperItem prefilled with
        // the current title.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(title);
        dialog.getButton(button).performClick();
    }

    private String shown(int index) {
        // Child 0 is always the front text, whichever side is showing.
        return ((TextView) item(index).getChildAt(0)).getText().toString();
    }

    private String expected(Object... fields) {
        // Builds the expected message from the same resource, so only the arguments are under
        // test.
        return activity.getString(R.string.track_info, fields);
    }

    /** Dialog 2's text; Robolectric's removeDialog forgets a dialog without dismissing it. */
    private String info() {
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }
}
