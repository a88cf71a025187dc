// Stand-in for the host platform: a lock on a key, held by one holder at a time in this process.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

public final class DLock implements AutoCloseable {
	private static final ConcurrentHashMap<String, DLock> HOLDERS = new ConcurrentHashMap<String, DLock>();
	private final String key;
	private boolean held;

	private DLock(String key) {
		this.key = key;
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	public DLock fastMode() {
		return this;
	}

	/** False while another holder has the key. */
	public boolean tryLock() {
		DLock holder = HOLDERS.putIfAbsent(key, this);
		held = holder == null || holder == this;
		return held;
	}

	@Override
	public void close() {
		if (held) {
			HOLDERS.remove(key, this);
			held = false;
		}
	}
}
