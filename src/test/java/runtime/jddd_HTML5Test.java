package runtime;

import static org.junit.jupiter.api.Assertions.*;

import CyvoTec.CyvoTec_2;
import CyvoTec.DOOCSDataContainer;
import JalveZo.DOOCSValue;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ttf.doocs.clnt.ENS_DB;
import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

class jddd_HTML5Test {

    static String get(String adr) {
        EqData out = new EqData();
        new EqCall().get(new EqAdr(adr), new EqData(), out);
        return out.get_string();
    }

    static void set(String adr, String value) {
        EqData in = new EqData();
        in.set(value);
        new EqCall().set(new EqAdr(adr), in, new EqData(), "test");
    }

    @AfterEach
    void noUser() {
        new ENS_DB().addAuth(null, null, false);
    }

    /** The page's calls on the example panel, with the replies and what reaches the stand-in. */
    @Test
    void pageCallsDriveTheComponentsAndTheStandIn() {
        set("TEST.FAC/MAGNETS/Q1/SETPOINT", "12.5");
        set("TEST.FAC/MAGNETS/Q1/ON", "1");
        set("TEST.FAC/MAGNETS/Q3/MODE", "2");
        jddd_HTML5 page = new jddd_HTML5(new String[] {"-file", "examples/html5.xml", "-address", "TEST.FAC/MAGNETS/Q1/"});
        BufferedImage image = page.createImage();
        assertEquals(640, image.getWidth());

        assertEquals("TextField;12.5;10;44;120;24", page.click(50, 56, 0, "panel", false));
        page.textfieldChanged("42");
        assertEquals(42.0, Double.parseDouble(get("TEST.FAC/MAGNETS/Q1/SETPOINT")));
        assertEquals("PIN", page.click(500, 20, 0, "panel", false));               // check box: ON 1 -> 0
        assertEquals("0", get("TEST.FAC/MAGNETS/Q1/ON"));
        assertEquals("cursor lightning", page.mouseMove(190, 56, "anker"));        // over "Data to Device"
        assertEquals("Button New Window;html5.xml;TEST.FAC/MAGNETS/Q2/;from=Q1", page.click(320, 90, 0, "panel", false));

        assertTrue(page.click(100, 450, 2, "panel", false).matches("Open popup;iVBOR[^;]+;\\d+;\\d+"));
        assertTrue(page.mouseMove(20, 30, "popup").startsWith("ComboBox update menu;")); // the last item lights up
        assertNull(page.click(20, 10, 0, "popup", false));                         // "Reconnect"
        assertNull(page.panel.getVisiblePopup());

        assertTrue(page.click(60, 22, 0, "panel", false).startsWith("ComboBox open menu;iVBOR"));
        assertTrue(page.chooserTextfieldKeyupdown(1).endsWith(";Q1;0;2"));           // up on the first entry keeps it
        assertTrue(page.chooserTextfieldKeypressed("q3").endsWith(";10;34;10;10;120;24;Q3;2;2"));
        page.chooserTextfieldChanged("Q3");
        assertEquals("TEST.FAC/MAGNETS/Q3/", page.panel.getFullDoocsAddress());
        assertEquals("3.00 A", ((DOOCSValue) page.panel.getComponent(1)).getText());

        assertEquals("PIN", page.click(420, 56, 0, "panel", false));               // combo box without a user
        assertEquals("user anna added", page.addUser("anna", "pin"));
        assertTrue(page.click(420, 56, 0, "panel", false).startsWith("ComboBox open menu;"));
        assertTrue(page.mouseMove(10, 8, "popup").startsWith("ComboBox update menu;"));
        assertNull(page.click(10, 8, 0, "popup", false));                          // "Off"
        assertEquals("0", get("TEST.FAC/MAGNETS/Q3/MODE"));
    }

    /** The data of the first channel of the named plot in the panel, once it has some. */
    static DOOCSDataContainer plotData(jddd_HTML5 page, String name) throws InterruptedException {
        for (Component c : page.panel.getComponents()) {
            if (c instanceof CyvoTec_2 && name.equals(c.getName())) {
                for (int i = 0; i < 50; i++, Thread.sleep(100)) {
                    DOOCSDataContainer d = ((CyvoTec_2) c).doocsAdrList.channels.get(0).dataContainer;
                    if (d != null && d.hasValidData()) {
                        return d;
                    }
                }
            }
        }
        return null;
    }

    /** A right click on a plot opens its popup; "Show as text..." writes the data and names the panel that shows it. */
    @Test
    void plotPopupShowsTheDataAsText() throws Exception {
        jddd_HTML5 page = new jddd_HTML5(new String[] {"-file", "examples/html5.xml", "-address", "TEST.FAC/MAGNETS/Q1/"});
        page.createImage();
        assertEquals(64, plotData(page, "plot").getDataLength());
        String[] popup = page.click(530, 420, 2, "panel", false).split(";");
        assertEquals("Open popup", popup[0]);
        String tmpFile = System.getProperty("java.io.tmpdir") + File.separator + "jdddPlot";
        new File(tmpFile).delete();
        assertEquals("Button New Window;rpc_test_editor.xml;file:" + tmpFile, page.click(40, Integer.parseInt(popup[3]) - 10, 0, "popup", false));
        String text = Files.readString(Path.of(tmpFile));
        assertTrue(text.startsWith("# xStart xInc 0.0 0.5\n# TEST.FAC/DEMO/ARRAYS/SPECTRUM  DATA_SPECTRUM"), text);
        assertTrue(text.contains("\n0.823\n"));
        assertEquals(66, text.lines().count());
    }

    /** "Math" in the plot's popup answers its submenu, and a click on an entry there runs it. */
    @Test
    void plotMathSubmenuRunsItsEntry() throws Exception {
        jddd_HTML5 page = new jddd_HTML5(new String[] {"-file", "examples/html5.xml", "-address", "TEST.FAC/MAGNETS/Q1/"});
        page.createImage();
        CyvoTec_2 plot = plotData(page, "plot").channel.plot;
        String[] popup = page.click(530, 420, 2, "panel", false).split(";");
        String[] sub = page.click(40, Integer.parseInt(popup[3]) * 11 / 16, 0, "popup", false).split(";"); // "Math", row 6 of 8
        assertEquals("Open sub popup", sub[0]);
        assertNull(page.click(20, Integer.parseInt(sub[3]) / 6, 0, "popup", false));                    // "RMS", row 2 of 9
        String line = "";
        // the legend is rebuilt while it is read, so a round may find it without lines
        for (int i = 0; i < 50 && !(line = String.valueOf(plot.cyvoTecLegend.getLine(0))).contains("RMS="); i++) {
            page.createImage();                                                    // the result comes with the drawing
            Thread.sleep(100);
        }
        assertTrue(line.contains(": RMS=0.3841, sigma=0.3790"), line);
    }

    /** Text from the page goes only to the target clicked last, a text field or a table cell. */
    @Test
    void pageTextGoesOnlyToTheLastClickedTarget() {
        set("TEST.FAC/MAGNETS/Q1/SETPOINT", "12.5");
        set("TEST.FAC/DEMO/ARRAYS/A_FLOAT", "0.5 1.5 2.5 3.5 4.5 5.5 6.5 7.5");
        jddd_HTML5 page = new jddd_HTML5(new String[] {"-file", "examples/html5.xml", "-address", "TEST.FAC/MAGNETS/Q1/"});
        page.createImage();
        page.addUser("anna", "pin");
        page.click(50, 56, 0, "panel", false);                                     // the text field, then
        assertEquals("TextField;1.5;521;155;91;16", page.click(580, 165, 0, "panel", false)); // the table's row 1
        page.textfieldChanged("99");
        assertEquals(12.5, Double.parseDouble(get("TEST.FAC/MAGNETS/Q1/SETPOINT")));
        assertTrue(get("TEST.FAC/DEMO/ARRAYS/A_FLOAT").startsWith("0.5 99"));
        page.click(580, 165, 0, "panel", false);                                   // the table, then the field
        page.click(50, 56, 0, "panel", false);
        page.textfieldChanged("5");
        assertEquals(5.0, Double.parseDouble(get("TEST.FAC/MAGNETS/Q1/SETPOINT")));
        assertTrue(get("TEST.FAC/DEMO/ARRAYS/A_FLOAT").startsWith("0.5 99"));
    }

    /** After a drag scrolled a table, a cell click answers the editor's place where the cell is shown. */
    @Test
    void scrolledTableAnswersTheCellWhereItIsShown() {
        set("TEST.FAC/DEMO/ARRAYS/A_FLOAT", "0.5 1.5 2.5 3.5 4.5 5.5 6.5 7.5");
        jddd_HTML5 page = new jddd_HTML5(new String[] {"-file", "examples/html5.xml", "-address", "TEST.FAC/MAGNETS/Q1/"});
        page.createImage();
        page.addUser("anna", "pin");
        page.dragStart(580, 165, "panel");
        page.drag(580, 215, "panel");
        page.dragStop(580, 165, 580, 215, "panel");
        String[] field = page.click(580, 165, 0, "panel", false).split(";");
        assertEquals("3.5", field[1]);                                             // scrolled by two rows
        int y = Integer.parseInt(field[3]);
        assertTrue(y <= 165 && 165 < y + Integer.parseInt(field[5]), String.join(";", field));
    }

    /** The panels that the replies name open by their bare names from the jar, on the address given. */
    @Test
    void shippedPanelsOpenByBareName() throws Exception {
        Path file = Files.writeString(Files.createTempFile("plot", ".txt"), "# xStart xInc 0 1\n1.5\n2.5\n");
        jddd_HTML5 page = new jddd_HTML5(new String[0]);
        page.prepareImageCreation("HistInfo.xml", "TEST.FAC/DEMO/SCALARS/FLOAT.HIST", null);
        assertEquals("xmlFiles/HistInfo.xml", page.panel.getDoocsXmlFilePath());
        String[][] plots = {{"Plot_hist.xml", "TEST.FAC/DEMO/SCALARS/FLOAT", "history", "13", "2.83"},
            {"ShowStatusRegisterHist.xml", "TEST.FAC/LIVE/STATUS/WORD", "history", "4", "37.0"}, {"rpc_test_editor.xml", "file:" + file, "text", "2", "2.5"}};
        for (String[] p : plots) {
            page.prepareImageCreation(p[0], p[1], null);
            assertEquals("xmlFiles/" + p[0], page.panel.getDoocsXmlFilePath());
            DOOCSDataContainer d = plotData(page, p[2]);
            assertEquals(Integer.parseInt(p[3]), d.getDataLength(), p[0]);
            assertEquals(Double.parseDouble(p[4]), d.getYData(d.getDataLength() - 1), 1e-6, p[0]);
            page.panel.setRunMode(false);
        }
    }
}
