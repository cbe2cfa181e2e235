/*
 * A case of a DOOCSSwitch holding components like a panel: shown when the switch's value compares
 * with its value as its operator says ("==", "!=", "<", "<=", ">", ">=").
 */
package JalveZo;

import editor.jddd;

import javax.swing.JLayeredPane;

import ttf.doocs.clnt.EqData;

/**
 * The layout is null, so each component the case holds stays at the bounds it sets for itself; the
 * case has no painting or mode handling of its own.
 */
public class DOOCSIfCase extends JLayeredPane implements DOOCSParameterComponent {

    /**
     * The "value" parameter is stored as text and is parsed again on each call to matches, so a
     * change to it takes effect on the next comparison.
     */
    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSIfCase",
            "name", jddd.ParameterTypes.STRING, "",
            "operator", jddd.ParameterTypes.CHOICE, "==",
            "value", jddd.ParameterTypes.DOUBLE, "0");

    public DOOCSIfCase() {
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

    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        return parameter.equalsIgnoreCase("operator") ? new String[] {"==", "!=", "<", "<=", ">", ">="} : null;
    }

    /**
     * A value that is not a number never matches, and an operator outside the six choices falls
     * back to "==". For example, value " 3 " with ">=" matches 3.0 and 4.5 but not 2.9.
     */
    public boolean matches(EqData data) {
        double v;
        try {
            v = Double.parseDouble(params.get("value").trim());
        } catch (NumberFormatException e) {
            return false;
        }
        double d = data.get_double();
        switch (params.get("operator").trim()) {
            case "!=": return d != v;
            case "<": return d < v;
            case "<=": return d <= v;
            case ">": return d > v;
            case ">=": return d >= v;
            // If the data's double is NaN, no operator but "!=" gives true.
            default: return d == v;
        }
    }
}
