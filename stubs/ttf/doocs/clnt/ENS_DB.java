/*
 * Stand-in for the client of the control system's name service. It knows the devices that the
 * EqCall stand-in serves and keeps the user names and passwords given to it; sets need no rights.
 */
package ttf.doocs.clnt;

import java.util.HashMap;
import java.util.Map;

public class ENS_DB {

    private static final ENS_DB instance = new ENS_DB();
    private static final Map<String, String> users = new HashMap<>();

    public ENS_DB() {
    }

    public static ENS_DB getInstance() {
        return instance;
    }

    /** The server's protocol (always 1) for a served device; null for any other address. */
    public ENSinfo find(EqAdr adr) {
        if (!EqCall.serves(adr)) {
            return null;
        }
        ENSinfo info = new ENSinfo();
        info.protocol = 1;
        return info;
    }

    /** The user given last to addAuth, null before. */
    private static String authUser = null;

    /** Keeps the user's password and says so. */
    public String addAuth(String user, String pass, boolean atSite) {
        synchronized (users) {
            users.put(user, pass);
            authUser = user;
        }
        return "user " + user + " added";
    }

    /** The user given last to addAuth: the one whose rights this program's sets carry; null before. */
    public String getAuthUser() {
        synchronized (users) {
            return authUser;
        }
    }
}
