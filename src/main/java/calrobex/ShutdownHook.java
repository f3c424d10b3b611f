/*
 * On JVM exit, sends the stop signal to each configured server, unless the config never loaded or
 * test mode is on.
 */
package calrobex;

public class ShutdownHook extends Thread {

    private Main main = null;

    public ShutdownHook(Main main) {
        this.main = main;
    }

    @Override
    public void run() {
        if (main.config == null || main.config.testMode) {
            return;
        }

        for (String server : main.config.getServers()) {
            main.talkie.sendSignal(server, Constants.stopSignalHost);
        }
    }
}
