/*
 * Receives the replies of a monitor (EqCall.get_monitor): the reply data and the user data given
 * when the monitor was started.
 */
package ttf.doocs.clnt;

public interface EqCallback {

    void dataCallback(EqData dataOut, Object userData);
}
