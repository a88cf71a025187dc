// Stand-in for the host platform: the id of this server process.
package kd.isc.iscb.util.misc;

import java.lang.management.ManagementFactory;

public final class NetUtil {

	/** The process id and host name, as pid@host. */
	public static String getServerId() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}
}
