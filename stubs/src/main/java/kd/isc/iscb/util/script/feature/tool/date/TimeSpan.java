// Stand-in for the host platform: the fields of a point in time that a schedule is anchored at.
package kd.isc.iscb.util.script.feature.tool.date;

import java.util.Calendar;

public final class TimeSpan {
	public final int second, minute, hour, day, weekday;

	public TimeSpan(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		second = c.get(Calendar.SECOND);
		minute = c.get(Calendar.MINUTE);
		hour = c.get(Calendar.HOUR_OF_DAY);
		day = c.get(Calendar.DAY_OF_MONTH);
		weekday = c.get(Calendar.DAY_OF_WEEK);
	}
}
