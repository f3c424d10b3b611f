/*
 * Loops forever, dropping expired Talkie sessions and, once main.handler is set, expired DNS cache
 * entries, with a pause before each round.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;

public class HandyMan extends Thread {

    private Main main = null;

    public HandyMan(Main main) {
        this.main = main;
    }

    @Override
    public void run() {
        while (true) {
            Lib.sleep(60 * 1000);
            main.talkie.removeExpiredSessions();

            if (main.handler != null) {
                main.handler.removeExpiredCache();
            }
        }
    }
}
