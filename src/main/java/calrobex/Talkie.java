/*
 * Sends DNS traffic to the filtering servers and holds the table that maps client IPs to users.
 * query forwards a client question either over DNS, with the token and user name in an EDNS
 * option, or over HTTPS. sendSignal sends the named signal queries used for ping, relay and stop.
 * EventReader, RadiusHandler and LocalListener fill the sessions, workers read them, and HandyMan
 * expires them.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.*;
import org.xbill.DNS.*;
import org.xbill.DNS.Record;

public class Talkie extends Thread {

    static {
        // Else dnsjava closes its sockets at exit before ShutdownHook sends the stop signal.
        System.setProperty("dnsjava.nio.register_shutdown_hook", "false");
    }

    private static Talkie instance = new Talkie();
    private Logger logger = LoggerFactory.getLogger(getClass());
    private Config config = Config.getInstance();
    public boolean testMode = false;
    public volatile String[] aliveServers = new String[0]; // Set by NxPing.

    private record Session(String user, long time) {}

    /**
     * Keyed by client IP, so each IP has one user and a later login replaces the earlier one.
     * Several threads write and read this map at once.
     */
    private Map<String, Session> sessions = new ConcurrentHashMap<>();

    private Talkie() {
        super("NxTalkie");
    }

    public static Talkie getInstance() {
        return instance;
    }

    /**
     * Tries the servers in order and returns the first reply. An IOException moves on to the next
     * server, and null means none answered. timeout is in seconds.
     */
    public Message send(Message query, int timeout, String... servers) {
        for (String server : servers) {
            try {
                SimpleResolver resolver = new SimpleResolver(server.trim());
                resolver.setTimeout(Duration.ofSeconds(timeout));
                return resolver.send(query);
            } catch (IOException ex) {
                logger.warn("Talkie.send, No answer from {}: {}", server, ex.toString());
            }
        }
        return null;
    }

    private Message send(Record question, String uname, String... servers) {
        Message query = Message.newQuery(question);
        // The option 65001 payload is "token:uname" in UTF-8, for example "Test1234:alice", or
        // "Test1234:" for signals.
        byte[] login = (config.token + ":" + uname).getBytes(StandardCharsets.UTF_8);
        query.addRecord(new OPTRecord(4096, 0, 0, 0, new GenericEDNSOption(65001, login)), Section.ADDITIONAL);
        return send(query, config.queryTimeout, servers);
    }

    public int sendSignal(String server, String host) {
        Message answer = send(Record.newRecord(Name.fromConstantString(host + "."), Type.A, DClass.IN), "", server);
        // The status is -2 for no answer, -1 for REFUSED, and 0 for anything else, even NXDOMAIN.
        int status = answer == null ? -2 : answer.getRcode() == Rcode.REFUSED ? -1 : 0;

        if (testMode && status != 0) {
            System.out.println(status == -1 ? "The server refused the token." : "No answer from the server.");
        }
        return status;
    }

    public Message query(Message query, String uname) {
        Record question = query.getQuestion();

        if (!config.useHttpsQuery) {
            // While no server is marked alive, all configured servers are tried.
            return send(question, uname, aliveServers.length == 0 ? config.getServers() : aliveServers);
        }

        try {
            // The name is passed without its final dot, and the type as its number.
            String url = config.buildHttpsQueryUrl(question.getName().toString(true), question.getType(),
                    URLEncoder.encode(uname, StandardCharsets.UTF_8));
            URLConnection conn = new URL(url).openConnection();
            conn.setRequestProperty("token", config.token);
            conn.setConnectTimeout(config.queryTimeout * 1000);
            conn.setReadTimeout(config.queryTimeout * 1000);
            // The body is parsed as a wire-format DNS message. Its ID need not match, since
            // WorkerThread.reply sets the ID.
            return new Message(conn.getInputStream().readAllBytes());
        } catch (IOException ex) {
            logger.warn("Talkie.query, {}", ex.toString());
            return null;
        }
    }

    public void login(String ip, String user) {
        if (config.excludeAdmin && user.equalsIgnoreCase("administrator")) {
            return;
        }
        logger.info("Talkie.login, {} at {}", user, ip);
        sessions.put(ip, new Session(user, System.currentTimeMillis()));
    }

    public void logout(String ip) {
        logger.info("Talkie.logout, {}", ip);
        sessions.remove(ip);
    }

    public String getUser(String ip) {
        Session session = sessions.get(ip);
        return session == null ? "" : session.user();
    }

    public void removeExpiredSessions() {
        // sessionTtl is in minutes, and the long multiplier avoids int overflow. A session lasts
        // that long from its last login, however many queries follow.
        long oldest = System.currentTimeMillis() - config.sessionTtl * 60000L;
        sessions.values().removeIf(session -> session.time() < oldest);
    }

    public void run() {
        while (true) {
            for (String server : config.getServers()) {
                sendSignal(server, Constants.relaySignalHost);
            }
            Lib.sleep(60000);
        }
    }
}
