/*
 * The channels of a plot and their settings as plot parameters with the channel number at the
 * end: adr0 (address), adrY0 (second address, the Y of an XY2 plot), lineColor0, lineStyle0,
 * lineWidth0, lineMark0, interpretation0, visible0. It starts and stops the channels with the
 * plot's run mode (addresses merged with the panel's), runs their update each plot cycle, builds
 * the legend and hands the math function to every channel. transformer maps data (log10 on a log
 * axis) to pixels of the data area.
 */
package CyvoTec;

import CyvoTec.utils.PlotDataTable;
import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSParameter;
import editor.jddd;

import java.awt.geom.AffineTransform;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ttf.doocs.clnt.EqAdr;

public class DOOCSAdrList {

    /** Counts the channels during one update cycle; each channel takes its index from it. */
    public int countChannels = 0;
    public AffineTransform transformer = new AffineTransform();
    public final List<DOOCSChannel> channels = new CopyOnWriteArrayList<>();
    /** Addresses as written in the panel, before merging with the panel's address. */
    private final List<String> adr = new ArrayList<>(), adrY = new ArrayList<>();
    private final CyvoTec_2 plot;
    private static final String[] NAMES = {"adrY", "adr", "lineColor", "lineStyle", "lineWidth", "lineMark", "interpretation", "visible"};

    public DOOCSAdrList(CyvoTec_2 p) {
        plot = p;
    }

    private DOOCSChannel channel(int i) {
        while (adr.size() <= i) { // reference copies stay behind the panel's channels
            channels.add(adr.size(), new DOOCSChannel(plot, "", null));
            adr.add("");
            adrY.add(null);
        }
        return channels.get(i);
    }

    /** Adds a channel with the given addresses at the end; returns it. */
    public DOOCSChannel addChannel(String a, String a2) {
        int i = adr.size();
        setDOOCSParameter("adr" + i, a);
        if (a2 != null) {
            setDOOCSParameter("adrY" + i, a2);
        }
        return channels.get(i);
    }

    /** Splits "lineStyle3" into {"lineStyle", "3"}; null for other names. */
    private static String[] split(String parameter) {
        for (String n : NAMES) {
            if (parameter.startsWith(n) && parameter.length() > n.length() && parameter.substring(n.length()).matches("\\d+")) {
                return new String[]{n, parameter.substring(n.length())};
            }
        }
        return null;
    }

    public DOOCSParameter[] getDOOCSParameterList() {
        List<DOOCSParameter> l = new ArrayList<>();
        for (int i = 0; i <= adr.size(); i++) {
            l.add(new DOOCSParameter("adr" + i, jddd.ParameterTypes.DOOCSADDRESS, jddd.Levels.NORMAL));
            if (plot.plotType == CyvoTec_2.PlotType.PLOTXY2) {
                l.add(new DOOCSParameter("adrY" + i, jddd.ParameterTypes.DOOCSADDRESS, jddd.Levels.NORMAL));
            }
            if (i == adr.size()) {
                break; // an empty slot for one more channel
            }
            l.add(new DOOCSParameter("lineColor" + i, jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL));
            l.add(new DOOCSParameter("lineStyle" + i, jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL));
            l.add(new DOOCSParameter("lineWidth" + i, jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL));
            l.add(new DOOCSParameter("lineMark" + i, jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL));
            l.add(new DOOCSParameter("interpretation" + i, jddd.ParameterTypes.CHOICE, jddd.Levels.EXPERT));
            l.add(new DOOCSParameter("visible" + i, jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL));
        }
        return l.toArray(new DOOCSParameter[0]);
    }

    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        String[] p = split(parameter);
        if (p == null) {
            return null;
        }
        switch (p[0]) {
            case "lineStyle": return names(DOOCSChannel.LineStyle.values());
            case "lineMark": return names(DOOCSChannel.Marks.values());
            case "interpretation": return names(DOOCSChannel.Interpretation.values());
            default: return null;
        }
    }

    private static String[] names(Enum<?>[] v) {
        String[] s = new String[v.length];
        for (int i = 0; i < v.length; i++) {
            s[i] = v[i].name();
        }
        return s;
    }

    /** Takes a channel parameter; other names are ignored. */
    public void setDOOCSParameter(String parameter, String value) {
        String[] p = split(parameter);
        if (p == null || value == null) {
            return;
        }
        int i = Integer.parseInt(p[1]);
        if (p[0].equals("adr") && value.trim().isEmpty() && i >= adr.size()) {
            return;
        }
        DOOCSChannel ch = channel(i);
        value = value.trim();
        switch (p[0]) {
            case "adr":
                adr.set(i, value);
                ch.doocsAdr = value;
                break;
            case "adrY":
                adrY.set(i, value.isEmpty() ? null : value);
                ch.doocsSecondAdr = value.isEmpty() ? null : value;
                break;
            case "lineColor": {
                java.awt.Color c = DOOCSParameter.convertToColor(value);
                if (c != null) {
                    ch.lineColor = c;
                }
                break;
            }
            case "lineStyle": ch.setLineStyle(value); break;
            case "lineWidth": ch.setStrokeSize(Integer.parseInt(value)); break;
            case "lineMark": ch.setLineMark(value); break;
            case "interpretation": ch.setInterpretation(value); break;
            case "visible": ch.isVisible = Boolean.parseBoolean(value); break;
            default: break;
        }
    }

    /** Value of a channel parameter, null for other names and missing channels. */
    public Object getDOOCSParameter(String parameter) {
        String[] p = split(parameter);
        if (p == null) {
            return null;
        }
        int i = Integer.parseInt(p[1]);
        if (i >= adr.size()) {
            return p[0].startsWith("adr") ? "" : null;
        }
        DOOCSChannel ch = channels.get(i);
        switch (p[0]) {
            case "adr": return adr.get(i);
            case "adrY": return adrY.get(i) == null ? "" : adrY.get(i);
            case "lineColor": return DOOCSParameter.getDoocsColor(ch.lineColor);
            case "lineStyle": return ch.getLineStyle();
            case "lineWidth": return ch.getStrokeSize();
            case "lineMark": return ch.getLineMark();
            case "interpretation": return ch.getInterpretation();
            case "visible": return ch.isVisible;
            default: return null;
        }
    }

    /** The panel address around the plot, or null. */
    private String baseAddress() {
        DOOCSLayeredPane lp = DOOCSParameter.getParentLayeredPane(plot);
        return lp == null ? null : lp.getFullDoocsAddress();
    }

    /** A channel address merged with the panel address; "file:", "daq:" and other texts stay. */
    String fullAddress(String a, String base) {
        if (a == null || a.isEmpty() || base == null || a.startsWith("file:") || a.startsWith("daq:") || !a.contains("/")) {
            return a;
        }
        EqAdr ea = new EqAdr(a);
        ea.merge(base);
        return ea.toString();
    }

    /** Builds each channel's container for its full address and starts its monitor. */
    public void startMonitoring() {
        String base = baseAddress();
        for (int i = 0; i < adr.size(); i++) {
            DOOCSChannel ch = channels.get(i);
            if (adr.get(i).isEmpty()) {
                continue;
            }
            ch.setDoocsAdr(fullAddress(adr.get(i), base), fullAddress(adrY.get(i), base));
            ch.startMonitoring();
        }
        setLegend();
    }

    public void cancel() {
        for (DOOCSChannel ch : channels) {
            ch.cancel();
        }
    }

    /** Runs one update cycle of all channels; true when one has new data. */
    public boolean update() {
        countChannels = 0;
        boolean flag = false;
        for (DOOCSChannel ch : channels) {
            flag |= ch.update();
        }
        return flag;
    }

    /** Rebuilds the legend from the channels. */
    public void setLegend() {
        List<DOOCSChannel> l = new ArrayList<>();
        for (DOOCSChannel ch : channels) {
            ch.setLegend(l);
        }
        plot.cyvoTecLegend.setLegend(l);
        plot.cyvoTecSelection.setLegend(l);
    }

    /** Gives every channel the math function (made from the selection's type when fct is null). */
    public void createMathFct(CyvoTecMath fct, CyvoTecSelection sel) {
        CyvoTecMath m = fct;
        if (m == null && sel != null && sel.getMathFct() != CyvoTecSelection.MathType.NULL) {
            m = new CyvoTecMath(sel.getMathFct());
        }
        for (DOOCSChannel ch : channels) {
            ch.createMathFct(m, sel);
        }
    }

    /** Fills a data table with the channels; its edits come back to the channels. */
    public PlotDataTable createDataTable() {
        PlotDataTable table = new PlotDataTable((row, param, box) -> {
            for (DOOCSChannel ch : channels) {
                ch.setDataParameter(row, param, box);
            }
            plot.scheduleRepaint();
        });
        for (DOOCSChannel ch : channels) {
            ch.setDataTable(table);
        }
        return table;
    }

    public void setResolution(int res) {
        for (DOOCSChannel ch : channels) {
            ch.setResolution(res);
        }
    }

    /**
     * Writes every shown channel's data as text. A spectrum's block is preceded by a line
     * "# xStart xInc START INC", since its lines hold only the values.
     */
    public void print(PrintStream stream) {
        for (DOOCSChannel ch : channels) {
            if (ch.dataContainer != null && ch.isVisible) {
                if (ch.dataContainer instanceof DOOCSDataContainerSpect) {
                    stream.println("# xStart xInc " + ch.dataContainer.getDataOffset() + " " + ch.dataContainer.getDataInc());
                }
                ch.print(stream);
            }
        }
        stream.flush();
    }
}
