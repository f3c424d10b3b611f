/*
 * Receives DNS requests on listenIp at the DNS port and queues each one on Handler for the
 * workers. A socket error ends the thread.
 */
package calrobex.server;

import calrobex.Config;
import calrobex.Constants;
import calrobex.Handler;

import java.io.IOException;
import java.net.*;
import java.util.Arrays;

import org.slf4j.LoggerFactory;

public class UdpServer extends Thread {

    private Handler handler = null;

    public UdpServer(Handler handler) {
        this.handler = handler;
    }

    public void run() {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(Config.getInstance().listenIp, Constants.dnsPort))) {
            // Published so that workers reply from this same socket.
            handler.socket = socket;
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);

            while (true) {
                socket.receive(packet);
                // Copied to its exact length because the receive buffer is reused while the packet
                // is handled on other threads.
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                handler.add(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            }
        } catch (IOException ex) {
            LoggerFactory.getLogger(getClass()).error("UdpServer.run, {}", ex.toString());
        }
    }
}
