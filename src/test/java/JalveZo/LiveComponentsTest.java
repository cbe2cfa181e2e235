package JalveZo;

import static org.junit.jupiter.api.Assertions.*;

import GarroLix.JSVNFileInfo;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import runtime.jddd_run;
import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

/** The live components on the stand-in's TEST.FAC/LIVE devices, each through a parsed panel in run mode. */
class LiveComponentsTest {

    /** A running panel on TEST.FAC/LIVE// holding the one component given as XML. */
    private static DOOCSLayeredPane run(String component) {
        byte[] xml = ("<jddd><DOOCSLayeredPane name=\"p\" bounds=\"0,0,400,300\"><adr>TEST.FAC/LIVE//</adr>" + component
                + "</DOOCSLayeredPane></jddd>").getBytes(StandardCharsets.UTF_8);
        DOOCSLayeredPane panel = jddd_run.createPanel(new JSVNFileInfo("live.xml", null, null, xml.length, -1, xml, null), null, null);
        panel.setRunMode(true);
        return panel;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static String server(String adr) {
        EqData out = new EqData();
        new EqCall().get(new EqAdr(adr), new EqData(), out);
        return out.get_string();
    }

    static void write(String adr, String value) {
        EqData in = new EqData();
        new EqCall().get(new EqAdr(adr), new EqData(), in);
        in.set_from_string(value);
        new EqCall().set(new EqAdr(adr), in, new EqData(), "test");
    }

    private static JFormattedTextField field(DOOCSDial dial) {
        return ((JSpinner.DefaultEditor) dial.getEditor()).getTextField();
    }

    /** The dial shows the value, steps the selected digit up and the stand-in holds it. */
    @Test
    void dialShowsValueAndStepsTheSelectedDigit() throws Exception {
        DOOCSLayeredPane panel = run("<DOOCSDial name=\"d\" bounds=\"0,0,100,24\"><adr>//DIAL/INT</adr><precision>0</precision></DOOCSDial>");
        DOOCSDial dial = (DOOCSDial) panel.getComponent(0);
        await(() -> "42".equals(dial.getText()));
        await(() -> "2".equals(field(dial).getSelectedText()));
        field(dial).getActionMap().get("upActionName").actionPerformed(null);
        await(() -> "43".equals(server("TEST.FAC/LIVE/DIAL/INT")));
        panel.setRunMode(false);
        write("TEST.FAC/LIVE/DIAL/INT", "42");
    }

    /** The dial follows the server, takes its limits from .EGU, clamps typed values to them and rejects text. */
    @Test
    void dialFollowsServerClampsToServerLimitsAndRejectsText() throws Exception {
        DOOCSLayeredPane panel = run("<DOOCSDial name=\"d\" bounds=\"0,0,100,24\"><adr>//DIAL/FLOAT</adr><limitsFromServer>true</limitsFromServer></DOOCSDial>");
        DOOCSDial dial = (DOOCSDial) panel.getComponent(0);
        await(() -> "3.25".equals(dial.getText()));
        write("TEST.FAC/LIVE/DIAL/FLOAT", "4.5");
        await(() -> "4.50".equals(dial.getText()));
        assertEquals(-10.0, dial.getDoocsMin());
        assertEquals(10.0, dial.getDoocsMax());
        field(dial).setText("1x");
        field(dial).getActionMap().get("enterActionName").actionPerformed(null);
        assertEquals("4.50", field(dial).getText());          // the value it showed, not the one before the last change
        field(dial).commitEdit();                              // leaving the field writes nothing
        assertEquals("4.50", dial.getValue());
        assertEquals("4.5", server("TEST.FAC/LIVE/DIAL/FLOAT"));
        field(dial).setText("20");
        field(dial).getActionMap().get("enterActionName").actionPerformed(null);
        await(() -> "10.0".equals(server("TEST.FAC/LIVE/DIAL/FLOAT")));
        assertEquals("10.00", dial.getText());
        panel.setRunMode(false);
        write("TEST.FAC/LIVE/DIAL/FLOAT", "3.25");
    }

    /** A right click probes ".HIST" in a buffer of its own, so a step after it writes the array with only the dial's element changed. */
    @Test
    void dialStepAfterRightClickChangesOnlyItsElement() throws Exception {
        DOOCSLayeredPane panel = run("<DOOCSDial name=\"d\" bounds=\"0,0,100,24\"><adr>//PROPS/COUNTS</adr><index>2</index><precision>0</precision></DOOCSDial>");
        DOOCSDial dial = (DOOCSDial) panel.getComponent(0);
        await(() -> "3".equals(field(dial).getSelectedText()));
        dial.mouseClicked(new MouseEvent(field(dial), MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON3));
        field(dial).getActionMap().get("upActionName").actionPerformed(null);
        await(() -> "1 2 4 4".equals(server("TEST.FAC/LIVE/PROPS/COUNTS")));
        panel.setRunMode(false);
        write("TEST.FAC/LIVE/PROPS/COUNTS", "1 2 3 4");
    }

    /** On a device of an EPICS back end the limits come from .LOPR and .HOPR: a typed value beyond them is limited. */
    @Test
    void dialOnEpicsBackEndIsLimitedByLoprAndHopr() throws Exception {
        DOOCSLayeredPane panel = run("<DOOCSDial name=\"d\" bounds=\"0,0,100,24\"><adr>TEST.FAC/EPICS/DIAL/VALUE</adr><limitsFromServer>true</limitsFromServer></DOOCSDial>");
        DOOCSDial dial = (DOOCSDial) panel.getComponent(0);
        await(() -> "2.50".equals(dial.getText()));
        field(dial).setText("20");
        field(dial).getActionMap().get("enterActionName").actionPerformed(null);
        await(() -> "5.0".equals(server("TEST.FAC/EPICS/DIAL/VALUE")));
        assertEquals("5.00", dial.getText());
        panel.setRunMode(false);
        write("TEST.FAC/EPICS/DIAL/VALUE", "2.5");
    }

    /** The register shows the bits of the word with their names; a click flips that bit in the stand-in. */
    @Test
    void registerShowsBitsAndClickFlipsOne() throws Exception {
        DOOCSLayeredPane panel = run("<DOOCSStatusRegister name=\"r\" bounds=\"0,0,160,60\"><adr>//STATUS/WORD</adr><length>8</length>"
                + "<editable>true</editable><showDescription>true</showDescription></DOOCSStatusRegister>");
        DOOCSStatusRegister sr = (DOOCSStatusRegister) panel.getComponent(0);
        await(() -> "{0, 2, 5}".equals(sr.getValue()) && sr.bitNames != null);
        assertEquals("beam on", sr.bitNames[5]);
        // eight cells of 20 pixels, the highest bit first: x = 130 is bit 1
        sr.dispatchEvent(new MouseEvent(sr, MouseEvent.MOUSE_CLICKED, 0, 0, 130, 5, 1, false, MouseEvent.BUTTON1));
        await(() -> "39".equals(server("TEST.FAC/LIVE/STATUS/WORD")));
        assertEquals("{0, 1, 2, 5}", sr.getValue());
        panel.setRunMode(false);
        write("TEST.FAC/LIVE/STATUS/WORD", "37");
    }

    /** A dataOp runs as JavaScript on the value with ${address} reads; a bad script gives a JavaScriptException. */
    @Test
    void registerAppliesDataOpAndReportsScriptErrors() throws Exception {
        DOOCSLayeredPane panel = run("<DOOCSStatusRegister name=\"r\" bounds=\"0,0,16,160\"><adr>//STATUS/MASK</adr><length>8</length>"
                + "<rotate>90</rotate><dataOp>$adr ^ ${//DIAL/INT}</dataOp></DOOCSStatusRegister>"
                + "<DOOCSStatusRegister name=\"bad\" bounds=\"20,0,160,16\"><adr>//STATUS/MASK</adr><dataOp>$adr *</dataOp></DOOCSStatusRegister>");
        DOOCSStatusRegister sr = (DOOCSStatusRegister) panel.getComponent(0);
        DOOCSStatusRegister bad = (DOOCSStatusRegister) panel.getComponent(1);
        int other = Integer.parseInt(server("TEST.FAC/LIVE/DIAL/INT"));
        await(() -> java.util.BitSet.valueOf(new long[] {12 ^ other}).toString().equals(sr.getValue()));
        await(() -> bad.getErrorMessage() != null);
        assertTrue(bad.getErrorMessage().startsWith("JavaScriptException"));
        panel.setRunMode(false);
    }

    /** A dataOp on an int above 2^24 or on a long keeps every low bit; a "..." result keeps the raw long. */
    @Test
    void registerDataOpKeepsTheLowBitsOfLargeValues() throws Exception {
        write("TEST.FAC/LIVE/STATUS/MASK", "16777217");
        DOOCSLayeredPane panel = run("<DOOCSStatusRegister name=\"int\" bounds=\"0,0,160,16\"><adr>//STATUS/MASK</adr><length>32</length><dataOp>$adr | 0</dataOp></DOOCSStatusRegister>"
                + "<DOOCSStatusRegister name=\"long\" bounds=\"0,20,160,16\"><adr>TEST.FAC/DEMO/SCALARS/LONG</adr><length>48</length><dataOp>$adr + 1</dataOp></DOOCSStatusRegister>"
                + "<DOOCSStatusRegister name=\"dots\" bounds=\"0,40,160,16\"><adr>TEST.FAC/DEMO/SCALARS/LONG</adr><length>48</length><dataOp>'...'</dataOp></DOOCSStatusRegister>");
        DOOCSStatusRegister in = (DOOCSStatusRegister) panel.getComponent(0);
        DOOCSStatusRegister lo = (DOOCSStatusRegister) panel.getComponent(1);
        DOOCSStatusRegister dots = (DOOCSStatusRegister) panel.getComponent(2);
        await(() -> "{0, 24}".equals(in.getValue()));
        await(() -> java.util.BitSet.valueOf(new long[] {1234567890124L}).toString().equals(lo.getValue()));
        await(() -> java.util.BitSet.valueOf(new long[] {1234567890123L}).toString().equals(dots.getValue()));
        panel.setRunMode(false);
        write("TEST.FAC/LIVE/STATUS/MASK", "12");
    }

    /** With activeBits the cells are the listed bits: one listed bit shows that bit, the tool tip names it. */
    @Test
    void registerActiveBitsShowAndNameTheListedBits() throws Exception {
        DOOCSLayeredPane panel = run("<DOOCSStatusRegister name=\"r\" bounds=\"0,0,90,30\"><adr>//STATUS/WORD</adr><activeBits>0,2,5</activeBits>"
                + "<bitNames>power on;cooling ok;vacuum ok;b3;b4;beam on</bitNames></DOOCSStatusRegister>"
                + "<DOOCSStatusRegister name=\"one\" bounds=\"0,40,30,30\"><adr>//STATUS/WORD</adr><activeBits>1</activeBits></DOOCSStatusRegister>"
                + "<DOOCSStatusRegister name=\"turned\" bounds=\"0,80,90,30\"><adr>//STATUS/WORD</adr><activeBits>0,2,5</activeBits><offset>2</offset>"
                + "<rotate>180</rotate><bitNames>power on;cooling ok;vacuum ok;b3;b4;beam on</bitNames></DOOCSStatusRegister>");
        DOOCSStatusRegister sr = (DOOCSStatusRegister) panel.getComponent(0);
        DOOCSStatusRegister one = (DOOCSStatusRegister) panel.getComponent(1);
        DOOCSStatusRegister turned = (DOOCSStatusRegister) panel.getComponent(2);
        await(() -> "{0, 1, 2}".equals(sr.getValue()));
        await(() -> one.getErrorMessage() == null && "{}".equals(one.getValue()));
        // three cells of 30 pixels, the last listed bit first: x = 15 is bit 5
        sr.dispatchEvent(new MouseEvent(sr, MouseEvent.MOUSE_MOVED, 0, 0, 15, 10, 0, false));
        assertTrue(sr.getToolTipText().startsWith("<html>bit 5 = 1: beam on"), sr.getToolTipText());
        // turned by 180 degrees the first listed bit is on the left, whatever the offset
        await(() -> "{0, 1, 2}".equals(turned.getValue()));
        turned.dispatchEvent(new MouseEvent(turned, MouseEvent.MOUSE_MOVED, 0, 0, 15, 10, 0, false));
        assertTrue(turned.getToolTipText().startsWith("<html>bit 0 = 1: power on"), turned.getToolTipText());
        panel.setRunMode(false);
    }

    /** In beep mode the tone follows the value, from 300 Hz at rangeMin to 1000 Hz at rangeMax. */
    @Test
    void beepPitchFollowsTheValue() throws Exception {
        DOOCSLayeredPane panel = run("<DOOCSAudio name=\"a\" bounds=\"0,0,24,24\"><function>Dynamic Beep</function><adr>//AUDIO/LEVEL</adr>"
                + "<updateTime>0.0</updateTime></DOOCSAudio>");
        DOOCSAudio audio = (DOOCSAudio) panel.getComponent(0);
        Field f = DOOCSAudio.class.getDeclaredField("audioData");
        f.setAccessible(true);
        byte[] tone = (byte[]) f.get(audio);
        await(() -> crossings(tone) > 0);
        int low = crossings(tone);
        write("TEST.FAC/LIVE/AUDIO/LEVEL", "100");
        await(() -> crossings(tone) > 2 * low);
        panel.setRunMode(false);
        write("TEST.FAC/LIVE/AUDIO/LEVEL", "1");
    }

    /** Sign changes of the 16-bit tone; 0 for silence. */
    private static int crossings(byte[] tone) {
        int n = 0;
        for (int i = 2; i + 1 < tone.length; i += 2) {
            if ((short) ((tone[i] << 8) | (tone[i + 1] & 0xFF)) < 0 != (short) ((tone[i - 2] << 8) | (tone[i - 1] & 0xFF)) < 0) {
                n++;
            }
        }
        return n;
    }

    /** The beep gets a line of the sound system (here the stand-in's) and writes its tone to it, so the line plays on. */
    @Test
    void beepWritesItsToneToASoundLine() throws Exception {
        DOOCSLayeredPane panel = run("<DOOCSAudio name=\"a\" bounds=\"0,0,24,24\"><function>Dynamic Beep</function><adr>//AUDIO/LEVEL</adr></DOOCSAudio>");
        await(() -> played() > 8000);   // half a second of the 16 kHz tone
        panel.setRunMode(false);
    }

    /** The frames played so far by the running SourceDataLines of the sound system's mixers (the most of them). */
    private static long played() {
        long frames = 0;
        for (javax.sound.sampled.Mixer.Info info : javax.sound.sampled.AudioSystem.getMixerInfo()) {
            for (javax.sound.sampled.Line line : javax.sound.sampled.AudioSystem.getMixer(info).getSourceLines()) {
                if (line instanceof javax.sound.sampled.SourceDataLine && ((javax.sound.sampled.SourceDataLine) line).isRunning()) {
                    frames = Math.max(frames, ((javax.sound.sampled.SourceDataLine) line).getLongFramePosition());
                }
            }
        }
        return frames;
    }

    /** A click on the name of a property of type 1005 opens the shipped panel HistInfo.xml, whose window is built on the EDT (failing without a screen). */
    @Test
    void propertiesTableOpensHistInfoForType1005() throws Exception {
        DOOCSLayeredPane panel = run("<DOOCSPropertiesTable name=\"t\" bounds=\"0,0,300,300\"><adr>//PROPS/</adr></DOOCSPropertiesTable>");
        DOOCSPropertiesTable table = (DOOCSPropertiesTable) panel.getComponent(0);
        await(() -> table.myModel.getRowCount() > 10 && "<html>CURRENT.HISTINFO</html>".equals(table.myModel.getValueAt(10, 0)));
        java.util.List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        table.propertiesTable.changeSelection(10, 0, false, false);
        javax.swing.SwingUtilities.invokeAndWait(() -> { });
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(1, thrown.size());
        assertTrue(java.util.Arrays.toString(thrown.get(0).getStackTrace()).contains("runtime.jddd_run.showPanel"), thrown.toString());
        assertEquals("TEST.FAC/LIVE/PROPS/CURRENT.HISTINFO", panel.getFullDoocsAddress());
        panel.setRunMode(false);
    }

    /** The table lists the device with values, writes an edited value, refreshes a changed one and steers the panel's address. */
    @Test
    void propertiesTableListsEditsRefreshesAndSteersThePanel() throws Exception {
        DOOCSLayeredPane panel = run("<DOOCSPropertiesTable name=\"t\" bounds=\"0,0,300,300\"><adr>//PROPS/</adr><updateTime>1.0</updateTime></DOOCSPropertiesTable>");
        DOOCSPropertiesTable table = (DOOCSPropertiesTable) panel.getComponent(0);
        await(() -> table.propertiesTable.getColumnModel().getColumn(1).getHeaderValue().toString().endsWith("Values"));
        assertEquals("<html>CURRENT</html>", table.myModel.getValueAt(1, 0));
        assertEquals("12.5", table.myModel.getValueAt(1, 1));
        assertTrue(table.propertiesTable.editCellAt(1, 1));
        table.myCellEditor.component.setText("13.5");
        table.myCellEditor.component.postActionEvent();
        assertEquals("13.5", server("TEST.FAC/LIVE/PROPS/CURRENT"));
        await(() -> "13.5".equals(table.myModel.getValueAt(1, 1)));     // the editor stops after the write, on the EDT
        write("TEST.FAC/LIVE/PROPS/NAME", "magnet two");
        await(() -> "magnet two".equals(table.myModel.getValueAt(0, 1)));
        table.propertiesTable.changeSelection(1, 0, false, false);
        assertEquals("TEST.FAC/LIVE/PROPS/CURRENT", panel.getFullDoocsAddress());
        // a new filter refills the table; the old update loop ends and only the new one polls
        table.setDoocsRegexFilter(".*");
        await(() -> table.propertiesTable.getColumnModel().getColumn(1).getHeaderValue().toString().endsWith("Values"));
        Thread.sleep(1500);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("update PropertiesTable")).count());
        panel.setRunMode(false);
        write("TEST.FAC/LIVE/PROPS/CURRENT", "12.5");
        write("TEST.FAC/LIVE/PROPS/NAME", "magnet one");
    }

    /** Two tables on devices with the same property: the other table follows the click, the edit writes to the row edited. */
    @Test
    void propertiesTableEditWritesToItsOwnRowBesideAnotherTable() throws Exception {
        write("TEST.FAC/MAGNETS/Q2/MODE", "1");
        DOOCSLayeredPane panel = run("<DOOCSPropertiesTable name=\"a\" bounds=\"0,0,190,300\"><adr>TEST.FAC/MAGNETS/Q1/</adr></DOOCSPropertiesTable>"
                + "<DOOCSPropertiesTable name=\"b\" bounds=\"200,0,190,300\"><adr>TEST.FAC/MAGNETS/Q2/</adr></DOOCSPropertiesTable>");
        DOOCSPropertiesTable a = (DOOCSPropertiesTable) panel.getComponent(0), b = (DOOCSPropertiesTable) panel.getComponent(1);
        await(() -> a.propertiesTable.getColumnModel().getColumn(1).getHeaderValue().toString().endsWith("Values")
                && b.propertiesTable.getColumnModel().getColumn(1).getHeaderValue().toString().endsWith("Values"));
        assertEquals("<html>MODE</html>", a.myModel.getValueAt(3, 0));
        a.propertiesTable.changeSelection(3, 1, false, false);
        assertTrue(a.propertiesTable.editCellAt(3, 1));
        await(() -> b.propertiesTable.getSelectedRow() == 3 && "TEST.FAC/MAGNETS/Q2/MODE".equals(panel.getFullDoocsAddress()));
        SwingUtilities.invokeAndWait(() -> { });
        a.myCellEditor.component.setText("6");
        a.myCellEditor.component.postActionEvent();
        assertEquals("6", server("TEST.FAC/MAGNETS/Q1/MODE"));
        assertEquals("1", server("TEST.FAC/MAGNETS/Q2/MODE"));
        panel.setRunMode(false);
        write("TEST.FAC/MAGNETS/Q1/MODE", "0");
        write("TEST.FAC/MAGNETS/Q2/MODE", "1");
    }
}
