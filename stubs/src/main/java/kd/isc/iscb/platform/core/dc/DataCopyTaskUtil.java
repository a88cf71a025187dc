// Stand-in for the host platform: checks and builds the cron expressions of scheduled tasks.
package kd.isc.iscb.platform.core.dc;

import org.quartz.CronExpression;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

public final class DataCopyTaskUtil {

	public static void checkCron(String cron) {
		if (!CronExpression.isValidExpression(cron)) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("定时表达式不正确：%s", "DataCopyTaskUtil_0", "isc-iscb-platform-core", new Object[0]), cron));
		}
	}

	public static TimeSpan getTimeSpan(long start) {
		return new TimeSpan(start);
	}

	/** A cron firing once every interval (minute, hour, day, week or month), at the start's time. */
	public static String buildCron(String interval, TimeSpan start) {
		String time = start.second + " " + start.minute + " " + start.hour;
		if ("minute".equals(interval)) {
			return start.second + " * * * * ?";
		} else if ("hour".equals(interval)) {
			return start.second + " " + start.minute + " * * * ?";
		} else if ("day".equals(interval)) {
			return time + " * * ?";
		} else if ("week".equals(interval)) {
			return time + " ? * " + start.weekday;
		} else if ("month".equals(interval)) {
			return time + " " + start.day + " * ?";
		}
		throw new IllegalArgumentException(String.format(ResManager.loadKDString("执行间隔不正确：%s", "DataCopyTaskUtil_1", "isc-iscb-platform-core", new Object[0]), interval));
	}
}
