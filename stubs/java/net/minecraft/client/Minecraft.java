// Stand-in for the game client (not the game): no blocks, entities or walking. It reads
// options.txt, starts the mods through the stand-in Fabric Loader, and runs the client loop:
// ticks fire END_CLIENT_TICK; a frame draws a plain sky over ground from the player's eyes, fires
// LevelRenderEvents.END_MAIN, draws the HUD elements and then the open screen. Input arrives in
// window pixels and goes to the screen, or clicks the key mappings when no screen is open.
// Without a window (tests) the same frame is drawn into an image.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;

import org.lwjgl.glfw.GLFW;

public class Minecraft {
	private static Minecraft instance;

	public final Font font = new Font();
	public final KeyboardHandler keyboardHandler = new KeyboardHandler();
	public final GameRenderer gameRenderer = new GameRenderer();
	public final Gui gui = new Gui();
	/** The player is in a world. */
	public LocalPlayer player = new LocalPlayer();
	public Screen screen;

	private final Window window;
	private final TextureManager textureManager = new TextureManager();
	private LanguageManager languageManager;
	private final Map<String, String> options;
	private final Thread thread = Thread.currentThread();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final List<DrawnText> drawnText = new ArrayList<>();
	private final BufferedImage[] frames = new BufferedImage[2];
	private int frameIndex;
	private double mouseX;
	private double mouseY;
	private int heldButton = -1;
	private volatile boolean running = true;

	private Minecraft(int width, int height, Map<String, String> options) {
		this.options = options;
		this.window = new Window(width, height, Integer.parseInt(options.getOrDefault("guiScale", "0")));
	}

	public static Minecraft getInstance() {
		return instance;
	}

	/** Starts the game on the calling thread, which becomes the client thread. */
	public static Minecraft start(int width, int height) throws Exception {
		Path file = FabricLoader.getInstance().getGameDir().resolve("options.txt");
		Map<String, String> options = new HashMap<>();
		if (Files.exists(file)) {
			for (String line : Files.readAllLines(file)) {
				int i = line.indexOf(':');
				if (i > 0) options.put(line.substring(0, i), line.substring(i + 1).trim());
			}
		}
		instance = new Minecraft(width, height, options);
		String os = System.getProperty("standin.osName");
		if (os != null) {
			// The JDK reads os.name once, when its process, network, font and window code first
			// loads: load them as this system, then report the asked one to the mods.
			new ProcessBuilder("true").redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
			SocketChannel.open().close();
			instance.font.width("x");
			if (!GraphicsEnvironment.isHeadless()) Toolkit.getDefaultToolkit();
			System.setProperty("os.name", os);
		}
		FabricLoader.getInstance().invokeClientEntrypoints();
		// As in the game, the language manager comes after the client entrypoints.
		instance.languageManager = new LanguageManager(options.getOrDefault("lang", "en_us"));
		return instance;
	}

	/** A value of options.txt, or null. */
	public String option(String key) {
		return options.get(key);
	}

	public Window getWindow() {
		return window;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	public LanguageManager getLanguageManager() {
		return languageManager;
	}

	public boolean isRunning() {
		return running;
	}

	/** Runs the task now on the client thread, else queues it for the client loop. */
	public void execute(Runnable task) {
		if (Thread.currentThread() == thread) task.run();
		else tasks.add(task);
	}

	public void runTasks() {
		Runnable task;
		while ((task = tasks.poll()) != null) task.run();
	}

	public void setScreen(Screen next) {
		screen = next;
		if (next != null) next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
	}

	public void tick() {
		runTasks();
		for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) listener.onEndTick(this);
		gui.tick();
	}

	/** Draws one frame and returns it. */
	public BufferedImage render() {
		runTasks();
		int w = window.getWidth(), h = window.getHeight();
		frameIndex ^= 1;
		if (frames[frameIndex] == null || frames[frameIndex].getWidth() != w || frames[frameIndex].getHeight() != h) {
			frames[frameIndex] = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		}
		BufferedImage frame = frames[frameIndex];
		Graphics2D g = frame.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		drawnText.clear();

		int horizon = Math.round(gameRenderer.horizon(h));
		g.setPaint(new GradientPaint(0, Math.min(0, horizon - h), new Color(0x78A7FF), 0, horizon, new Color(0xC2D8FF)));
		g.fillRect(0, 0, w, Math.max(0, Math.min(h, horizon)));
		g.setColor(new Color(0x5D8C3E));
		g.fillRect(0, Math.max(0, horizon), w, Math.max(0, h - horizon));

		MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource(g, gameRenderer, w, h);
		LevelRenderContext level = new LevelRenderContext(new PoseStack(), buffers);
		for (LevelRenderEvents.EndMain listener : LevelRenderEvents.END_MAIN.listeners()) listener.endMain(level);

		int scale = window.getGuiScale();
		GuiGraphicsExtractor gui = new GuiGraphicsExtractor(g, scale, window.getGuiScaledWidth(), window.getGuiScaledHeight());
		for (HudElement element : HudElementRegistry.elements()) element.render(gui, DeltaTracker.ONE);
		this.gui.render(gui, font);
		if (screen != null) {
			int mx = (int) (mouseX / scale), my = (int) (mouseY / scale);
			screen.extractBackground(gui, mx, my, 1f);
			screen.extractRenderState(gui, mx, my, 1f);
		}
		g.dispose();
		return frame;
	}

	/** The text drawn in the last frame, with where it starts in window pixels. */
	public List<DrawnText> drawnText() {
		return drawnText;
	}

	public void recordText(String text, float x, float y, int color) {
		drawnText.add(new DrawnText(text, x, y, color));
	}

	public record DrawnText(String text, float x, float y, int color) {}

	// ---- input, in window pixels

	public void keyPress(int key, int modifiers) {
		if (key == GLFW.GLFW_KEY_F2) {
			screenshot();
		} else if (screen != null) {
			screen.keyPressed(new KeyEvent(key, 0, modifiers));
		} else {
			KeyMapping.click(key);
		}
	}

	public void charTyped(int codepoint, int modifiers) {
		if (screen != null) screen.charTyped(new CharacterEvent(codepoint, modifiers));
	}

	/** With no screen open, moving the mouse turns the view. */
	public void mouseMove(double x, double y) {
		double dx = x - mouseX, dy = y - mouseY;
		mouseX = x;
		mouseY = y;
		int scale = window.getGuiScale();
		if (screen == null) {
			gameRenderer.getMainCamera().turn((float) dx * 0.15f, (float) dy * 0.15f);
		} else if (heldButton >= 0) {
			screen.mouseDragged(new MouseButtonEvent(x / scale, y / scale, heldButton), dx / scale, dy / scale);
		}
	}

	public void mousePress(int button) {
		heldButton = button;
		int scale = window.getGuiScale();
		if (screen != null) screen.mouseClicked(new MouseButtonEvent(mouseX / scale, mouseY / scale, button), false);
	}

	public void mouseRelease(int button) {
		heldButton = -1;
		int scale = window.getGuiScale();
		if (screen != null) screen.mouseReleased(new MouseButtonEvent(mouseX / scale, mouseY / scale, button));
	}

	public void mouseScroll(double amount) {
		int scale = window.getGuiScale();
		if (screen != null) screen.mouseScrolled(mouseX / scale, mouseY / scale, 0, amount);
	}

	/** Saves the last frame under screenshots/, as F2 does in the game. */
	public Path screenshot() {
		try {
			Path dir = FabricLoader.getInstance().getGameDir().resolve("screenshots");
			Files.createDirectories(dir);
			Path file = dir.resolve(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")) + ".png");
			ImageIO.write(frames[frameIndex], "png", file.toFile());
			System.out.println("[stand-in game] Saved screenshot as " + file.getFileName());
			return file;
		} catch (Exception e) {
			System.out.println("[stand-in game] Couldn't save screenshot: " + e);
			return null;
		}
	}

	/** Closing the game: CLIENT_STOPPING, then the loop ends. */
	public void stop() {
		for (ClientLifecycleEvents.ClientStopping listener : ClientLifecycleEvents.CLIENT_STOPPING.listeners()) {
			listener.onClientStopping(this);
		}
		running = false;
	}
}
