/*
 * Starts a DAQ archive server on a free port, fed with text records, and points the daqServer
 * property at it. It then builds a panel whose history plot reads two existing channels and one
 * missing one. The test waits until the plot's channels hold the values of the records inside the
 * default window and the missing channel's legend reports it, then checks values and times. A
 * second test points at a port with no server and expects the address in the legend.
 */
package CyvoTec;

import static org.junit.jupiter.api.Assertions.*;

import GarroLix.JSVNFileInfo;
import JalveZo.DOOCSLayeredPane;
import daq.DAQArchiveServer;
import runtime.jddd_run;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** A panel plot of daq: channels shows the archive stand-in's values of the default window, or why it can't. */
class DAQPlotTest {

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void daqChannelsOfAPanelPlotHoldTheArchiveValues(boolean evid64) throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back. Only the offsets
        // -1100 and -1000 lie in the default window of -1200 to -900 seconds, so the record at
        // -100 must not appear and each channel ends with two points.
        DAQArchiveServer srv = new DAQArchiveServer(0, new StringReader("A/B/AMPL -1100 250000 7 20.5\nA/B/AMPL -1000 250000 8 21.5\n"
                + "A/B/C/CHARGE -1100 250000 7 0.5\nA/B/C/CHARGE -1000 250000 8 0.25\nA/B/AMPL -100 0 9 99\n"), evid64);
        srv.start();
        System.setProperty("daqServer", "localhost:" + srv.getPort());
        CyvoTecSelection.globalTimeRangeDefined = CyvoTecSelection.eventDefined = false; // the default window, 20 to 15 min ago
        byte[] xml = ("<jddd><DOOCSLayeredPane name=\"p\" bounds=\"0,0,600,400\"><CyvoTec_2 name=\"plot\" bounds=\"0,0,600,400\">"
                + "<plotType>PLOTHIST</plotType><adr0>daq:A/B/AMPL</adr0><adr1>daq:A/B/C/CHARGE</adr1><adr2>daq:A/B/NONE</adr2>"
                + "</CyvoTec_2></DOOCSLayeredPane></jddd>").getBytes();
        DOOCSLayeredPane panel = jddd_run.createPanel(new JSVNFileInfo("daq.xml", null, null, xml.length, -1, xml, null), null, null);
        panel.setRunMode(true);
        CyvoTec_2 plot = (CyvoTec_2) panel.getComponent(0);
        try {
            CyvoTec_2Test.waitFor(() -> CyvoTec_2Test.has(plot, 0, 2) && CyvoTec_2Test.has(plot, 1, 2)
                    && plot.doocsAdrList.channels.get(2).getLegendString().contains("not found"));
            DOOCSDataContainer ampl = CyvoTec_2Test.data(plot, 0), charge = CyvoTec_2Test.data(plot, 1);
            assertEquals(20.5, ampl.getYData(0));
            assertEquals(21.5, ampl.getYData(1));
            assertEquals(0.25, charge.getYData(1));
            assertEquals(100.0, ampl.getXData(1) - ampl.getXData(0), 1e-6);
            assertEquals(0.25, ampl.getXData(0) % 1, 1e-6); // seconds and microseconds of the event
            assertTrue(ampl.getXData(0) >= plot.cyvoTecSelection.getGlobalTimeRangeMin());
            assertTrue(plot.doocsAdrList.channels.get(2).getLegendString().contains("A/B/NONE"));
        } finally {
            // Run mode ends before the server stops, and both sit in the finally block so the
            // server also stops when an assertion fails.
            panel.setRunMode(false);
            srv.stop();
        }
    }

    @Test
    void noArchiveServerShowsTheConnectError() throws Exception {
        System.setProperty("daqServer", "localhost:1");
        CyvoTecSelection.globalTimeRangeDefined = CyvoTecSelection.eventDefined = false;
        CyvoTec_2 plot = CyvoTec_2Test.open("<CyvoTec_2 name=\"plot\" bounds=\"0,0,600,400\"><plotType>PLOTHIST</plotType><adr0>daq:A/B/AMPL</adr0></CyvoTec_2>");
        try {
            CyvoTec_2Test.waitFor(() -> plot.doocsAdrList.channels.get(0).getLegendString().contains("localhost:1"));
        } finally {
            plot.dispose();
        }
    }
}
