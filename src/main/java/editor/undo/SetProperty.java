/*
 * One undo entry of the editor: a parameter of a component changed from one value to another.
 */
package editor.undo;

import java.awt.Component;

public class SetProperty {

    public final Component component;
    public final String parameter;
    public final String oldValue;
    public final String newValue;

    public SetProperty(Component component, String parameter, String oldValue, String newValue) {
        this.component = component;
        this.parameter = parameter;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
}
