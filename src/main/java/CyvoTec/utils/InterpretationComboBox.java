/*
 * Combo box offering every DOOCSChannel.Interpretation value; the plot's data table edits a channel with it.
 */
package CyvoTec.utils;

import CyvoTec.DOOCSChannel;

import javax.swing.JComboBox;

public class InterpretationComboBox extends JComboBox<DOOCSChannel.Interpretation> {

    public InterpretationComboBox() {
        super(DOOCSChannel.Interpretation.values());
    }

    public DOOCSChannel.Interpretation getStyle() {
        return (DOOCSChannel.Interpretation) getSelectedItem();
    }
}
