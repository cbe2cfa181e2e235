/*
 * Combo box offering every DOOCSChannel.LineStyle value; the plot's data table edits a channel with it.
 */
package CyvoTec.utils;

import CyvoTec.DOOCSChannel;

import javax.swing.JComboBox;

public class StyleComboBox extends JComboBox<DOOCSChannel.LineStyle> {

    public StyleComboBox() {
        super(DOOCSChannel.LineStyle.values());
    }

    public DOOCSChannel.LineStyle getStyle() {
        return (DOOCSChannel.LineStyle) getSelectedItem();
    }
}
