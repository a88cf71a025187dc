// Stand-in for the host platform: conditions on properties of an entity.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.ORM;

public class QFilter {
	private static final List<String> OPERATORS = Arrays.asList("=", "<>", "!=", ">", ">=", "<", "<=", "like");
	private final List<Object[]> conditions = new ArrayList<Object[]>();

	public QFilter(String property, String cp, Object value) {
		if (!OPERATORS.contains(cp)) {
			throw new IllegalArgumentException(cp);
		}
		conditions.add(new Object[] { property, cp, value });
	}

	public QFilter and(QFilter filter) {
		conditions.addAll(filter.conditions);
		return this;
	}

	/** The conditions as SQL on the entity's table, their values added to values. */
	public String toSQL(String entity, List<Object> values) {
		StringBuilder sql = new StringBuilder();
		for (Object[] c : conditions) {
			sql.append(sql.length() > 0 ? " AND " : "").append(ORM.column(entity, (String) c[0])).append(' ').append(c[1]).append(" ?");
			values.add(c[2]);
		}
		return sql.toString();
	}
}
