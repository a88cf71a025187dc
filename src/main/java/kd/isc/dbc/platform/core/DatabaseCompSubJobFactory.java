/*
 * Recreates a DatabaseCompSubJob from its stored title and param, where the param is the parent id
 * text that getParam produced, registered as type DatabaseCompSubJob under the dbc_database_comp
 * entity.
 */
package kd.isc.dbc.platform.core;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

public class DatabaseCompSubJobFactory implements JobFactory {
    @Override
    public String getType() {
        return "DatabaseCompSubJob";
    }

    @Override
    public Job restore(String title, String param) {
        long id = D.l(param);
        return new DatabaseCompSubJob(id, title);
    }

    @Override
    public String getOwnerEntity() {
        return "dbc_database_comp";
    }
}
