// Stand-in for Fabric API's event holder (not the real Fabric API): listeners in the order they register.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
	private final List<T> listeners = new CopyOnWriteArrayList<>();

	public void register(T listener) {
		listeners.add(listener);
	}

	/** The stand-in game fires an event by calling each of these. */
	public List<T> listeners() {
		return listeners;
	}
}
