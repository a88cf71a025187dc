// Stand-in for the host platform: constants of the scheduled jobs (none used here).
package kd.isc.iscb.platform.core.startjob;

public interface Const {
}
