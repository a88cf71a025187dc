// Stand-in for the host platform: hexadecimal text of bytes.
package kd.isc.iscb.util.dt.i;

public final class Hex {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String encode(byte[] bytes) {
		char[] s = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			s[2 * i] = DIGITS[(bytes[i] >> 4) & 15];
			s[2 * i + 1] = DIGITS[bytes[i] & 15];
		}
		return new String(s);
	}
}
