/*
 * Claims one READY item row of the comparison identified by id in t_dbc_database_comp_items, marks
 * it RUNNING, compares that source table with its target table batch by batch, and writes the
 * result back as EQUIV, DIFF, OMITTED, FAILED or ABORTED. The scheduler calls runX, which calls
 * run once and then returns delay(0), so the job comes back at once to claim the next row. It
 * returns DESTRUCTION when no READY row is left or Util.isEnd says to stop. The three AtomicLong
 * counters and startTime are written by the comparing code and read by the progress methods. The
 * counters stay -1 until initCounter stores a positive source row count.
 */
package kd.isc.dbc.platform.core;

import static java.sql.Types.BIGINT;
import static java.sql.Types.DECIMAL;
import static java.sql.Types.TIMESTAMP;
import static java.sql.Types.VARCHAR;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据库比较子作业，逐个领取就绪的表并比较源表与目标表。
 */
public final class DatabaseCompSubJob implements Job {

    /**
     * Parent comparison id: used as fid when claiming rows, as the job param and owner id, and as
     * the key for DatabaseCompSchema.get.
     */
    private long id;
    private String title;
    /**
     * Loaded in doTableComp; if it stays null, run skips the parent progress update.
     */
    private DatabaseCompSchema dbc;
    /**
     * The claimed item row (fentryid, ftable_name); null means nothing is claimed, which turns off
     * progress reporting and makes runX end the job.
     */
    private DataRow current;

    public DatabaseCompSubJob(long id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public String getParam() {
        return String.valueOf(id);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getOwnerId() {
        return id;
    }

    @Override
    public JobFactory getFactory() {
        return new DatabaseCompSubJobFactory();
    }

    @Override
    public Job.Progress getRealtimeProgress() {
        // Read once into a local so the null check and the later use see the same row, even if run
        // replaces the field meanwhile.
        DataRow current = this.current;
        if (current == null)
            return null;

        long compCount = this.compCount.get();
        long totalCount = this.totalCount.get();

        // For example, total 5000 and compared 2000 give Progress(5000, 2000, ...); a total of -1,
        // either before counting or on an omitted table, falls through to the else branch.
        if (totalCount > 0L) {
            // Only used once initCounter has set a positive total.
            String description = String.format(ResManager.loadKDString("\u6b63\u5728\u6bd4\u8f83 %1$s\uff1a%2$s / %3$s...", "DatabaseCompSubJob_6", "isc-dbc-platform-core", new Object[0]), current.get("ftable_name"), compCount, totalCount);
            return new Job.Progress(totalCount, compCount, description);
        } else {//还没开始比较
            String description = String.format(ResManager.loadKDString("\u6b63\u5728\u6bd4\u8f83 %s...", "DatabaseCompSubJob_7", "isc-dbc-platform-core", new Object[0]), current.get("ftable_name"));
            // Progress(1, 0) shows zero percent while the row count is not yet known.
            return new Job.Progress(1L, 0L, description);
        }
    }

    @Override
    public String refreshProgress() {
        DataRow current = this.current;
        Progress p = getRealtimeProgress();
        if (p == null || current == null) {
            return null;
        } else {
            // As a side effect, stores the live counters and elapsed time on the item row before
            // returning the text.
            refreshEntryProgress(D.l(current.get("fentryid")));
            return p.getDescription();
        }
    }

    private void refreshEntryProgress(long entryId) {
        String sql = "UPDATE t_dbc_database_comp_items SET frow_count=?, fcomp_count=?,fbytes_count=?,felapsed_time=? WHERE fentryid=?";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        long millis = now.getTime() - startTime;
        // Elapsed time is rounded up to tenths of a second: 1234 ms gives 1.234, which becomes
        // 1.3.
        BigDecimal elapsedTime = BigDecimal.valueOf(millis / 1000.0).setScale(1, RoundingMode.CEILING);
        List<Object> values = D.asList(totalCount.get(), compCount.get(), bytesCount.get(), elapsedTime, entryId);
        List<Integer> types = D.asList(BIGINT, BIGINT, BIGINT, DECIMAL, BIGINT);
        Util.executeSQL(sql, values, types);

    }

    /**
     * Source row count, rows compared so far, and the sum of DbUtil.calcBytes; atomic because the
     * progress methods read them while the comparison updates them.
     */
    private AtomicLong totalCount = new AtomicLong();
    private AtomicLong compCount = new AtomicLong();
    private AtomicLong bytesCount = new AtomicLong();

    /**
     * Set when a row is claimed; every felapsed_time value is measured from it.
     */
    private long startTime;

    @Override
    public Job.Returns runX() {
        run();
        if (current == null)
            return Job.Returns.DESTRUCTION;
        else
            return Job.Returns.delay(0);
    }

    public void run() {
        //领取一个就绪的明细行记录
        current = takeReadyEntry();
        if (current == null) {
            return;
        }

        // The error is kept so that updateProgress and the cancel check in finally can see it.
        Throwable cause = null;
        try {
            doTableComp();
            // Checked after the comparison, so a late cancel still yields a TaskCancelException;
            // setFailed changes only rows still RUNNING, so a result already written is kept.
            SignalManager.checkCancelSignal();
        } catch (Throwable e) {
            cause = e;
            // Stores ABORTED for a TaskCancelException and FAILED for any other error, together
            // with the counters reached so far.
            setFailed(e);
        } finally {
            // This always runs, on success, failure or cancel, so once the schema is loaded the
            // parent job's progress counts every claimed entry.
            boolean hasMore = dbc != null && DatabaseCompJob.updateProgress(dbc.getDynamicObject(), cause);
            // When isEnd holds, clearing current makes runX return DESTRUCTION.
            if (Util.isEnd(hasMore, cause instanceof TaskCancelException))
                current = null;
        }
    }

    /**
     * 比较一个表。
     */
    private void doTableComp() throws SQLException {
        // The schema is fetched again for each claimed table.
        dbc = DatabaseCompSchema.get(id);

        //初始化计数器。
        totalCount.set(-1);
        compCount.set(-1);
        bytesCount.set(-1);

        String tableName = D.s(current.get("ftable_name"));
        Table srcTable = dbc.getSrcTable(tableName);
        Table tarTable = dbc.getTarTable(srcTable);

        // A non-null message from the compatibility check means the pair is not compared, and that
        // message becomes the OMITTED remark.
        String message = Util.checkCompatibility(srcTable, tarTable);
        if (message != null) {
            setOmitted(message);
        } else if (dbc.isLogTable(srcTable)) {
            setOmitted(ResManager.loadKDString("\u65e5\u5fd7\u8868", "DatabaseCompSubJob_1", "isc-dbc-platform-core", new Object[0]));
        } else {
            doTableComp(dbc, srcTable, tarTable);
        }
    }

    private void doTableComp(DatabaseCompSchema dbc, Table srcTable, Table tarTable) throws SQLException {
        // The source connection closes after both the count and the comparison, whether they
        // succeed or fail.
        try (JdbcConnectionWrapper src = dbc.getSrcConnection()) {

            long total = D.l(DbUtil.executeScalar(src, "SELECT COUNT(*) AS C FROM " + srcTable.getQuotedName()));
            // An empty source table is marked OMITTED without opening the target connection.
            if (total == 0L) {
                setOmitted(ResManager.loadKDString("\u6e90\u8868\u662f\u7a7a\u8868", "DatabaseCompSubJob_2", "isc-dbc-platform-core", new Object[0]));
            } else {
                initCounter(total);
                doTableComp(dbc, src, srcTable, tarTable);
            }
        }
    }

    private void doTableComp(DatabaseCompSchema dbc, JdbcConnectionWrapper src, Table srcTable, Table tarTable) throws SQLException {
        try (JdbcConnectionWrapper tar = dbc.getTarConnection()) {
            // If the target is empty but the source has rows, the result is DIFF with no row
            // reads, and the counters stand at total/0/0.
            boolean tarIsEmpty = Util.isEmpty(tar, tarTable);
            if (tarIsEmpty) {
                setSuccess("DIFF", ResManager.loadKDString("\u76ee\u6807\u8868\u7a7a", "DatabaseCompSubJob_3", "isc-dbc-platform-core", new Object[0]));
            } else {
                doTableComp(dbc, srcTable, tarTable, src, tar);
            }
        }
    }

    /**
     * A null remark means no batch differed, giving EQUIV with a single-space remark; any other
     * text gives DIFF.
     */
    private void setSuccess(String remark) {
        if (remark == null)
            setSuccess("EQUIV", " ");
        else
            setSuccess("DIFF", remark);
    }

    /**
     * Compared rows and bytes start from 0 only once the total is known, so progress switches to
     * the counting form.
     */
    private void initCounter(long total) {
        totalCount.set(total);
        compCount.set(0L);
        bytesCount.set(0L);
    }

    private void doTableComp(DatabaseCompSchema dbc, Table srcTable, Table tarTable, JdbcConnectionWrapper src, JdbcConnectionWrapper tar) throws SQLException {
        DbType srcDb = src.getJdbcConnectionFactory().getDatabaseType();
        // setBigQuery is applied for the streaming read and always undone in finally, even if the
        // comparison throws.
        srcDb.setBigQuery(src);
        try {
            String remark = innerDoTableComp(dbc, srcTable, tarTable, src, tar);
            setSuccess(remark);
        } finally {
            srcDb.unsetBigQuery(src);
        }
    }

    private String innerDoTableComp(DatabaseCompSchema dbc, Table srcTable, Table tarTable, JdbcConnectionWrapper src, JdbcConnectionWrapper tar) {
        //检查信号
        SignalManager.checkCancelSignal();
        //构建select语句
        String sql = Util.generateSelectSQL(srcTable, Util.getFields(srcTable));
        //打开流式读取
        ObjectReader<DataRow> reader = DbUtil.executeQuery(src, sql, Collections.emptyList(), Collections.emptyList());
        try {
            int batchSize = dbc.getBatchSize();
            List<DataRow> batch = new ArrayList<DataRow>(batchSize);
            // Byte total of the current batch only; reset when a full batch is compared.
            int batchBytes = 0;
            for (DataRow row = reader.read(); row != null; row = reader.read()) {
                batch.add(row);
                batchBytes += DbUtil.calcBytes(row);
                // A batch is full at batchSize rows or at 10,000,000 bytes. With batchSize 1000
                // and 2 KB rows, the row limit comes first; with 50 KB rows, the byte limit stops
                // it at 200 rows.
                if (batchIsFull(batchSize, batchBytes, batch)) {//记录够一批了
                    String remark = compBatch(batch, tar, tarTable, srcTable, batchBytes);//比较一批
                    if (remark != null) {
                        // The first differing batch ends the scan, so later rows are never
                        // compared and compCount can stay below totalCount on a DIFF result.
                        return remark;
                    } else {
                        batchBytes = 0;
                        batch = new ArrayList<DataRow>(batchSize);//会丢弃当前batch，创建一个新的batch
                    }
                }
            }
            // The remainder is below both limits; if it is empty, compBatch returns null and the
            // table counts as equal.
            return compBatch(batch, tar, tarTable, srcTable, batchBytes);//比较最后一批
        } finally {
            // The reader is closed on every exit, including a cancel thrown inside the loop.
            reader.close();
        }
    }

    private boolean batchIsFull(int batchSize, int batchBytes, List<DataRow> batch) {
        return batch.size() >= batchSize || batchBytes >= (10 * 1000 * 1000);
    }

    private String compBatch(List<DataRow> batch, JdbcConnectionWrapper tar, Table tarTable, Table srcTable, long batchBytes) {
        // An empty batch is treated as having no difference, and the counters do not change.
        if (batch.isEmpty()) {
            return null;
        }
        //检查信号
        SignalManager.checkCancelSignal();

        Util.replaceZeroChar(batch);

        int batchSize = batch.size();
        String remark = batchComp(tar, batch, srcTable, tarTable);//比较一批
        // Counters advance after the comparison, so the differing batch is counted as well.
        compCount.addAndGet(batchSize);
        bytesCount.addAndGet(batchBytes);
        return remark;
    }

    /**
     * 比较一批数据，有差异时返回差异说明，一致时返回null。
     */
    private String batchComp(JdbcConnectionWrapper tar, List<DataRow> batch, Table srcTable, Table tarTable) {
        // After filterForUpdate, the entries left in srcMapping are the ones this method reports
        // as missing from the target, and forUpdate holds the ones it reports as different.
        Map<String, DataRow> srcMapping = Util.groupByPrimaryKeys(batch, tarTable);//只映射源表，不映射目标表。
        List<DataRow> forUpdate = Util.filterForUpdate(batch, tar, tarTable, srcMapping, srcTable);

        // Missing rows are reported before differing rows when a batch has both.
        if (!srcMapping.isEmpty()) {//目标表缺数据
            return String.format(ResManager.loadKDString("\u76ee\u6807\u8868\u7f3a\u5c11\u6570\u636e\uff0c\u6e90\u8868\u4e3b\u952e\u503c\u662f\uff1a%s", "DatabaseCompSubJob_8", "isc-dbc-platform-core", new Object[0]), collectPrimaryKeyValues(srcMapping.values(), srcTable));
        } else if (!forUpdate.isEmpty()) {//目标表数据不同
            return String.format(ResManager.loadKDString("\u76ee\u6807\u8868\u6570\u636e\u4e0d\u540c\uff0c\u6e90\u8868\u4e3b\u952e\u503c\u662f\uff1a%s", "DatabaseCompSubJob_9", "isc-dbc-platform-core", new Object[0]), collectPrimaryKeyValues(forUpdate, srcTable));
        } else {//目标表与源表一致
            return null;
        }
    }

    private String collectPrimaryKeyValues(Collection<DataRow> rows, Table srcTable) {
        List<Column> pks = srcTable.getPrimaryKeys();
        // One key gives "1; 2; 3"; a composite key gives "(1, a); (2, b)".
        if (pks.size() == 1) {
            return collectSinglePrimaryKeyValues(rows, pks);
        } else {
            return collectMultiPrimaryKeyValues(rows, pks);
        }
    }

    private String collectMultiPrimaryKeyValues(Collection<DataRow> rows, List<Column> pks) {
        StringBuilder sb = new StringBuilder();
        for (DataRow row : rows) {
            if (sb.length() > 0)
                sb.append("; ");
            StringBuilder value = collectMultiPrimaryKeyValue(row, pks);
            sb.append('(').append(value).append(')');
        }
        return sb.toString();
    }

    private StringBuilder collectMultiPrimaryKeyValue(DataRow row, List<Column> pks) {
        StringBuilder s = new StringBuilder();
        for (Column pk : pks) {
            if (s.length() > 0)
                s.append(", ");
            s.append(row.get(pk.getName()));
        }
        return s;
    }

    private String collectSinglePrimaryKeyValues(Collection<DataRow> rows, List<Column> pks) {
        String pk = pks.get(0).getName();
        StringBuilder sb = new StringBuilder();
        for (DataRow row : rows) {
            if (sb.length() > 0)
                sb.append("; ");
            sb.append(row.get(pk));
        }
        return sb.toString();
    }

    private long getEntryId() {
        return D.l(current.get("fentryid"));
    }

    private DataRow takeReadyEntry() {
        // Another sub-job may claim the same row between the select and the update; only one
        // update matches fstate='READY', so the loser selects again until a claim succeeds or no
        // READY row is left.
        for (DataRow entry = findFirstReadyEntry(); entry != null; entry = findFirstReadyEntry()) {//循环找，直到找到一个领取成功的就退出循环
            if (setRunning(D.l(entry.get("fentryid")))) {
                startTime = System.currentTimeMillis();
                return entry;
            }
        }
        return null;
    }

    private DataRow findFirstReadyEntry() {
        // TOP 1 has no ORDER BY, so which READY row comes back is not fixed.
        String sql = "SELECT TOP 1 fentryid,ftable_name FROM t_dbc_database_comp_items WHERE fid=? AND fstate = 'READY'";
        List<Object> values = D.asList(id);
        List<Integer> types = D.asList(BIGINT);
        Connection cn = TX.getConnection("ISCB", false);
        try {
            return DbUtil.executeRow(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private boolean setRunning(long entryId) {
        // Clears the previous remark and end time and sets the counts to -1 on each new claim.
        String sql = "UPDATE t_dbc_database_comp_items SET fstate='RUNNING', fremark=' ', fremark_tag=null,frow_count = -1,fcomp_count = -1,fbytes_count = -1, fstart_time = ?, fend_time = null  WHERE fentryid=? AND fstate = 'READY'";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<Object> values = D.asList(now, entryId);
        List<Integer> types = D.asList(TIMESTAMP, BIGINT);
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // True only if this call moved the row out of READY.
            return DbUtil.executeUpdate(cn, sql, values, types) > 0;
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private void setFailed(Throwable err) {
        String sql = "UPDATE t_dbc_database_comp_items SET fstate=?, fremark=?, fremark_tag=?,fend_time=?,frow_count=?, fcomp_count=?,fbytes_count=?,felapsed_time=? WHERE fentryid=? AND fstate='RUNNING'";
        // The cascaded message is trimmed to 80 characters for fremark; StringUtil.toString of the
        // error goes to fremark_tag.
        String remark = StringUtil.trim(StringUtil.getCascadeMessage(err), 80);
        String remark_tag = StringUtil.toString(err);
        String state = err instanceof TaskCancelException ? "ABORTED" : "FAILED";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        long millis = now.getTime() - startTime;
        BigDecimal elapsedTime = BigDecimal.valueOf(millis / 1000.0).setScale(1, RoundingMode.CEILING);
        List<Object> values = D.asList(state, remark, remark_tag, now, totalCount.get(), compCount.get(), bytesCount.get(), elapsedTime, getEntryId());
        List<Integer> types = D.asList(VARCHAR, VARCHAR, VARCHAR, TIMESTAMP, BIGINT, BIGINT, BIGINT, DECIMAL, BIGINT);
        Util.executeSQL(sql, values, types);
    }

    /**
     * Does not require RUNNING and leaves fbytes_count and felapsed_time as they were.
     */
    private void setOmitted(String message) {
        //记录标注节点「忽略」，并记录原因
        String sql = "UPDATE t_dbc_database_comp_items SET fstate='OMITTED', fremark=?,fend_time=?,frow_count= -1, fcomp_count= -1  WHERE fentryid=?";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<Object> values = D.asList(message, now, getEntryId());
        List<Integer> types = D.asList(VARCHAR, TIMESTAMP, BIGINT);
        Util.executeSQL(sql, values, types);
    }

    private void setSuccess(String state, String remark) {
        String sql = "UPDATE t_dbc_database_comp_items SET fstate=?, frow_count=?, fcomp_count=?, fbytes_count=?,fend_time=?,felapsed_time=?,fremark=?,fremark_tag=?  WHERE fentryid=?";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        long millis = now.getTime() - startTime;
        BigDecimal elapsedTime = BigDecimal.valueOf(millis / 1000.0).setScale(1, RoundingMode.CEILING);
        // Remarks over 50 characters go to fremark_tag, trimmed to 4000, while fremark is trimmed
        // to 50. For example, a 120-character key list puts 50 characters in fremark and all 120
        // in fremark_tag.
        String remark_tag = (remark != null && remark.length() > 50) ? remark : null;
        if (remark_tag != null) {
            remark = StringUtil.trim(remark, 50);
            remark_tag = StringUtil.trim(remark_tag, 4000);
        }
        List<Object> values = D.asList(state, totalCount.get(), compCount.get(), bytesCount.get(), now, elapsedTime, remark, remark_tag, getEntryId());
        List<Integer> types = D.asList(VARCHAR, BIGINT, BIGINT, BIGINT, TIMESTAMP, DECIMAL, VARCHAR, VARCHAR, BIGINT);
        Util.executeSQL(sql, values, types);
    }
}
