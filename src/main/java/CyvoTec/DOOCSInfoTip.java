/*
 * Data tips of one channel: small labels pinned at pixels of the plot. isOnIndex tells which tip
 * is under the mouse; getText and getPosition give its text and place.
 */
package CyvoTec;

import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class DOOCSInfoTip {

    private final CyvoTec_2 plot;
    private final List<Point> positions = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    public DOOCSInfoTip(CyvoTec_2 p) {
        plot = p;
    }

    public synchronized void add(Point p, String text) {
        positions.add(p);
        texts.add(text);
        plot.scheduleRepaint();
    }

    /** Index of the tip within 5 pixels of (x,y), -1 when none. */
    public synchronized int isOnIndex(int x, int y) {
        for (int i = 0; i < positions.size(); i++) {
            if (positions.get(i).distance(x, y) <= 5) {
                return i;
            }
        }
        return -1;
    }

    public synchronized String getText(int i) {
        return i >= 0 && i < texts.size() ? texts.get(i) : null;
    }

    public synchronized Point getPosition(int i) {
        return i >= 0 && i < positions.size() ? positions.get(i) : null;
    }

    public synchronized void cancel() {
        positions.clear();
        texts.clear();
    }

    /** Draws a small circle and the text at each tip, in the current colour. */
    public synchronized void paintComponent(Graphics g) {
        for (int i = 0; i < positions.size(); i++) {
            Point p = positions.get(i);
            g.drawOval(p.x - 3, p.y - 3, 6, 6);
            g.drawString(texts.get(i), p.x + 5, p.y - 5);
        }
    }
}
