// Stand-in for the filtering server (DNS, HTTPS) and, with an empty token, the site's local DNS.
package stubs;

import calrobex.Constants;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import javax.net.ssl.SSLContext;

import org.xbill.DNS.*;
import org.xbill.DNS.Record;

public class FilterServer {

    public final List<String> queries = new Vector<>();
    private final String ip;
    private final String token;
    private final Map<String, String> zone = new HashMap<>();

    public FilterServer(String ip, String token, List<String> zoneLines) throws Exception {
        this.ip = ip;
        this.token = token;
        zoneLines.forEach(line -> zone.put(line.split(" ")[0], line.split(" ")[1]));
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, Constants.dnsPort));
        new Thread(() -> serveDns(socket)).start();

        if (!token.isEmpty()) {
            File file = new File("target/filterserver.p12"); // The relay's trust store too
            file.delete();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-dname", "CN=" + ip, "-ext", "SAN=ip:" + ip, "-keystore", file.getPath(), "-storepass", "changeit").start().waitFor();
            System.setProperty("javax.net.ssl.keyStore", file.getPath());
            System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            https.createContext("/resolve", this::serveHttps);
            https.start();
        }
    }

    // Arguments: ip, token ("" for none), zone file
    public static void main(String[] args) throws Exception {
        new FilterServer(args[0], args[1], Files.readAllLines(Path.of(args[2])));
    }

    private void serveDns(DatagramSocket socket) {
        DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);

        while (true) {
            try {
                socket.receive(packet);
                Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                String login = ":";
                for (EDNSOption option : query.getOPT() == null ? List.<EDNSOption>of() : query.getOPT().getOptions(65001)) {
                    byte[] wire = option.toWire(); // A 4-byte head, then "token:uname".
                    login = new String(wire, 4, wire.length - 4, "UTF-8");
                }
                byte[] data = answer(query, login.split(":", 2)[0], login.split(":", 2)[1], "DNS");
                socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            } catch (IOException ex) {
                System.out.println(ex);
            }
        }
    }

    private void serveHttps(HttpExchange exchange) throws IOException {
        String[] q = exchange.getRequestURI().getRawQuery().split("[=&]", -1); // name, type, uname
        Record question = Record.newRecord(Name.fromString(q[1]), Integer.parseInt(q[3]), DClass.IN);
        byte[] data = answer(Message.newQuery(question), exchange.getRequestHeaders().getFirst("token"),
                URLDecoder.decode(q[5], "UTF-8"), "HTTPS");
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    private byte[] answer(Message query, String givenToken, String uname, String via) throws IOException {
        Record question = query.getQuestion();
        Name name = question.getName();
        String host = name.toString(true).toLowerCase();
        String line = via + " " + host + " " + Type.string(question.getType()) + " uname=" + uname;
        System.out.println("FilterServer " + ip + ": " + line);
        queries.add(line);

        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.addRecord(question, Section.QUESTION);
        String value = host.endsWith(Constants.signalDomainSuffix) ? ip : zone.get(host);
        Name blockName = Name.fromString(Constants.blockHost + ".");

        if (!token.isEmpty() && !token.equals(givenToken)) {
            response.getHeader().setRcode(Rcode.REFUSED);
        } else if (value == null) {
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        } else if (value.equals("block")) {
            response.addRecord(new CNAMERecord(name, DClass.IN, 60, blockName), Section.ANSWER);
            response.addRecord(new ARecord(blockName, DClass.IN, 60, InetAddress.getByName(ip)), Section.ANSWER);
        } else if (question.getType() == Type.A) {
            response.addRecord(new ARecord(name, DClass.IN, 60, InetAddress.getByName(value)), Section.ANSWER);
        }
        return response.toWire();
    }
}
