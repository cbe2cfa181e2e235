/*
 * Collects tooltip fragments in a concurrent map sorted by string key and joins them into one HTML
 * tooltip. Each public putter tags its fragment with a category, which becomes a key prefix, so
 * categories come out in the declared enum order and entries within a category in key order. A
 * non-blank message replaces the stored one, and a blank message removes it. Assembly reads the
 * map at call time, so a fragment shows up in the next calcTooltip or toString after it is put.
 */
package DalsaBex.dcutil.dcswingutil;

import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stores the various components of a tooltip, keyed and sorted by category,
 * and collates them into a single HTML tooltip.
 *
 * Subtooltips may be entered into the concurrent sorted map at any time,
 * while {@link #toString()} and {@link #calcTooltip(boolean)} assemble
 * the final tooltip from all components currently stored.
 *
 * Entries are ordered first by category and then by key,
 * so the order is left only to the callers of the putters.
 */
public class DCToolTipManager
{
    /**
     * The separator is appended after every entry, and calcTooltipBody then deletes exactly this
     * many characters to drop the last one, so both uses must keep the same string.
     */
    private static final String NEWLINE = "   <br>\n";

    /**
     * The ordinal, not the name, sets the sort position, so reordering the constants reorders the
     * tooltip sections; with ten or more constants, "10" would sort before "2" as a string.
     */
    enum EKeyPrefix
    {
        PropWindow,
        FullDoocsAddress,
        /** errors */
        IOError,
        /** everything else */
        Custom,
        /** for backward compatibility */
        SetToolTipTextRelict;

        static final char KEY_SEPARATOR = '\t';

        String prefixKey(String key)
        {
            // For example, Custom (ordinal 3) with key "x" gives "3\tx", which sorts after every
            // FullDoocsAddress key starting with "1\t".
            return ordinal() + "" + KEY_SEPARATOR + key;
        }

        String dePrefixKey(String key)
        {
            // Cuts at the first tab only, and the ordinal prefix holds no tab, so a key that
            // itself contains tabs comes back whole.
            return key.substring(key.indexOf(KEY_SEPARATOR) + 1);
        }
    }

    //
    // instance structure
    //

    private final SortedMap<String, String> entries = new ConcurrentSkipListMap<>();

    //
    // public API
    //

    //
    // added submessages
    //

    public final String putFullDoocsAddress(String fullDoocsAddress)
    {
        // The key is the constant's name, so each category has at most one entry and a new address
        // replaces the old one.
        return putSubtooltip(EKeyPrefix.FullDoocsAddress, fullDoocsAddress);
    }

    public final String putIOErrorMsg(String errorMsg)
    {
        return putSubtooltip(EKeyPrefix.IOError, markupAsError(errorMsg));
    }

    public final String putToolTipFromPropertiesWindow(String title)
    {
        return putSubtooltip(EKeyPrefix.PropWindow, markupAsTitle(title));
    }

    public final String putCustomTooltip(String keyUniqueSorted, String customTooltip)
    {
        // Custom entries sort among themselves by this key, and the same key overwrites the
        // earlier entry.
        return putSubtooltip(EKeyPrefix.Custom, keyUniqueSorted, customTooltip);
    }

    public final String putCustomTooltip(String key, String msg, boolean asError)
    {
        return putSubtooltip(EKeyPrefix.Custom, key, asError ? markupAsError(msg) : msg);
    }

    /**
     * For backward compatibility.
     */
    public final String putSetToolTipTextRelict(String tt)
    {
        return putSetToolTipTextRelict_NoHTMLEnclosings(stripHTMLEnclosings(tt));
    }

    String stripHTMLEnclosings(String tt)
    {
        // Only all-lowercase or all-uppercase tags are removed; a mixed-case tag such as "<Html>"
        // stays.
        return tt == null ? null : tt
                .replace("<html>", "")
                .replace("<HTML>", "")
                .replace("</html>", "")
                .replace("</HTML>", "");
    }

    private String putSetToolTipTextRelict_NoHTMLEnclosings(String tt)
    {
        // Removes the old relict first, so the duplicate check below does not match the previous
        // relict's own text; the removed value is what gets returned when nothing new is stored.
        String retVal = putSubtooltip(EKeyPrefix.SetToolTipTextRelict, null);
        if (tt != null)
        {
            String rawToolTip = calcTooltip();//entire
            // A plain substring test against the whole assembled HTML, including the html prefix
            // and br separators.
            if (!rawToolTip.contains(tt))//avoid duplicates
            {
                return putSubtooltip(EKeyPrefix.SetToolTipTextRelict, tt);
            }
        }
        return retVal;
    }

    //
    // assemble tooltip
    //

    /**
     * @return a unique tooltip composed of all build messages
     */
    public final String calcTooltip()
    {
        return calcTooltip(false);
    }

    /**
     * If no messages are stored, the result is an empty string.
     * 
     * @param deadTimeEntry if true,
     * a message for the user is added at the end.
     * @return a unique tooltip composed of all build messages
     */
    public final String calcTooltip(boolean deadTimeEntry)
    {
        // With this guard, an empty map gives an empty string instead of bare html enclosings.
        return getEntries().isEmpty() ? "" : calcTooltip(new StringBuilder(), deadTimeEntry);
    }

    // assemble
    private String calcTooltip(final StringBuilder sb,
            boolean deadTimeEntry)
    {
        calcTooltipPrefix(sb);
        calcTooltipBody(sb, deadTimeEntry);
        calcTooltipSuffix(sb);
        return sb.toString();
    }

    private void calcTooltipPrefix(final StringBuilder sb)
    {
        sb.append("<html>\n");
    }

    private void calcTooltipBody(final StringBuilder sb,
            boolean deadTimeEntry)
    {
        for (String msg : getEntries().values())
        {
            sb.append(msg).append(NEWLINE);
        }
        if (deadTimeEntry)
        {
            sb.append("No external, only gui updating").append(NEWLINE);
        }
        // For example, entries "A" and "B" build "<html>\nA   <br>\nB   <br>\n", and this delete
        // leaves "<html>\nA   <br>\nB".
        if (sb.toString().endsWith(NEWLINE))
        {
            sb.delete(sb.length() - NEWLINE.length(), sb.length());
        }
    }

    private void calcTooltipSuffix(final StringBuilder sb)
    {
        sb.append("\n</html>");
    }

    @Override
    public String toString()
    {
        return calcTooltip();
    }

    //
    // utils
    //

    /**
     * @return true if the argument is null or empty or blank
     */
    boolean isTrivial(String msg)
    {
        return msg == null
                || msg.isEmpty()
                || msg.trim().isEmpty();
    }

    String markupAsError(String plainMessage)
    {
        return encloseNonTrivialWith(plainMessage, "<font color = \"red\">", "</font>");
    }

    private String markupAsTitle(String plainMessage)
    {
        return encloseNonTrivialWith(plainMessage, "<b>", "</b>");
    }

    private String encloseNonTrivialWith(String plainMessage, String prefix, String suffix)
    {
        // A blank message is returned unchanged rather than wrapped, so putSubtooltip still sees
        // it as trivial and removes the entry.
        return isTrivial(plainMessage) ? plainMessage : (prefix + plainMessage + suffix);
    }

    //
    // implementation
    //

    private final SortedMap<String, String> getEntries()
    {
        return entries;
    }

    // keep subtooltips by key; existing entries are overwritten, a trivial message removes the entry
    private String putSubtooltip(EKeyPrefix e, String msg)
    {
        return putSubtooltip(e, e.name(), msg);
    }

    private String putSubtooltip(EKeyPrefix e, String key, String msg)
    {
        String trueKey = e.prefixKey(key);
        // Both branches return the value previously stored under the key, or null if there was
        // none.
        return isTrivial(msg)
                ? getEntries().remove(trueKey)
                : getEntries().put(trueKey, msg);
    }
}
