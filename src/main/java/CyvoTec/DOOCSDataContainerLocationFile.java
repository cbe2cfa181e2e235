/*
 * Values along locations read from a text file of "position value" lines (or values only, one
 * per location), as the plot's "Show as text..." writes them.
 */
package CyvoTec;

import java.io.File;

public class DOOCSDataContainerLocationFile extends DOOCSDataContainer {

    private final File file;

    public DOOCSDataContainerLocationFile(DOOCSChannel ch, File file) {
        super(ch);
        this.file = file;
    }

    @Override
    protected void init() {
        loadFile(file);
    }

    @Override
    void startMonitoring() {
        init();
    }
}
