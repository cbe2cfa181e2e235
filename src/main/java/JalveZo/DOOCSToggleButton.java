/*
 * A toggle button that is pressed while the value of its address is not 0; in run mode a click
 * reads the address and writes the other state (1 or 0), and the button follows what the address
 * then holds.
 */
package JalveZo;

import editor.jddd;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JToggleButton;

import ttf.doocs.clnt.EqData;

public class DOOCSToggleButton extends JToggleButton implements DOOCSParameterComponent {

    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSToggleButton",
            "name", jddd.ParameterTypes.STRING, "",
            "text", jddd.ParameterTypes.STRING, "",
            "adr", jddd.ParameterTypes.DOOCSADDRESS, "",
            "foreground", jddd.ParameterTypes.COLOR, "0,0,0",
            "font", jddd.ParameterTypes.FONT, "Dialog,1,12");
    /** The state the address had at the last reading. */
    private boolean on = false;

    public DOOCSToggleButton() {
        setMargin(new java.awt.Insets(0, 0, 0, 0));
        params.applyAll();
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (isRunMode() && e.getButton() == MouseEvent.BUTTON1 && params.getAdr() != null) {
                    params.read();
                    String error = params.write(on ? "0" : "1");
                    setSelected(on);
                    if (error != null) {
                        ShowException.show(null, "DOOCSToggleButton", error);
                    }
                }
            }
        });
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
    public void parameterChanged(String name, String value) {
        if (name.equals("text")) {
            setText(value);
        }
    }

    @Override
    public void dataChanged(EqData data) {
        if (data.error() == 0) {
            on = data.get_double() != 0;
            setSelected(on);
        }
    }
}
