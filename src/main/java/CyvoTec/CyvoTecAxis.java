/*
 * One axis of a plot: its range (set by hand, by zoom or by autoscale from the channels), linear
 * or log scale, ticks, grid and text, and the pixel span it covers in the plot. The parameters
 * are those of the plot XML with the axis letter in front (xMin, yIsLog, ...). A time axis (the x
 * axis of a history plot) holds seconds since 1970 and writes dates and times at its ticks.
 */
package CyvoTec;

import JalveZo.DOOCSParameter;
import editor.jddd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CyvoTecAxis {

    /** "x" or "y": the first letter of this axis' parameter names. */
    public final String letter;
    /** Pixel ends of the data area in the plot: left/right (X) and top/bottom (Y). */
    public int p0X, p1X, p0Y, p1Y;
    /** Length of the axis in pixels. */
    public int pixelLength = 100;
    /** The shown range. */
    public double actMin = 0.0, actMax = 1000.0;
    /** Range found by the channels in an autoscale pass. */
    public double autoMin, autoMax;
    public double defaultMin = 0.0, defaultMax = 1000.0, limitMin = -1000000.0, limitMax = 1.0E10;
    /** Range and autoscale as the panel sets them; zoom and server scaling change only the shown ones. */
    private double setMin = 0.0, setMax = 1000.0;
    private boolean setAutoScale = true;
    public boolean isLog = false, isInt = false, hasGrid = false, autoScale = true, showText = true, showMinMaxOnly = false;
    public boolean isScaleFromServer = true;
    /** True for the time axis of a history plot. */
    public boolean isTime = false;
    public int strokeSize = 1, tickLength = 5, spaceLeft = 0;
    public String textFont = "Arial,1,12", textColor = "51,51,51";
    /** Unit shown at the axis, e.g. "[V]". */
    public String eguText = "";

    public CyvoTecAxis(String letter) {
        this.letter = letter;
    }

    /** The current time as "dd-MMM-yyyy HH:mm:ss.SSS", used to stamp log lines. */
    public static String actualTimeAsString() {
        return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS").format(new Date());
    }

    public void setEguText(String text) {
        eguText = text == null ? "" : text;
    }

    public void setIsLog(boolean flag) {
        isLog = flag;
    }

    public void setHasGrid(boolean flag) {
        hasGrid = flag;
    }

    public void setAutoScale(boolean flag) {
        autoScale = flag;
    }

    public boolean getAutoScale() {
        return autoScale;
    }

    public void setActMinMax(double min, double max) {
        if (min > max) {
            double t = min;
            min = max;
            max = t;
        }
        actMin = Math.max(min, limitMin);
        actMax = Math.min(max, limitMax);
        if (actMax <= actMin) {
            actMax = actMin + (actMin == 0 ? 1 : Math.abs(actMin) * 1e-6);
        }
    }

    /** Minimum and maximum as the transform uses them: log10 for a log axis. */
    public double tMin() {
        return isLog ? Math.log10(actMin > 0 ? actMin : 1e-20) : actMin;
    }

    public double tMax() {
        return isLog ? Math.log10(actMax > 0 ? actMax : 1e-20) : actMax;
    }

    /** Starts an autoscale pass: the channels then widen autoMin/autoMax to their data. */
    public void resetAuto() {
        autoMin = 1.E21;
        autoMax = -1.E21;
    }

    /**
     * Ends an autoscale pass: takes the channels' range (the y axis with a 5 % margin, rounded
     * to ticks) and returns true when the shown range changed. Nothing found keeps the range.
     */
    public boolean applyAuto(boolean margin) {
        if (!autoScale || autoMin > autoMax) {
            return false;
        }
        double min = autoMin, max = autoMax;
        if (isLog) {
            min = min > 0 ? Math.pow(10, Math.floor(Math.log10(min))) : 0.1;
            max = max > 0 ? Math.pow(10, Math.ceil(Math.log10(max))) : 1;
            if (max <= min) {
                max = min * 10;
            }
        } else {
            if (max == min) {
                double d = min == 0 ? 1 : Math.abs(min) * 0.1;
                min -= d;
                max += d;
            } else if (margin) {
                Point2D.Double r = linRoundNormalized(min - (max - min) * 0.05, max + (max - min) * 0.05);
                min = r.x;
                max = r.y;
            }
        }
        boolean changed = min != actMin || max != actMax;
        setActMinMax(min, max);
        return changed;
    }

    /** Widens min..max outwards to the nearest ticks of a linear axis with about ten ticks. */
    public Point2D.Double linRoundNormalized(double min, double max) {
        if (!(min <= max) || Double.isInfinite(max - min)) {
            return new Point2D.Double(0, 1);
        }
        if (min == max) {
            return new Point2D.Double(min - 0.5, max + 0.5);
        }
        double step = niceStep((max - min) / 10);
        return new Point2D.Double(Math.floor(min / step + 1e-9) * step, Math.ceil(max / step - 1e-9) * step);
    }

    /** 1, 2 or 5 times a power of ten, at least d. */
    static double niceStep(double d) {
        double p = Math.pow(10, Math.floor(Math.log10(d)));
        double m = d / p;
        return (m <= 1 ? 1 : m <= 2 ? 2 : m <= 5 ? 5 : 10) * p;
    }

    private static final long[] TIME_STEPS = {1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600, 7200, 10800,
        21600, 43200, 86400, 172800, 604800, 2592000, 31536000};

    /** Tick positions (in axis values, not log) for about n ticks. */
    public List<Double> ticks(int n) {
        List<Double> t = new ArrayList<>();
        if (showMinMaxOnly) {
            t.add(actMin);
            t.add(actMax);
            return t;
        }
        if (isLog) {
            for (double d = Math.floor(tMin()); d <= tMax() + 1e-9 && t.size() < 40; d++) {
                if (d >= tMin() - 1e-9) {
                    t.add(Math.pow(10, d));
                }
            }
            return t;
        }
        double step;
        if (isTime) {
            step = TIME_STEPS[TIME_STEPS.length - 1];
            for (long s : TIME_STEPS) {
                if (s >= (actMax - actMin) / n) {
                    step = s;
                    break;
                }
            }
        } else {
            step = niceStep((actMax - actMin) / n);
            if (isInt && step < 1) {
                step = 1;
            }
        }
        double off = isTime ? new Date().getTimezoneOffset() * -60.0 : 0;
        for (double v = Math.ceil((actMin + off) / step - 1e-9) * step - off; v <= actMax + step * 1e-9 && t.size() < 100; v += step) {
            t.add(Math.abs(v) < step * 1e-9 ? 0 : v);
        }
        return t;
    }

    /** Text at a tick. */
    public String label(double v) {
        if (isTime) {
            String f = (actMax - actMin) > 2 * 86400 ? "dd.MM HH:mm" : (actMax - actMin) > 600 ? "HH:mm" : "HH:mm:ss";
            return new SimpleDateFormat(f).format(new Date((long) (v * 1000)));
        }
        if (isInt) {
            return Long.toString(Math.round(v));
        }
        String s = String.format(java.util.Locale.ENGLISH, "%.4g", v);
        return s.contains("e") || !s.contains(".") ? s : s.replaceAll("\\.?0+$", "");
    }

    /** Pixel of value v along this axis (absolute plot coordinates). */
    public int toPixel(double v) {
        double t = isLog ? (v > 0 ? Math.log10(v) : -20) : v;
        double f = (t - tMin()) / (tMax() - tMin());
        return letter.equals("x") ? (int) Math.round(p0X + f * (p1X - p0X)) : (int) Math.round(p1Y - f * (p1Y - p0Y));
    }

    /** Draws axis line, ticks, grid, tick texts and, on the x axis, the unit; the plot draws the y units of its channels. */
    public void paint(Graphics2D g, Color scaleColor, boolean omitText) {
        Color col = DOOCSParameter.convertToColor(textColor);
        g.setStroke(new BasicStroke(strokeSize));
        g.setFont(DOOCSParameter.convertToFont(textFont));
        FontMetrics fm = g.getFontMetrics();
        boolean x = letter.equals("x");
        List<Double> t = ticks(x ? Math.max(2, (p1X - p0X) / 70) : Math.max(2, (p1Y - p0Y) / 40));
        g.setColor(scaleColor);
        if (x) {
            g.drawLine(p0X, p1Y, p1X, p1Y);
        } else {
            g.drawLine(p0X, p0Y, p0X, p1Y);
        }
        for (double v : t) {
            int p = toPixel(v);
            if (hasGrid) {
                g.setColor(new Color(scaleColor.getRed(), scaleColor.getGreen(), scaleColor.getBlue(), 70));
                if (x) {
                    g.drawLine(p, p0Y, p, p1Y);
                } else {
                    g.drawLine(p0X, p, p1X, p);
                }
            }
            g.setColor(scaleColor);
            if (x) {
                g.drawLine(p, p1Y, p, p1Y + tickLength);
            } else {
                g.drawLine(p0X - tickLength, p, p0X, p);
            }
            if (showText && !omitText) {
                g.setColor(col);
                String s = label(v);
                if (x) {
                    g.drawString(s, p - fm.stringWidth(s) / 2, p1Y + tickLength + fm.getAscent());
                } else {
                    g.drawString(s, p0X - tickLength - 2 - fm.stringWidth(s), p + fm.getAscent() / 2 - 1);
                }
            }
        }
        if (showText && !omitText && eguText != null && !eguText.isEmpty()) {
            g.setColor(col);
            if (x) {
                g.drawString(eguText, p1X - fm.stringWidth(eguText), p1Y + tickLength + 2 * fm.getAscent() + 2);
            }
        }
    }

    private static final String[] NAMES = {"ScaleFromServer", "IsLog", "IsInt", "HasGrid", "AutoScale", "ShowText",
        "ShowMinMaxOnly", "StrokeSize", "TickLength", "Min", "Max", "DefaultMin", "DefaultMax", "LimitMin", "LimitMax",
        "TextFont", "TextColor"};

    public DOOCSParameter[] getDOOCSParameterList() {
        List<DOOCSParameter> l = new ArrayList<>();
        for (String n : NAMES) {
            jddd.ParameterTypes t = n.startsWith("Is") || n.startsWith("Has") || n.startsWith("Show") || n.endsWith("Scale")
                    || n.endsWith("Server") ? jddd.ParameterTypes.BOOLEAN : n.endsWith("Font") ? jddd.ParameterTypes.FONT
                    : n.endsWith("Color") ? jddd.ParameterTypes.COLOR : n.endsWith("Size") || n.endsWith("Length")
                    ? jddd.ParameterTypes.INTEGER : jddd.ParameterTypes.DOUBLE;
            l.add(new DOOCSParameter(letter + n, t, jddd.Levels.EXPERT));
        }
        if (letter.equals("x")) {
            l.add(new DOOCSParameter("xSpaceLeft", jddd.ParameterTypes.INTEGER, jddd.Levels.EXPERT));
        }
        return l.toArray(new DOOCSParameter[0]);
    }

    /** Takes a parameter of this axis; others are ignored. */
    public void setDOOCSParameter(String parameter, String value) {
        if (!parameter.startsWith(letter) || value == null) {
            return;
        }
        String n = parameter.substring(1);
        value = value.trim();
        switch (n) {
            case "ScaleFromServer": isScaleFromServer = Boolean.parseBoolean(value); break;
            case "IsLog": isLog = Boolean.parseBoolean(value); break;
            case "IsInt": isInt = Boolean.parseBoolean(value); break;
            case "HasGrid": hasGrid = Boolean.parseBoolean(value); break;
            case "AutoScale": autoScale = setAutoScale = Boolean.parseBoolean(value); break;
            case "ShowText": showText = Boolean.parseBoolean(value); break;
            case "ShowMinMaxOnly": showMinMaxOnly = Boolean.parseBoolean(value); break;
            case "StrokeSize": strokeSize = Integer.parseInt(value); break;
            case "TickLength": tickLength = Integer.parseInt(value); break;
            case "SpaceLeft": spaceLeft = Integer.parseInt(value); break;
            case "Min": actMin = setMin = Double.parseDouble(value); break;
            case "Max": actMax = setMax = Double.parseDouble(value); break;
            case "DefaultMin": defaultMin = Double.parseDouble(value); break;
            case "DefaultMax": defaultMax = Double.parseDouble(value); break;
            case "LimitMin": limitMin = Double.parseDouble(value); break;
            case "LimitMax": limitMax = Double.parseDouble(value); break;
            case "TextFont": textFont = value; break;
            case "TextColor": textColor = value; break;
            default: break;
        }
    }

    /** Value of a parameter of this axis, null for other names. */
    public Object getDOOCSParameter(String parameter) {
        if (!parameter.startsWith(letter)) {
            return null;
        }
        switch (parameter.substring(1)) {
            case "ScaleFromServer": return isScaleFromServer;
            case "IsLog": return isLog;
            case "IsInt": return isInt;
            case "HasGrid": return hasGrid;
            case "AutoScale": return setAutoScale;
            case "ShowText": return showText;
            case "ShowMinMaxOnly": return showMinMaxOnly;
            case "StrokeSize": return strokeSize;
            case "TickLength": return tickLength;
            case "SpaceLeft": return letter.equals("x") ? spaceLeft : null;
            case "Min": return setMin;
            case "Max": return setMax;
            case "DefaultMin": return defaultMin;
            case "DefaultMax": return defaultMax;
            case "LimitMin": return limitMin;
            case "LimitMax": return limitMax;
            case "TextFont": return textFont;
            case "TextColor": return textColor;
            default: return null;
        }
    }
}
