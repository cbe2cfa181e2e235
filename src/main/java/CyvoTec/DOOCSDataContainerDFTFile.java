/*
 * The amplitude spectrum (DFT) of a signal read from the channel's "file:" text file.
 */
package CyvoTec;

import java.io.File;
import java.io.IOException;

public class DOOCSDataContainerDFTFile extends DOOCSDataContainerDFT {

    public DOOCSDataContainerDFTFile(DOOCSChannel ch) {
        super(ch);
    }

    @Override
    protected void init() {
        // Drops the five-character "file:" prefix when present, so an address without it is taken
        // as the path itself.
        File f = new File(channel.doocsAdr.startsWith("file:") ? channel.doocsAdr.substring(5) : channel.doocsAdr);
        try {
            double[][] d = readText(f, null);
            int n = d[0].length;
            descriptionMsg = f.getName();
            errorMsg = "";
            // The spacing of the first two x values is used as dt, so x values 0.0 and 0.5 give dt
            // 0.5; a single sample or two equal x values gives 1.0.
            transform(d[1], n, n > 1 && d[0][1] != d[0][0] ? d[0][1] - d[0][0] : 1.0);
        } catch (IOException e) {
            errorMsg = "read file error: " + e.getMessage();
        }
    }

    @Override
    void startMonitoring() {
        // Monitoring only reads the file again through init.
        init();
    }
}
