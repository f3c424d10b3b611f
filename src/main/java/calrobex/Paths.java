/*
 * init builds the file paths under the calrobex.home property, which defaults to ".". For example,
 * home /opt/c gives /opt/c/conf/cfg.properties. The fields stay null until init runs.
 */
package calrobex;

public class Paths {

    public static String configFile = null;
    public static String loggingConfigFile = null;
    public static String logFile = null;
    public static String stopFile = null;

    public static void init() {
        String home = System.getProperty("calrobex.home", ".");
        configFile = home + "/conf/cfg.properties";
        loggingConfigFile = home + "/conf/log4j.properties";
        logFile = home + "/log/calrobex.log";
        stopFile = home + "/conf/stop";
    }
}
