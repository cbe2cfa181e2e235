/*
 * The exchange through which the DC peer elements of one component read and write the parameters
 * of each other: a read returns the first element's answer, a write reaches every element.
 */
package DalsaBex.dcpeers;

import java.awt.Component;

public interface IDC_Data_Exchange {

    /**
     * @param parameter the parameter name, any case
     * @param cmp the component the parameter refers to
     * @param ofArray further arguments of the request, handed on unchanged
     * @return the value, or <code>null</code> when no element knows the parameter
     */
    public Object getDOOCSParameter(String parameter, Component cmp, Object... ofArray);

    /**
     * @param cmp the component that starts the change
     */
    public void setDOOCSParameter(String parameter, String value, Component cmp);
}
