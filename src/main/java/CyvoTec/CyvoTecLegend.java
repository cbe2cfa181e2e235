/*
 * The plot's legend: one line per channel with a short line in the channel's colour and the
 * channel's legend text (description, unit, math result or error).
 */
package CyvoTec;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CyvoTecLegend extends JPanel {

    private Font legendFont = new Font("Arial", Font.PLAIN, 10);

    public CyvoTecLegend() {
        super(new GridLayout(0, 1));
        setOpaque(false);
    }

    public void setLegendFont(Font f) {
        legendFont = f;
    }

    /** Rebuilds the lines from the channels. */
    public void setLegend(List<DOOCSChannel> channels) {
        removeAll();
        for (DOOCSChannel ch : channels) {
            final Color c = ch.lineColor;
            JLabel l = new JLabel(ch.getLegendString(), new Icon() {
                @Override
                public void paintIcon(Component comp, Graphics g, int x, int y) {
                    Graphics2D g2 = (Graphics2D) g;
                    g2.setColor(c);
                    g2.setStroke(new BasicStroke(2));
                    g2.drawLine(x, y + 5, x + 16, y + 5);
                }

                @Override
                public int getIconWidth() {
                    return 18;
                }

                @Override
                public int getIconHeight() {
                    return 10;
                }
            }, JLabel.LEFT);
            l.setFont(legendFont);
            l.setForeground(ch.getLegendError() ? Color.RED : Color.DARK_GRAY);
            add(l);
        }
        revalidate();
        repaint();
    }

    /** Text of line i, for checks. */
    public String getLine(int i) {
        return i < getComponentCount() ? ((JLabel) getComponent(i)).getText() : null;
    }

    public int lineHeight() {
        return getFontMetrics(legendFont).getHeight();
    }
}
