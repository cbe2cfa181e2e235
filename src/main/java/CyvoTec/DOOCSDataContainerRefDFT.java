/*
 * A reference curve on a DFT plot: a copy, taken once, of another channel's DFT (or the DFT of
 * its signal when it is no DFT). It stays while the live curve moves until it is taken again.
 */
package CyvoTec;

public class DOOCSDataContainerRefDFT extends DOOCSDataContainer {

    protected final DOOCSDataContainer ref;

    public DOOCSDataContainerRefDFT(DOOCSChannel ch, DOOCSDataContainer ref) {
        super(ch);
        this.ref = ref;
    }

    @Override
    protected void init() {
        if (ref == null) {
            errorMsg = "no reference";
            return;
        }
        descriptionMsg = "Ref: " + ref.descriptionMsg;
        eguText = ref.eguText;
        takeCopy();
    }

    @Override
    void startMonitoring() {
        init();
    }

    /** Copies the reference's curve (the DFT of it when the reference is a signal). */
    void takeCopy() {
        int n;
        double[] x, y;
        synchronized (ref.channel.plot.SyncLock) {
            n = ref.getDataLength();
            x = new double[n];
            y = new double[n];
            for (int i = 0; i < n; i++) {
                x[i] = ref.getXData(i);
                y[i] = ref.getYData(i);
            }
        }
        setCopy(x, y, n);
    }

    /** Shows the copy: as it is when the reference is a DFT, else the DFT of it. */
    void setCopy(double[] x, double[] y, int n) {
        if (ref instanceof DOOCSDataContainerDFT || ref instanceof DOOCSDataContainerRefDFT || n < 2) {
            setPoints(x, y, n);
        } else {
            double[][] r = DOOCSDataContainerDFT.dft(y, n, x[1] - x[0] != 0 ? x[1] - x[0] : 1.0);
            setPoints(r[0], r[1], r[0].length);
        }
    }

}
