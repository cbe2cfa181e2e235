/*
 * Base of the DC peer elements of a component: keeps the data exchange and the component it
 * serves, and writes through the exchange in the name of that component, so the change reaches
 * all sibling elements but is not echoed back to the component itself.
 */
package DalsaBex.dcpeers;

import java.awt.Component;

public abstract class DCPeer_Basic implements DCPeerElement {

    /** The component these elements make up. */
    protected final Component owner;

    private volatile IDC_Data_Exchange dataExchange;

    protected DCPeer_Basic(Component owner) {
        this.owner = owner;
    }

    @Override
    public void setDataExchange(IDC_Data_Exchange dataExchange) {
        this.dataExchange = dataExchange;
    }

    protected IDC_Data_Exchange getDataExchange() {
        return dataExchange;
    }

    @Override
    public void canNowUseDataExchange() {
    }

    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        return null;
    }

    /** Writes a parameter to all elements of the component. */
    protected void exchange(String parameter, String value) {
        getDataExchange().setDOOCSParameter(parameter, value, owner);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
