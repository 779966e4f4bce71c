/*
 * Checks the track-info dialog for asset rows, a web file and a live stream: the metadata each one
 * shows, cancelling, a failed status page, recreation of the screen and saved state. It ends with
 * the two rules these rest on, the status-page parse and the year. setUp writes a four-row
 * playlist file for the screen to load. Asset metadata is keyed through a descriptor transform so
 * the test and the screen find the same entries. A lookup opens a progress dialog first; the info
 * dialog appears once the background lookup finishes, which the helpers wait for with Host.await.
 */
package com.tormetro.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Track info from a row's context menu and across recreation, then the rules they rest
 * on: the Shoutcast 7.html parse and the year taken from a file's tags. The album is saved as the
 * screen's playlist file, so the screen loads it: two asset rows, a web file and a live stream
 * served by a local MockWebServer.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The status page body has comma-separated fields, and the song title is everything after the
     * sixth comma, commas included. Here that gives current 5, status 1, peak 10, max 100, unique
     * 4, bitrate 128 and the title "Song, with comma".
     */
    private static final String STATUS = "<html><body>5,1,10,100,4,128,Song, with comma</body></html>";
    private final MockWebServer server = new MockWebServer();
    private Application app;
    private String webFile;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.start();
        // The web file is keyed by its full URL string, which is how the metadata for row 1 is
        // registered in the first test.
        webFile = server.url("/song.mp3").toString();
        // Rows 0 to 3 are asset, web file, live stream and asset; the arrays are read in parallel
        // by index.
        String[] files = { "track01.wav", webFile, server.url("/;stream").toString(), "track02.wav" };
        String[] titles = { "First Tone", "Web Song", "Live", "Second Tone" };
        String[] descriptions = { "A one-second A", "From the web", "On air", "A one-second C" };
        String[] types = { "asset", "url", "stream", "asset" };
        Playlist album = new Playlist.PlaylistBuilder(app).setTracks(files, titles, descriptions, types).build();
        // The screen loads this file as its playlist when it starts.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio609036_playlist.json", 0))) {
            new Playlist.PlaylistFile(album).write(out);
        }
        // The retriever knows an asset by its offset in the package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void tagAsset(String asset, int key, String value) throws Exception {
        try (AssetFileDescriptor file = app.getAssets().openFd(asset)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength()), key, value);
        }
    }

    /** Chooses the row's track info; the info dialog shown after the progress dialog. */
    private static Dialog info(Audio609036 screen, int row) {
        Host.chooseFromRowMenu(screen, row, R.string.audio_context_menu_track_info);
        // The progress dialog is shown at once, when the item is chosen, before any lookup result
        // exists.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return infoDialog();
    }

    private static Dialog infoDialog() {
        // Waits until the latest dialog is an AlertDialog that is showing, so a progress dialog
        // that is still open is not taken for the result.
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private static void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.deliver();
    }

    /** The text of a section, null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a hidden section, so a test can tell a hidden section from an empty
        // one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Recreates the screen as a configuration change does; the new screen. */
    private static Audio609036 recreate(Audio609036 screen) {
        screen.recreate();
        Host.deliver();
        // recreate makes a new activity instance, so the test fetches it from the lifecycle
        // monitor; this assumes exactly one activity is resumed.
        return (Audio609036) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfAWebFile() throws Exception {
        tagAsset("track01.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        tagAsset("track01.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        tagAsset("track01.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // The full date stamp gives the year 2008 from its leading digits.
        tagAsset("track01.wav", MediaMetadataRetriever.METADATA_KEY_DATE, "20080115T000000.000Z");
        ShadowMediaMetadataRetriever.addMetadata(webFile, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Band");
        ShadowMediaMetadataRetriever.addMetadata(webFile, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio609036 screen = Host.startScreen();

        Dialog dialog = info(screen, 0);
        assertEquals("Tagged Tone", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2008", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A one-second A", text(dialog, R.id.description_text));
        close(dialog);

        dialog = info(screen, 1);
        assertEquals("Web Song", text(dialog, R.id.title_text));
        assertEquals("Web Band", text(dialog, R.id.artist_text));
        // Row 1 has no album tag, so both the album text and its heading are hidden.
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.album_heading));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("From the web", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoShowsAStreamsStatusOrTheRowsOwnTextAndCancelShowsNothing() throws Exception {
        Audio609036 screen = Host.startScreen();
        // The response is queued before the choice, so the stream's status request is answered at
        // once.
        server.enqueue(new MockResponse().setBody(STATUS));

        Dialog dialog = info(screen, 2);
        // For a stream, the title is the row's title, a blank line, then the song title from the
        // status page.
        assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + "Song, with comma",
                text(dialog, R.id.title_text));
        assertEquals(String.join(System.lineSeparator(), "Online", "Listeners: 5 (4 unique)",
                "Peak listeners: 10", "Max listeners: 100", "Bitrate: 128 kbps"),
                text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("On air", text(dialog, R.id.description_text));
        close(dialog);

        // Nothing found for this row: its own title and description.
        dialog = info(screen, 3);
        assertEquals("Second Tone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals("A one-second C", text(dialog, R.id.description_text));
        close(dialog);

        // The server holds its answer until the progress dialog is cancelled.
        Host.chooseFromRowMenu(screen, 2, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        InfoTask<?> lookup = screen.metadataTask;
        progress.cancel();
        // This response releases the waiting request, so the cancelled lookup can run to the end.
        server.enqueue(new MockResponse().setBody(STATUS));
        assertTrue(Host.await(() -> lookup.getStatus() == AsyncTask.Status.FINISHED));
        Host.deliver();
        // The lookup finishes, but no info dialog follows: the hidden progress dialog is still the
        // latest dialog, and the screen has dropped its task.
        assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
        assertNull(screen.metadataTask);
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        Audio609036 screen = Host.startScreen();
        // A 404 on the status page leaves only the row's own title and description.
        server.enqueue(new MockResponse().setResponseCode(404));
        Dialog dialog = info(screen, 2);
        assertEquals("Live", text(dialog, R.id.title_text));
        assertEquals("On air", text(dialog, R.id.description_text));
        close(dialog);

        Host.chooseFromRowMenu(screen, 2, R.string.audio_context_menu_track_info);
        dialog = infoDialog();
        assertEquals("Live", text(dialog, R.id.title_text));
        assertEquals("On air", text(dialog, R.id.description_text));
        // Only one request reached the server: the failure is remembered for this stream, and the
        // second lookup goes straight to the info dialog.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void recreationRestartsAPendingLookupAndKeepsTheDialogStatusLineAndRefreshFlags() throws Exception {
        tagAsset("track01.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        Audio609036 screen = Host.startScreen();
        // Lookups run one at a time: while the server holds its answer to a cancelled stream
        // lookup, the asset lookup chosen next stays pending, and the new screen starts it again
        // before its playlist is loaded.
        Host.chooseFromRowMenu(screen, 2, R.string.audio_context_menu_track_info);
        // With nothing queued on the server, this cancelled stream lookup keeps waiting and blocks
        // the next lookup behind it.
        ShadowDialog.getLatestDialog().cancel();
        Host.chooseFromRowMenu(screen, 0, R.string.audio_context_menu_track_info);
        screen = recreate(screen);
        // The response is queued only after recreation, so the asset lookup can finish only on the
        // new screen, which must have started it again.
        server.enqueue(new MockResponse().setBody(STATUS));
        Dialog dialog = infoDialog();
        assertEquals("Tagged Tone", text(dialog, R.id.title_text));

        // The info dialog that is showing survives a second recreation with the same text.
        screen = recreate(screen);
        dialog = infoDialog();
        assertEquals("Tagged Tone", text(dialog, R.id.title_text));
        assertEquals("A one-second A", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));

        // While the manager is still expanding, a screen made from the saved state shows the saved
        // status line until the player reconnects, and keeps its refresh item.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.tormetro.newalbum.broadcast.ERROR")
                .putExtra("com.tormetro.newalbum.extra.ERROR_MESSAGE", "Stream lost"));
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        // Writes the playlist manager's stored status as EXPANDING, so the screen built from this
        // state finds the manager still expanding.
        app.getSharedPreferences("com.tormetro.newalbum.Audio609036.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        ActivityController<Audio609036> next = Robolectric.buildActivity(Audio609036.class).create(state);
        // Checked right after create, before the player can reconnect, so only the saved status
        // line can supply this text.
        assertEquals("Stream lost", ((TextView) next.get().findViewById(R.id.track_title)).getText().toString());
        next.start().restoreInstanceState(state).postCreate(state).resume().visible();
        Host.deliver();
        assertNotNull(((Toolbar) next.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void statusPageIsReadFromItsListOrReportedAsNotThatListOrAnHttpError() throws Exception {
        final List<String> results = new ArrayList<>();
        MetadataReader reader = new MetadataReader(new MetadataReader.Listener() {
            @Override
            public void onMetadata(StreamMetadata info) {
                results.add(info.currentListeners + " " + info.status + " " + info.peakListeners + " "
                        + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " "
                        + info.getSongTitle());
            }

            @Override
            public void onError(String uri, int code) {
                results.add(uri + " " + code);
            }
        });
        String stream = server.url("/live").toString();
        server.enqueue(new MockResponse().setBody(STATUS));
        server.enqueue(new MockResponse().setBody("<html><body>Stream is up</body></html>"));
        server.enqueue(new MockResponse().setResponseCode(404));
        for (int i = 0; i < 3; i++) {
            reader.read(stream);
        }
        // Three reads take the three queued responses in order: the status list, a page that is
        // not that list (code -3) and a 404 (code -1). Each failure reports the stream URL with
        // its code.
        assertEquals(Arrays.asList("5 1 10 100 4 128 Song, with comma", stream + " -3", stream + " -1"), results);
        // The status page is asked for at the server's "/7.html", not at the stream's own path
        // "/live".
        assertEquals("/7.html", server.takeRequest().getPath());
    }

    @Test
    public void aYearIsTheYearTagOrADateThatStartsWithOne() throws Exception {
        // "Summer 2008" does not begin with the year, so no year is shown.
        tagAsset("track01.wav", MediaMetadataRetriever.METADATA_KEY_DATE, "Summer 2008");
        // An empty year tag with the plain date "2001" also gives no year, unlike the full date
        // stamp in the first test, which gave 2008.
        tagAsset("track02.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "");
        tagAsset("track02.wav", MediaMetadataRetriever.METADATA_KEY_DATE, "2001");
        Audio609036 screen = Host.startScreen();

        Dialog dialog = info(screen, 0);
        assertNull(text(dialog, R.id.year_text));
        close(dialog);
        dialog = info(screen, 3);
        assertNull(text(dialog, R.id.year_text));
    }
}
