/*
 * A case of a DOOCSSwitch holding components like a panel: shown when the switch's value equals
 * its value (as text, or as a number); a case without a value is the default.
 */
package JalveZo;

import editor.jddd;

import javax.swing.JLayeredPane;

import ttf.doocs.clnt.EqData;

public class DOOCSSwitchCase extends JLayeredPane implements DOOCSParameterComponent {

    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSSwitchCase",
            "name", jddd.ParameterTypes.STRING, "",
            "value", jddd.ParameterTypes.STRING, "");

    public DOOCSSwitchCase() {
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

    public boolean isDefault() {
        return params.get("value").trim().length() == 0;
    }

    public boolean matches(EqData data) {
        String value = params.get("value").trim();
        if (value.equals(data.get_string().trim())) {
            return true;
        }
        try {
            return Double.parseDouble(value) == data.get_double() && !(data.type() == 3 || data.type() == 5 || data.type() == 7);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
