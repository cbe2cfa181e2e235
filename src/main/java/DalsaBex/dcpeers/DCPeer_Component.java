/*
 * The DC peer element of the parameters every component has: name, bounds, size, enabled, layer,
 * scale, and the run mode (not listed, so never saved).
 */
package DalsaBex.dcpeers;

import JalveZo.DOOCSParameter;

import editor.jddd;

import java.awt.Component;
import java.util.List;

/**
 * Keeps layer, scale and run mode in its own fields, while name, enabled, bounds and size are read
 * from and written to the owner directly, so they follow changes made on the component by other
 * code.
 */
public class DCPeer_Component extends DCPeer_Basic {

    /**
     * The layer answered until a "layer" write arrives.
     */
    private String layer = "NONE";
    private boolean scale = true;
    /**
     * Receives the same "runMode" write as the sibling elements through the exchange, so the
     * component can ask this element whether it runs.
     */
    private boolean runMode = false;

    public DCPeer_Component(Component owner) {
        super(owner);
    }

    /**
     * "size" and "runMode" are readable and writable but not added, so the editor lists only these
     * five.
     */
    @Override
    public void addDoocsParameter(List<DOOCSParameter> paramLst, Component cmp) {
        paramLst.add(new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL));
        paramLst.add(new DOOCSParameter("enabled", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL));
        paramLst.add(new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT));
        paramLst.add(new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE));
        paramLst.add(new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE));
    }

    @Override
    public Object getDOOCSParameter(String parameter, Component cmp, Object... ofArray) {
        // Names match in any case; a name this element does not know gives null, so the exchange
        // can ask the next element.
        if (parameter.equalsIgnoreCase("name")) {
            return owner.getName();
        } else if (parameter.equalsIgnoreCase("enabled")) {
            return owner.isEnabled();
        } else if (parameter.equalsIgnoreCase("layer")) {
            return layer;
        } else if (parameter.equalsIgnoreCase("scale")) {
            return scale;
        } else if (parameter.equalsIgnoreCase("bounds")) {
            return DOOCSParameter.getDoocsBounds(owner.getBounds());
        } else if (parameter.equalsIgnoreCase("size")) {
            return DOOCSParameter.getDoocsSize(owner.getSize());
        } else if (parameter.equalsIgnoreCase("runMode")) {
            return runMode;
        }
        return null;
    }

    @Override
    public void setDOOCSParameter(String parameter, String value, Component cmp) {
        if (parameter.equalsIgnoreCase("name")) {
            owner.setName(value);
        } else if (parameter.equalsIgnoreCase("enabled")) {
            // Boolean.parseBoolean yields true only for "true" in any case; any other text, null
            // included, disables the owner.
            owner.setEnabled(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("layer")) {
            layer = value;
        } else if (parameter.equalsIgnoreCase("scale")) {
            scale = Boolean.parseBoolean(value);
        } else if (parameter.equalsIgnoreCase("bounds")) {
            owner.setBounds(DOOCSParameter.convertToBounds(value));
        } else if (parameter.equalsIgnoreCase("size")) {
            // Sets the width and height over those of any earlier "bounds" write, keeping its
            // position.
            owner.setSize(DOOCSParameter.convertToSize(value));
        } else if (parameter.equalsIgnoreCase("runMode")) {
            runMode = Boolean.parseBoolean(value);
        }
    }
}
