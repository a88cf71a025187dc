// Stand-in for the host platform: string helpers.
package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;

public final class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static String join(Collection<String> parts, String separator) {
		return String.join(separator, parts);
	}

	/** Cuts the text to at most max characters. */
	public static String trim(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}

	/** The messages of the exception and its causes, one after another. */
	public static String getCascadeMessage(Throwable e) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			String message = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
			if (sb.indexOf(message) < 0) {
				if (sb.length() > 0) {
					sb.append(" <- ");
				}
				sb.append(message);
			}
		}
		return sb.toString();
	}

	public static String toString(Throwable e) {
		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

	/** Drops the zero characters; the same string comes back when it has none. */
	public static String replaceZeroChar(String s) {
		return s.indexOf('\0') < 0 ? s : s.replace("\0", "");
	}
}
