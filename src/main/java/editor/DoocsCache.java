/*
 * Values read from the control system once and kept by address, shared by all panels of this
 * program; a new panel starts with it cleared.
 */
package editor;

import java.util.concurrent.ConcurrentHashMap;

public class DoocsCache extends ConcurrentHashMap<String, Object> {

    private static final DoocsCache instance = new DoocsCache();

    public static DoocsCache getInstance() {
        return instance;
    }
}
