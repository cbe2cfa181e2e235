/*
 * Stand-in for the channel factory of the second control system's access layer: it only keeps
 * the synchronous-get flag, since the control-system stand-in (EqCall) answers every get at once.
 */
package de.desy.tine.accesslayer;

public class ChannelFactory {

    private static final ChannelFactory instance = new ChannelFactory();
    private boolean synchronousGet = false;

    public static ChannelFactory getInstance() {
        return instance;
    }

    public void setUseSynchronousGetValue(boolean synchronousGet) {
        this.synchronousGet = synchronousGet;
    }
}
