/*
 * Tests open an example panel against live device addresses and check both what its components
 * show and what they write back. Four static helpers support them: get and set read or write one
 * address through EqCall, open parses the example file at a base address and switches run mode on,
 * and find looks a component up by name. Each test sets the device values it relies on before
 * opening or reading the panel, and most turn run mode off again at the end. Updates caused by a
 * write can appear only later, so checks that follow a write go through waitFor.
 */
package JalveZo;

import static org.junit.jupiter.api.Assertions.*;

import GarroLix.JSVNFileInfo;

import editor.DoocsTreeView;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

import runtime.jddd_run;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

import xmlparser.DOOCSParser;

class PanelComponentsTest {

    static String get(String adr) {
        // The empty EqData passed as the second argument is the request input, and the result is
        // read from out as a string.
        EqData out = new EqData();
        new EqCall().get(new EqAdr(adr), new EqData(), out);
        return out.get_string();
    }

    static void set(String adr, String value) {
        EqData in = new EqData();
        in.set(value);
        // The reply EqData is created and dropped, so a refused write is not noticed here but only
        // by a later assertion on get.
        new EqCall().set(new EqAdr(adr), in, new EqData(), "test");
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 40 times, 50 ms apart (about 2 s), and stops as soon as done returns true.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // done is evaluated once more, so a condition that turned true after the last sleep still
        // passes.
        assertTrue(done.getAsBoolean());
    }

    static DOOCSLayeredPane open(String adr) {
        // adr is passed to createPanel as the panel's address, so one example file serves any
        // magnet, such as Q2 or Q3.
        DOOCSLayeredPane panel = jddd_run.createPanel(DOOCSParameter.getDoocsFilePath("examples/html5.xml", null), adr, null);
        // Switched on before returning, so the components read their addresses before any test
        // assertion runs.
        panel.setRunMode(true);
        return panel;
    }

    static Component find(DOOCSLayeredPane panel, String name) {
        return DOOCSComponentParameters.find(panel, name);
    }

    /** Every kind of component of the example panel, parsed, shows its address in run mode. */
    @Test
    void parsedComponentsShowTheirAddresses() throws InterruptedException {
        set("TEST.FAC/MAGNETS/Q2/ON", "0");
        set("TEST.FAC/MAGNETS/Q2/MODE", "1");
        // ON=0 and MODE=1 were written before opening, so the initial read leaves check box and
        // toggle unselected, selects Standby, the second radio button (index 1) and the standby
        // case.
        DOOCSLayeredPane panel = open("TEST.FAC/MAGNETS/Q2/");
        assertEquals("-8.25 A", ((DOOCSValue) find(panel, "current")).getText());
        assertEquals("quadrupole two", ((DOOCSValue) find(panel, "title")).getText());
        assertFalse(((DOOCSCheckBox) find(panel, "on")).isSelected());
        assertFalse(((DOOCSToggleButton) find(panel, "power")).isSelected());
        assertEquals("Standby", ((DOOCSComboBox) find(panel, "mode")).getSelectedItem());
        assertTrue(((JRadioButton) ((DOOCSRadioButtons) find(panel, "modes")).getComponent(1)).isSelected());
        assertEquals("Q2", ((AutoComplete) ((DOOCSLocationChooser) find(panel, "location")).getComponent(0)).getSelectedItem());
        DOOCSTable table = (DOOCSTable) find(panel, "array");
        // The array table has 8 rows, and column 1 of row 2 holds 2.5.
        assertEquals(8, table.myModel.getRowCount());
        assertEquals("2.5", table.myModel.getValueAt(2, 1));
        DOOCSTabbedPane tabs = (DOOCSTabbedPane) find(panel, "tabs");
        assertEquals("Windows", tabs.getTitleAt(1));
        assertTrue(find(panel, "standby").isVisible());                      // switch: MODE 1
        assertFalse(find(panel, "off").isVisible());
        DoocsTreeView tree = (DoocsTreeView) find(panel, "tree");
        Object root = tree.getModel().getRoot();
        // Only the root's direct children are searched, for one whose string form is MAGNETS.
        assertTrue(java.util.stream.IntStream.range(0, tree.getModel().getChildCount(root))
                .anyMatch(i -> tree.getModel().getChild(root, i).toString().equals("MAGNETS")));

        set("TEST.FAC/MAGNETS/Q2/MODE", "2");                                 // the monitors follow
        // Both the switch case and the combo box must follow the write of MODE=2, so the wait
        // covers both.
        waitFor(() -> find(panel, "running").isVisible() && "Run".equals(((DOOCSComboBox) find(panel, "mode")).getSelectedItem()));
        assertFalse(find(panel, "standby").isVisible());

        // getRGB on a TYPE_INT_RGB image sets the alpha byte, so each pixel is masked with
        // 0xFFFFFF and only its colour is compared.
        BufferedImage img = new BufferedImage(640, 500, BufferedImage.TYPE_INT_RGB);
        panel.paint(img.getGraphics());
        assertEquals(0x00B400, img.getRGB(370, 180) & 0xFFFFFF);              // the green oval of "running"
        assertEquals(0x0000C8, img.getRGB(432, 295) & 0xFFFFFF);              // the ring's outline
        assertEquals(0x101010, img.getRGB(25, 255) & 0xFFFFFF);              // the camera image, 16 x 8 fit to 200 x 100:
        assertEquals(0xF0F0F0, img.getRGB(205, 255) & 0xFFFFFF);             // first row's 2nd and 16th pixels

        // written back and parsed again, the panel is the same
        byte[] xml = ("<jddd>" + panel.getDOOCSXmlStructure() + "</jddd>").getBytes(StandardCharsets.UTF_8);
        // The serialized structure is wrapped in a jddd root and given to createPanel as an
        // in-memory file, with the byte count as its length.
        DOOCSLayeredPane again = jddd_run.createPanel(new JSVNFileInfo("again.xml", null, null, xml.length, -1, xml, null), null, null);
        // The round trip holds only if the reparsed panel serializes to exactly the same text.
        assertEquals(panel.getDOOCSXmlStructure().toString(), again.getDOOCSXmlStructure().toString());

        // a new panel address (as the properties table or the location chooser steer it) is followed at once
        panel.setFullDoocsAddress("TEST.FAC/MAGNETS/Q3/");
        // After the address change, DOOCSParser.inherit is run on the panel before the wait that
        // expects the children to show Q3 values.
        DOOCSParser.inherit(panel);
        // The setpoint is compared with the live Q3 value, not a fixed string, so the check does
        // not depend on what Q3 holds.
        waitFor(() -> "quadrupole three".equals(((DOOCSValue) find(panel, "title")).getText())
                && get("TEST.FAC/MAGNETS/Q3/SETPOINT").equals(((DOOCSTextField) find(panel, "setpoint")).getText()));
        panel.setRunMode(false);
    }

    /** The writing components: what a click, a choice or an edit writes to the address. */
    @Test
    void componentsWriteTheirValues() throws Exception {
        DOOCSLayeredPane panel = open("TEST.FAC/MAGNETS/Q2/");
        ((DOOCSButton) find(panel, "toDevice")).doFunction();
        // The toDevice button wrote 20.0 to SETPOINT, and restore later checks against this same
        // value.
        assertEquals("20.0", get("TEST.FAC/MAGNETS/Q2/SETPOINT"));
        DOOCSRadioButtons modes = (DOOCSRadioButtons) find(panel, "modes");
        // The event's source is the first radio button, whose value 0 is written to MODE.
        modes.actionPerformed(new ActionEvent(modes.getComponent(0), 0, "mouseClicked"));
        assertEquals("0", get("TEST.FAC/MAGNETS/Q2/MODE"));
        ((DOOCSComboBox) find(panel, "mode")).setSelectedIndex(2);
        // Choosing index 2 writes 2, the same value that selected Run in the first test.
        assertEquals("2", get("TEST.FAC/MAGNETS/Q2/MODE"));
        DOOCSToggleButton power = (DOOCSToggleButton) find(panel, "power");
        set("TEST.FAC/MAGNETS/Q2/ON", "1");                                   // read at the click, not from the last update
        // A single left click at (5,5); ON was just set to 1, so the toggle writes its opposite,
        // 0.
        power.dispatchEvent(new MouseEvent(power, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        assertEquals("0", get("TEST.FAC/MAGNETS/Q2/ON"));
        DOOCSTable table = (DOOCSTable) find(panel, "array");
        table.myModel.setValueAt("9.25", 3, 1);
        // The edited cell is written back as part of A_FLOAT, so only containment of 9.25 is
        // checked.
        assertTrue(get("TEST.FAC/DEMO/ARRAYS/A_FLOAT").contains("9.25"));
        table.myModel.setValueAt("x", 3, 1);                                  // not a number: nothing written
        // The rejected edit leaves the cell at its previous value.
        assertEquals("9.25", table.myModel.getValueAt(3, 1));

        // Property to File, then Restore Values puts the saved value back
        DOOCSButton save = (DOOCSButton) find(panel, "save");
        assertNull(save.doFunction());
        set("TEST.FAC/MAGNETS/Q2/SETPOINT", "1");
        assertNull(((DOOCSButton) find(panel, "restore")).doFunction());
        assertEquals("20.0", get("TEST.FAC/MAGNETS/Q2/SETPOINT"));
        // The file that save wrote is deleted so it does not stay behind.
        new File("/tmp/setpoint_Q2.txt").delete();
        panel.setRunMode(false);
    }

    /** Window buttons: the new address comes from the indirect address when there is one, else from newAdr. */
    @Test
    void windowButtonsFindTheirNewAddress() {
        DOOCSLayeredPane panel = open("TEST.FAC/MAGNETS/Q3/");
        // next has an indirect address, and reading it from the Q3 panel yields Q1.
        assertEquals("TEST.FAC/MAGNETS/Q1/", ((DOOCSButton) find(panel, "next")).getNewIndirectAdr(true));
        DOOCSButton replace = (DOOCSButton) find(panel, "replace");
        // replace has no indirect address, so its new address falls back to the panel's own, Q3.
        assertNull(replace.getNewIndirectAdr(true));
        assertEquals("TEST.FAC/MAGNETS/Q3/", replace.getNewFullDoocsAddress());
        replace.setDOOCSParameter("indirectAdr", "///NOSUCH");
        assertNull(replace.getNewIndirectAdr(true));                          // unreadable: none
        panel.setRunMode(false);
    }

    /** An if case compares with its operator; a switch without a matching case shows its default. */
    @Test
    void switchShowsMatchingOrDefaultCase() {
        // The switch reads ///CURRENT under the panel address; low applies when CURRENT < 0, and
        // other has no condition.
        String xml = "<DOOCSLayeredPane name=\"p\" bounds=\"0,0,100,100\"><adr>TEST.FAC/MAGNETS/Q2/</adr>"
                + "<DOOCSSwitch name=\"s\" bounds=\"0,0,100,100\"><adr>///CURRENT</adr>"
                + "<DOOCSIfCase name=\"low\"><operator>&lt;</operator><value>0</value></DOOCSIfCase>"
                + "<DOOCSSwitchCase name=\"other\"/></DOOCSSwitch></DOOCSLayeredPane>";
        DOOCSLayeredPane panel = new DOOCSLayeredPane();
        // Parsed into an empty panel, without the example file.
        DOOCSParser.parseStringBuffer(panel, xml.getBytes(StandardCharsets.UTF_8));
        set("TEST.FAC/MAGNETS/Q2/CURRENT", "-8.25");
        // CURRENT was set to -8.25 first, so the first read selects low.
        panel.setRunMode(true);
        assertTrue(find(panel, "low").isVisible());
        set("TEST.FAC/MAGNETS/Q2/CURRENT", "1");
        ((DOOCSSwitch) find(panel, "s")).doocsParameters().read();
        assertTrue(find(panel, "other").isVisible());
        assertFalse(find(panel, "low").isVisible());
        // CURRENT is put back to -8.25 afterwards because the first test expects that current.
        panel.setRunMode(false);
        set("TEST.FAC/MAGNETS/Q2/CURRENT", "-8.25");
    }
}
