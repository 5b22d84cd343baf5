// Stand-in for the game's launcher (not the game): opens a Swing window and runs the client loop,
// 20 ticks a second and a frame after each pass, on one client thread.
package net.minecraft.client.main;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

public final class Main {
	private static volatile BufferedImage shown;

	private Main() {}

	public static void main(String[] args) {
		// The arguments are ignored, unlike the game's launcher, which reads options such as the
		// user name, game directory and window size from them.
		new Thread(Main::run, "Render thread").start();
	}

	private static void run() {
		Minecraft mc;
		try {
			mc = Minecraft.start(1280, 720);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
			return;
		}
		JPanel panel = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				BufferedImage f = shown;
				if (f != null) g.drawImage(f, 0, 0, null);
			}
		};
		panel.setPreferredSize(new Dimension(1280, 720));
		panel.setFocusable(true);
		panel.setFocusTraversalKeysEnabled(false);
		panel.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int key = glfwKey(e);
				int mods = (e.isShiftDown() ? GLFW.GLFW_MOD_SHIFT : 0) | (e.isControlDown() ? GLFW.GLFW_MOD_CONTROL : 0)
						| (e.isAltDown() ? GLFW.GLFW_MOD_ALT : 0);
				if (key != GLFW.GLFW_KEY_UNKNOWN) mc.execute(() -> mc.keyPress(key, mods));
			}

			@Override
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				if (c >= 32 && c != 127 && c != KeyEvent.CHAR_UNDEFINED && !e.isControlDown()) {
					mc.execute(() -> mc.charTyped(c, 0));
				}
			}
		});
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				mc.execute(() -> mc.mouseMove(e.getX(), e.getY()));
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				mouseMoved(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				panel.requestFocusInWindow();
				int button = button(e);
				mc.execute(() -> {
					mc.mouseMove(e.getX(), e.getY());
					mc.mousePress(button);
				});
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				int button = button(e);
				mc.execute(() -> mc.mouseRelease(button));
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				double amount = -e.getPreciseWheelRotation();
				mc.execute(() -> mc.mouseScroll(amount));
			}
		};
		panel.addMouseListener(mouse);
		panel.addMouseMotionListener(mouse);
		panel.addMouseWheelListener(mouse);
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Minecraft (stand-in)");
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					mc.execute(mc::stop);
				}
			});
			frame.add(panel);
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			panel.requestFocusInWindow();
		});

		long nextTick = System.nanoTime();
		while (mc.isRunning()) {
			long now = System.nanoTime();
			// Missed ticks all run here with no cap, where the game runs at most 10 ticks per
			// frame after a stall.
			while (now >= nextTick && mc.isRunning()) {
				mc.tick();
				nextTick += 50_000_000L;
			}
			if (panel.getWidth() > 0) mc.getWindow().setSize(panel.getWidth(), panel.getHeight());
			shown = mc.render();
			panel.repaint();
			try {
				// A fixed sleep of about 16 ms per frame, where the game draws as fast as its
				// frame limit or vsync allows.
				Thread.sleep(16);
			} catch (InterruptedException e) {
				break;
			}
		}
		System.exit(0);
	}

	private static int button(MouseEvent e) {
		return e.getButton() == MouseEvent.BUTTON3 ? GLFW.GLFW_MOUSE_BUTTON_RIGHT
				: e.getButton() == MouseEvent.BUTTON2 ? GLFW.GLFW_MOUSE_BUTTON_MIDDLE : GLFW.GLFW_MOUSE_BUTTON_LEFT;
	}

	/** AWT key codes to GLFW's: letters, digits and space are the same numbers. */
	private static int glfwKey(KeyEvent e) {
		int k = e.getKeyCode();
		if (k >= KeyEvent.VK_A && k <= KeyEvent.VK_Z || k >= KeyEvent.VK_0 && k <= KeyEvent.VK_9 || k == KeyEvent.VK_SPACE) return k;
		if (k >= KeyEvent.VK_F1 && k <= KeyEvent.VK_F12) return GLFW.GLFW_KEY_F1 + k - KeyEvent.VK_F1;
		return switch (k) {
			case KeyEvent.VK_ESCAPE -> GLFW.GLFW_KEY_ESCAPE;
			case KeyEvent.VK_ENTER -> e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD ? GLFW.GLFW_KEY_KP_ENTER : GLFW.GLFW_KEY_ENTER;
			case KeyEvent.VK_TAB -> GLFW.GLFW_KEY_TAB;
			case KeyEvent.VK_BACK_SPACE -> GLFW.GLFW_KEY_BACKSPACE;
			case KeyEvent.VK_DELETE -> GLFW.GLFW_KEY_DELETE;
			case KeyEvent.VK_RIGHT -> GLFW.GLFW_KEY_RIGHT;
			case KeyEvent.VK_LEFT -> GLFW.GLFW_KEY_LEFT;
			case KeyEvent.VK_DOWN -> GLFW.GLFW_KEY_DOWN;
			case KeyEvent.VK_UP -> GLFW.GLFW_KEY_UP;
			default -> GLFW.GLFW_KEY_UNKNOWN;
		};
	}
}
