/*
 * Tells other running programs that a file in the panel repository was added, changed or deleted:
 * publishes "<type> <path>" on the topic "jddd/svn/update" of the MQTT broker named in the
 * settings (mqttBroker). Each notification connects, publishes and disconnects: they are rare, and
 * no connection thread outlives them.
 */
package jdddUtils.mqtt;

import editor.StartParameters;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class mqttClient {

    /** What happened to the file or folder. */
    public enum updateType { Add, Change, Delete }

    public static final String TOPIC = "jddd/svn/update";

    private static mqttClient instance = null;

    public static synchronized mqttClient getInstance() {
        if (instance == null) {
            instance = new mqttClient();
        }
        return instance;
    }

    /** Publishes the update of path ("/svn/..."; a folder ends in "/"); failures are printed. */
    public synchronized void sendUpdateNotification(updateType type, String path) {
        String broker = StartParameters.getInstance().getMqttBroker();
        if (broker == null || broker.length() == 0) {
            System.out.println("mqttClient: no mqttBroker in the settings, " + type + " " + path + " not sent");
            return;
        }
        MqttClient client = null;
        try {
            client = new MqttClient(broker, MqttClient.generateClientId(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setConnectionTimeout(5);
            client.connect(options);
            MqttMessage message = new MqttMessage((type + " " + path).getBytes(StandardCharsets.UTF_8));
            message.setQos(1);
            client.publish(TOPIC, message);
            client.disconnect();
        } catch (MqttException e) {
            System.out.println("mqttClient: " + type + " " + path + " not sent to " + broker + ": " + e);
        } finally {
            try {
                if (client != null) {
                    client.close(true);
                }
            } catch (MqttException e) {
                System.out.println("mqttClient: " + e);
            }
        }
    }
}
