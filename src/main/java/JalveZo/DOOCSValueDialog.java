/*
 * A small window with what the server says about one value: the value, its type, time, unit,
 * range and description (from the ".EGU" and ".DESC" properties when they exist).
 */
package JalveZo;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

public class DOOCSValueDialog extends JDialog {

    private boolean filled = false;

    public DOOCSValueDialog(String adr) {
        setTitle(adr);
        EqCall eq = new EqCall();
        EqData value = new EqData();
        eq.get(new EqAdr(adr), new EqData(), value);
        if (value.error() != 0) {
            return;
        }
        JPanel p = new JPanel(new GridLayout(0, 2, 10, 2));
        p.setBorder(new EmptyBorder(8, 8, 8, 8));
        add(p, "value", value.get_string());
        add(p, "type", value.type_string());
        add(p, "time", new java.util.Date(value.get_time(0)).toString());
        EqData egu = new EqData();
        eq.get(new EqAdr(adr + ".EGU"), new EqData(), egu);
        if (egu.error() == 0) {
            add(p, "unit", egu.get_string_arg());
            add(p, "range", egu.get_float(1) + " .. " + egu.get_float(2));
        }
        EqData desc = new EqData();
        eq.get(new EqAdr(adr + ".DESC"), new EqData(), desc);
        if (desc.error() == 0) {
            add(p, "description", desc.get_string());
        }
        setContentPane(p);
        pack();
        filled = true;
    }

    private static void add(JPanel p, String name, String text) {
        p.add(new JLabel(name));
        p.add(new JLabel(text));
    }

    /** False when the value could not be read. */
    public boolean isFilled() {
        return filled;
    }

    public void showDialog(Component owner) {
        setLocationRelativeTo(owner);
        setVisible(true);
    }
}
