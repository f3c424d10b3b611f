/*
 * Serves queued DNS requests. A worker takes a packet, looks up the sender's user, and either
 * answers from the cache or hands resolve to NxResolveRunnableMan, which runs it on its own
 * thread. resolve asks the local DNS or the filtering servers, rewrites block answers, caches the
 * result and replies.
 */
package calrobex;

import java.io.IOException;
import java.net.*;
import java.util.ArrayList;

import org.slf4j.*;
import org.xbill.DNS.*;
import org.xbill.DNS.Record;

public class WorkerThread extends Thread {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private Config config = Config.getInstance();
    private Talkie talkie = Talkie.getInstance();
    private Handler handler = null;

    public WorkerThread(int id, Handler handler) {
        super("WorkerThread-" + id);
        this.handler = handler;
    }

    public void run() {
        while (true) {
            try {
                // Only IOException and InterruptedException are caught here. Any other exception
                // ends the thread and goes to its uncaught exception handler.
                handle(handler.take());
            } catch (IOException | InterruptedException ex) {
                logger.warn("WorkerThread.run, {}", ex.toString());
            }
        }
    }

    private void handle(DatagramPacket packet) throws IOException {
        Message query = new Message(packet.getData());
        Record question = query.getQuestion();
        String ip = packet.getAddress().getHostAddress();
        String user = talkie.getUser(ip);
        String name = question.getName().toString(true);

        if (config.debugFlag) {
            logger.info("WorkerThread.handle, {} {} {} {}", ip, user, name, Type.string(question.getType()));
        }
        String key = user + "|" + name + "|" + question.getType();
        Message cached = handler.getCache(key);

        if (cached != null) {
            reply(packet, query, cached);
        } else if (!NxResolveRunnableMan.getInstance().execute(() -> resolve(packet, query, user, name, key))) {
            logger.warn("WorkerThread.handle, Too many look-ups, dropped {} of {}", name, ip);
        }
    }

    private void resolve(DatagramPacket packet, Message query, String user, String name, String key) {
        // Local domains go to the local DNS servers without the token or user name.
        Message answer = config.isLocalDomain(name) ? talkie.send(query, config.dnsTimeout, config.getLocalDnsServers())
                : talkie.query(query, user);

        try {
            if (answer == null) {
                // A SERVFAIL reply is built from the query; putCache will not store it.
                answer = query.clone();
                answer.getHeader().setFlag(Flags.QR);
                answer.getHeader().setRcode(Rcode.SERVFAIL);
            } else if (!config.blockRediIp.isEmpty() && answer.findRRset(Name.fromString(Constants.blockHost + "."), Type.A)) {
                InetAddress rediIp = InetAddress.getByName(config.blockRediIp);

                for (Record record : new ArrayList<>(answer.getSection(Section.ANSWER))) {
                    if (record instanceof ARecord) {
                        answer.removeRecord(record, Section.ANSWER);
                        answer.addRecord(new ARecord(record.getName(), DClass.IN, record.getTTL(), rediIp), Section.ANSWER);
                    }
                }
            }
            handler.putCache(key, answer);
            reply(packet, query, answer);
        } catch (IOException ex) {
            logger.warn("WorkerThread.resolve, {}", ex.toString());
        }
    }

    private void reply(DatagramPacket packet, Message query, Message answer) throws IOException {
        // The cached Message is shared between threads, so the query's ID is set on a clone.
        Message response = answer.clone();
        response.getHeader().setID(query.getHeader().getID());
        byte[] data = response.toWire();
        handler.socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
    }
}
