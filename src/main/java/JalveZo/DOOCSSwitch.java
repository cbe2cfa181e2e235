/*
 * Shows one of its cases (DOOCSSwitchCase, DOOCSIfCase), each filling the switch: in run mode the
 * first case that matches the value of the address, else the first case without a value (the
 * default), else none; before run mode the first case.
 */
package JalveZo;

import editor.jddd;

import java.awt.Component;

import javax.swing.JLayeredPane;

import ttf.doocs.clnt.EqData;

public class DOOCSSwitch extends JLayeredPane implements DOOCSParameterComponent {

    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSSwitch",
            "name", jddd.ParameterTypes.STRING, "",
            "adr", jddd.ParameterTypes.DOOCSADDRESS, "");

    public DOOCSSwitch() {
        setLayout(null);
        params.applyAll();
    }

    @Override
    public DOOCSComponentParameters doocsParameters() {
        return params;
    }

    @Override
    public String toString() {
        return getName();
    }

    /** A case matches the value: a switch case by its value, an if case by its condition. */
    private static boolean matches(Component c, EqData data) {
        if (c instanceof DOOCSSwitchCase) {
            return ((DOOCSSwitchCase) c).matches(data);
        }
        return c instanceof DOOCSIfCase && ((DOOCSIfCase) c).matches(data);
    }

    private static boolean isDefault(Component c) {
        return c instanceof DOOCSSwitchCase && ((DOOCSSwitchCase) c).isDefault();
    }

    /** Shows only the case that matches the data (null: the first case). */
    private void show(EqData data) {
        Component shown = null;
        for (Component c : getComponents()) {
            if (shown == null && (data == null || (data.error() == 0 && !isDefault(c) && matches(c, data)))) {
                shown = c;
            }
        }
        for (Component c : getComponents()) {
            if (shown == null && isDefault(c)) {
                shown = c;
            }
        }
        for (Component c : getComponents()) {
            c.setVisible(c == shown);
        }
        repaint();
    }

    @Override
    public void dataChanged(EqData data) {
        show(data);
    }

    @Override
    public void setRunMode(boolean bRun) {
        params.setRunMode(bRun);
        if (!bRun) {
            show(null);
        }
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        comp.setBounds(0, 0, getWidth(), getHeight());
        show(null);
    }

    @Override
    public void doLayout() {
        for (Component c : getComponents()) {
            c.setBounds(0, 0, getWidth(), getHeight());
        }
    }
}
