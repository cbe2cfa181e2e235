/*
 * A check box. With the function "Device Data" it shows whether the value of its address is not 0
 * and, in run mode, a click writes 1 or 0 to the address; with "None" it only keeps its state.
 */
package JalveZo;

import editor.jddd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import ttf.doocs.clnt.EqData;

public class DOOCSCheckBox extends JCheckBox implements DOOCSParameterComponent, ActionListener {

    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSCheckBox",
            "name", jddd.ParameterTypes.STRING, "",
            "text", jddd.ParameterTypes.STRING, "",
            "adr", jddd.ParameterTypes.DOOCSADDRESS, "",
            "function", jddd.ParameterTypes.CHOICE, "Device Data",
            "foreground", jddd.ParameterTypes.COLOR, "0,0,0",
            "font", jddd.ParameterTypes.FONT, "Dialog,1,12");

    public DOOCSCheckBox() {
        setOpaque(false);
        params.applyAll();
        addActionListener(this);
    }

    @Override
    public DOOCSComponentParameters doocsParameters() {
        return params;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        return parameter.equalsIgnoreCase("function") ? new String[] {"Device Data", "None"} : null;
    }

    @Override
    public void parameterChanged(String name, String value) {
        if (name.equals("text")) {
            setText(value);
        }
    }

    public String getDoocsFunction() {
        return params.get("function");
    }

    @Override
    public void dataChanged(EqData data) {
        if (data.error() == 0 && getDoocsFunction().equalsIgnoreCase("Device Data")) {
            setSelected(data.get_double() != 0);
        }
    }

    /** The box was clicked: its new state goes to the address. */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (isRunMode() && getDoocsFunction().equalsIgnoreCase("Device Data")) {
            String error = params.write(isSelected() ? "1" : "0");
            if (error != null) {
                ShowException.show(null, "DOOCSCheckBox", error);
            }
        }
    }
}
