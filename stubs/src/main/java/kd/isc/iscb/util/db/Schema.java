// Stand-in for the host platform: a set of named columns.
package kd.isc.iscb.util.db;

public interface Schema {
	/** The column of that name, ignoring case, or null. */
	Column getField(String name);
}
