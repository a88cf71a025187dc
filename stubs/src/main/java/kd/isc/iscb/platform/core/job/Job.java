// Stand-in for the host platform: a job that the host's job engine runs.
package kd.isc.iscb.platform.core.job;

public interface Job {
	/** The text that the job's factory rebuilds the job from. */
	String getParam();

	String getTitle();

	long getOwnerId();

	JobFactory getFactory();

	/** Runs the job and tells the engine what comes next. */
	Returns runX();

	void run();

	default Progress getRealtimeProgress() {
		return null;
	}

	/** Called by the engine every few seconds while the job runs; the text is shown as its progress. */
	default String refreshProgress() {
		Progress p = getRealtimeProgress();
		return p == null ? null : p.getDescription();
	}

	final class Returns {
		/** The job is done. */
		public static final Returns DEFAULT = new Returns(-1);
		/** The job is done and dropped. */
		public static final Returns DESTRUCTION = new Returns(-1);
		private final long delay;

		private Returns(long delay) {
			this.delay = delay;
		}

		/** The job runs again after that many milliseconds. */
		public static Returns delay(long millis) {
			return new Returns(Math.max(0, millis));
		}

		public long getDelay() {
			return delay;
		}
	}

	final class Progress {
		private final long total, complete;
		private final String description;

		public Progress(long total, long complete, String description) {
			this.total = total;
			this.complete = complete;
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}
}
