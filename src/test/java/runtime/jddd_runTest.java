package runtime;

import static org.junit.jupiter.api.Assertions.*;

import DalsaBex.nangle.DOOCSnAngle;
import GarroLix.JSVNFileInfo;
import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSParameter;
import JalveZo.DOOCSTriangle;
import editor.undo.SetProperty;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class jddd_runTest {

    private static DOOCSLayeredPane open(String adr, String params) {
        JSVNFileInfo fInfo = DOOCSParameter.getDoocsFilePath("examples/shapes.xml", null);
        return jddd_run.createPanel(fInfo, adr, params);
    }

    /** The file becomes components with their parameters; addresses and params are applied. */
    @Test
    void opensPanelWithComponentsAddressAndParams() {
        DOOCSLayeredPane panel = open("OTHER.FAC/OTHER.DEV/LOC1/PROP", "who=me;n=5;LOC=x");
        Component[] comps = panel.getComponents();
        assertEquals(4, comps.length);
        DOOCSTriangle east = (DOOCSTriangle) comps[0];
        assertEquals("EAST", east.getDoocsOrientation());
        assertEquals(4, east.getDoocsStrokeSize());
        assertEquals(8, ((DOOCSnAngle) comps[3]).getDoocsNAngle());
        assertEquals(36.0, ((DOOCSnAngle) comps[2]).getDoocsOffsetDegrees());
        // the file's facility and device win, the base fills location and property
        assertEquals("TEST.FACILITY/SHAPES/LOC1/PROP", panel.getFullDoocsAddress());
        assertEquals("me with 5", DOOCSParameter.replaceDollar(panel.getFullDoocsAddress(), "$who with $n", east));
        assertEquals("LOC1", DOOCSParameter.replaceDollar(panel.getFullDoocsAddress(), "$LOCATION", east));
    }

    /** A panel written back with getDOOCSXmlStructure parses again into the same components. */
    @Test
    void savedPanelParsesAgainIntoTheSameComponents() {
        DOOCSLayeredPane panel = open(null, null);
        byte[] xml = ("<jddd>" + panel.getDOOCSXmlStructure() + "</jddd>").getBytes(StandardCharsets.UTF_8);
        DOOCSLayeredPane again = jddd_run.createPanel(new JSVNFileInfo("again.xml", null, null, xml.length, -1, xml, null), null, null);
        assertEquals(panel.getDOOCSXmlStructure().toString(), again.getDOOCSXmlStructure().toString());
        assertEquals("TEST.FACILITY/SHAPES//", again.getFullDoocsAddress());
    }

    /** A file named relative to the panel is read from the panel's folder, whatever the working folder. */
    @Test
    void fileParameterIsFoundBesideThePanel(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("panel.xml"), "<jddd><DOOCSLayeredPane name=\"p\" bounds=\"0,0,100,60\">"
                + "<DOOCSAudio name=\"wav\" bounds=\"10,10,24,24\"><audioFile>tone.wav</audioFile></DOOCSAudio></DOOCSLayeredPane></jddd>");
        Files.writeString(dir.resolve("tone.wav"), "not a sound");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            jddd_run.createPanel(DOOCSParameter.getDoocsFilePath(dir.resolve("panel.xml").toString(), null), null, null);
        } finally {
            System.setErr(old);
        }
        assertTrue(err.toString().contains("DOOCSAudio: javax.sound.sampled.UnsupportedAudioFileException"), err.toString());
    }

    /** The shapes draw as their parameters say; flips and rotations are recorded for undo. */
    @Test
    void shapesDrawTheirParametersAndArrangeWithUndo() {
        DOOCSLayeredPane panel = open(null, null);
        BufferedImage img = new BufferedImage(420, 260, BufferedImage.TYPE_INT_RGB);
        panel.paint(img.getGraphics());
        assertEquals(0xFFC800, img.getRGB(40, 70) & 0xFFFFFF);   // inside the east triangle: fill
        assertEquals(0x0000FF, img.getRGB(21, 70) & 0xFFFFFF);   // its left edge: line colour
        assertEquals(0x000000, img.getRGB(135, 30) & 0xFFFFFF);  // right of its tip: not drawn
        assertEquals(0x00A000, img.getRGB(170, 110) & 0xFFFFFF); // south-west triangle: fill
        assertEquals(0x7878FF, img.getRGB(70, 190) & 0xFFFFFF);  // pentagon: fill
        assertEquals(0x000000, img.getRGB(240, 190) & 0xFFFFFF); // octagon: transparent fill

        DOOCSTriangle east = (DOOCSTriangle) panel.getComponent(0);
        DOOCSnAngle pentagon = (DOOCSnAngle) panel.getComponent(2);
        ArrayList<SetProperty> change = new ArrayList<>();
        east.flipHorizontal(change);
        east.flipVertical(change);                 // EAST has no vertical flip: nothing recorded
        east.rotateLeft(change);
        pentagon.rotateRight(change);
        assertEquals("SOUTH", east.getDoocsOrientation());
        assertEquals(306.0, pentagon.getDoocsOffsetDegrees());
        assertEquals(3, change.size());
        assertEquals("EAST", change.get(0).oldValue);
        assertEquals("WEST", change.get(1).oldValue);
        assertEquals("36.0", change.get(2).oldValue);
    }
}
