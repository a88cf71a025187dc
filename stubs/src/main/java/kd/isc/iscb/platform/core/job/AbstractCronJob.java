// Stand-in for the host platform: a job that fires by a cron expression until it expires.
package kd.isc.iscb.platform.core.job;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;

public abstract class AbstractCronJob implements Job {
	private final String schedule;
	private long count;
	private final long expireTime;

	protected AbstractCronJob(String schedule, long count, long expireTime) {
		this.schedule = schedule;
		this.count = count;
		this.expireTime = expireTime;
	}

	public String getSchedule() {
		return schedule;
	}

	/** How many times the job has fired, this firing included. */
	public long getCount() {
		return count;
	}

	public long getExpireTime() {
		return expireTime;
	}

	/** Runs, then fires again at the cron's next time after now, while that is before the expiry. */
	@Override
	public Returns runX() {
		run();
		Date next;
		try {
			next = new CronExpression(schedule).getNextValidTimeAfter(new Date());
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		if (next == null || next.getTime() >= expireTime) {
			return Returns.DESTRUCTION;
		}
		count++;
		return Returns.delay(next.getTime() - System.currentTimeMillis());
	}
}
