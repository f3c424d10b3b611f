/*
 * Listens on listenIp at localPort for plain-text UDP reports from client machines. "login <name>"
 * maps the sender's IP to that name, "logout" clears it, and any other text is ignored. A socket
 * error ends the thread after logging.
 */
package calrobex.server;

import calrobex.Config;
import calrobex.Talkie;

import java.io.IOException;
import java.net.*;

import org.slf4j.LoggerFactory;

public class LocalListener extends Thread {

    public void run() {
        Config config = Config.getInstance();

        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(config.listenIp, config.localPort))) {
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);

            while (true) {
                socket.receive(packet);
                String ip = packet.getAddress().getHostAddress();
                // Only the received length is decoded from the reused buffer, and the text is
                // trimmed, so "login  bob " gives bob.
                String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim();

                if (text.startsWith("login ")) {
                    Talkie.getInstance().login(ip, text.substring(6).trim());
                } else if (text.equals("logout")) {
                    Talkie.getInstance().logout(ip);
                }
            }
        } catch (IOException ex) {
            LoggerFactory.getLogger(getClass()).error("LocalListener.run, {}", ex.toString());
        }
    }
}
