// Stand-in for the host platform: a set of patterns that a text is matched against.
package kd.isc.iscb.util.script.data.fsm;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FSM {
	private final List<Pattern> patterns = new ArrayList<Pattern>();

	public void add(String regex) {
		patterns.add(Pattern.compile(regex));
	}

	/** True when any pattern matches the text. */
	public boolean matches(String text) {
		for (Pattern p : patterns) {
			if (p.matcher(text).find()) {
				return true;
			}
		}
		return false;
	}
}
