/*
 * A panel or other file as it was read, from the repository, the disk or the jar: its path, its
 * repository details where it has them, and its content.
 */
package GarroLix;

import java.util.Collection;
import java.util.Date;

public class JSVNFileInfo {

    public String filepath;
    public String author;
    public Date date;
    public long size;
    public long revision;
    public byte[] buf;
    public Collection logEntries;

    public JSVNFileInfo(String filepath, String author, Date date, long size, long revision, byte[] buf, Collection logEntries) {
        this.filepath = filepath;
        this.author = author;
        this.date = date;
        this.size = size;
        this.revision = revision;
        this.buf = buf;
        this.logEntries = logEntries;
    }
}
