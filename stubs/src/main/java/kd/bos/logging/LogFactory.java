// Stand-in for the host platform: logs through java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;

public final class LogFactory {

	public static Log getLog(Class<?> type) {
		final Logger logger = Logger.getLogger(type.getName());
		return new Log() {
			public void info(String message) {
				logger.info(message);
			}
		};
	}
}
