// Stand-in for the host platform: ids unique across runs, from the time in milliseconds.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class IDService {
	private static final IDService INSTANCE = new IDService();
	private final AtomicLong last = new AtomicLong();

	public static IDService get() {
		return INSTANCE;
	}

	public long genLongId() {
		while (true) {
			long prev = last.get();
			long next = Math.max(prev + 1, System.currentTimeMillis() << 10);
			if (last.compareAndSet(prev, next)) {
				return next;
			}
		}
	}
}
