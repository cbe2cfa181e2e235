/*
 * The DC peer element of the address: "adr" as written in the panel, the full address the panel
 * hands down, and in run mode a monitor on it whose values go to the other elements as "value"
 * and whose errors as "ioError". A "set" writes the value to the address, in run mode only, on
 * its own thread and in the name of the panel's user.
 */
package DalsaBex.dcpeers;

import JalveZo.DOOCSParameter;

import editor.jddd;

import java.awt.Component;
import java.util.List;

import javax.swing.SwingUtilities;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqCallback;
import ttf.doocs.clnt.EqData;

public class DCPeer_Address extends DCPeer_Basic implements EqCallback {

    private final EqCall eq = new EqCall();
    private String adr = null;
    private String fullAddress = null;
    private boolean runMode = false;
    /** The id of the running monitor, or -1. */
    private int monitorId = -1;

    public DCPeer_Address(Component owner) {
        super(owner);
    }

    @Override
    public void addDoocsParameter(List<DOOCSParameter> paramLst, Component cmp) {
        paramLst.add(new DOOCSParameter("adr", jddd.ParameterTypes.DOOCSADDRESS, jddd.Levels.NORMAL));
    }

    @Override
    public Object getDOOCSParameter(String parameter, Component cmp, Object... ofArray) {
        if (parameter.equalsIgnoreCase("adr")) {
            return adr;
        } else if (parameter.equalsIgnoreCase("fullDoocsAddress")) {
            return fullAddress;
        }
        return null;
    }

    @Override
    public void setDOOCSParameter(String parameter, String value, Component cmp) {
        if (parameter.equalsIgnoreCase("adr")) {
            adr = value;
        } else if (parameter.equalsIgnoreCase("fullDoocsAddress")) {
            fullAddress = value;
            restartMonitor();
        } else if (parameter.equalsIgnoreCase("runMode")) {
            runMode = Boolean.parseBoolean(value);
            restartMonitor();
        } else if (parameter.equalsIgnoreCase("set") && runMode && fullAddress != null) {
            write(value);
        }
    }

    private synchronized void restartMonitor() {
        if (monitorId >= 0) {
            eq.clear_monitor(monitorId);
            monitorId = -1;
        }
        if (runMode && fullAddress != null && EqAdr.isValidAdr(fullAddress)) {
            monitorId = eq.get_monitor(new EqAdr(fullAddress), new EqData(), new EqData(), 1, 1, this, null);
        }
    }

    @Override
    public void dataCallback(EqData dataOut, Object userData) {
        final boolean ok = dataOut.error() == 0;
        final String text = ok ? Double.toString(dataOut.get_double()) : dataOut.get_string_arg();
        SwingUtilities.invokeLater(() -> {
            if (ok) {
                exchange("ioError", "");
                exchange("value", text);
            } else {
                exchange("ioError", text);
            }
        });
    }

    private void write(final String value) {
        final EqAdr ea = new EqAdr(fullAddress);
        final String user = DOOCSParameter.getUser(owner);
        new Thread(() -> {
            EqData ed = new EqData();
            EqData result = new EqData();
            ed.set(Double.parseDouble(value));
            eq.set(ea, ed, result, user);
            if (result.error() != 0) {
                final String msg = result.get_string_arg();
                SwingUtilities.invokeLater(() -> exchange("ioError", msg));
            }
        }, "DCPeer_Address.set " + fullAddress).start();
    }
}
