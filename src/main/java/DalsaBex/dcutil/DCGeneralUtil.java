/*
 * General helpers of the DC components: the operating system family this program runs on.
 */
package DalsaBex.dcutil;

public class DCGeneralUtil {

	public enum EOSFamily {
		Windows, Unknown, Mac, Linux, SunOS;

		/** The family named by the os.name system property. */
		public static EOSFamily getCurrent() {
			String os = System.getProperty("os.name", "").toLowerCase();
			if (os.startsWith("windows")) return Windows;
			if (os.startsWith("mac")) return Mac;
			if (os.startsWith("linux")) return Linux;
			if (os.startsWith("sunos") || os.startsWith("solaris")) return SunOS;
			return Unknown;
		}
	}
}
