package com.valviren.sarwendahibundaoffline;

/**
 * The player's side of the playlist manager: it keeps the playlist last handed in as the one to
 * play.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
