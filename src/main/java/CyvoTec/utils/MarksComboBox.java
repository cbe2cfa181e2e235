/*
 * Combo box offering every DOOCSChannel.Marks value; the plot's data table edits a channel with it.
 */
package CyvoTec.utils;

import CyvoTec.DOOCSChannel;

import javax.swing.JComboBox;

public class MarksComboBox extends JComboBox<DOOCSChannel.Marks> {

    public MarksComboBox() {
        super(DOOCSChannel.Marks.values());
    }

    public DOOCSChannel.Marks getStyle() {
        return (DOOCSChannel.Marks) getSelectedItem();
    }
}
