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

    /** The URL of the Subversion repository that holds the panels, e.g. http://host/svn. */
    public String getSvnRepository() {
        return get("svnRepository");
    }

    /** The repository login: from the settings until it is set here; null asks for it again. */
    private String[] svnLogin;

    private String[] svnLogin() {
        if (svnLogin == null) {
            svnLogin = new String[] {get("svnName"), get("svnPassword")};
        }
        return svnLogin;
    }

    public String getSvnName() {
        return svnLogin()[0];
    }

    public String getSvnPassword() {
        return svnLogin()[1];
    }

    public void setSvnName(String name) {
        svnLogin()[0] = name;
    }

    public void setSvnPassword(String password) {
        svnLogin()[1] = password;
    }

    /** The MQTT broker for the repository's update notifications, e.g. tcp://host:1883. */
    public String getMqttBroker() {
        return get("mqttBroker");
    }

    /** The DAQ archive server that answers data requests, as host:port, e.g. localhost:4711. */
    public String getDaqServer() {
        return get("daqServer");
    }

    /** The data file of the control-system stand-in (EqCall). */
    public String getDevicesFile() {
        return get("eqcall.devices");
    }
}
