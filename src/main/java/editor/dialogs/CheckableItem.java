/*
 * A line of the find/replace result list: a component name with a check mark.
 */
package editor.dialogs;

public class CheckableItem {

  private final String name;
  private boolean selected = false;

  public CheckableItem(String name) {
    this.name = name;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  @Override
  public String toString() {
    return name;
  }
}
