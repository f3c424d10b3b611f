/*
 * Probes each configured server with the ping signal name and publishes those that answer without
 * REFUSED as talkie.aliveServers, which Talkie.query prefers. Each change of state is logged; on
 * the first round every up server is logged, since the list starts empty.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;

import java.util.*;

import org.slf4j.LoggerFactory;

public class NxPing extends Thread {

    @Override
    public void run() {
        Talkie talkie = Talkie.getInstance();

        while (true) {
            List<String> alive = new ArrayList<>();

            for (String server : Config.getInstance().getServers()) {
                boolean up = talkie.sendSignal(server, Constants.pingSignalHost) == 0;

                if (up) {
                    alive.add(server);
                }
                if (up != Arrays.asList(talkie.aliveServers).contains(server)) {
                    LoggerFactory.getLogger(getClass()).info("NxPing.run, Server {} is {}.", server, up ? "up" : "down");
                }
            }
            talkie.aliveServers = alive.toArray(new String[0]);
            Lib.sleep(30 * 1000);
        }
    }
}
