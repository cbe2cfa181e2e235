/*
 * Finds the data point nearest to a pixel of the plot: every channel offers its shown points to
 * find, and the nearest one within reach is kept with its values, address and status. The plot
 * also keeps one as its cross cursor; tool tips then give the distance to it.
 */
package CyvoTec;

public class DOOCSFindDataPoint {

    /** Points farther than this many pixels are not taken. */
    public static final int REACH = 40;
    private int mouseX, mouseY;
    private double best = REACH * REACH;
    private boolean found = false, crossVisible = false;
    public int px, py;
    public double dataX, dataY, sigma;
    public String adr, status, extra;
    public DOOCSChannel channel;

    public DOOCSFindDataPoint(int mouseX, int mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    /** Takes the point (pixel px,py; data x,y in axis units) when it is the nearest so far. */
    public void find(int px, int py, double x, double y, double sigma, String adr, String status, DOOCSChannel ch, String extra) {
        double d = (double) (px - mouseX) * (px - mouseX) + (double) (py - mouseY) * (py - mouseY);
        if (d <= best) {
            best = d;
            found = true;
            this.px = px;
            this.py = py;
            dataX = x;
            dataY = y;
            this.sigma = sigma;
            this.adr = adr;
            this.status = status;
            channel = ch;
            this.extra = extra;
        }
    }

    public boolean isFound() {
        return found;
    }

    public boolean isCrossVisible() {
        return crossVisible;
    }

    public void setCrossVisible(boolean flag) {
        crossVisible = flag;
    }

    /** x of the point, linear (undoes log10 of a log axis). */
    public double getDataX() {
        return channel != null && channel.plot.cyvoTecAxisX.isLog ? Math.pow(10, dataX) : dataX;
    }

    public double getDataY() {
        return channel != null && channel.plot.cyvoTecAxisY.isLog ? Math.pow(10, dataY) : dataY;
    }
}
