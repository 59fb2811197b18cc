// Stand-in for a GX device's LAN announcements (mDNS and SSDP), for this project's tests only. It runs on
// the project's own test network (tools/testnet.sh: netns gxlan, 10.77.0.2 inside), e.g.
//   ip netns exec gxlan java -cp <test classpath> stubs.gxdevice.GxAnnouncer 10.77.0.2 HQ2233ABCDE c0619ab1e2f3
// mDNS: `_http._tcp.local.` with TXT Victron=true, serial and UrlPath, at the given IPv4 address (JmDNS).
// SSDP: answers each M-SEARCH on 239.255.255.250:1900 with USN uuid:com.galtebex.ccgx.<portal id>::<ST> and a
// LOCATION whose description XML carries X_VrmPortalId, UDN, serialNumber, friendlyName, modelName,
// X_VenusVersion, X_MqttOnLan, X_MqttWssOnLan and X_MqttTokenPairing.
// Moving the device to another address is a restart with another address.
package stubs.gxdevice;

import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class GxAnnouncer implements Closeable {
    private static final String GROUP = "239.255.255.250";
    private static final int PORT = 1900;
    private static final String DESCRIPTION = "<?xml version=\"1.0\"?>\n"
        + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
        + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
        + "  <device>\n"
        + "    <deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\n"
        + "    <friendlyName>%s</friendlyName>\n"
        + "    <modelName>GX stand-in</modelName>\n"
        + "    <serialNumber>%s</serialNumber>\n"
        + "    <UDN>uuid:com.galtebex.ccgx.%s</UDN>\n"
        + "    <X_VrmPortalId>%s</X_VrmPortalId>\n"
        + "    <X_VenusVersion>%s</X_VenusVersion>\n"
        + "    <X_MqttOnLan>1</X_MqttOnLan>\n"
        + "    <X_MqttWssOnLan>1</X_MqttWssOnLan>\n"
        + "    <X_MqttTokenPairing>1</X_MqttTokenPairing>\n"
        + "  </device>\n"
        + "</root>\n";

    /** The description address that SSDP replies name. */
    public final String location;
    private final String portalId;
    private final HttpServer http;
    private final MulticastSocket ssdp;
    private final DatagramSocket replies;
    private final JmDNS jmdns;

    /** Announces a GX at [ip] (an address of this host) whose web server listens on [webPort]. */
    public GxAnnouncer(InetAddress ip, String serial, String portalId, String name, String firmware, int webPort)
            throws IOException {
        this.portalId = portalId;
        byte[] xml = String.format(DESCRIPTION, name, serial, portalId, portalId, firmware)
            .getBytes(StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress(ip, 0), 0);
        http.createContext("/description.xml", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, xml.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(xml);
            }
        });
        http.start();
        location = "http://" + ip.getHostAddress() + ":" + http.getAddress().getPort() + "/description.xml";

        ssdp = new MulticastSocket(PORT);
        ssdp.joinGroup(new InetSocketAddress(GROUP, PORT), NetworkInterface.getByInetAddress(ip));
        replies = new DatagramSocket(0, ip);
        Thread responder = new Thread(this::answerSearches, "ssdp-responder");
        responder.setDaemon(true);
        responder.start();

        // the host name carries the address, so that a moved device is not mixed with its old address records
        jmdns = JmDNS.create(ip, "gx-" + ip.getHostAddress().replace('.', '-'));
        Map<String, String> txt = new HashMap<>();
        txt.put("Victron", "true");
        txt.put("serial", serial);
        txt.put("UrlPath", "/");
        jmdns.registerService(ServiceInfo.create("_http._tcp.local.", "GX " + serial, webPort, 0, 0, txt));
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
            } catch (IOException e) {
                return;
            }
            String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
            if (!request.startsWith("M-SEARCH")) continue;
            String st = "upnp:rootdevice";
            for (String line : request.split("\r\n")) {
                if (line.regionMatches(true, 0, "ST:", 0, 3)) st = line.substring(3).trim();
            }
            byte[] reply = ("HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "EXT:\r\n"
                + "LOCATION: " + location + "\r\n"
                + "SERVER: Linux UPnP/1.0 gx-stand-in/1.0\r\n"
                + "ST: " + st + "\r\n"
                + "USN: uuid:com.galtebex.ccgx." + portalId + "::" + st + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
            try {
                replies.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // the searcher is gone; wait for the next search
            }
        }
    }

    @Override
    public void close() {
        try {
            jmdns.close(); // sends the goodbye
        } catch (IOException e) {
            // closing anyway
        }
        ssdp.close();
        replies.close();
        http.stop(0);
    }

    /** args: ip serial portalId [friendlyName] [firmware]; prints "ready" once announced, runs until killed. */
    public static void main(String[] args) throws Exception {
        GxAnnouncer announcer = new GxAnnouncer(InetAddress.getByName(args[0]), args[1], args[2],
            args.length > 3 ? args[3] : "GX stand-in", args.length > 4 ? args[4] : "v3.60~1", 80);
        Runtime.getRuntime().addShutdownHook(new Thread(announcer::close));
        System.out.println("ready " + announcer.location);
        System.out.flush();
        Thread.currentThread().join();
    }
}
