/*
 * The plot component (being written; the full class follows).
 */
package CyvoTec;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSParameter;
import editor.undo.SetProperty;

import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.MouseInputListener;

public class CyvoTec_2 extends JComponent implements DOOCSComponent {

    public enum PlotType {
        PLOTSPECTRUM, PLOTDFT, PLOTHIST, PLOTXY, PLOTXY2, PLOTDFTREF, PLOTHISTOGRAM, PLOTHISTOGRAMREF, PLOTLOCATION
    }

    public PlotType plotType;
    public JPopupMenu activePopup = null;
    private String fullDoocsAddress = "", dndText = null, toolTip = null, layer = "NONE";
    private boolean doocsScale = true, runMode = false;
    private Rectangle initialBounds;

    public CyvoTec_2() {
        this(PlotType.PLOTSPECTRUM);
    }

    public CyvoTec_2(PlotType t) {
        plotType = t;
    }

    public JPopupMenu getVisiblePopup() {
        return activePopup;
    }

    public void clearRubberband() {
    }

    @Override public void setDnDText(String text) { dndText = text; }
    @Override public String getDnDText() { return dndText; }
    @Override public void setFullDoocsAddress(String address) { fullDoocsAddress = address; }
    @Override public String getFullDoocsAddress() { return fullDoocsAddress; }
    @Override public void setDoocsToolTipText(String ttt) { toolTip = ttt; }
    @Override public String getDoocsToolTipText() { return toolTip; }
    @Override public void setDoocsScale(boolean scale) { doocsScale = scale; }
    @Override public boolean getDoocsScale() { return doocsScale; }
    @Override public void setDoocsLayer(String l) { layer = l; }
    @Override public String getDoocsLayer() { return layer; }
    @Override public void setRunMode(boolean bRun) { runMode = bRun; }
    @Override public boolean isRunMode() { return runMode; }
    @Override public void setInitialBounds(Rectangle bounds) { initialBounds = bounds; }
    @Override public Rectangle getInitialBounds() { return initialBounds; }
    @Override public DOOCSParameter[] getDOOCSParameterList() { return new DOOCSParameter[0]; }
    @Override public String[] getDOOCSPropertyAllowedValues(String parameter) { return null; }
    @Override public StringBuffer getDOOCSXmlStructure() { return new StringBuffer(); }
    @Override public void setDOOCSParameter(String parameter, String value) { }
    @Override public Object getDOOCSParameter(String parameter) { return null; }
    @Override public void addDOOCSMouseListener(MouseInputListener ml) { addMouseListener(ml); addMouseMotionListener(ml); }
    @Override public ArrayList<SetProperty> flipHorizontal(ArrayList<SetProperty> change) { return change; }
    @Override public ArrayList<SetProperty> flipVertical(ArrayList<SetProperty> change) { return change; }
    @Override public ArrayList<SetProperty> rotateLeft(ArrayList<SetProperty> change) { return change; }
    @Override public ArrayList<SetProperty> rotateRight(ArrayList<SetProperty> change) { return change; }
    @Override public String getErrorMessage() { return null; }
    @Override public void reconnect() { }
    @Override public void dispose() { }
}
