/*
 * Plain stand-in for a GX device on the LAN, written for this project's tests and manual runs (a
 * device is not rebuilt). It answers what the app asks of a GX: HTTPS on 443 with a self-signed
 * certificate whose subject contains "Venus OS" (HEAD and GET /gui-v2/ give a plain page with a
 * <title>), and HTTP on 80 (GET /gux/connectivity-status gives the portal id in its body). It
 * binds only the address it is given: loopback (127.0.0.x) or the test network's 10.77.0.2
 * inside `ip netns exec gxlan`. The certificate is made once per certificate name with the JDK's
 * keytool and kept in the temp folder, so a restart under the same name shows the same
 * certificate and another name stands for another GX.
 *
 * In-process: GxDevice.start(address, serial, portalId, certName), later stop().
 * Command: stubs/gx-device/run.sh ADDRESS SERIAL PORTAL_ID [CERT_NAME]
 */
package stubs.gxdevice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GxDevice {
    private static final char[] PASSWORD = "gxdevice".toCharArray();

    public final String address;
    public final String serial;
    public final String portalId;
    private final HttpsServer https;
    private final HttpServer http;

    private GxDevice(String address, String serial, String portalId, HttpsServer https, HttpServer http) {
        this.address = address;
        this.serial = serial;
        this.portalId = portalId;
        this.https = https;
        this.http = http;
    }

    /** Starts a GX at this address; the certificate subject is "CN=certName, O=Venus OS". */
    public static synchronized GxDevice start(String address, String serial, String portalId, String certName)
            throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(certName), PASSWORD);
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String page = "<!DOCTYPE html><html><head><title>GX " + serial + "</title></head>"
                + "<body><p>GX device " + serial + ", portal id " + portalId + "</p></body></html>";
        https.createContext("/gui-v2/", ex -> answer(ex, "text/html", page));

        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        } catch (IOException e) {
            https.stop(0);
            throw e;
        }
        http.createContext("/gux/connectivity-status",
                ex -> answer(ex, "application/json", "{\"portalId\":\"" + portalId + "\"}"));

        https.start();
        http.start();
        return new GxDevice(address, serial, portalId, https, http);
    }

    /** Stops answering on both ports. */
    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    private static void answer(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String method = ex.getRequestMethod();
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // Each answer closes its connection, so a client never reuses one to an instance since
        // stopped and always meets the certificate of whatever listens now.
        ex.getResponseHeaders().set("Connection", "close");
        if (method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
            ex.sendResponseHeaders(200, -1);
        } else if (method.equals("GET")) {
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            ex.sendResponseHeaders(405, -1);
        }
        ex.close();
    }

    /** The key store for this certificate name, made with keytool the first time. */
    private static KeyStore keyStore(String certName) throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"),
                "gx-device-" + certName.replaceAll("[^A-Za-z0-9._-]", "_") + ".p12");
        if (!file.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            File partial = new File(file.getPath() + ".tmp");
            partial.delete();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gx", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + certName + ", O=Venus OS",
                    "-storetype", "PKCS12", "-keystore", partial.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0 || !partial.renameTo(file)) {
                throw new IOException("keytool failed: " + output);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    /** run.sh ADDRESS SERIAL PORTAL_ID [CERT_NAME]: runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: GxDevice ADDRESS SERIAL PORTAL_ID [CERT_NAME]");
            System.exit(2);
        }
        String certName = args.length > 3 ? args[3] : "GX " + args[1];
        GxDevice device = start(args[0], args[1], args[2], certName);
        if (InetAddress.getByName(device.address).isSiteLocalAddress()) {
            // on the test network it also announces itself over mDNS and SSDP
            GxAnnouncer announcer = new GxAnnouncer(InetAddress.getByName(device.address), device.serial,
                    device.portalId, certName, "v3.60~1", 80);
            Runtime.getRuntime().addShutdownHook(new Thread(announcer::close));
        }
        System.out.println("GX stand-in " + device.serial + " (portal id " + device.portalId + ") at "
                + device.address + ": https://" + device.address + "/gui-v2/ and http://" + device.address
                + "/gux/connectivity-status");
        Thread.currentThread().join();
    }
}
