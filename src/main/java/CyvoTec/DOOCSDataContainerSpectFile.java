/*
 * A spectrum read from a text file of "x value" lines (or values only, one per point), as the
 * plot's "Show as text..." writes it.
 */
package CyvoTec;

import java.io.File;

public class DOOCSDataContainerSpectFile extends DOOCSDataContainer {

    private final File file;

    public DOOCSDataContainerSpectFile(DOOCSChannel ch, File file) {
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
