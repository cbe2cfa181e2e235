/*
 * A reference curve on a histogram plot: a copy, taken once, of another channel's histogram. It
 * stays while the live histogram changes until it is taken again.
 */
package CyvoTec;

public class DOOCSDataContainerRefHISTOGRAM extends DOOCSDataContainerRefDFT {

    public DOOCSDataContainerRefHISTOGRAM(DOOCSChannel ch, DOOCSDataContainer ref) {
        super(ch, ref);
    }

    /** The histogram is shown as it was copied. */
    @Override
    void setCopy(double[] x, double[] y, int n) {
        setPoints(x, y, n);
    }
}
