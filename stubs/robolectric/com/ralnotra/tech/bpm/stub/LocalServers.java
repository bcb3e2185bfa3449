package com.ralnotra.tech.bpm.stub;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the app's servers on this machine, at the addresses the hosts file (-Djdk.net.hosts.file) gives their
 * names: the MQTT broker (Moquette; secure WebSocket on broker.example:443, path /mqtt) and the vendor's HTTPS
 * stand-in ({@link VendorServer}, vendor.example / firmware-server.example:443). Both present the key in the
 * keystore that the build makes with keytool (-Dbpm.keystore, default app/target/net/server.p12, password
 * "changeit"), whose certificate is in the trust store the JVM is given (-Djavax.net.ssl.trustStore).
 * Port 443 needs root.
 * <pre>
 *   LocalServers s = LocalServers.start(folder); ... s.stop();
 * </pre>
 */
public final class LocalServers {
    /** The password MqttManager sends; the broker takes it with any user name (the ICCID). */
    public static final String MQTT_PASSWORD = "<MQTT_PASSWORD>";
    public static final String BROKER_URI = "wss://broker.example/mqtt";
    static final char[] STORE_PASSWORD = "changeit".toCharArray();

    public final File folder;
    private final Server broker;
    private final VendorServer vendor;

    private LocalServers(File folder, Server broker, VendorServer vendor) {
        this.folder = folder;
        this.broker = broker;
        this.vendor = vendor;
    }

    /** Starts the broker and the HTTPS stand-in serving {@code folder} (made if missing). */
    public static LocalServers start(File folder) throws IOException {
        folder.mkdirs();
        String keystore = System.getProperty("bpm.keystore", "target/net/server.p12");
        Server broker = new Server();
        startBroker(broker, InetAddress.getByName("broker.example"), keystore);
        VendorServer vendor = new VendorServer(folder, InetAddress.getByName("vendor.example"), 443, sslContext(keystore));
        return new LocalServers(folder, broker, vendor);
    }

    /** Writes {@code text} into the served folder as {@code name} (e.g. version.php, a HEX file). */
    public File put(String name, String text) throws IOException {
        File f = new File(folder, name);
        java.nio.file.Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The client ids connected to the broker now. */
    public java.util.List<String> brokerClients() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (io.moquette.broker.ClientDescriptor c : broker.listConnectedClients()) ids.add(c.getClientID());
        return ids;
    }

    public void stop() {
        vendor.stop();
        broker.stopServer();
    }

    private static void startBroker(Server broker, InetAddress address, String keystore) throws IOException {
        Properties p = new Properties();
        p.setProperty("host", address.getHostAddress());
        p.setProperty("port", "disabled");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("secure_websocket_port", "443");
        p.setProperty("websocket_path", "/mqtt");
        p.setProperty("ssl_provider", "JDK");
        p.setProperty("jks_path", new File(keystore).getAbsolutePath());
        p.setProperty("key_store_type", "pkcs12");
        p.setProperty("key_store_password", new String(STORE_PASSWORD));
        p.setProperty("key_manager_password", new String(STORE_PASSWORD));
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        broker.startServer(new MemoryConfig(p), Collections.emptyList(), null,
                (clientId, user, password) -> user != null && !user.isEmpty() && password != null
                        && Arrays.equals(password, MQTT_PASSWORD.getBytes(StandardCharsets.UTF_8)),
                new PermitAllAuthorizatorPolicy());
    }

    private static SSLContext sslContext(String keystore) throws IOException {
        try (InputStream in = new FileInputStream(keystore)) {
            java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
            ks.load(in, STORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
