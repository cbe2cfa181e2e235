/*
 * One undo entry of the editor: a parameter of a component changed from one value to another.
 */
package editor.undo;

import JalveZo.DOOCSComponent;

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

    /** Takes the change back: the component gets its old value again. */
    public void undo() {
        ((DOOCSComponent) component).setDOOCSParameter(parameter, oldValue);
    }
}
