/*
 * A DOOCSComponent whose parameters and address connection are kept in a
 * DOOCSComponentParameters: the interface's methods are answered from there, so a component only
 * says what its parameters are and what it does with new parameters and new data.
 */
package JalveZo;

import editor.undo.SetProperty;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.event.MouseInputListener;

import ttf.doocs.clnt.EqData;

/**
 * Every DOOCSComponent call is answered by default methods that read or write the object from
 * doocsParameters(). An implementer supplies that object and may override parameterChanged and
 * dataChanged. addDOOCSMouseListener, reconnect and dispose cast this to Component or Container,
 * so an implementer must be an AWT container.
 */
public interface DOOCSParameterComponent extends DOOCSComponent {

    /**
     * The defaults keep state in this object between calls (address, run mode, bounds), so it must
     * return the same instance every time.
     */
    DOOCSComponentParameters doocsParameters();

    /** Called after a parameter has been set (also once for each at construction). */
    default void parameterChanged(String name, String value) {
    }

    /** Called with each new reading of the address in run mode. */
    default void dataChanged(EqData data) {
    }

    @Override
    default void setDnDText(String text) {
    }

    @Override
    default String getDnDText() {
        // The drag-and-drop text is the full address, read back from the parameters.
        return getFullDoocsAddress();
    }

    /** In run mode a new address is followed at once. */
    @Override
    default void setFullDoocsAddress(String address) {
        DOOCSComponentParameters p = doocsParameters();
        // A null address is ignored. The comparison ignores case, so changing "a/b/c/d" to
        // "A/B/C/D" is not a change and does not reconnect.
        if (address != null && !address.equalsIgnoreCase(p.fullDoocsAddress)) {
            p.fullDoocsAddress = address;
            // Outside run mode only the stored address is updated.
            if (p.runMode) {
                p.connect();
            }
        }
    }

    @Override
    default String getFullDoocsAddress() {
        return doocsParameters().fullDoocsAddress;
    }

    @Override
    default void setDoocsToolTipText(String ttt) {
        // Kept under the parameter name "toolTipText", the same key getDoocsToolTipText reads.
        doocsParameters().set("toolTipText", ttt);
    }

    @Override
    default String getDoocsToolTipText() {
        return doocsParameters().get("toolTipText");
    }

    @Override
    default void setDoocsScale(boolean scale) {
        // Stored as the text "true" or "false" and read back with getBoolean.
        doocsParameters().set("scale", Boolean.toString(scale));
    }

    @Override
    default boolean getDoocsScale() {
        return doocsParameters().getBoolean("scale");
    }

    @Override
    default void setDoocsLayer(String layer) {
        doocsParameters().set("layer", layer);
    }

    @Override
    default String getDoocsLayer() {
        return doocsParameters().get("layer");
    }

    @Override
    default void setRunMode(boolean bRun) {
        // Goes through setRunMode on the parameters object, while isRunMode reads its runMode
        // field directly.
        doocsParameters().setRunMode(bRun);
    }

    @Override
    default boolean isRunMode() {
        return doocsParameters().runMode;
    }

    @Override
    default void setInitialBounds(Rectangle bounds) {
        // Keeps the Rectangle reference that was passed in.
        doocsParameters().initialBounds = bounds;
    }

    @Override
    default Rectangle getInitialBounds() {
        return doocsParameters().initialBounds;
    }

    @Override
    default DOOCSParameter[] getDOOCSParameterList() {
        return doocsParameters().getList();
    }

    @Override
    default String[] getDOOCSPropertyAllowedValues(String parameter) {
        // Returns null for every parameter here; DOOCSRadioButtons overrides this to offer its
        // orientation choices.
        return null;
    }

    @Override
    default StringBuffer getDOOCSXmlStructure() {
        return doocsParameters().getXmlStructure();
    }

    @Override
    default void setDOOCSParameter(String parameter, String value) {
        doocsParameters().set(parameter, value);
    }

    @Override
    default Object getDOOCSParameter(String parameter) {
        return doocsParameters().getParameter(parameter);
    }

    @Override
    default void addDOOCSMouseListener(MouseInputListener ml) {
        ((Component) this).addMouseListener(ml);
        ((Component) this).addMouseMotionListener(ml);
    }

    @Override
    default ArrayList<SetProperty> flipHorizontal(ArrayList<SetProperty> change) {
        // The flip and rotate defaults return the change list as given and add no property changes
        // of their own.
        return change;
    }

    @Override
    default ArrayList<SetProperty> flipVertical(ArrayList<SetProperty> change) {
        return change;
    }

    @Override
    default ArrayList<SetProperty> rotateLeft(ArrayList<SetProperty> change) {
        return change;
    }

    @Override
    default ArrayList<SetProperty> rotateRight(ArrayList<SetProperty> change) {
        return change;
    }

    @Override
    default String getErrorMessage() {
        return doocsParameters().errorMessage;
    }

    /** Connects again to the (possibly changed) full address. */
    @Override
    default void reconnect() {
        // Only this component's connection depends on run mode. Direct children that are
        // DOOCSComponents are asked to reconnect in every case.
        if (isRunMode()) {
            doocsParameters().connect();
        }
        // Only direct children are checked, so a DOOCSComponent nested inside a plain container is
        // not reached.
        for (Component child : ((java.awt.Container) this).getComponents()) {
            if (child instanceof DOOCSComponent) {
                ((DOOCSComponent) child).reconnect();
            }
        }
    }

    @Override
    default void dispose() {
        // This component disconnects before its DOOCSComponent children are disposed.
        doocsParameters().disconnect();
        for (Component child : ((java.awt.Container) this).getComponents()) {
            if (child instanceof DOOCSComponent) {
                ((DOOCSComponent) child).dispose();
            }
        }
    }
}
