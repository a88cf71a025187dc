/*
 * Schedules table-copy tasks as cron jobs and creates the execution log records for each run.
 * createTimerJob first disables any auto-triggered job for the task. It takes the cron from the
 * schedule field, or builds one from the interval. It then submits a TableCopyCronJob at the next
 * fire time, but only if that time comes before the expiry. create writes a log head in state
 * READY plus one item row per configured table, then increments the task's trigger count and sets
 * its trigger time. It returns null instead when a RUNNING log for the task was modified in the
 * last 30 seconds.
 */
package kd.isc.dbc.platform.core;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

import org.quartz.CronExpression;

public class TableCopyTaskUtil {
    private static final int INTERVAL = 5;

    private static Log logger = LogFactory.getLog(TableCopyTaskUtil.class);

    /**
     * Calls disableTimerJob before scheduling, so for an auto-triggered task the job registered
     * under its id is disabled before a new one is submitted.
     */
    public static void createTimerJob(DynamicObject tableCopy) {
        disableTimerJob(tableCopy);
        createScheduleJobByIsc(tableCopy);
    }

    private static void createScheduleJobByIsc(DynamicObject tableCopy) {
        //获取定时器表达式，如果定时器为空，则使用内置算法进行判断；如果定时器不为空，则执行校验逻辑；
        String cron = tableCopy.getString("schedule");
        if (StringUtil.isEmpty(cron)) {
            cron = buildCronByInterval(tableCopy);
        } else {
            DataCopyTaskUtil.checkCron(cron);
        }
        // The validity window comes from validated_time and expired_time, and either may be null.
        // enable treats a null start as no lower bound and a null expiry as the far-future date
        // from getExpireTime.
        enable("dbc_table_copy", cron, D.t(tableCopy.get("validated_time")), D.t(tableCopy.get("expired_time")), tableCopy.getLong("id"), tableCopy.getString("name"), RequestContext.get().getCurrUserId());
    }

    /**
     * Only tasks whose trigger_type is auto are disabled; for any other trigger type the call does
     * nothing.
     */
    public static void disableTimerJob(DynamicObject tableCopy) {
        //停止已有任务
        if ("auto".equals(tableCopy.get("trigger_type"))) {
            CronJobUtil.disable(tableCopy.getLong("id"));
        }
    }

    /**
     * Only the dbc_table_copy type is handled. Any other type, or a first fire time not before the
     * expiry, submits nothing. Example: a cron firing daily at 02:00, a null start and a current
     * time of 10:00 give a scheduled time of tomorrow 02:00, submitted only if the expiry is
     * later.
     */
    private static void enable(String type, String cron, Timestamp start, Timestamp expire, long id, String title, long creator) {
        // 找到最近一次执行时间
        Timestamp scheduledTime = getNextTimestamp(cron, start);
        long expireTime = getExpireTime(expire);
        // The comparison is strict, so a first fire time exactly equal to the expiry is not
        // scheduled.
        if (scheduledTime.getTime() < expireTime) {
            if ("dbc_table_copy".equals(type)) {
                // 装配定时业务对象
                Job job = new TableCopyCronJob(cron, 1L, id, title, expireTime);
                // 提交作业
                JobEngine.submitX(job, scheduledTime, creator);
            }
        }
    }

    /**
     * A null expiry becomes 31 December 9999 (month 11 is December in Calendar) in the default
     * time zone, with the current time of day, so such jobs are bounded only by that far date.
     */
    private static long getExpireTime(Timestamp expire) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(9999, 11, 31);

        return expire != null ? expire.getTime() : calendar.getTime().getTime();
    }

    private static Timestamp getNextTimestamp(String cron, Timestamp start) {
        CronExpression cronEx = null;
        try {
            cronEx = new CronExpression(cron);
        } catch (ParseException e) {
        }

        assert (cronEx != null);

        // The search starts from the later of now and the start time, so a past validated_time
        // never yields a fire time in the past. For example, a start a week ago still gives the
        // next fire time after now.
        long time = start != null ? Math.max(System.currentTimeMillis(), start.getTime()) : System.currentTimeMillis();

        Date date = new Date(time);
        Date after = cronEx.getNextValidTimeAfter(date);
        return D.t(after.getTime());
    }

    /**
     * The cast requires validated_time, when present, to be a Timestamp. The interval is passed as
     * text to DataCopyTaskUtil.buildCron, together with the time span computed from the start
     * time.
     */
    private static String buildCronByInterval(DynamicObject tableCopy) {
        long startTime = ((Timestamp) getStartTime(tableCopy)).getTime();

        TimeSpan timeSpan = DataCopyTaskUtil.getTimeSpan(startTime);
        String interval = D.s(tableCopy.get("interval"));

        return DataCopyTaskUtil.buildCron(interval, timeSpan);
    }

    private static Object getStartTime(DynamicObject tableCopy) {
        Object start = tableCopy.get("validated_time");

        // without a validated time, start one day in the past
        if (start == null) {
            start = new Timestamp(System.currentTimeMillis() - 86400000L);
        }

        return start;
    }

    /**
     * Returns the new log head, or null when findRunningTableCopyLog sees an active run; in that
     * case nothing is written and the trigger count is unchanged. The trigger info is updated only
     * after the head and entries are saved.
     */
    public static DynamicObject create(DynamicObject tableCopy) {
        if (findRunningTableCopyLog(tableCopy) != null) {
            logger.info("tableCopy is running. number=" + tableCopy.get("number"));
            return null;
        }
        DynamicObject tableLog = createTableCopyLog(tableCopy);

        refreshTableCopyInfo(tableCopy);

        String message = "execution is created. number=" + tableLog.get("number") + ", id=" + tableLog.getPkValue() + ", tableCopy=" + tableCopy.get("number");
        logger.info(message);

        return tableLog;
    }

    public static void refreshTableCopyInfo(DynamicObject tableCopy) {
        // The count is incremented inside the UPDATE rather than read and rewritten, so each
        // trigger adds exactly one within a single statement.
        String sql = "UPDATE t_dbc_table_copy SET ftrigged_time=?, ftrigged_count = ftrigged_count+1 WHERE fid=?";
        // The connection comes from TX.__getAloneConnection on ISCB and is closed in the finally
        // block even if the update throws.
        Connection cn = TX.__getAloneConnection("ISCB", false, "t_dbc_table_copy", new String[0]);
        try {
            DbUtil.executeUpdate(cn, sql, Arrays.asList(new Timestamp(System.currentTimeMillis()), tableCopy.getLong("id")), Arrays.asList(Types.TIMESTAMP, Types.BIGINT));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private static DynamicObject findRunningTableCopyLog(DynamicObject tableCopy) {
        // A RUNNING log counts as active only if its modifytime is within the last 30 seconds. An
        // older RUNNING log, for example one modified 45 seconds ago, does not block a new run.
        // Only the id field is loaded.
        Timestamp deadline = new Timestamp(System.currentTimeMillis() - 30000L);

        QFilter filter = new QFilter("table_copy", "=", tableCopy.getPkValue())
                .and(new QFilter("state", "=", "RUNNING"))
                .and(new QFilter("modifytime", ">", deadline));

        return BusinessDataServiceHelper.loadSingle("dbc_table_copy_log", "id", new QFilter[]{filter});
    }

    private static DynamicObject createTableCopyLog(DynamicObject tableCopy) {
        DynamicObject tableLog = createHead(tableCopy);
        createEntries(tableCopy, D.l(tableLog.getPkValue()));
        return tableLog;
    }

    private static DynamicObject createHead(DynamicObject tableCopy) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("dbc_table_copy_log");

        // The id is generated before saving so that createEntries can use it as the fid of every
        // item row.
        long id = IDService.get().genLongId();
        String number = DataCopyTask.generateExecutionNumber(tableCopy);

        log.set("id", id);
        log.set("number", number);
        log.set("state", "READY");
        log.set("host", NetUtil.getServerId());
        // The counters start at zero and end_time and modifytime stay null, so a fresh READY log
        // carries no progress.
        log.set("success_count", 0);
        log.set("failed_count", 0);
        log.set("omitted_count", 0);
        log.set("total_bytes_count", 0);
        log.set("table_count", 0);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("start_time", new Timestamp(System.currentTimeMillis()));
        log.set("end_time", null);
        log.set("modifytime", null);

        // Only the primary keys of the source and target database references are stored on the
        // log.
        log.set("src_db", tableCopy.getDynamicObject("src_db").getPkValue());
        log.set("tar_db", tableCopy.getDynamicObject("tar_db").getPkValue());

        log.set("table_copy", tableCopy.getPkValue());
        log.set("batch_size", tableCopy.getInt("batch_size"));
        log.set("auto_create_table", tableCopy.getString("auto_create_table"));

        SaveServiceHelper.save(new DynamicObject[]{log});
        return log;
    }

    private static void createEntries(DynamicObject tableCopy, long tableLogId) {
        List<List<Object>> batch = getTables(tableCopy, tableLogId);
        saveTableEntries(batch);
    }

    /**
     * Builds one row per entry of the tables collection, each with a fresh entry id from
     * IDService. For example, three tables give three rows whose fid is the same log id.
     */
    private static List<List<Object>> getTables(DynamicObject tableCopy, long tableLogId) {
        DynamicObjectCollection entities = tableCopy.getDynamicObjectCollection("tables");
        List<List<Object>> batch = new ArrayList<>();
        for (DynamicObject entity : entities) {
            DynamicObject schema = (DynamicObject) entity.get("schema");
            // Values are in the column order of the INSERT in saveTableEntries; the sequence
            // number starts at 1 and follows the order of the tables.
            batch.add(D.asList(
                    tableLogId,
                    IDService.get().genLongId(),
                    batch.size() + 1,
                    schema.get("table_name"),
                    entity.get("filter"),
                    entity.get("define_condition"),
                    entity.get("link")
            ));
        }
        return batch;
    }

    private static void saveTableEntries(List<List<Object>> batch) {
        // With no tables no statement runs, so a log head can exist with zero item rows.
        if (!batch.isEmpty()) {
            // The connection comes from TX.getConnection on ISCB and is closed in the finally
            // block after the batch insert.
            Connection cn = TX.getConnection("ISCB", false);
            try {
                String sql = "INSERT INTO t_dbc_tc_log_items(fid,fentryid,fseq,ftable_name,ffilter,fdefine_condition,flink,frow_count,fstate,ftable_remark)VALUES(?,?,?,?,?,?,?,0,'READY',' ')";

                // Row count, state and remark are fixed literals, so only seven values are bound.
                List<Integer> types = D.asList(
                        Types.BIGINT,
                        Types.BIGINT,
                        Types.INTEGER,
                        Types.VARCHAR,
                        Types.VARCHAR,
                        Types.VARCHAR,
                        Types.VARCHAR
                );

                DbUtil.executeBatch(cn, sql, batch, types);
            } finally {
                DbUtil.close(cn, true);
            }
        }
    }
}
