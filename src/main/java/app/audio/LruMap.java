package app.audio;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most maxSize entries: a put beyond that drops the entry used least recently.
 * Not synchronized.
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int maxSize;

	public LruMap(int maxSize) {
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
