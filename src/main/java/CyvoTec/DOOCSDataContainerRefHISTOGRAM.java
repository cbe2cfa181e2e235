/*
 * A reference curve on a histogram plot: a copy, taken once, of another channel's histogram. It
 * stays while the live histogram changes until it is taken again.
 */
package CyvoTec;

public class DOOCSDataContainerRefHISTOGRAM extends DOOCSDataContainer {

    protected final DOOCSDataContainer ref;

    public DOOCSDataContainerRefHISTOGRAM(DOOCSChannel ch, DOOCSDataContainer ref) {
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
        takeCopy();
    }

    @Override
    void startMonitoring() {
        init();
    }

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
        setPoints(x, y, n);
    }

}
