// Stand-in for the host platform: value conversions used by the jobs.
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class D {

	/** The text trimmed, or null when it is null or blank. */
	public static String s(Object value) {
		if (value == null) {
			return null;
		}
		String s = value.toString().trim();
		return s.isEmpty() ? null : s;
	}

	public static long l(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String s = s(value);
		return s == null ? 0L : new BigDecimal(s).longValue();
	}

	public static int i(Object value) {
		return (int) l(value);
	}

	/** True for true, "1" and "true". */
	public static boolean x(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String s = s(value);
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	/** A timestamp from a date or from milliseconds; null stays null. */
	public static Timestamp t(Object value) {
		if (value == null || value instanceof Timestamp) {
			return (Timestamp) value;
		}
		if (value instanceof Date) {
			return new Timestamp(((Date) value).getTime());
		}
		if (value instanceof Number) {
			return new Timestamp(((Number) value).longValue());
		}
		return Timestamp.valueOf(value.toString().trim());
	}

	@SafeVarargs
	public static <T> List<T> asList(T... values) {
		return new ArrayList<T>(Arrays.asList(values));
	}
}
