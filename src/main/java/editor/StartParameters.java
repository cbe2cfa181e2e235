/*
 * The program's settings. They are read once from the properties file named by the system
 * property "jddd.settings" (default: jddd.properties in the working folder, if it exists); a
 * system property of the same name, e.g. -DensHost=..., overrides the file.
 */
package editor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class StartParameters {

    private static StartParameters instance = null;

    private final Properties settings = new Properties();

    private StartParameters() {
        String file = System.getProperty("jddd.settings", "jddd.properties");
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        } catch (IOException e) {
            if (System.getProperty("jddd.settings") != null) {
                System.err.println("StartParameters: can't read " + file + ": " + e);
            }
        }
    }

    public static synchronized StartParameters getInstance() {
        if (instance == null) {
            instance = new StartParameters();
        }
        return instance;
    }

    private String get(String key) {
        return System.getProperty(key, settings.getProperty(key));
    }

    /** The host of the control system's name service. */
    public String getEnsHost() {
        return get("ensHost");
    }

    /** The network domain of the site; a host in it runs "at the site". */
    public String getSiteDomain() {
        return get("siteDomain");
    }
}
