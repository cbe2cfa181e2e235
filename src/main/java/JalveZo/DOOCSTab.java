/*
 * One page of a DOOCSTabbedPane, holding components at their own bounds like a panel.
 */
package JalveZo;

import editor.jddd;

import javax.swing.JLayeredPane;

/**
 * Holds the components of one page, placed at their own bounds with no layout manager.
 */
public class DOOCSTab extends JLayeredPane implements DOOCSParameterComponent {

    private final DOOCSComponentParameters params = new DOOCSComponentParameters(this, "DOOCSTab",
            "name", jddd.ParameterTypes.STRING, "",
            "title", jddd.ParameterTypes.STRING, "Tab",
            "background", jddd.ParameterTypes.COLOR, "238,238,238");

    public DOOCSTab() {
        setLayout(null);
        // Opaque, so the page paints its own background.
        setOpaque(true);
        // During construction the tab has no parent yet, so the title change is ignored. The pane
        // reads getDoocsTitle when the tab is added.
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

    public String getDoocsTitle() {
        return params.get("title");
    }

    @Override
    public void parameterChanged(String name, String value) {
        // The title is pushed only once the tab is a page of a DOOCSTabbedPane. indexOfComponent
        // finds this tab's position there.
        if (name.equals("title") && getParent() instanceof DOOCSTabbedPane) {
            DOOCSTabbedPane tabs = (DOOCSTabbedPane) getParent();
            tabs.setTitleAt(tabs.indexOfComponent(this), value);
        }
    }
}
