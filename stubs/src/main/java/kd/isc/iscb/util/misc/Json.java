// Stand-in for the host platform: JSON through fastjson.
package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;

public final class Json {

	public static Object toObject(String json) {
		return JSON.parse(json);
	}

	public static String toString(Object value) {
		return JSON.toJSONString(value);
	}
}
