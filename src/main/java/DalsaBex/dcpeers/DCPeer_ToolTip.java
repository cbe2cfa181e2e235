/*
 * The DC peer element of the tool tip: the text from the properties window ("toolTipText"), the
 * full address, the I/O error ("ioError", blank clears it) and custom entries ("toolTip.<key>",
 * shown in red as "toolTipError.<key>") are kept by a DCToolTipManager, which sets the assembled
 * tool tip on the component after each change.
 */
package DalsaBex.dcpeers;

import DalsaBex.dcutil.dcswingutil.DCToolTipManager;

import JalveZo.DOOCSParameter;

import editor.jddd;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;

public class DCPeer_ToolTip extends DCPeer_Basic {

    static final String CUSTOM = "toolTip.";
    static final String CUSTOM_ERROR = "toolTipError.";

    private final DCToolTipManager ttm = new DCToolTipManager();
    private String toolTipText = null;
    private String ioError = null;

    public DCPeer_ToolTip(JComponent owner) {
        super(owner);
    }

    @Override
    public void addDoocsParameter(List<DOOCSParameter> paramLst, Component cmp) {
        paramLst.add(new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL));
    }

    @Override
    public Object getDOOCSParameter(String parameter, Component cmp, Object... ofArray) {
        if (parameter.equalsIgnoreCase("toolTipText")) {
            return toolTipText;
        } else if (parameter.equalsIgnoreCase("ioError")) {
            return ioError;
        }
        return null;
    }

    @Override
    public void setDOOCSParameter(String parameter, String value, Component cmp) {
        if (parameter.equalsIgnoreCase("toolTipText")) {
            toolTipText = value;
            ttm.putToolTipFromPropertiesWindow(value);
        } else if (parameter.equalsIgnoreCase("fullDoocsAddress")) {
            ttm.putFullDoocsAddress(value);
        } else if (parameter.equalsIgnoreCase("ioError")) {
            ioError = value;
            ttm.putIOErrorMsg(value);
        } else if (parameter.startsWith(CUSTOM)) {
            ttm.putCustomTooltip(parameter.substring(CUSTOM.length()), value);
        } else if (parameter.startsWith(CUSTOM_ERROR)) {
            ttm.putCustomTooltip(parameter.substring(CUSTOM_ERROR.length()), value, true);
        } else {
            return;
        }
        String tt = ttm.calcTooltip();
        ((JComponent) owner).setToolTipText(tt.isEmpty() ? null : tt);
    }
}
