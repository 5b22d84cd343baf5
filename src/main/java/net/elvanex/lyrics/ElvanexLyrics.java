/*
 * Fabric client entry point that sets up the lyrics overlay. At startup it loads the config,
 * refreshes translations and starts the music and Spotify bridges. It then registers five key
 * mappings, which an end-of-tick handler polls to open the music screen, toggle the overlay or
 * send playback commands. One shared renderer draws in both world space and the HUD. When the
 * client stops, the config is saved and both bridges are stopped.
 */
package net.elvanex.lyrics;

import com.mojang.blaze3d.platform.InputConstants;

import net.elvanex.lyrics.ui.ElvanexMusicScreen;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Elvanex Lyrics istemci modu: Elvanex Music (yerel port) ve Spotify köprülerini
 * başlatır, kısayolları ve söz çizicisini kaydeder.
 */
public class ElvanexLyrics implements ClientModInitializer {
	/**
	 * Used as the namespace for the key category and the HUD element identifier, so it differs
	 * from the display name in the logger.
	 */
	public static final String MOD_ID = "bacoylyrics";
	public static final Logger LOGGER = LoggerFactory.getLogger("Elvanex Lyrics");

	/**
	 * One instance serves both the world and HUD callbacks and is handed out by renderer().
	 */
	private static final LyricsRenderer RENDERER = new LyricsRenderer();

	/**
	 * These stay null until onInitializeClient registers them, which is why the helpers below
	 * check for null.
	 */
	private static KeyMapping openKey;     // M — Elvanex Music ekranını aç
	private static KeyMapping toggleKey;   // N — overlay aç/kapat
	private static KeyMapping playPauseKey;
	private static KeyMapping nextKey;
	private static KeyMapping prevKey;

	public static LyricsRenderer renderer() {
		return RENDERER;
	}

	/** Ekran açma kısayoluyla (M) eşleşiyor mu. */
	public static boolean openKeyMatches(KeyEvent event) {
		return openKey != null && openKey.matches(event);
	}

	/** Tuşların o anki isimleri. */
	public static String openKeyName() {
		// Before registration this returns the default label; afterwards it returns the localized
		// name of the current binding, so a rebound key shows its new name.
		return openKey == null ? "M" : openKey.getTranslatedKeyMessage().getString();
	}

	public static String toggleKeyName() {
		return toggleKey == null ? "N" : toggleKey.getTranslatedKeyMessage().getString();
	}

	@Override
	public void onInitializeClient() {
		// The config must be loaded first because later code reads it, including the port in the
		// final log line.
		LyricsConfig.load();
		I18n.refresh();
		MusicBridge.start();
		SpotifyBridge.start();

		KeyMapping.Category category = KeyMapping.Category.register(
				Identifier.fromNamespaceAndPath(MOD_ID, "main"));
		openKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.bacoylyrics.open", InputConstants.Type.KEYSYM,
				GLFW.GLFW_KEY_M, category));
		toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.bacoylyrics.toggle", InputConstants.Type.KEYSYM,
				GLFW.GLFW_KEY_N, category));
		// Play/pause, next and previous start unbound, so they do nothing until the user assigns
		// keys.
		playPauseKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.bacoylyrics.playpause", InputConstants.Type.KEYSYM,
				InputConstants.UNKNOWN.getValue(), category));
		nextKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.bacoylyrics.next", InputConstants.Type.KEYSYM,
				InputConstants.UNKNOWN.getValue(), category));
		prevKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.bacoylyrics.prev", InputConstants.Type.KEYSYM,
				InputConstants.UNKNOWN.getValue(), category));

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			I18n.refresh();
			// Each while loop drains every press queued since the last tick. An open press while a
			// screen is showing is consumed but ignored.
			while (openKey.consumeClick()) {
				if (client.screen == null) {
					client.setScreen(new ElvanexMusicScreen(null));
				}
			}
			while (toggleKey.consumeClick()) {
				LyricsConfig cfg = LyricsConfig.get();
				// The new state is saved right away, so two presses in one tick cancel out.
				cfg.enabled = !cfg.enabled;
				LyricsConfig.save();
				// The feedback message needs a player, so it is skipped outside a world.
				if (client.player != null) {
					client.player.sendOverlayMessage(Component.literal(cfg.enabled
							? "§d♪ §a" + I18n.tr("toast.on")
							: "§d♪ §c" + I18n.tr("toast.off")));
				}
			}
			while (playPauseKey.consumeClick()) {
				Music.control("toggle");
			}
			while (nextKey.consumeClick()) {
				Music.control("next");
			}
			while (prevKey.consumeClick()) {
				Music.control("prev");
			}
		});

		// Dünya-uzayı çizim
		LevelRenderEvents.END_MAIN.register(RENDERER::renderWorld);
		// Ekran-uzayı HUD
		HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "lyrics"),
				RENDERER::renderHud);

		// Saving before the bridges stop keeps the overlay state even if a bridge fails to stop.
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
			LyricsConfig.save();
			MusicBridge.stop();
			SpotifyBridge.stop();
		});

		LOGGER.info("Elvanex Lyrics hazır — Elvanex Music 127.0.0.1:{} adresinde bekleniyor{}",
				LyricsConfig.get().port, SpotifyBridge.supported() ? ", Spotify desteği açık" : "");
	}
}
