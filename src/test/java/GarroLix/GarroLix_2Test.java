/*
 * Loads services.properties into system properties before all tests and clears the same keys
 * afterwards, so the repository browser, panel loader and MQTT client find the running repository
 * and broker. One test lists the templates folder, reads a template, renders its thumbnail and
 * builds it as a panel. Another lists folders and resolves a link file relative to a panel path.
 * The third subscribes its own Paho client and checks the notification text that the application's
 * client publishes.
 */
package GarroLix;

import static org.junit.jupiter.api.Assertions.*;

import JalveZo.DOOCSLayeredPane;
import JalveZo.DOOCSParameter;
import JalveZo.DOOCSTriangle;
import jdddUtils.mqtt.mqttClient;
import runtime.jddd_run;
import xmlparser.DOOCSParser;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tmatesoft.svn.core.SVNDirEntry;

/** Against the repository and broker that scripts/start-services.sh starts (services.properties). */
class GarroLix_2Test {

    static final Properties services = new Properties();

    @BeforeAll
    static void settings() throws Exception {
        try (InputStream in = GarroLix_2Test.class.getResourceAsStream("/services.properties")) {
            services.load(in);
        }
        // Every entry becomes a system property; clear removes exactly these keys again.
        services.forEach((k, v) -> System.setProperty((String) k, (String) v));
    }

    @AfterAll
    static void clear() {
        services.keySet().forEach(k -> System.clearProperty((String) k));
    }

    /** The templates folder is listed, a template is read, drawn small and opened as a panel. */
    @Test
    void templatesAreListedDrawnAndOpened() {
        GarroLix_2 browser = GarroLix_2.getInstance();
        List<String> names = new ArrayList<>();
        // getFileList hands back plain Objects, each cast to SVNDirEntry for its name.
        for (Object o : browser.getFileList("/svn/templates")) {
            names.add(((SVNDirEntry) o).getName());
        }
        assertTrue(names.containsAll(List.of("basic.xml", "shapes.xml")), names.toString());
        JSVNFileInfo fInfo = browser.openFile("templates/shapes.xml");
        assertEquals("/svn/templates/shapes.xml", fInfo.filepath);
        ImageIcon icon = DOOCSParameter.getThumbnailIcon(DOOCSParser.parseXmlStringBuffer(fInfo.buf, false));
        assertEquals(160, icon.getIconWidth());   // 420 x 260 scaled to fit 160 x 120
        // 260 * 160 / 420 is 99.05, giving 99.
        assertEquals(99, icon.getIconHeight());
        int rgb = ((BufferedImage) icon.getImage()).getRGB(15, 27);   // inside the east triangle
        // Red above 200, green above 150 and blue below 80, taken from the packed RGB by shifting
        // 16 and 8 bits; the hex value is the failure message.
        assertTrue((rgb >> 16 & 255) > 200 && (rgb >> 8 & 255) > 150 && (rgb & 255) < 80, Integer.toHexString(rgb));
        DOOCSLayeredPane panel = jddd_run.createPanel(fInfo, null, null);
        assertEquals(4, panel.getComponentCount());
        assertInstanceOf(DOOCSTriangle.class, panel.getComponent(0));
    }

    /** Folders are listed and panels found, also relative to a repository panel and through a link. */
    @Test
    void repositoryListsAndFindsPanels() {
        JSVNList list = new JSVNList();
        assertEquals(List.of("panels/", "templates/"), list.getDirectories(""));
        DOOCSLayeredPane panel = new DOOCSLayeredPane();
        panel.setDoocsXmlFilePath("/svn/panels/shapes.xml");
        // current.xml holds "link shapes.xml"
        JSVNFileInfo fInfo = DOOCSParameter.getDoocsFilePath("current.xml", panel);
        assertEquals("/svn/panels/shapes.xml", fInfo.filepath);
        assertTrue(new String(fInfo.buf, StandardCharsets.UTF_8).contains("<DOOCSLayeredPane name=\"shapes\""));
        assertEquals(fInfo.size, fInfo.buf.length);
        // A path that does not exist yields null rather than an exception.
        assertNull(DOOCSParameter.getDoocsFilePath("/svn/panels/missing.xml", null));
    }

    /** An update notification reaches a subscriber of the broker named in the settings. */
    @Test
    void updateNotificationReachesSubscriber() throws Exception {
        BlockingQueue<String> got = new ArrayBlockingQueue<>(4);
        MqttClient sub = new MqttClient(services.getProperty("mqttBroker"), MqttClient.generateClientId(), new MemoryPersistence());
        sub.connect();
        try {
            // The subscription at QoS 1 is made before sending, so the message cannot arrive
            // unobserved; the queue holds up to four payloads.
            sub.subscribe(mqttClient.TOPIC, 1, (topic, m) -> got.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
            mqttClient.getInstance().sendUpdateNotification(mqttClient.updateType.Delete, "/svn/panels/old/");
            // The payload is the update type followed by the path. poll returns null after five
            // seconds, which fails the comparison.
            assertEquals("Delete /svn/panels/old/", got.poll(5, TimeUnit.SECONDS));
        } finally {
            sub.disconnect();
            sub.close();
        }
    }
}
