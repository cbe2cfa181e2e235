/*
 * Error codes of replies and their texts. Codes without a text here are shown by number.
 */
package ttf.doocs.clnt;

public class EqErrors {

    public static final int NO_ERROR = 0;
    public static final int UNKNOWN_DEVICE = 100;
    public static final int UNKNOWN_PROPERTY = 101;
    public static final int WRONG_VALUE = 102;

    public static String getErrorString(int code) {
        switch (code) {
            case NO_ERROR:
                return "";
            case UNKNOWN_DEVICE:
                return "unknown facility, device or location";
            case UNKNOWN_PROPERTY:
                return "unknown property";
            case WRONG_VALUE:
                return "value does not fit the property's type";
            default:
                return "error " + code;
        }
    }
}
