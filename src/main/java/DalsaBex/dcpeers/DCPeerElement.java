/*
 * One part of a component built from DC peer elements: it owns some of the component's parameters
 * and learns of every parameter written to the component. Elements are joined by a
 * DCGenericsHandler, which first hands each its data exchange and then tells all of them that it
 * may be used.
 */
package DalsaBex.dcpeers;

import JalveZo.DOOCSParameter;

import java.awt.Component;
import java.util.List;

public interface DCPeerElement {

    public void setDataExchange(IDC_Data_Exchange dataExchange);

    /** Called once all elements have their data exchange. */
    public void canNowUseDataExchange();

    /** Appends the parameters this element offers to the editor. */
    public void addDoocsParameter(List<DOOCSParameter> paramLst, Component cmp);

    /** @return the value of a parameter of this element, else <code>null</code> */
    public Object getDOOCSParameter(String parameter, Component cmp, Object... ofArray);

    /** Every parameter written reaches every element; names that are not its own are ignored. */
    public void setDOOCSParameter(String parameter, String value, Component cmp);

    /** @return the choices of a CHOICE parameter of this element, else <code>null</code> */
    public String[] getDOOCSPropertyAllowedValues(String parameter);
}
