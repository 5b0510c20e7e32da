package android.support.v4.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A least-recently-used cache whose capacity is counted in the units sizeOf returns. Unlike
 * LruCache, hasEntry looks a key up without counting a miss or creating an entry, and put can
 * keep the entry already held for a key.
 */
public class LruCacheEx<K, V> {
	private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(0, 0.75f, true);
	private final int max_size;
	private int size = 0;

	public LruCacheEx(int maxSize) {
		max_size = maxSize;
	}
	protected int sizeOf(K key, V value) {
		return 1;
	}
	public synchronized boolean hasEntry(K key) {
		return map.containsKey(key);
	}
	public synchronized V get(K key) {
		return map.get(key);
	}
	/**
	 * With replace false, a value already held for the key is kept and returned. Otherwise the
	 * value is stored, least recently used entries are evicted past the maximum size, and the
	 * value is returned (even when it alone exceeds the maximum and was evicted at once).
	 */
	public synchronized V put(K key, V value, boolean replace) {
		V old = map.get(key);
		if (old != null && !replace) return old;
		map.put(key, value);
		if (old != null) size -= sizeOf(key, old);
		size += sizeOf(key, value);
		Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
		while (size > max_size && it.hasNext()) {
			Map.Entry<K, V> entry = it.next();
			size -= sizeOf(entry.getKey(), entry.getValue());
			it.remove();
		}
		return value;
	}
}
