/*
 * Fans one data-exchange interface out over a fixed array of elements, and optionally forwards
 * changes to a DOOCS peer component. Construction runs in two passes: every element gets this
 * handler before any is told to start using it. Reads ask elements in array order and return the
 * first answer. Writes go to every element, then to the peer unless the peer started the change.
 * getDOOCSXmlStructure combines these to write only non-default, changed parameters.
 */
package DalsaBex.dcpeers;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSParameter;

import DalsaBex.ADOOCS_JComponent;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Generic data exchange handler for a set of {@link DCPeerElement}s.
 */
public class DCGenericsHandler implements IDC_Data_Exchange {

    /**
     * @see #getDCPeer()
     * @see #setDCPeer(DOOCSComponent)
     * @see #getDCPeerAsComponent()
     */
    private volatile DOOCSComponent dcPeer;

    /**
     * The elements whose data exchange this handler generalizes.
     */
    private final DCPeerElement[] elems;

    /**
     * Registers this handler as data exchange of all given elements and afterwards informs them
     * that they can now use it.
     * 
     * @param elems the elements handled by this instance
     */
    public DCGenericsHandler(DCPeerElement... elems){
        // The caller's array is stored without copying, so later changes to it show through here
        // and in equals and hashCode.
        this.elems = elems;
        
        // tell all children that *I* am the handler, so I can resolve dataExchange calls on this level
        for (DCPeerElement dcPeerElement : elems) {
            // Every element must be registered before any is told it may use the exchange.
            // Otherwise an early element could call through this handler to siblings that are not
            // yet wired.
            this.tellDCPeerElementThatIHandleTheDataExchange(dcPeerElement);
        }
        // tell all children that they can now operate with the "now initialized" dataExchange
        for (DCPeerElement dcPeerElement : elems) {
            this.tellDCPeerElementThatItCanNowUseDataExchange(dcPeerElement);
        }
    }

    private void tellDCPeerElementThatIHandleTheDataExchange(DCPeerElement dcPeerElement) {
        dcPeerElement.setDataExchange(this);
    }

    private void tellDCPeerElementThatItCanNowUseDataExchange(DCPeerElement dcPeerElement) {
        dcPeerElement.canNowUseDataExchange();
    }

    /**
     * dcPeer is volatile, so a peer set on one thread is seen by readers on others.
     */
    public DOOCSComponent getDCPeer() {
        return dcPeer;
    }

    public void setDCPeer(DOOCSComponent dcPeer) {
        this.dcPeer = dcPeer;
    }

    protected Component getDCPeerAsComponent() {
        DOOCSComponent dcPeer = getDCPeer();
        // Returns null when no peer is set or the peer is not an AWT Component. Elements then get
        // null as their component.
        return dcPeer instanceof Component ? (Component) dcPeer : null;
    }

    private DCPeerElement[] getElems() {
        return elems;
    }

    /**
     * @return a copy of the elements.
     */
    @Deprecated()
    public DCPeerElement[] copyDCPEs() {
        return Arrays.copyOf(getElems(), getElems().length);
    }

    /**
     * Collects the DOOCS parameters of all elements and applies the order strategy.
     * 
     * @return the collected parameters
     * @see #getDOOCSParameter(String, Component, Object...)
     * @see #getDOOCSPropertyAllowedValues(String)
     */
    public DOOCSParameter[] getDOOCSParameterList() {
    
        // Every element receives the same peer component and appends its own parameters to the
        // shared list, so the final order follows the element order.
        Component dcPeerAsComponent = getDCPeerAsComponent();
        
        List<DOOCSParameter> paramLst = new LinkedList<DOOCSParameter>();
        
        for (DCPeerElement el : this.getElems()) {
            el.addDoocsParameter(paramLst, dcPeerAsComponent);
        }
        
        applyOrderStrategy(paramLst);
    
        // The typed array argument makes toArray return a DOOCSParameter array, not Object[].
        return paramLst.toArray(new DOOCSParameter[] {});
    }

    /**
     * Moves the "toolTipText" parameter to the end of the list.
     * 
     * @param paramLst The DOOCS parameter list to reorder.
     */
    void applyOrderStrategy(List<DOOCSParameter> paramLst) {
        String pNameOfMovee = "toolTipText";
        moveNamedParameterToEndOf(pNameOfMovee, paramLst);
    }

    /**
     * Put the named parameter into the end of list.
     * 
     * @param pNameOfMovee The parameter name to move to end.
     * @param paramLst The {@link DOOCSParameter} Collection list.
     */
    private void moveNamedParameterToEndOf(String pNameOfMovee, List<DOOCSParameter> paramLst) {
        for (DOOCSParameter param : paramLst) {
            // The name match ignores case, and only the first match is moved. The loop breaks
            // right after the list changes, which also avoids continuing iteration over a modified
            // list.
            if(param.parameter.equalsIgnoreCase(pNameOfMovee)){
                moveParameterToEndOf(param, paramLst);
                break;
            }
        }
    }

    /**
     * @param toBeMovedToTheEnd The {@link DOOCSParameter} which should be moved to the end.
     * @param paramLst The {@link DOOCSParameter} Collection list.
     */
    private void moveParameterToEndOf(DOOCSParameter toBeMovedToTheEnd, List<DOOCSParameter> paramLst) {
        // remove(Object) drops the first element that equals the one passed, then add appends it
        // at the tail.
        paramLst.remove(toBeMovedToTheEnd);
        paramLst.add(toBeMovedToTheEnd);
    }

    /**
     * Returns the first non-<code>null</code> value any element provides, else <code>null</code>.
     */
    @Override
    public Object getDOOCSParameter(String parameter, Component cmp, Object... ofArray) {
        
        for (DCPeerElement el : this.getElems()) {
            // Element order sets priority: an earlier element answering non-null hides later ones.
            Object par = el.getDOOCSParameter(parameter, cmp, ofArray);
            if (par != null) {
                return par;
            }
        }
    
        return null;
    }

    /**
     * Passes the value to all elements and, unless it came from there, to the DC peer.
     * 
     * {@inheritDoc}
     */
    @Override
    public void setDOOCSParameter(String parameter, String value, Component cmp) {
    
        for (DCPeerElement el : this.getElems()) {
            el.setDOOCSParameter(parameter, value, cmp);
        }
        
        DOOCSComponent dcPeer = getDCPeer();
        // The identity check stops a change that came from the peer itself from being echoed back
        // to it.
        if (cmp != dcPeer && dcPeer != null) {
            dcPeer.setDOOCSParameter(parameter, value);
        }
    }


    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        
        for (DCPeerElement el : this.getElems()) {
            String[] pav = el.getDOOCSPropertyAllowedValues(parameter);
            // An empty array counts as no answer, so the search goes on to the next element.
            if (pav != null && pav.length > 0) {
                return pav;
            }
        }
    
        return null;
    }
    
    /**
     * Builds the XML structure of the component with its changed parameters.
     * 
     * @param dcTypeName {@link DOOCSComponent#getDOOCSType()}
     * @param dcObjectName {@link DOOCSComponent#getDOOCSName()}
     * @param cmp The {@link Component} our DOOCS property refers to.
     * @return the XML structure
     * @see #getDOOCSParameterList()
     */
    public StringBuffer getDOOCSXmlStructure(String dcTypeName, String dcObjectName, Component cmp) {
    
        // create xml structure
        final StringBuffer xmlStructure = new StringBuffer("<" + dcTypeName + " ");
        
        // name and bounds parameters
        xmlStructure.append("name=\"").append(DOOCSParameter.correct(dcObjectName)).append("\" ");
        // cmp must not be null here, because its bounds are read directly.
        xmlStructure.append("bounds=\"").append(DOOCSParameter.getDoocsBounds(cmp.getBounds())).append("\">");
        
        // When cmp is not an ADOOCS_JComponent, refCP is null. Then neither default-value skipping
        // nor parent comparison happens, and every non-null parameter is written.
        ADOOCS_JComponent<DCPeer_Basic> refCP = convertToRefOrNull(cmp);
        
        // get the dc peers parent - if it's also a dc type, check if it has the same
        // properties value for comparison
        DOOCSComponent dcParent = getDOOCSCompenentParentOrNull(refCP);
        
        DOOCSParameter[] params = getDOOCSParameterList();
    
        for (DOOCSParameter param : params) {
            String paramI = param.parameter;
            
            // name and bounds are already written as attributes. Parameters still at their default
            // are skipped, except enabled, which is filtered by its value below.
            final boolean b = "name".equalsIgnoreCase(paramI) || "bounds".equalsIgnoreCase(paramI) 
                || (refCP != null && refCP.isDefaultValue(paramI) && !paramI.equalsIgnoreCase("enabled"));
            
            if(b) continue;
    
            Object dpVal = getDOOCSParameter(paramI, cmp);
            if (dpVal == null) {
                continue;
            }     
           
            /*
             * print only changed properties:
             *           - "enabled" only when it is false
             *           - others only when they differ from the parent's value
             */
            if (paramI.equalsIgnoreCase("enabled") && (Boolean) dpVal) {
                // enabled is written only when false, and its value is assumed to be a Boolean.
                continue;
            }
            // Values equal to the DOOCS parent's value for the same parameter are left out.
            if (dcParent != null && dpVal.equals(dcParent.getDOOCSParameter(paramI)) && !paramI.equalsIgnoreCase("enabled")) {
                continue;
            }
            
            xmlStructure.append("<").append(paramI).append(">");
            // The value's toString passes through DOOCSParameter.correct, like the name attribute.
            xmlStructure.append(DOOCSParameter.correct(dpVal.toString()));
            xmlStructure.append("</").append(paramI).append(">");
        }
        
        // Each element ends with a newline, so structures for several components can be joined
        // line by line.
        xmlStructure.append("</").append(dcTypeName).append(">\n");
        
        return xmlStructure;
    }

    /**
     * @param refCP the component, may be <code>null</code>
     * @return its parent if that is a {@link DOOCSComponent}, else <code>null</code>
     */
    private DOOCSComponent getDOOCSCompenentParentOrNull(ADOOCS_JComponent<DCPeer_Basic> refCP) {
        // A null component or a parent that is not a DOOCSComponent both give null.
        Container parent = refCP == null ? null : refCP.getParent();
        return parent instanceof DOOCSComponent ? (DOOCSComponent) parent : null;
    }
    
    

    /**
     * @param cmp the component
     * @return the component as {@link ADOOCS_JComponent}, or <code>null</code> if it is none
     */
    private ADOOCS_JComponent<DCPeer_Basic> convertToRefOrNull(Component cmp) {
        // The generic cast is unchecked, because only the raw type can be tested at runtime.
        return cmp instanceof ADOOCS_JComponent ? (ADOOCS_JComponent<DCPeer_Basic>)cmp : null;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only elems goes into the hash, which matches equals. The peer is ignored by both.
        result = prime * result + Arrays.hashCode(elems);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DCGenericsHandler other = (DCGenericsHandler) obj;
        // Arrays.equals compares elements pairwise with their own equals, in order.
        if (!Arrays.equals(elems, other.elems))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // The text lists the elements via Arrays.toString and leaves out the peer.
        return "DCGenericsHandler [elems=" + Arrays.toString(elems) + "]";
    }

}
