/*
 * The dial's spinner model. Its value is the text the dial shows, a number in String form. The
 * next and previous values add or take the step size (the selected digit) and keep the shown
 * decimals, so their text may be longer or shorter ("resized"). The old value is the one before
 * the last change; the dial compares against it and restores it when a write fails.
 */
package JalveZo;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.AbstractSpinnerModel;

public class DOOCSDialNumberModel extends AbstractSpinnerModel {

    /** Empty until the first value arrives. */
    private String value = "";
    private String oldValue = null;
    /** Decimals kept by a step when the value has a point. */
    private int precision = 2;
    /** True when the shown value has a point. */
    private boolean komma = false;
    private double stepSize = 1;

    @Override
    public Object getValue() {
        return value;
    }

    /** Takes any value by its text; only a change is stored and reported. */
    @Override
    public void setValue(Object v) {
        String text = v == null ? null : v.toString();
        if (text == null ? value == null : text.equals(value)) {
            return;
        }
        oldValue = value;
        value = text;
        fireStateChanged();
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setKomma(boolean komma) {
        this.komma = komma;
    }

    public void setStepSize(double stepSize) {
        this.stepSize = stepSize;
    }

    @Override
    public Object getNextValue() {
        return getNextResizedValue();
    }

    @Override
    public Object getPreviousValue() {
        return getPreviousResizedValue();
    }

    /** The value plus the step; a value that is not a number (e.g. "NaN") stays as it is. */
    public Object getNextResizedValue() {
        return step(1);
    }

    public Object getPreviousResizedValue() {
        return step(-1);
    }

    private String step(int sign) {
        if (value == null) {
            return null;
        }
        try {
            BigDecimal next = new BigDecimal(value).add(new BigDecimal(Double.toString(stepSize * sign)));
            return getCorrectedValue(next.setScale(komma ? precision : 0, RoundingMode.HALF_UP).toPlainString()).toString();
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * The text of a number in the dial's form: no '+', no leading zeros, a '0' before a leading
     * point and no '-' before zero, e.g. "+007.50" gives "7.50" and "-0.00" gives "0.00". Other
     * text is only trimmed.
     */
    public Object getCorrectedValue(String text) {
        String t = text.trim();
        if (t.startsWith("+")) {
            t = t.substring(1);
        }
        if (!t.matches("-?\\d*\\.?\\d*") || !t.matches(".*\\d.*")) {
            return t;
        }
        boolean negative = t.startsWith("-");
        String number = negative ? t.substring(1) : t;
        number = number.replaceFirst("^0+(?=\\d)", "");
        if (number.startsWith(".")) {
            number = "0" + number;
        }
        return (negative && !number.matches("[0.]*")) ? "-" + number : number;
    }
}
