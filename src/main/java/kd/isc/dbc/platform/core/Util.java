/*
 * Helper routines for table copy: checking that a target table can take rows from a source table,
 * matching table names against include and exclude patterns, and finding which source rows differ
 * from the target. For a batch, groupByPrimaryKeys keys the source rows by their primary-key
 * values. filterForUpdate then queries the target for those keys in chunks, removes each found key
 * from that map and keeps the source rows whose values differ; whatever remains in the map has no
 * target row. Other helpers run a statement on the ISCB connection, cancel a form operation while
 * a job is pending, test for an empty table and strip zero characters from strings.
 */
package kd.isc.dbc.platform.core;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.data.fsm.FSM;
import kd.isc.iscb.util.script.feature.op.compare.Equals;

class Util {
    /**
     * Returns null when the tables are compatible, otherwise the message of the first failing
     * check. Both tables need primary keys with the same set of names: source {ID} against target
     * {ID, SEQ} fails on count, and source {ID} against target {CODE} fails on names. Every source
     * field must then exist in the target; extra target fields are allowed, and the missing names
     * are listed comma separated.
     */
    static String checkCompatibility(Table srcTable, Table tarTable) {
        if (tarTable == null) {
            return ResManager.loadKDString("目标数据表不存在", "Util_0", "isc-dbc-platform-core", new Object[0]);
        }

        if (srcTable.getPrimaryKeys().isEmpty()) {
            return ResManager.loadKDString("数据表没有主键字段", "Util_1", "isc-dbc-platform-core", new Object[0]);
        }

        if (tarTable.getPrimaryKeys().isEmpty()) {
            return ResManager.loadKDString("目标库中数据表没有主键字段", "Util_2", "isc-dbc-platform-core", new Object[0]);
        }

        HashSet<String> srcPks = new HashSet<>(7);
        HashSet<String> tarPks = new HashSet<>(7);
        for (Column c : srcTable.getPrimaryKeys()) {
            srcPks.add(c.getName());
        }
        for (Column c : tarTable.getPrimaryKeys()) {
            tarPks.add(c.getName());
        }

        if (srcPks.size() != tarPks.size()) {
            return ResManager.loadKDString("目标库中数据表的主键字段个数不一致", "Util_3", "isc-dbc-platform-core", new Object[0]);
        }

        // The sizes are already equal, so any target name left after removing the source names
        // means the two sets differ.
        tarPks.removeAll(srcPks);

        if (!tarPks.isEmpty()) {
            return ResManager.loadKDString("目标库中数据表的主键字段名称不一致", "Util_4", "isc-dbc-platform-core", new Object[0]);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < srcTable.getFieldCount(); i++) {
            String field = srcTable.getField(i).getName();
            if (!tarTable.hasField(field)){
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(field);
            }
        }

        return sb.length() == 0 ? null : String.format(ResManager.loadKDString("目标库中数据表缺少字段 %s", "Util_7", "isc-dbc-platform-core", new Object[0]), sb);
    }

    /**
     * A null input gives null, which isRequired treats as no restriction. Each comma-separated
     * entry is lowercased and anchored with ^ and $, so it must match the whole table name; for
     * example t_bd_.* becomes ^t_bd_.*$. Entries that D.s turns into null are skipped.
     */
    static FSM parseTablePatterns(String patterns) {
        if (patterns == null) {
            return null;
        }

        FSM fsm = new FSM();
        for (String s : patterns.split(",")) {
            String p = D.s(s);
            if (p == null) continue;
            fsm.add("^" + p.toLowerCase(Locale.ENGLISH) + "$");
        }

        return fsm;
    }

    static void executeSQL(String sql, List<Object> values, List<Integer> types) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * The name is lowercased to match the lowercased patterns, so the test is case-insensitive.
     * Exclusion wins: a name matching both lists is not required, and a null list imposes no
     * condition.
     */
    static boolean isRequired(String table, FSM inclusive_tab_patterns, FSM exclusive_tab_patterns) {
        table = table.toLowerCase(Locale.ENGLISH);

        if ((inclusive_tab_patterns != null) && (!inclusive_tab_patterns.matches(table))) {
            return false;
        }

        if ((exclusive_tab_patterns != null) && (exclusive_tab_patterns.matches(table))) {
            return false;
        }

        return true;
    }

    /**
     * Mutates srcMapping: each key found in the target is removed whether or not its row changed,
     * so afterwards the map holds only source rows with no target match. Rows present on both
     * sides but unequal are returned. The map must be built by groupByPrimaryKeys with the same
     * target table so the keys line up.
     */
    static List<DataRow> filterForUpdate(List<DataRow> batch, JdbcConnectionWrapper tar, Table tarTable, Map<String, DataRow> srcMapping, Table srcTable) {
        List<DataRow> forUpdate = new ArrayList<>(batch.size());

        List<DataRow> list = queryTarBatchData(tar, tarTable, batch, srcTable);

        for (DataRow tarRow : list) {
            String key = generateGroupKey(tarTable, tarRow);

            DataRow srcRow = srcMapping.remove(key);
            if ((srcRow != null) && (!equals(srcRow, tarRow))) {
                forUpdate.add(srcRow);
            }
        }

        return forUpdate;
    }

    private static List<DataRow> queryTarBatchData(JdbcConnectionWrapper tar, Table tarTable, List<DataRow> batch, Table srcTable) {
        List<DataRow> tarList = new ArrayList<>(batch.size());

        // keep each query at about 1024 bound parameters
        int maxParameters = 1024;
        // Each row binds one parameter per key column, so step is the number of rows per query.
        // With two key columns, step is 512, and a 1200-row batch runs three queries of 512, 512
        // and 176 rows.
        int step = maxParameters / tarTable.getPrimaryKeys().size();

        for (int i = 0; i < batch.size(); i += step) {
            List<Integer> types = new ArrayList<>(maxParameters);
            List<Object> values = new ArrayList<>(maxParameters);

            int to = Math.min(batch.size(), i + step);

            String sql = generateTarSelectSQL(tarTable, batch.subList(i, to), types, values, srcTable);

            List<DataRow> result = DbUtil.executeList(tar, sql, values, types);
            tarList.addAll(result);
        }

        return tarList;
    }

    /**
     * Lists every field of the table by its binding, in field order, selecting from the quoted
     * table name.
     */
    static String generateSelectSQL(Table table, String[] fields) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        for (int i = 0; i < table.getFieldCount(); i++) {
            if (i > 0) {
                sql.append(',');
            }

            sql.append(table.getField(i).getBinding());
        }
        sql.append(" FROM ").append(table.getQuotedName());

        return sql.toString();
    }

    /**
     * Each row becomes a key match such as K1=? AND K2=?, and the rows are joined with OR; SQL's
     * AND binds tighter than OR, so no parentheses are needed. Types and values are appended in
     * placeholder order. Key values are read from the source row by target column name, then
     * narrowed and unwrapped to that column's type.
     */
    private static String generateTarSelectSQL(Table tarTable, List<DataRow> batch, List<Integer> types, List<Object> values, Table srcTable) {
        List<String> wheres = new ArrayList<>(batch.size());

        String select = generateSelectSQL(tarTable, getFields(srcTable));

        for (DataRow row : batch) {
            StringBuilder where = new StringBuilder();

            for (Column c : tarTable.getPrimaryKeys()) {
                if (where.length() > 0) {
                    where.append(" AND ");
                }

                where.append(c.getBinding()).append("=?");

                types.add(c.getSqlType());
                values.add(c.unwrap(c.narrow(row.get(c.getName()))));
            }

            wheres.add(where.toString());
        }

        return select + " WHERE " + StringUtil.join(wheres, " OR ");
    }

    static String[] getFields(Table srcTable) {
        int fieldCount = srcTable.getFieldCount();
        String[] fields = new String[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            fields[i] = srcTable.getField(i).getName();
        }
        return fields;
    }

    /**
     * A later row with the same key replaces an earlier one in the map.
     */
    static Map<String, DataRow> groupByPrimaryKeys(List<DataRow> batch, Table tarTable) {
        Map<String, DataRow> srcMapping = new HashMap<>(batch.size());

        for (DataRow row : batch) {
            String key = generateGroupKey(tarTable, row);
            srcMapping.put(key, row);
        }

        return srcMapping;
    }

    /**
     * Each key value is followed by a comma and null adds nothing. Byte arrays are hex-encoded so
     * that equal contents give equal keys. For example, values 7 and "A" give "7,A,".
     */
    private static String generateGroupKey(Table table, DataRow row) {
        StringBuilder key = new StringBuilder();
        for (Column c : table.getPrimaryKeys()) {
            Object value = row.get(c.getName());
            if (value == null) {
                key.append("");
            } else if ((value instanceof byte[])) {
                key.append(Hex.encode((byte[]) value));
            } else {
                key.append(value);
            }
            key.append(',');
        }

        return key.toString();
    }

    /**
     * Compares by field name, not by position. Each source value is narrowed to the matching
     * target field's type before Equals.equals, so different representations of the same value do
     * not count as a change. Assumes every source field name is present in the target row, as
     * checkCompatibility requires.
     */
    private static boolean equals(DataRow srcRow, DataRow tarRow) {
        for (int i = 0; i < srcRow.getFieldCount(); i++) {
            int tarIndex = tarRow.getFieldIndex(srcRow.getKey(i));
            Object tar = tarRow.getValue(tarIndex);
            Object src = tarRow.getField(tarIndex).narrow(srcRow.getValue(i));

            if (!Equals.equals(src, tar)) {
                return false;
            }
        }

        return true;
    }

    /**
     * When the job engine has a job owned by this record's id, shows a message and cancels the
     * operation.
     */
    static void checkExistsJobs(AbstractFormPlugin form, IDataModel model, BeforeDoOperationEventArgs args) {
        long id = (Long) model.getValue("id");
        if (JobEngine.existsJobWithOwnerId(id)) {
            form.getView().showMessage(ResManager.loadKDString("上次提交的任务尚未结束，请定期刷新页面了解执行进度。", "Util_6", "isc-dbc-platform-core", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * True when there are no more rows or the run was aborted.
     */
    static boolean isEnd(boolean hasMore, boolean isAborted) {
        if (!hasMore) {
            return true;
        }
        if (isAborted) {
            return true;
        }

        return false;
    }

    /**
     * The database type supplies a test query; a null scalar result is taken to mean the table is
     * empty.
     */
    static boolean isEmpty(JdbcConnectionWrapper cn, Table table) {
        DbType type = cn.getJdbcConnectionFactory().getDatabaseType();
        String sql = type.emtpyTableTestSQL(table);
        return DbUtil.executeScalar(cn, sql) == null;
    }

    /**
     * Passes each String cell through StringUtil.replaceZeroChar in place. The value is written
     * back only when a different String instance is returned, so unchanged cells are not touched.
     */
    static void replaceZeroChar(List<DataRow> batch) {
        for (DataRow row : batch) {
            int size = row.size();
            for (int i = 0; i < size; i++) {
                Object value = row.getValue(i);
                if ((value instanceof String)) {
                    String s = StringUtil.replaceZeroChar((String) value);
                    if (s != value) {
                        row.setValue(i, s);
                    }
                }
            }
        }
    }
}
