// Part of the stand-ins for the Elvanex Music app and LRCLIB (not the real app or service): the
// sample library folder they both serve. Each song is a folder with song.properties (title,
// artist, album, durationMs), lyrics.lrc (synced) or lyrics.txt (plain) or neither, and maybe
// cover.png; playlists.properties names the playlists, favourites under the id __favorites.
package standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

public final class Library {
	public record Song(String id, String title, String artist, String album, long durationMs, Path dir) {
		public Path lrc() {
			return dir.resolve("lyrics.lrc");
		}

		public Path txt() {
			return dir.resolve("lyrics.txt");
		}

		public Path cover() {
			return dir.resolve("cover.png");
		}

		/** synced, plain or none, from the lyric file the song has. */
		public String lyricsState() {
			return Files.exists(lrc()) ? "synced" : Files.exists(txt()) ? "plain" : "none";
		}
	}

	public record Playlist(String id, String name, List<Song> songs) {}

	public final List<Song> songs = new ArrayList<>();
	public final Map<String, Playlist> playlists = new LinkedHashMap<>();

	public Library(Path dir) throws IOException {
		try (Stream<Path> children = Files.list(dir)) {
			for (Path d : children.sorted().toList()) {
				if (!Files.exists(d.resolve("song.properties"))) continue;
				Properties p = read(d.resolve("song.properties"));
				songs.add(new Song(d.getFileName().toString(), p.getProperty("title"), p.getProperty("artist", ""),
						p.getProperty("album", ""), Long.parseLong(p.getProperty("durationMs", "0")), d));
			}
		}
		Path lists = dir.resolve("playlists.properties");
		if (Files.exists(lists)) {
			Properties p = read(lists);
			for (String id : p.getProperty("order", "").split(",")) {
				if (id.isBlank()) continue;
				List<Song> in = new ArrayList<>();
				for (String s : p.getProperty(id + ".songs", "").split(",")) {
					Song song = song(s.trim());
					if (song != null) in.add(song);
				}
				playlists.put(id, new Playlist(id, p.getProperty(id + ".name", id), in));
			}
		}
	}

	public Song song(String id) {
		for (Song s : songs) {
			if (s.id().equals(id)) return s;
		}
		return null;
	}

	private static Properties read(Path file) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	/** Reads --name value pairs. */
	static Map<String, String> args(String[] args) {
		Map<String, String> out = new LinkedHashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) out.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		return out;
	}
}
