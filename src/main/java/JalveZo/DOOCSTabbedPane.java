/*
 * Tabs: each DOOCSTab inside is one page, titled with its title; a click on a tab shows its page.
 */
package JalveZo;

import editor.jddd;

import java.awt.Component;

import javax.swing.JTabbedPane;

public class DOOCSTabbedPane extends JTabbedPane implements DOOCSParameterComponent {

    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSTabbedPane",
            "name", jddd.ParameterTypes.STRING, "",
            "selectedTab", jddd.ParameterTypes.INTEGER, "0",
            "font", jddd.ParameterTypes.FONT, "Dialog,1,12");

    public DOOCSTabbedPane() {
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
    public void parameterChanged(String name, String value) {
        if (name.equals("selectedTab") && getTabCount() > 0) {
            setSelectedIndex(Math.max(0, Math.min(getTabCount() - 1, Integer.parseInt(value.trim()))));
        }
    }

    /** A DOOCSTab becomes a page titled with its title. */
    @Override
    public Component add(Component comp) {
        if (comp instanceof DOOCSTab) {
            addTab(((DOOCSTab) comp).getDoocsTitle(), comp);
            parameterChanged("selectedTab", params.get("selectedTab"));
            return comp;
        }
        return super.add(comp);
    }
}
