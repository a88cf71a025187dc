/*
 * Rebuilds a TableCopyCronJob of type "TABLECOPY_CRON" from the JSON its getParam writes. The
 * title argument is ignored; the title stored in the JSON is used.
 */
package kd.isc.dbc.platform.core;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class TableCopyCronJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "TABLECOPY_CRON";
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Job restore(String title, String param) {
		// Keys read here must match getParam. The constructor takes schedule, count, id, title and
		// expireTime in that order.
		Map params = (Map) Json.toObject(param);
		long id = D.l(params.get("id"));
		String tit = D.s(params.get("title"));
		String schedule = D.s(params.get("schedule"));
		long count = D.l(params.get("count"));
		long expireTime = D.l(params.get("expireTime"));
		return new TableCopyCronJob(schedule, count, id, tit, expireTime);
	}

	@Override
	public String getOwnerEntity() {
		return "dbc_table_copy";
	}

}
