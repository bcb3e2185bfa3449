package com.ralnotra.tech.bpm.stub;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/**
 * A 4G BPM device's remote side: connects to the broker with its ICCID ({@link BpmDevice#iccid} when made) as user
 * name, subscribes /down/ICCID and answers each hex frame the app publishes there with the device's hex status frame
 * on /up/ICCID, computed by {@link BpmDevice#respond} as over BLE. Needs {@link LocalServers} running.
 */
public final class BpmRemote {
    private final BpmDevice device;
    private final String iccid;
    private final MqttClient client;
    /** Frames received on /down, for tests. */
    public volatile int framesIn;

    public BpmRemote(BpmDevice device) throws MqttException {
        this.device = device;
        this.iccid = device.iccid;
        client = new MqttClient(LocalServers.BROKER_URI, "bpm-" + iccid, new MemoryPersistence());
        MqttConnectOptions opt = new MqttConnectOptions();
        opt.setUserName(iccid);
        opt.setPassword(LocalServers.MQTT_PASSWORD.toCharArray());
        opt.setCleanSession(true);
        client.connect(opt);
        client.subscribe("/down/" + iccid, 0, (topic, msg) -> answer(msg.getPayload()));
    }

    private void answer(byte[] payload) throws MqttException {
        String hex = new String(payload, StandardCharsets.UTF_8).replaceAll("\\s+", "");
        byte[] frame = new byte[hex.length() / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        framesIn++;
        byte[] status;
        synchronized (device) {
            status = device.respond(frame);
        }
        if (status == null) return;
        StringBuilder sb = new StringBuilder();
        for (byte b : status) sb.append(String.format("%02X", b & 0xFF));
        client.publish("/up/" + iccid, new MqttMessage(sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    public void close() {
        try {
            if (client.isConnected()) client.disconnect(500);
            client.close(true);
        } catch (MqttException ignored) {
            // closing anyway
        }
    }
}
