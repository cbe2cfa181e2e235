/*
 * Builds panels of DalsaBex_2 dials from XML under a panel addressed TEST.FAC/DEMO//, so each
 * dial's relative address resolves against it. In run mode the tests wait for the served value,
 * then click an increment marker at the pixel that the dial's own layout classes compute. They
 * read the written value back directly with EqCall. Each finally block disposes the panel and
 * writes the original value back, so later tests start from it. The last test compares the saved
 * XML before and after parameter changes.
 */
package DalsaBex.dial;

import static org.junit.jupiter.api.Assertions.*;

import GarroLix.JSVNFileInfo;
import JalveZo.DOOCSLayeredPane;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import runtime.jddd_run;
import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

class DalsaBex_2Test {

    private static final String ADR = "TEST.FAC/DEMO/SCALARS/DOUBLE";

    /**
     * The panel's own toolTipText tt is what a dial's equal tooltip is compared with when saving.
     */
    private static DOOCSLayeredPane panel(String dials) {
        byte[] xml = ("<jddd><DOOCSLayeredPane name=\"p\" bounds=\"0,0,420,100\"><adr>TEST.FAC/DEMO//</adr>"
                + "<toolTipText>tt</toolTipText>" + dials + "</DOOCSLayeredPane></jddd>").getBytes(StandardCharsets.UTF_8);
        return jddd_run.createPanel(new JSVNFileInfo("d.xml", null, null, xml.length, -1, xml, null), null, null);
    }

    private static void waitFor(BooleanSupplier ok) throws Exception {
        // Up to 100 rounds of 50 ms, about five seconds. Each round first drains the event queue
        // with an empty invokeAndWait, so updates posted to the EDT are seen.
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(50);
        }
        assertTrue(ok.getAsBoolean());
    }

    private static double served(String adr) {
        EqData out = new EqData();
        new EqCall().get(new EqAdr(adr), new EqData(), out);
        return out.get_double();
    }

    /** A click on the increment marker above char iChar of s, placed as the dial lays s out. */
    private static void clickInc(DalsaBex_2 d, String s, int iChar) throws Exception {
        // A scratch one-pixel image supplies a Graphics2D for font measurement only. The layout
        // must get the same best-fit font for s as the dial uses, otherwise the computed pixel
        // misses the marker.
        Graphics2D g2 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g2.setFont(_MonospacedFontFactory.createDefaultFont());
        _TickDial_Layout l = new _TickDial_Layout();
        g2.setFont(_TickDial_BestFontSize.getInstance().calcFontOfBestSize(d, g2, s));
        l.getSize(g2, s);
        // Centre of character iChar horizontally and middle of the marker row vertically.
        int x = l.getX0(d.getWidth()) + iChar * l.getCharWidth() + l.getCharWidth() / 2;
        int y = l.getY0(d.getHeight()) + l.getMarkerHeight() / 2;
        SwingUtilities.invokeAndWait(() -> d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /** Two dials from panel XML follow their addresses; a marker click steps a digit and writes it. */
    @Test
    void dialsFromPanelFollowStepAndWriteTheirAddresses() throws Exception {
        DOOCSLayeredPane p = panel("<DalsaBex_2 name=\"d\" bounds=\"10,10,200,80\"><adr>//SCALARS/DOUBLE</adr>"
                + "<min>0</min><max>10</max></DalsaBex_2>"
                + "<DalsaBex_2 name=\"bad\" bounds=\"220,10,190,80\"><adr>//SCALARS/NOPE</adr></DalsaBex_2>");
        DalsaBex_2 d = (DalsaBex_2) p.getComponent(0), bad = (DalsaBex_2) p.getComponent(1);
        assertEquals(ADR, d.getFullDoocsAddress());
        try {
            clickInc(d, "00.00", 3);                         // not in run mode: nothing happens
            assertEquals("0.00", d.getDOOCSParameter("value"));
            p.setRunMode(true);
            // The served 2.718281828459045 shows as 2.72 at two decimals.
            waitFor(() -> "2.72".equals(d.getDOOCSParameter("value")));
            assertTrue(d.getToolTipText().contains(ADR) && d.getToolTipText().contains("0.00 .. 10.00"));
            // Index 3 of 02.72 is the 7, so one click adds 0.1 and gives 2.82, which must also
            // reach the server.
            clickInc(d, "02.72", 3);                         // the tenths digit
            assertEquals("2.82", d.getDOOCSParameter("value"));
            waitFor(() -> served(ADR) == 2.82);
            // The missing property NOPE sets an error message that the tooltip shows in red.
            waitFor(() -> bad.getErrorMessage() != null);
            assertTrue(bad.getToolTipText().contains("<font color = \"red\">" + bad.getErrorMessage()));
        } finally {
            p.dispose();
            // Restores the served value even after a failed assertion.
            EqData ed = new EqData();
            ed.set(2.718281828459045);
            new EqCall().set(new EqAdr(ADR), ed, new EqData(), "test");
        }
    }

    /** A dial on an INT property writes the stepped whole number, which the property takes and the dial shows. */
    @Test
    void dialOnIntPropertyWritesTheSteppedValue() throws Exception {
        String intAdr = "TEST.FAC/DEMO/SCALARS/INT";
        DOOCSLayeredPane p = panel("<DalsaBex_2 name=\"d\" bounds=\"10,10,200,80\"><adr>//SCALARS/INT</adr>"
                + "<min>0</min><max>99</max><precision>0</precision></DalsaBex_2>");
        DalsaBex_2 d = (DalsaBex_2) p.getComponent(0);
        try {
            p.setRunMode(true);
            waitFor(() -> "42".equals(d.getDOOCSParameter("value")));
            // Index 0 of 42 is the 4, so the click adds 10 and the property must hold 52.
            clickInc(d, "42", 0);                            // the tens digit
            waitFor(() -> served(intAdr) == 52);
            assertEquals("52", d.getDOOCSParameter("value"));
        } finally {
            p.dispose();
            EqData ed = new EqData();
            ed.set(42);
            new EqCall().set(new EqAdr(intAdr), ed, new EqData(), "test");
        }
    }

    /** The saved dial keeps only what differs from its defaults and from the panel around it. */
    @Test
    void savedDialKeepsOnlyChangedParameters() {
        DOOCSLayeredPane p = panel("<DalsaBex_2 name=\"d\" bounds=\"10,10,200,80\"><adr>//SCALARS/DOUBLE</adr>"
                + "<enabled>false</enabled><layer>NONE</layer><min>0</min><precision>2</precision>"
                + "<toolTipText>tt</toolTipText></DalsaBex_2>");
        DalsaBex_2 d = (DalsaBex_2) p.getComponent(0);
        // enabled false differs from its default and stays. layer NONE, precision 2 and the
        // tooltip tt, which equals the panel's, are dropped, and min is written as 0.0.
        assertEquals("<DalsaBex_2 name=\"d\" bounds=\"10,10,200,80\"><enabled>false</enabled>"
                + "<adr>//SCALARS/DOUBLE</adr><min>0.0</min></DalsaBex_2>\n", d.getDOOCSXmlStructure().toString());
        // Back at its default, enabled disappears, while a tooltip different from the panel's is
        // now saved.
        d.setDOOCSParameter("enabled", "true");
        d.setDOOCSParameter("toolTipText", "own");
        assertEquals("<DalsaBex_2 name=\"d\" bounds=\"10,10,200,80\"><adr>//SCALARS/DOUBLE</adr><min>0.0</min>"
                + "<toolTipText>own</toolTipText></DalsaBex_2>\n", d.getDOOCSXmlStructure().toString());
    }
}
