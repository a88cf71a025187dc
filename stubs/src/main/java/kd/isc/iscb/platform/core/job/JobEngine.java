// Stand-in for the host platform: the job engine, living in this process only. Each job is kept
// as its factory, title, parameter and owner, and rebuilt through its factory before each run.
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.task.SignalManager;

public final class JobEngine {
	private static final long REFRESH_MILLIS = Long.getLong("dbc.refresh", 3000L);
	private static final List<Entry> JOBS = new ArrayList<Entry>();
	private static final ExecutorService WORKERS = Executors.newFixedThreadPool(Integer.getInteger("dbc.workers", 4), new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "job-worker");
			t.setDaemon(true);
			return t;
		}
	});

	private static final class Entry {
		final JobFactory factory;
		final String title;
		final long ownerId, creator;
		final boolean cron;
		volatile String param;
		volatile long due;
		volatile boolean busy;
		volatile Job job;

		Entry(Job job, long due, long creator) {
			this.factory = job.getFactory();
			this.title = job.getTitle();
			this.param = job.getParam();
			this.ownerId = job.getOwnerId();
			this.cron = job instanceof AbstractCronJob;
			this.due = due;
			this.creator = creator;
		}
	}

	public static void submit(Job job, Timestamp time) {
		submitX(job, time, RequestContext.get().getCurrUserId());
	}

	/** Submits the job to run at that time as the given user. */
	public static void submitX(Job job, Timestamp time, long creator) {
		synchronized (JOBS) {
			JOBS.add(new Entry(job, time.getTime(), creator));
		}
	}

	/** True while a job of the owner is queued or running. */
	public static boolean existsJobWithOwnerId(long ownerId) {
		synchronized (JOBS) {
			for (Entry e : JOBS) {
				if (e.ownerId == ownerId) {
					return true;
				}
			}
		}
		return false;
	}

	/** Drops the owner's cron jobs; one that is running ends after this run. */
	public static void removeCronJobs(long ownerId) {
		synchronized (JOBS) {
			for (Iterator<Entry> it = JOBS.iterator(); it.hasNext();) {
				Entry e = it.next();
				if (e.ownerId == ownerId && e.cron) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Runs the due jobs on worker threads until no job is left or the time is up, printing the
	 * progress of the running jobs every few seconds.
	 */
	public static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		long refresh = System.currentTimeMillis() + REFRESH_MILLIS;
		while (System.currentTimeMillis() < end) {
			long now = System.currentTimeMillis();
			synchronized (JOBS) {
				if (JOBS.isEmpty()) {
					return;
				}
				for (final Entry e : JOBS) {
					if (!e.busy && e.due <= now) {
						e.busy = true;
						WORKERS.execute(new Runnable() {
							public void run() {
								runEntry(e);
							}
						});
					}
				}
			}
			if (now >= refresh) {
				refresh = now + REFRESH_MILLIS;
				refreshProgress();
			}
			Thread.sleep(20);
		}
	}

	private static void refreshProgress() {
		List<Entry> running;
		synchronized (JOBS) {
			running = new ArrayList<Entry>(JOBS);
		}
		for (Entry e : running) {
			Job job = e.job;
			String description = job == null ? null : job.refreshProgress();
			if (description != null) {
				System.out.println(e.title + ": " + description);
			}
		}
	}

	private static void runEntry(Entry e) {
		Job.Returns returns = Job.Returns.DESTRUCTION;
		try {
			Job job = e.factory.restore(e.title, e.param);
			RequestContext.get().setCurrUserId(e.creator);
			SignalManager.markThread(String.valueOf(e.ownerId));
			e.job = job;
			returns = job.runX();
			e.param = job.getParam();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			e.job = null;
			SignalManager.markThread(null);
			synchronized (JOBS) {
				if (returns.getDelay() >= 0) {
					e.due = System.currentTimeMillis() + returns.getDelay();
					e.busy = false;
				} else {
					JOBS.remove(e);
				}
			}
		}
	}
}
