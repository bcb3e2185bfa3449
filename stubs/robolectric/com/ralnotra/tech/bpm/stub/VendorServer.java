package com.ralnotra.tech.bpm.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * Stands in for the vendor's web servers, https://vendor.example and https://firmware-server.example (the hosts
 * file maps both names to one loopback address; port 443). It serves the files of one folder, which the test or
 * the start fills:
 * <ul>
 * <li>/wp-downloads/version.php: the folder's version.php (the published app version document that
 * AppUpdateChecker reads: {"version": .., "forceUpdate": .., "url": ..});</li>
 * <li>/wp-uploads/HEX/list-firmware.php: a JSON array built from the folder's *.hex files, each
 * {"name", "url", "size", "md5"} and, when the name starts with a model ("BPM-15C_V3.1.hex", "APS-15C_..."),
 * "device" and "display" (the part after it, "V3.1"), as OtaActivity reads;</li>
 * <li>/wp-uploads/HEX/NAME: the folder's file NAME.</li>
 * </ul>
 * Anything else is 404.
 */
public final class VendorServer {
    static final String HEX_PATH = "/wp-uploads/HEX/";
    private static final Pattern MODEL = Pattern.compile("(?i)^((?:BPM|APS)-[A-Z0-9]{3})(?:[_-](.*))?\\.hex$");

    private final File folder;
    private final HttpsServer server;

    public VendorServer(File folder, InetAddress address, int port, SSLContext ssl) throws IOException {
        this.folder = folder;
        server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/wp-downloads/version.php")) {
            body = read(new File(folder, "version.php"));
        } else if (path.equals(HEX_PATH + "list-firmware.php")) {
            body = firmwareList().getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith(HEX_PATH) && path.indexOf('/', HEX_PATH.length()) < 0) {
            body = read(new File(folder, path.substring(HEX_PATH.length())));
        }
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static byte[] read(File f) throws IOException {
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** The firmware list, from the *.hex files now in the folder. */
    String firmwareList() throws IOException {
        File[] hexes = folder.listFiles((d, n) -> n.toLowerCase().endsWith(".hex"));
        if (hexes == null) hexes = new File[0];
        Arrays.sort(hexes);
        StringBuilder sb = new StringBuilder("[");
        for (File f : hexes) {
            byte[] data = Files.readAllBytes(f.toPath());
            String name = f.getName();
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"name\":\"").append(name).append('"');
            Matcher m = MODEL.matcher(name);
            if (m.matches()) {
                sb.append(",\"device\":\"").append(m.group(1).toUpperCase()).append('"');
                if (m.group(2) != null) sb.append(",\"display\":\"").append(m.group(2)).append('"');
            }
            sb.append(",\"url\":\"https://firmware-server.example").append(HEX_PATH).append(name).append('"');
            sb.append(",\"size\":").append(data.length);
            sb.append(",\"md5\":\"").append(md5(data)).append("\"}");
        }
        return sb.append(']').toString();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
