/*
 * What every panel component offers the parser, the panel and the editor: its address, its
 * parameters read and written by name, its XML, run mode, the editor's arrange operations with
 * their undo entries, and its life cycle.
 */
package JalveZo;

import editor.undo.SetProperty;

import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.event.MouseInputListener;

public interface DOOCSComponent {

    public void setDnDText(String text);

    public String getDnDText();

    public void setFullDoocsAddress(String address);

    public String getFullDoocsAddress();

    public void setDoocsToolTipText(String ttt);

    public String getDoocsToolTipText();

    public void setDoocsScale(boolean scale);

    public boolean getDoocsScale();

    public void setDoocsLayer(String layer);

    public String getDoocsLayer();

    public void setRunMode(boolean bRun);

    public boolean isRunMode();

    public void setInitialBounds(Rectangle bounds);

    public Rectangle getInitialBounds();

    public DOOCSParameter[] getDOOCSParameterList();

    public String[] getDOOCSPropertyAllowedValues(String parameter);

    public StringBuffer getDOOCSXmlStructure();

    public void setDOOCSParameter(String parameter, String value);

    public Object getDOOCSParameter(String parameter);

    public void addDOOCSMouseListener(MouseInputListener ml);

    public ArrayList<SetProperty> flipHorizontal(ArrayList<SetProperty> change);

    public ArrayList<SetProperty> flipVertical(ArrayList<SetProperty> change);

    public ArrayList<SetProperty> rotateLeft(ArrayList<SetProperty> change);

    public ArrayList<SetProperty> rotateRight(ArrayList<SetProperty> change);

    public String getErrorMessage();

    public void reconnect();

    public void dispose();
}
