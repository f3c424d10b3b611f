/*
 * Turns Windows logon events into Talkie logins. run polls the Security log for event 4624 through
 * wevtutil as XML, and readEvents maps each new event's IpAddress to its TargetUserName. It
 * remembers the highest record ID it has seen, so no event logs a user in twice.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class EventReader extends Thread {

    private static final Pattern eventPattern = Pattern.compile("<EventRecordID>(\\d+)<.*"
            + "Name=.TargetUserName.>([^<]*)<.*Name=.IpAddress.>([^<]*)<");
    private long lastRecordId = 0;

    @Override
    public void run() {
        while (true) {
            try {
                Process process = new ProcessBuilder("wevtutil", "qe", "Security", "/q:*[System[(EventID=4624)]]",
                        "/rd:true", "/c:100", "/f:xml").start();
                readEvents(new String(process.getInputStream().readAllBytes(), "UTF-8"));
            } catch (Exception ex) {
                LoggerFactory.getLogger(getClass()).warn("EventReader.run, {}", ex.toString());
            }
            Lib.sleep(10 * 1000);
        }
    }

    void readEvents(String xml) throws Exception {
        // lastRecordId is raised only after the loop. Events come newest first (/rd:true), so
        // raising it early would make the older events of the same batch look already seen.
        long maxRecordId = lastRecordId;

        for (String event : xml.split("</Event>")) {
            Matcher m = eventPattern.matcher(event);

            if (!m.find() || Long.parseLong(m.group(1)) <= lastRecordId) {
                continue;
            }
            maxRecordId = Math.max(maxRecordId, Long.parseLong(m.group(1)));

            // Events with no IP ("-"), user names ending in $, and loopback sources are skipped.
            if (!m.group(3).equals("-") && !m.group(2).endsWith("$") && !InetAddress.getByName(m.group(3)).isLoopbackAddress()) {
                Talkie.getInstance().login(m.group(3), m.group(2));
            }
        }
        lastRecordId = maxRecordId;
    }
}
