// Stand-in for the host platform: value equality as the scripts see it.
package kd.isc.iscb.util.script.feature.op.compare;

import java.math.BigDecimal;
import java.util.Arrays;

public final class Equals {

	/** Null-safe; numbers compare by value and byte arrays by content. */
	public static boolean equals(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		if (a instanceof byte[] && b instanceof byte[]) {
			return Arrays.equals((byte[]) a, (byte[]) b);
		}
		return a.equals(b);
	}
}
