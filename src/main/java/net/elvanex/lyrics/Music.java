package net.elvanex.lyrics;

import java.util.concurrent.CompletableFuture;

/**
 * Kaynak yönlendirici: ayara göre Elvanex ya da Spotify köprüsünü kullanır.
 */
public final class Music {

    private Music() {}

    /** Ayarlı kaynağın durumu; otomatik modda en uygun kaynak seçilir. */
    public static MusicBridge.Status status() {
        // Both bridges are queried on every call, whatever source is set.
        MusicBridge.Status elvanex = MusicBridge.status();
        MusicBridge.Status spotify = SpotifyBridge.status();
        switch (LyricsConfig.get().source) {
            case LyricsConfig.SOURCE_ELVANEX -> {
                return elvanex;
            }
            case LyricsConfig.SOURCE_SPOTIFY -> {
                return spotify;
            }
            // In auto mode the order is: a playing source, then one that has a track, then one
            // that is only connected. Elvanex wins ties at each level.
            default -> {
                // Otomatik: önce çalan, sonra parçası olan, en son yalnız bağlı olan kaynak
                if (elvanex.connected() && elvanex.playing() && elvanex.id() != null) return elvanex;
                if (spotify.connected() && spotify.playing() && spotify.id() != null) return spotify;
                if (elvanex.connected() && elvanex.id() != null) return elvanex;
                if (spotify.connected() && spotify.id() != null) return spotify;
                if (elvanex.connected()) return elvanex;
                return spotify.connected() ? spotify : MusicBridge.Status.OFFLINE;
            }
        }
    }

    public static MusicBridge.Lyrics lyrics() {
        // The source is chosen again on each call, so it can differ from an earlier status()
        // result.
        return status().spotify() ? SpotifyBridge.lyrics() : MusicBridge.lyrics();
    }

    public static void control(String action) {
        if (status().spotify()) SpotifyBridge.control(action);
        else MusicBridge.control(action);
    }

    public static void seek(long ms) {
        if (status().spotify()) SpotifyBridge.seek(ms);
        else MusicBridge.seek(ms);
    }

    public static void volume(float v) {
        // Volume always goes to the Elvanex bridge, whatever the source.
        MusicBridge.volume(v);
    }

    public static CompletableFuture<byte[]> cover(String songId, int size) {
        // The "spotify:" prefix picks the bridge. size is not passed to Spotify.
        return songId.startsWith("spotify:") ? SpotifyBridge.cover(songId) : MusicBridge.cover(songId, size);
    }

    public static boolean canFetchCover(String songId) {
        return songId.startsWith("spotify:")
                ? SpotifyBridge.status().connected()
                : MusicBridge.status().connected();
    }
}
