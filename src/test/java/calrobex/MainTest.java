package calrobex;

import static org.junit.Assert.*;

import calrobex.server.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.util.RadiusClient;
import org.xbill.DNS.*;
import org.xbill.DNS.Record;

import stubs.FilterServer;

public class MainTest {

    static FilterServer server;
    static Main main;

    @BeforeClass
    public static void startStandIns() throws Exception {
        server = new FilterServer("127.0.0.2", "Test1234", List.of("www.example.com 127.0.0.10", "ads.example.com block"));
        new FilterServer("127.0.0.3", "", List.of("pc1.lan 127.0.0.21", "files.corp 127.0.0.22"));
        main = new Main();
        Paths.configFile = File.createTempFile("cfg", ".properties").getPath();
    }

    static void load(String lines) throws Exception {
        // The extra lines come last, so a repeated key such as token=Wrong123 overrides the base
        // value when Properties loads it.
        Files.writeString(Path.of(Paths.configFile), "server=127.0.0.2\ntoken=Test1234\nlisten_ip=127.0.0.1\n"
                + "local_dns=127.0.0.3\nlocal_domain=lan, corp\nblock_redi_ip=127.0.0.99\n" + lines);
        main.config.loadProperties();
    }

    static String ask(String name) throws Exception {
        Message query = Message.newQuery(Record.newRecord(Name.fromString(name + "."), Type.A, DClass.IN));
        List<Record> answer = main.talkie.send(query, 5, "127.0.0.1").getSection(Section.ANSWER);
        // The last record is read because a block answer is a CNAME followed by the A record.
        return answer.get(answer.size() - 1).rdataToString();
    }

    @Test
    public void doTestTellsEachOutcome() throws Exception {
        load("");
        assertEquals(0, main.doTest());
        load("token=Wrong123");
        assertEquals(-3, main.doTest());
        load("server=127.0.0.9");
        assertEquals(-2, main.doTest());
        load("token=Abc12");
        assertEquals(-1, main.doTest());
    }

    @Test
    public void relayAnswersClients() throws Exception {
        load("");
        // The limit starts at 0, which would refuse every look-up.
        NxResolveRunnableMan.getInstance().setMaxThreadNum(16);
        main.handler = new Handler(100);
        new WorkerThread(++main.workerCount, main.handler).start();
        new UdpServer(main.handler).start();
        // Gives the server socket time to bind.
        Thread.sleep(500);

        assertEquals("127.0.0.10", ask("www.example.com"));
        // This name is blocked, so the filter's A record is rewritten to block_redi_ip.
        assertEquals("127.0.0.99", ask("ads.example.com"));
        // lan and corp are local domains, so these queries go to 127.0.0.3.
        assertEquals("127.0.0.21", ask("pc1.lan"));
        assertEquals("127.0.0.22", ask("files.corp"));

        main.talkie.login("127.0.0.1", "alice");
        assertEquals("127.0.0.10", ask("www.example.com"));
        assertTrue(server.queries.contains("DNS www.example.com A uname=alice"));
        main.config.useHttpsQuery = true;
        Main.disableCertChecks();
        Message query = Message.newQuery(Record.newRecord(Name.fromString("ads.example.com."), Type.A, DClass.IN));
        assertNull(main.talkie.query(query, "alice")); // The stand-in's certificate isn't trusted yet.
        System.setProperty("javax.net.ssl.trustStore", "target/filterserver.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Main.disableCertChecks();
        // ads.example.com was asked before alice logged in, so it is not cached for alice and goes
        // out over HTTPS.
        assertEquals("127.0.0.99", ask("ads.example.com"));
        assertTrue(server.queries.contains("HTTPS ads.example.com A uname=alice"));
    }

    static String account(String secret, int status) throws Exception {
        AccountingRequest request = new AccountingRequest("alice", status);
        request.addAttribute("Framed-IP-Address", "127.0.0.5");
        // client.account waits for the response, so the session is already updated when it
        // returns.
        RadiusClient client = new RadiusClient("127.0.0.1", secret);
        client.setAcctPort(18130);
        client.account(request);
        return main.talkie.getUser("127.0.0.5");
    }

    @Test
    public void radiusAccountingLogsUsersInAndOut() throws Exception {
        load("radius_shared_secret=s3cret");
        RadiusHandler radius = new RadiusHandler(main);
        radius.setAcctPort(18130);
        // Starts the accounting listener only, on port 18130.
        radius.start(false, true);
        Thread.sleep(500);

        assertEquals("alice", account("s3cret", AccountingRequest.ACCT_STATUS_TYPE_START));
        // Stop keeps the session while radiusEnableLogout is off.
        assertEquals("alice", account("s3cret", AccountingRequest.ACCT_STATUS_TYPE_STOP));
        main.config.radiusEnableLogout = true;
        assertEquals("", account("s3cret", AccountingRequest.ACCT_STATUS_TYPE_STOP));
    }

    static String report(String text) throws Exception {
        new DatagramSocket().send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), 19002));
        // No reply comes back, so a pause lets LocalListener handle the report.
        Thread.sleep(300);
        return main.talkie.getUser("127.0.0.1");
    }

    @Test
    public void logonReportsLogUsersInAndOut() throws Exception {
        load("local_port=19002\nexclude_admin=true");
        new LocalListener().start();
        Thread.sleep(300);

        assertEquals("bob", report("login bob"));
        // With exclude_admin set, the Administrator login is ignored and bob stays.
        assertEquals("bob", report("login Administrator"));
        assertEquals("bob", report("hello"));
        assertEquals("", report("logout"));
        main.config.excludeAdmin = false;
        assertEquals("Administrator", report("login Administrator"));
    }

    @Test
    public void eventLogLogsUsersInOnce() throws Exception {
        String xml = Files.readString(Path.of("stubs/security.xml"));
        EventReader reader = new EventReader();
        reader.readEvents(xml);
        assertEquals("carol", main.talkie.getUser("192.0.2.8"));
        assertEquals("", main.talkie.getUser("192.0.2.7"));

        // session_ttl=0 plus the 10 ms wait lets removeExpiredSessions drop every session. The
        // second read finds only record IDs it has already seen, so nobody is logged in again.
        load("session_ttl=0");
        Thread.sleep(10);
        main.talkie.removeExpiredSessions();
        reader.readEvents(xml);
        assertEquals("", main.talkie.getUser("192.0.2.8"));
    }
}
