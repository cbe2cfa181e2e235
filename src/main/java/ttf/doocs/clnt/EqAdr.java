/*
 * A control-system address FACILITY/DEVICE/LOCATION/PROPERTY. The four parts are positional from
 * the left; an empty part is not set and can be filled by merge from another address, which is
 * how a component's short address inherits the parts of its panel's address.
 */
package ttf.doocs.clnt;

public class EqAdr {

    private String facility = null;
    private String device = null;
    private String location = null;
    private String property = null;

    public EqAdr() {
    }

    public EqAdr(String adr) {
        adr(adr);
    }

    /**
     * Sets the address from its text; "A/B/C/D" gives the four parts, everything after the third
     * slash belongs to the property. Empty parts stay null.
     */
    public void adr(String adr) {
        facility = device = location = property = null;
        if (adr == null) {
            return;
        }
        String[] parts = adr.trim().split("/", 4);
        facility = part(parts, 0);
        device = part(parts, 1);
        location = part(parts, 2);
        property = part(parts, 3);
    }

    private static String part(String[] parts, int i) {
        return (i < parts.length && parts[i].length() > 0) ? parts[i] : null;
    }

    public String facility() {
        return facility;
    }

    public String device() {
        return device;
    }

    public String location() {
        return location;
    }

    public String property() {
        return property;
    }

    /**
     * Fills every part that is not set here with the same part of the other address; the parts
     * that are set stay.
     */
    public void merge(String other) {
        EqAdr base = new EqAdr(other);
        if (facility == null) facility = base.facility;
        if (device == null) device = base.device;
        if (location == null) location = base.location;
        if (property == null) property = base.property;
    }

    /** An address has at least a facility and a device written as "FAC/DEV...". */
    public static boolean isValidAdr(String adr) {
        return adr != null && new EqAdr(adr).isValidAdr();
    }

    public boolean isValidAdr() {
        return facility != null && device != null;
    }

    /** All four parts are set. */
    public boolean isValidFullAdr() {
        return isValidAdr() && location != null && property != null;
    }

    /** The address as it is shown and sent: the four parts joined by slashes. */
    public String show_adr() {
        return toString();
    }

    @Override
    public String toString() {
        return text(facility) + "/" + text(device) + "/" + text(location) + "/" + text(property);
    }

    private static String text(String part) {
        return part == null ? "" : part;
    }
}
