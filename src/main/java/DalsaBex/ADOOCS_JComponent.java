/*
 * A panel component made of DC peer elements: every DOOCSComponent call is a parameter read or
 * write through the DCGenericsHandler that joins the elements, with this component as the peer.
 * The values the parameters have once the elements are joined are the defaults; the saved XML
 * leaves them out.
 */
package DalsaBex;

import DalsaBex.dcpeers.DCGenericsHandler;
import DalsaBex.dcpeers.DCPeerElement;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSParameter;

import editor.undo.SetProperty;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.event.MouseInputListener;

/**
 * @param <P> the type of the elements the component is built from
 */
public abstract class ADOOCS_JComponent<P extends DCPeerElement> extends JComponent implements DOOCSComponent {

    private DCGenericsHandler handler;
    private final Map<String, Object> defaults = new HashMap<>();
    private String fullDoocsAddress = null;
    private Rectangle m_initialBounds;

    /**
     * Joins the elements; called once at the end of the subclass constructor. The values found
     * afterwards are the defaults.
     */
    @SafeVarargs
    protected final void initDCPeers(P... elems) {
        handler = new DCGenericsHandler(elems);
        handler.setDCPeer(this);
        for (DOOCSParameter p : handler.getDOOCSParameterList()) {
            defaults.put(p.parameter.toLowerCase(), getDOOCSParameter(p.parameter));
        }
    }

    /** @return true when the parameter still has the value it had when the elements were joined */
    public boolean isDefaultValue(String parameter) {
        String key = parameter.toLowerCase();
        return defaults.containsKey(key) && Objects.equals(defaults.get(key), getDOOCSParameter(parameter));
    }

    /** The XML element name. */
    public String getDOOCSType() {
        return getClass().getSimpleName();
    }

    public String getDOOCSName() {
        return getName();
    }

    @Override
    public void setDnDText(String text) {
    }

    @Override
    public String getDnDText() {
        return fullDoocsAddress;
    }

    @Override
    public void setFullDoocsAddress(String address) {
        fullDoocsAddress = address;
        setDOOCSParameter("fullDoocsAddress", address);
    }

    @Override
    public String getFullDoocsAddress() {
        return fullDoocsAddress;
    }

    @Override
    public void setDoocsToolTipText(String ttt) {
        setDOOCSParameter("toolTipText", ttt);
    }

    @Override
    public String getDoocsToolTipText() {
        return (String) getDOOCSParameter("toolTipText");
    }

    @Override
    public void setDoocsScale(boolean scale) {
        setDOOCSParameter("scale", Boolean.toString(scale));
    }

    @Override
    public boolean getDoocsScale() {
        return Boolean.TRUE.equals(getDOOCSParameter("scale"));
    }

    @Override
    public void setDoocsLayer(String layer) {
        setDOOCSParameter("layer", layer);
    }

    @Override
    public String getDoocsLayer() {
        return (String) getDOOCSParameter("layer");
    }

    @Override
    public void setRunMode(boolean bRun) {
        setDOOCSParameter("runMode", Boolean.toString(bRun));
    }

    @Override
    public boolean isRunMode() {
        return Boolean.TRUE.equals(getDOOCSParameter("runMode"));
    }

    @Override
    public void setInitialBounds(Rectangle bounds) {
        m_initialBounds = bounds;
    }

    @Override
    public Rectangle getInitialBounds() {
        return m_initialBounds;
    }

    @Override
    public DOOCSParameter[] getDOOCSParameterList() {
        return handler.getDOOCSParameterList();
    }

    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        return handler.getDOOCSPropertyAllowedValues(parameter);
    }

    @Override
    public StringBuffer getDOOCSXmlStructure() {
        return handler.getDOOCSXmlStructure(getDOOCSType(), getDOOCSName(), this);
    }

    @Override
    public void setDOOCSParameter(String parameter, String value) {
        handler.setDOOCSParameter(parameter, value, this);
        repaint();
    }

    @Override
    public Object getDOOCSParameter(String parameter) {
        return handler.getDOOCSParameter(parameter, this);
    }

    @Override
    public void addDOOCSMouseListener(MouseInputListener ml) {
        addMouseListener(ml);
        addMouseMotionListener(ml);
    }

    @Override
    public ArrayList<SetProperty> flipHorizontal(ArrayList<SetProperty> change) {
        return change;
    }

    @Override
    public ArrayList<SetProperty> flipVertical(ArrayList<SetProperty> change) {
        return change;
    }

    @Override
    public ArrayList<SetProperty> rotateLeft(ArrayList<SetProperty> change) {
        return change;
    }

    @Override
    public ArrayList<SetProperty> rotateRight(ArrayList<SetProperty> change) {
        return change;
    }

    /** The I/O error shown in the tool tip, or null. */
    @Override
    public String getErrorMessage() {
        return (String) getDOOCSParameter("ioError");
    }

    /** Sets the address again, which starts its connection anew. */
    @Override
    public void reconnect() {
        setFullDoocsAddress(fullDoocsAddress);
    }

    @Override
    public void dispose() {
        setRunMode(false);
    }

    @Override
    public String toString() {
        return getName();
    }
}
