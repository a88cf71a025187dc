// Stand-in for the host platform: a script run through the nashorn script engine.
package kd.isc.iscb.util.script;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public final class Script {
	private final String source;

	private Script(String source) {
		this.source = source;
	}

	public static Script compileSimpleScript(String source) {
		return new Script(source);
	}

	public Object eval() {
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
		try {
			return engine.eval(source);
		} catch (ScriptException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
