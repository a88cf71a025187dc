// Stand-in for the host platform: localized texts; this stand-in has only the texts given in the code.
package kd.bos.dataentity.resource;

public final class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}
