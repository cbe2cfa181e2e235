/*
 * Draws one channel's curve point by point: each call gets the previous and the current point in
 * data units and draws the piece between them in the channel's line style, with its marks, sigma
 * bars and status colour. With compress set, points that fall on the same pixel column are
 * gathered and drawn as one vertical min..max line; drawRemaining draws the last column.
 */
package CyvoTec;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * One instance draws one curve. In compress mode the column state (colX, colMin, colMax, colLast)
 * carries over from one draw call to the next, so only consecutive points that land in the same
 * pixel column are merged. drawRemaining must follow the last point, or the final column is never
 * drawn.
 */
public class CyvoTecDataPoint {

    private final Graphics2D g;
    private final CyvoTecAxis xaxis, yaxis;
    private final DOOCSChannel channel;
    private final Color col;
    /**
     * Maps axis units to pixels; on log axes the log10 is taken before this transform, in pixel().
     */
    private final AffineTransform tr;
    private final Point2D src = new Point2D.Double(), dst = new Point2D.Double();
    private double barBase = 0.0;
    /**
     * A colX of Integer.MIN_VALUE means no column is gathered yet. colMin and colMax hold the
     * pixel y span of the current column, and colLast holds the y of its latest point, where the
     * joining line to the next column starts.
     */
    private int colX = Integer.MIN_VALUE, colMin, colMax, colLast;

    public CyvoTecDataPoint(Graphics g, CyvoTecAxis xaxis, CyvoTecAxis yaxis, DOOCSChannel channel, Color col, AffineTransform tr, int n) {
        this.g = (Graphics2D) g;
        this.xaxis = xaxis;
        this.yaxis = yaxis;
        this.channel = channel;
        this.col = col;
        this.tr = tr;
        // Sets the channel colour at once; later drawing calls set the colour again for each
        // point, so a nonzero status can switch to the error colour.
        this.g.setColor(col);
    }

    /** y of the bar and fill base, already in axis units (log10 for a log axis). */
    public void setBarBase(double y) {
        barBase = y;
    }

    /**
     * With logDone true, x and y are already in axis units. Otherwise a value of zero or less on a
     * log axis maps to -20, far below any real range; for example, y = 1000 becomes 3 before the
     * transform.
     */
    private int[] pixel(double x, double y, boolean logDone) {
        if (!logDone) {
            x = xaxis.isLog ? (x > 0 ? Math.log10(x) : -20) : x;
            y = yaxis.isLog ? (y > 0 ? Math.log10(y) : -20) : y;
        }
        src.setLocation(x, y);
        tr.transform(src, dst);
        // clamp keeps coordinates within ±100000 and turns NaN into 0, so huge or undefined values
        // still give usable ints; for example, 3.7e9 becomes 100000.
        return new int[]{clamp(dst.getX()), clamp(dst.getY())};
    }

    private static int clamp(double v) {
        return Double.isNaN(v) ? 0 : (int) Math.max(-100000, Math.min(100000, v));
    }

    /** A dashed line from (x1,y1) to (x2,y2), e.g. a scalar shown across the plot. */
    public void drawDashed(double x1, double y1, double x2, double y2, int status, double sigma, int extra, boolean b1, boolean b2) {
        int[] a = pixel(x1, y1, false), b = pixel(x2, y2, false);
        Stroke old = g.getStroke();
        float w = channel.strokeSize.getLineWidth();
        // Dash and gap grow with the line width: a width of 2 gives 12 px dashes with 8 px gaps.
        g.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{6 * w, 4 * w}, 0f));
        g.setColor(status != 0 ? channel.getErrorColor(status) : col);
        g.drawLine(a[0], a[1], b[0], b[1]);
        g.setStroke(old);
    }

    /** The piece from the previous point to this one in the channel's style, or compressed. */
    public void draw(double x1, double y1, double x2, double y2, int status, double sigma, int extra, boolean first, boolean compress) {
        if (!compress) {
            draw(x1, y1, x2, y2, status, sigma, extra, first, channel.lineStyle, channel.marks);
            return;
        }
        // A NaN point neither starts nor closes a column and does not change colLast.
        if (Double.isNaN(y2)) {
            return;
        }
        int[] b = pixel(x2, y2, false);
        // A point in the same column only widens its span: points at pixel x 40 with y 120, 95 and
        // 130 give one line from 95 to 130.
        if (b[0] == colX) {
            colMin = Math.min(colMin, b[1]);
            colMax = Math.max(colMax, b[1]);
        } else {
            g.setColor(status != 0 ? channel.getErrorColor(status) : col);
            // A new column first draws the previous column's span, then a line from that column's
            // last point to this one, both in the new point's status colour. The very first point
            // only opens a column.
            if (colX != Integer.MIN_VALUE) {
                g.drawLine(colX, colMin, colX, colMax);
                g.drawLine(colX, colLast, b[0], b[1]);
            }
            colX = b[0];
            colMin = colMax = b[1];
        }
        colLast = b[1];
    }

    /** The piece from (x1,y1) to (x2,y2) in the given style with the given marks. */
    public void draw(double x1, double y1, double x2, double y2, int status, double sigma, int extra, boolean first,
            DOOCSChannel.LineStyle style, DOOCSChannel.Marks marks) {
        if (Double.isNaN(y2) || Double.isNaN(x2)) {
            return;
        }
        // The line from the previous point needs a finite previous point that is not the first, so
        // a NaN breaks the curve. Bars, sigma bars and marks at the current point are still drawn.
        boolean prevOk = !first && !Double.isNaN(y1) && !Double.isNaN(x1);
        int[] a = pixel(x1, y1, false), b = pixel(x2, y2, false);
        // barBase is already in axis units, so logDone is true; only the y pixel is used.
        int base = pixel(0, barBase, true)[1];
        Color c = status != 0 ? channel.getErrorColor(status) : col;
        // The fill uses the line colour at alpha 90 of 255.
        Color fill = new Color(c.getRed(), c.getGreen(), c.getBlue(), 90);
        g.setColor(c);
        switch (style) {
            case Line:
            case LineFit:
            case CandleStickFull:
            case CandleStickAvr:
                if (prevOk) {
                    g.drawLine(a[0], a[1], b[0], b[1]);
                }
                break;
            case LineFilled:
                if (prevOk) {
                    g.setColor(fill);
                    g.fillPolygon(new int[]{a[0], b[0], b[0], a[0]}, new int[]{a[1], b[1], base, base}, 4);
                    g.setColor(c);
                    g.drawLine(a[0], a[1], b[0], b[1]);
                }
                break;
            case StepLine:
            case StepLineFilled:
                if (prevOk) {
                    if (style == DOOCSChannel.LineStyle.StepLineFilled) {
                        g.setColor(fill);
                        // The filled step spans from the previous level down or up to the base. It
                        // is at least 1 px wide, so points sharing a pixel still show.
                        g.fillRect(a[0], Math.min(a[1], base), Math.max(1, b[0] - a[0]), Math.abs(base - a[1]));
                        g.setColor(c);
                    }
                    // The step runs level at the previous y, then vertically to the new y.
                    g.drawLine(a[0], a[1], b[0], a[1]);
                    g.drawLine(b[0], a[1], b[0], b[1]);
                }
                break;
            case Bar:
            case VarBar:
                g.drawLine(b[0], base, b[0], b[1]);
                break;
            case BarFilled: {
                // The bar is as wide as the gap to the previous point, or 3 px when there is none.
                int w = prevOk ? Math.max(1, b[0] - a[0]) : 3;
                g.setColor(fill);
                g.fillRect(b[0] - w / 2, Math.min(b[1], base), w, Math.abs(base - b[1]));
                g.setColor(c);
                g.drawRect(b[0] - w / 2, Math.min(b[1], base), w, Math.abs(base - b[1]));
                break;
            }
            default:
                break;
        }
        if (sigma != 0) {
            // The sigma bar spans ±|sigma| in data units, mapped through log if needed, with 4 px
            // end caps.
            int[] lo = pixel(x2, y2 - Math.abs(sigma), false), hi = pixel(x2, y2 + Math.abs(sigma), false);
            g.drawLine(b[0], lo[1], b[0], hi[1]);
            g.drawLine(b[0] - 2, lo[1], b[0] + 2, lo[1]);
            g.drawLine(b[0] - 2, hi[1], b[0] + 2, hi[1]);
        }
        drawMark(b[0], b[1], marks);
    }

    private void drawMark(int x, int y, DOOCSChannel.Marks marks) {
        // With r = 3, most marks span 7 px; Cross spans 9.
        int r = 3;
        switch (marks) {
            case Dot: g.fillOval(x - 2, y - 2, 4, 4); break;
            case Cross: g.drawLine(x - r - 1, y, x + r + 1, y); g.drawLine(x, y - r - 1, x, y + r + 1); break;
            case CrossSmall: g.drawLine(x - 2, y, x + 2, y); g.drawLine(x, y - 2, x, y + 2); break;
            case Square: g.drawRect(x - r, y - r, 2 * r, 2 * r); break;
            case Cross45: g.drawLine(x - r, y - r, x + r, y + r); g.drawLine(x - r, y + r, x + r, y - r); break;
            case Circle: g.drawOval(x - r, y - r, 2 * r, 2 * r); break;
            case Triangle: g.drawPolygon(new int[]{x - r, x + r, x}, new int[]{y + r, y + r, y - r}, 3); break;
            case Diamond: g.drawPolygon(new int[]{x - r, x, x + r, x}, new int[]{y, y - r, y, y + r}, 4); break;
            default: break;
        }
    }

    /** Draws the pixel column still gathered in compress mode. */
    public void drawRemaining() {
        if (colX != Integer.MIN_VALUE) {
            // Uses the plain channel colour, not a status colour. Resetting colX lets the same
            // object begin another curve.
            g.setColor(col);
            g.drawLine(colX, colMin, colX, colMax);
            colX = Integer.MIN_VALUE;
        }
    }
}
