/*
 * Tests that drive the PlaylistManager service through ServiceHost. ServiceHost records the
 * broadcasts whose actions are passed to listen. Each test reads them through answers(), which
 * empties the list, so each assertion sees only the broadcasts since the last read. The loaded
 * playlist is held statically, so setUp clears it and writes a fresh playlist file before every
 * test.
 */
package com.valviren.sarwendahibundaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = PlaylistManager.getExtraPrefix();
    /**
     * Spelled out in full rather than built from PREFIX, so the tests also pin the extra key names
     * the service reads.
     */
    private static final String EXTRA = "com.valviren.sarwendahibundaoffline.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final ServiceHost host = new ServiceHost();
    /**
     * A field initializer, so every test instance listens afresh from an empty list.
     */
    private final List<Intent> received = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    @Before
    public void setUp() throws IOException {
        // Without this, a playlist loaded in an earlier test would still count as loaded, and the
        // expand-before-load error would not happen.
        PlaylistManager.setLoadedPlaylist(null);
        writePlaylist("morning.playlist", System.currentTimeMillis());
    }

    private void writePlaylist(final String filename, final long saved) throws IOException {
        // Tab-separated key and value lines, with the saved time first. The track line holds the
        // path, title, description and type. The saved time decides staleness, as the two-day-old
        // file in loadAnswersWhyNothingWasLoaded shows.
        Files.write(host.context.getFileStreamPath(filename).toPath(), ("saved\t" + saved
                + "\nid\tmorning\ndir\t/music\nname\tMorning\nfolder\tfavourites\ntype\taudio\ntag\tcalm\n"
                + "track\t/music/a.mp3\tA\tThe A track\taudio\n").getBytes(StandardCharsets.UTF_8));
    }

    private Intent action(final String name) {
        return new Intent(PREFIX + "action." + name, null, host.context, PlaylistManager.class);
    }

    private void load(final String filename) {
        host.start(PlaylistManager.createLoadIntent(host.context, filename));
    }

    private Intent expand() {
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * The broadcasts so far, each as its name and the status it carries; then none.
     */
    private List<String> answers() {
        final List<String> answers = new ArrayList<>();
        for (Intent intent : received) {
            final String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, action PREFIX + "broadcast.PLAYLIST_NOT_LOADED" carrying STATUS "STALE"
            // becomes "PLAYLIST_NOT_LOADED STALE".
            answers.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
        }
        received.clear();
        return answers;
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(host.context);
    }

    @Test
    public void loadReadsThePlaylistAndHandsItToThePlayer() {
        load("morning.playlist");

        // Read before answers(), which clears received.
        assertEquals("morning", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), answers());
        final Playlist playlist = PlaylistManager.getLoadedPlaylist();
        // The same instance is handed to AudioService, not a copy.
        assertSame(playlist, AudioService.playlist);
        assertEquals("Morning", playlist.name);
        assertEquals("The A track", playlist.tracks.get(0).description);
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.context));
    }

    @Test
    public void loadAnswersWhyNothingWasLoaded() throws IOException {
        load("none.playlist");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), answers());

        writePlaylist("old.playlist", System.currentTimeMillis() - 2 * DAY);
        // A bare LOAD intent refuses the two-day-old file as STALE. The same file goes through
        // createLoadIntent on the next load, and that load succeeds.
        host.start(action("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), answers());
        load("old.playlist");
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), answers());

        // An empty filename is reported as an error, not as NOT_FOUND.
        load("");
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), answers());
    }

    @Test
    public void expandMakesTracksFromTheArraysAndMaySaveThem() throws IOException {
        // Expanding with no playlist loaded fails.
        host.start(expand());
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), answers());

        load("morning.playlist");
        // Discards the load broadcast, so only the expansion's answer is checked.
        answers();
        host.start(expand());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), answers());
        final Playlist expanded = PlaylistManager.getLoadedPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals("Morning", expanded.name);
        // The loaded single track plus a second one taken from the resource arrays.
        assertEquals(2, expanded.tracks.size());
        assertEquals("/music/track2.mp3", expanded.tracks.get(1).file);
        assertEquals("Track 2", expanded.tracks.get(1).title);

        host.start(expand().putExtra(EXTRA + "FILENAME", "expanded.playlist").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // With SAVE_AFTER_EXPANDING, the expansion broadcast comes first and the save broadcast
        // follows.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers());
        assertEquals(PlaylistStatus.SAVED, status());
        load("expanded.playlist");
        assertEquals(2, PlaylistManager.getLoadedPlaylist().tracks.size());
    }

    @Test
    public void saveWritesTheLoadedPlaylist() throws IOException {
        load("morning.playlist");
        answers();
        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), answers());
        final String saved = new String(Files.readAllBytes(host.context.getFileStreamPath("copy.playlist").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("\nid\tmorning\n") && saved.endsWith("\ntrack\t/music/a.mp3\tA\tThe A track\taudio\n"));

        // No FILENAME extra, so the save fails and the stored status records it.
        host.start(action("SAVE"));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), answers());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelEndsTheLoadOrExpansionItMeets() {
        // Sent with startService rather than host.start, so the cancel waits and the next load
        // meets it.
        host.context.startService(action("CANCEL"));
        load("morning.playlist");
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), answers());

        load("morning.playlist");
        answers();
        host.context.startService(action("CANCEL"));
        host.start(expand());
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), answers());
        // The cancelled expansion must not leave the expanding flag set.
        assertFalse(PlaylistManager.isExpanding(host.context));
    }
}
