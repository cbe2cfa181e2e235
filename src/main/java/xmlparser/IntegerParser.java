/*
 * Parses integers as panels and users write them: decimal, or hexadecimal after "0x". Values up
 * to the unsigned 32-bit maximum are accepted and keep their bit pattern.
 */
package xmlparser;

public class IntegerParser {

	public static int parseInt(String text) {
		String s = text.trim();
		if (s.startsWith("0x") || s.startsWith("0X")) {
			return (int) Long.parseLong(s.substring(2), 16);
		}
		return (int) Long.parseLong(s);
	}
}
