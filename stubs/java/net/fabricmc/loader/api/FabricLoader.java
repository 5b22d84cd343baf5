// Stand-in for Fabric Loader (not the real Fabric Loader): finds fabric.mod.json on the classpath
// and starts each mod's client entrypoints, as the loader does when the game starts.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;

import net.fabricmc.api.ClientModInitializer;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	private FabricLoader() {}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	/** The run directory: the working directory, or the standin.runDir system property. */
	public Path getGameDir() {
		return Path.of(System.getProperty("standin.runDir", ".")).toAbsolutePath().normalize();
	}

	public Path getConfigDir() {
		return getGameDir().resolve("config");
	}

	/** Creates every "client" entrypoint named in a fabric.mod.json and calls onInitializeClient. */
	public void invokeClientEntrypoints() throws Exception {
		Enumeration<URL> mods = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
		while (mods.hasMoreElements()) {
			JsonObject mod;
			try (InputStreamReader r = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
				mod = JsonParser.parseReader(r).getAsJsonObject();
			}
			if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has("client")) continue;
			for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
				String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
				Object entry = Class.forName(name).getDeclaredConstructor().newInstance();
				((ClientModInitializer) entry).onInitializeClient();
			}
		}
	}
}
