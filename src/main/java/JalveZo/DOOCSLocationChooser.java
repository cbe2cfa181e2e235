/*
 * Chooses the location of the panel's address among the locations of its device: in run mode the
 * list holds the locations that the control system names for the facility and device of the
 * chooser's full address. Choosing one (from the list, or typed and confirmed with Enter) puts it
 * into the address of the pane that holds the chooser, hands that address down again and
 * restarts run mode of that pane.
 */
package JalveZo;

import editor.jddd;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

import xmlparser.DOOCSParser;

public class DOOCSLocationChooser extends JPanel implements DOOCSParameterComponent, ActionListener {

    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSLocationChooser",
            "name", jddd.ParameterTypes.STRING, "",
            "adr", jddd.ParameterTypes.DOOCSADDRESS, "",
            "foreground", jddd.ParameterTypes.COLOR, "0,0,0",
            "font", jddd.ParameterTypes.FONT, "Dialog,1,12");
    private final AutoComplete chooser = new AutoComplete();

    public DOOCSLocationChooser() {
        super(new BorderLayout());
        setOpaque(false);
        add(chooser, BorderLayout.CENTER);
        params.applyAll();
        chooser.addActionListener(e -> {
            if ("comboBoxEdited".equals(e.getActionCommand())) {
                actionPerformed(e);
            }
        });
        chooser.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                SwingUtilities.invokeLater(() -> actionPerformed(new ActionEvent(chooser, 0, "comboBoxChanged")));
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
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
        if (name.equals("font") && chooser != null) {
            chooser.setFont(getFont());
        } else if (name.equals("foreground") && chooser != null) {
            chooser.setForeground(getForeground());
        }
    }

    /** In run mode the list is filled with the locations of the device. */
    @Override
    public void setRunMode(boolean bRun) {
        params.runMode = bRun;
        if (bRun) {
            fill();
        }
    }

    @Override
    public void reconnect() {
    }

    private void fill() {
        EqAdr ea = new EqAdr(getFullDoocsAddress());
        chooser.removeAllItems();
        if (!ea.isValidAdr()) {
            return;
        }
        EqData names = new EqCall().names(new EqAdr(ea.facility() + "/" + ea.device() + "/*/" + (ea.property() == null ? "" : ea.property())));
        for (int i = 0; names.error() == 0 && i < names.array_length(); i++) {
            chooser.addItem(names.get_string_arg(i).trim());
        }
        chooser.getEditor().setItem(ea.location());
        chooser.setSelectedItem(ea.location());
    }

    /** A location was chosen: it becomes the location of the pane's address. */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object item = chooser.getSelectedItem();
        DOOCSLayeredPane lp = DOOCSParameter.getParentLayeredPane(this);
        if (!isRunMode() || item == null || item.toString().trim().length() == 0 || lp == null) {
            return;
        }
        EqAdr ea = new EqAdr(lp.getFullDoocsAddress());
        if (item.toString().trim().equals(ea.location())) {
            return;
        }
        String adr = ea.facility() + "/" + ea.device() + "/" + item.toString().trim() + "/" + (ea.property() == null ? "" : ea.property());
        lp.setFullDoocsAddress(adr);
        DOOCSParser.inherit(lp);
        // run mode again, so every component reads its new address
        lp.setRunMode(false);
        lp.setRunMode(true);
        JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
        if (frame != null) {
            String title = frame.getTitle();
            frame.setTitle((title.contains("   ") ? title.substring(0, title.indexOf("   ")) : title) + "   " + adr);
        }
    }
}
