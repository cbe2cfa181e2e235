/*
 * Drives the panel editor on a small panel: an outer layered pane p with a triangle t, and a
 * nested pane sub that holds an n-angle. Each test writes its XML to a JUnit temp folder and opens
 * it. It then edits through the editor's calls and checks component parameters, the undo history,
 * the saved XML or the generated Java source. The tests expect one undo step per edit, arrange or
 * replace call, and undo returns false once nothing is left.
 */
package editor;

import static org.junit.jupiter.api.Assertions.*;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSParameter;

import java.awt.Component;
import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorPanelTest {

    /**
     * The outer pane's address FAC/DEV// supplies the facility for the nested pane's /DEV/LOC/.
     * DEV appears in both addresses and in t's tool tip but nowhere in n2, which the search test
     * relies on.
     */
    static final String XML = "<jddd><DOOCSLayeredPane name=\"p\" bounds=\"0,0,300,200\"><adr>FAC/DEV//</adr>\n"
            + "<DOOCSTriangle name=\"t\" bounds=\"10,10,50,40\"><orientation>EAST</orientation><toolTipText>DEV tip</toolTipText></DOOCSTriangle>\n"
            + "<DOOCSLayeredPane name=\"sub\" bounds=\"100,10,150,150\"><adr>/DEV/LOC/</adr>\n"
            + "<DOOCS_nAngle name=\"n2\" bounds=\"0,0,40,40\"><nAngle>5</nAngle></DOOCS_nAngle>\n</DOOCSLayeredPane>\n</DOOCSLayeredPane></jddd>";

    @TempDir
    Path dir;

    /**
     * Each call overwrites the same panel.xml in this test's temp folder before opening it.
     */
    EditorPanel open(String xml) throws Exception {
        File f = dir.resolve("panel.xml").toFile();
        Files.writeString(f.toPath(), xml);
        EditorPanel ep = new EditorPanel();
        ep.openPanel(DOOCSParameter.getDoocsFilePath(f.getPath(), null));
        return ep;
    }

    static Object param(Component c, String p) {
        return ((DOOCSComponent) c).getDOOCSParameter(p);
    }

    @Test
    void editArrangeUndoSave() throws Exception {
        EditorPanel ep = open(XML);
        // Components are named by their dotted path from the top pane.
        ep.markComponent(ep, "p.t");
        Component t = ep.getLayeredPane().getComponent(0);
        // an edit in the property table
        for (int row = 0; row < ep.propertyTable.getRowCount(); row++) {
            if (ep.propertyTable.getValueAt(row, 0).equals("strokeSize")) {
                ep.propertyTable.setValueAt("3", row, 1);
            }
        }
        assertEquals(3, param(t, "strokeSize"));
        ep.arrange("rotateRight");
        ep.arrange("flipVertical");
        assertNotEquals("EAST", param(t, "orientation"));
        // Two undos revert the flip and then the rotation, newest first.
        assertTrue(ep.undo());
        assertTrue(ep.undo());
        assertEquals("EAST", param(t, "orientation"));
        File out = dir.resolve("saved.xml").toFile();
        ep.save(out);
        assertTrue(Files.readString(out.toPath()).contains("<jddd><DOOCSLayeredPane name=\"p\""));
        EditorPanel again = new EditorPanel();
        again.openPanel(DOOCSParameter.getDoocsFilePath(out.getPath(), null));
        assertEquals(3, param(again.getLayeredPane().getComponent(0), "strokeSize"));
        assertEquals("EAST", param(again.getLayeredPane().getComponent(0), "orientation"));
        // Saving did not clear the history, so a third undo reverts the table edit to 1, and a
        // fourth finds nothing left.
        assertTrue(ep.undo());
        assertEquals(1, param(t, "strokeSize"));
        assertFalse(ep.undo());
    }

    @Test
    void findAndReplaceOnlyNamed() throws Exception {
        EditorPanel ep = open(XML);
        DOOCSLayeredPane pane = ep.getLayeredPane();
        // Results are dotted paths in tree order. n2 is absent because none of its text contains
        // DEV.
        assertEquals(List.of("p", "p.t", "p.sub"), ep.findText(pane, "DEV"));
        assertTrue(ep.findText(pane, "").isEmpty());
        // Only the listed p.sub is changed, and its full address still takes FAC from p.
        ep.doReplace(pane, new ArrayList<>(List.of("p.sub")), "DEV", "NEW");
        DOOCSLayeredPane sub = (DOOCSLayeredPane) pane.getComponent(1);
        assertEquals("/NEW/LOC/", sub.getDoocsAddress());
        assertEquals("FAC/NEW/LOC/", sub.getFullDoocsAddress());
        assertEquals("FAC/DEV//", pane.getDoocsAddress());
        // A null list replaces in every component, including the outer address and t's tool tip.
        // The single undo below reverts all of it as one step.
        ep.doReplace(pane, null, "DEV", "X");
        assertEquals("FAC/X//", pane.getDoocsAddress());
        assertEquals("X tip", param(pane.getComponent(0), "toolTipText"));
        assertTrue(ep.undo());
        assertEquals("DEV tip", param(pane.getComponent(0), "toolTipText"));
    }

    @Test
    void exportedSourceCompilesAndConstructs() throws Exception {
        // The tool tip gains a quote and a backslash, so the export has to escape them for the
        // generated source to compile and to yield the same text.
        EditorPanel ep = open(XML.replace("DEV tip", "\"DEV\" C:\\tip"));   // a quote and a backslash in a value
        // true and false export the panel as a frame class and as a pane class, and both sources
        // are compiled together.
        ep.exportJava(dir.resolve("PFrame.java").toFile(), true);
        ep.exportJava(dir.resolve("PPane.java").toFile(), false);
        // The compile classpath is the folder or jar that holds DOOCSLayeredPane.
        String classes = new File(DOOCSLayeredPane.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d", dir.toString(),
                dir.resolve("PFrame.java").toString(), dir.resolve("PPane.java").toString());
        assertEquals(0, rc);
        // The loader's parent is the test's loader, so the loaded PPane shares the
        // DOOCSLayeredPane class used in the cast below.
        try (URLClassLoader cl = new URLClassLoader(new java.net.URL[] {dir.toUri().toURL()}, getClass().getClassLoader())) {
            DOOCSLayeredPane p = (DOOCSLayeredPane) cl.loadClass("PPane").getDeclaredConstructor().newInstance();
            assertEquals(2, p.getComponentCount());
            assertEquals("EAST", param(p.getComponent(0), "orientation"));
            assertEquals("\"DEV\" C:\\tip", param(p.getComponent(0), "toolTipText"));
            assertEquals(1, ((DOOCSLayeredPane) p.getComponent(1)).getComponentCount());
            assertEquals("5", param(((DOOCSLayeredPane) p.getComponent(1)).getComponent(0), "nAngle"));
        }
    }

    /** Undo also restores what a setter changed on the side: plotting switches a register's editing off. */
    @Test
    void undoRestoresSideEffects() throws Exception {
        EditorPanel ep = open("<jddd><DOOCSLayeredPane name=\"p\" bounds=\"0,0,300,200\">"
                + "<DOOCSStatusRegister name=\"r\" bounds=\"0,0,100,20\"><editable>true</editable></DOOCSStatusRegister></DOOCSLayeredPane></jddd>");
        Component r = ep.getLayeredPane().getComponent(0);
        // One setParameter call changes enablePlot and, as a side effect, editable, so a single
        // undo has to restore both.
        ep.setParameter(r, "enablePlot", "true");
        assertEquals(false, param(r, "editable"));
        assertTrue(ep.undo());
        assertEquals(true, param(r, "editable"));
        assertEquals(false, param(r, "enablePlot"));
    }
}
