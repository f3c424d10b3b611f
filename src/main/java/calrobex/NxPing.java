package calrobex;

import com.jahastech.jahaslib.Lib;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class NxPing extends Thread {

    @Override
    public void run() {
        Talkie talkie = Talkie.getInstance();
        List<String> alive = new ArrayList<>();

        while (true) {
            List<String> now = new ArrayList<>();

            for (String server : Config.getInstance().getServers()) {
                if (talkie.sendSignal(server, Constants.pingSignalHost) == 0) {
                    now.add(server);
                }
                if (now.contains(server) != alive.contains(server)) {
                    LoggerFactory.getLogger(getClass()).info("NxPing.run, Server {} is {}.", server, now.contains(server) ? "up" : "down");
                }
            }
            alive = now;
            talkie.aliveServers = now.toArray(new String[0]);
            Lib.sleep(30 * 1000);
        }
    }
}
