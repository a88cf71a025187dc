/*
 * Lets the cache build a DatabaseCopySchema from a dbc_database_copy record. The selector names
 * the fields that DatabaseCopySchema and DatabaseCopyJob read, such as the database ids,
 * max_threads and the three pattern strings.
 */
package kd.isc.dbc.platform.core;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;

class DatabaseCopySchemaFactory implements CacheableObjectFactory<DatabaseCopySchema> {

	public String entityType() {
		return "dbc_database_copy";
	}

	@Override
	public DatabaseCopySchema create(DynamicObject cfg) {
		return new DatabaseCopySchema(cfg);
	}

	public Class<DatabaseCopySchema> target() {
		return DatabaseCopySchema.class;
	}

	public String getDynamicObjectSelector() {
		return "src_db_id,tar_db_id,start_time,batch_size,max_threads,auto_create_table,inclusive_tab_patterns,exclusive_tab_patterns,log_tab_patterns";
	}

}
