// Stand-in for the host platform: the comparison of a filter row as SQL.
package kd.isc.iscb.platform.core.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.dt.D;

public final class CommonUtil {
	private static final List<String> COMPARES = Arrays.asList("=", "<>", "!=", ">", ">=", "<", "<=", "like", "not like");

	/** Appends the row's filter_compare operator and binds the value as the column's value. */
	public static void filterCompareHandle(StringBuilder filter, List<Object> values, Map<?, ?> filterItem, Column field, Object value, List<Integer> types) {
		String compare = D.s(filterItem.get("filter_compare"));
		compare = compare == null ? null : compare.toLowerCase();
		if (!COMPARES.contains(compare)) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的比较符：%s", "CommonUtil_0", "isc-iscb-platform-core", new Object[0]), compare));
		}
		filter.append(' ').append(compare).append(" ?");
		types.add(field.getSqlType());
		values.add(field.toSqlParam(value));
	}
}
