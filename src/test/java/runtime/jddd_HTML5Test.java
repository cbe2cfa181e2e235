package runtime;

import static org.junit.jupiter.api.Assertions.*;

import JalveZo.DOOCSValue;

import java.awt.image.BufferedImage;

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

    /** J2: the page's calls on the example panel, with the replies and what reaches the stand-in. */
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
}
