// Stand-in for Minecraft's keyboard handler (not the game): the clipboard.
package net.minecraft.client;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

public class KeyboardHandler {
	private String clipboard = "";

	/** The system clipboard in a window; an own one without a display. */
	public String getClipboard() {
		if (!GraphicsEnvironment.isHeadless()) {
			try {
				Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
				return data == null ? "" : data.toString();
			} catch (Exception e) {
				return "";
			}
		}
		return clipboard;
	}

	public void setClipboard(String text) {
		clipboard = text;
		if (!GraphicsEnvironment.isHeadless()) {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
		}
	}
}
