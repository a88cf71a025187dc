/*
 * Tells CacheableObjectManager how to build a DatabaseCompSchema from a dbc_database_comp record.
 * getDynamicObjectSelector names the fields loaded into the DynamicObject that is passed to
 * create.
 */
package kd.isc.dbc.platform.core;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;

class DatabaseCompSchemaFactory implements CacheableObjectFactory<DatabaseCompSchema> {

	@Override
	public String entityType() {
		return "dbc_database_comp";
	}

	@Override
	public DatabaseCompSchema create(DynamicObject cfg) {
		return new DatabaseCompSchema(cfg);
	}

	@Override
	public Class<DatabaseCompSchema> target() {
		return DatabaseCompSchema.class;
	}
	
	@Override
	public String getDynamicObjectSelector() {
		return "src_db_id,tar_db_id,start_time,batch_size,max_threads,inclusive_tab_patterns,exclusive_tab_patterns,log_tab_patterns";
	}

}
