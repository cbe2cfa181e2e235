/*
 * Values along locations read from a text file of "position value" lines, as
 * DOOCSDataContainerSpectFile reads a spectrum.
 */
package CyvoTec;

import java.io.File;

public class DOOCSDataContainerLocationFile extends DOOCSDataContainerSpectFile {

    public DOOCSDataContainerLocationFile(DOOCSChannel ch, File file) {
        super(ch, file);
    }
}
