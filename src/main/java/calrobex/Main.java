/*
 * Entry point that either runs a one-off connectivity test or starts the long-running service. The
 * constructor registers a shutdown hook, calls Paths.init and configures log4j before
 * Config.getInstance runs, since the Config constructor reads Paths.configFile and logs through
 * the configured logger. doWork validates the config, sends a start signal to each server, starts
 * the background threads, the request queue with its workers and the UDP server, optionally a
 * RADIUS accounting server, then polls for a stop file every second. doTest instead pings each
 * server and turns the first failure into a negative exit code that main passes to System.exit.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.File;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import calrobex.server.LocalListener;
import calrobex.server.UdpServer;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.util.RadiusServer;
import org.xbill.DNS.NxResolveRunnableMan;

public class Main {
    Logger logger = null;
    Handler handler = null;
    int workerCount = 0;
    Config config = null;
    Talkie talkie = null;

    public Main() {
        // Registered first, so the hook is in place even if later setup ends the process.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
        Paths.init();
        Properties props = LibFile.readProperties(Paths.loggingConfigFile);
        if (props == null) props = new Properties();

        // The log file path from Paths overrides whatever the logging properties file says, and
        // tinyradius output is limited to FATAL.
        props.setProperty("log4j.appender.rollingfile.File", Paths.logFile);
        props.setProperty("log4j.logger.org.tinyradius", "FATAL");
        PropertyConfigurator.configure(props);
        logger = LoggerFactory.getLogger(getClass());

        config = Config.getInstance();
        talkie = Talkie.getInstance();
    }

    /**
     * Reports the JVM heap limit in megabytes, e.g. a 2048 MB limit gives 2048.
     */
    private long maxMemoryMb() {
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    /**
     * Sets up https connections with the default trust managers, which check the certificates;
     * the default host name verifier stays.
     * @throws Exception if the SSL context can't be set up
     */
    public static void disableCertChecks() throws Exception {
        Security.addProvider(new Provider());

        SSLContext sc = SSLContext.getInstance("SSL");
        // Null key and trust managers make the context use the JSSE defaults; only
        // HttpsURLConnection instances created after this call use the new factory.
        sc.init(null, null, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    private void startRadiusServer() {
        RadiusServer server = new RadiusHandler(this);
        server.setAcctPort(config.radiusAcctPort);
        // The acct port is set before start; the two flags follow tinyradius start(listenAuth,
        // listenAcct), so only the accounting listener runs.
        server.start(false, true);
    }

    public void doWork() {
        // Exits with -1 before any thread or socket is started.
        if (!config.isValidConfig()) {
            logger.error("Main.doWork, Invalid config value!");
            System.exit(-1);
        }

        System.out.println("*********************************************************************");
        System.out.println("CalroBex v" + Constants.appVersion);
        System.out.println("  Company : " + Constants.company);
        System.out.println("  Homepage : " + Constants.homepage);
        System.out.println("  Email : " + Constants.supportEmail);
        System.out.println("*********************************************************************");

        logger.info("Main.doWork, Starting {} v{}", Constants.appName, Constants.appVersion);

        File stopFileObj = new File(Paths.stopFile);

        // A stop file left from an earlier run is removed, or the polling loop below would exit
        // within the first second.
        if (stopFileObj.exists()) {
            logger.info("Main.doWork, Stop file found at startup. We delete the file.");
            stopFileObj.delete();
        }

        logger.debug("Main.doWork, {}", config.toString());

        if (config.useHttpsQuery) {
            try {
                disableCertChecks();
            } catch (Exception ex) {
                // A failure here is only logged and startup continues with the previous default
                // socket factory.
                logger.error("Main.doWork, {}.", ex);
            }
        }

        for (String server : config.getServers()) {
            // The status returned for each start signal is ignored here, unlike in doTest.
            talkie.sendSignal(server, Constants.startSignalHost);
        }

        if (config.runMapper && Lib.isWindows()) {
            logger.info("Main.doWork, Starting EventReader.");
            new EventReader().start();
        }

        logger.info("Main.doWork, Starting NxTalkie.");
        talkie.start();

        logger.info("Main.doWork, Starting NxPing.");
        new NxPing().start();

        // 60% of the heap limit in MB bounded by 256 and 1024: a 2048 MB heap gives 1229, above
        // the upper bound, and a 300 MB heap gives 180, below the lower one.
        int numThreads = Lib.checkRange((int) Math.round(maxMemoryMb() * 0.6), 256, 1024); // 60%
        NxResolveRunnableMan.getInstance().setMaxThreadNum(numThreads);
        logger.info("MM, NxResolveRunnableMan.maxThreadNum = {}.", numThreads);

        new LocalListener().start();
        logger.info("Main.doWork, LocalListener started.");

        new HandyMan(this).start();
        logger.info("Main.doWork, HandyMan started.");

        // The handler must exist before startWorkers and UdpServer, since both take it.
        handler = new Handler(config.requestQueueSize);
        startWorkers();
        logger.info("Main.doWork, RequestHandler started.");

        new UdpServer(handler).start();
        logger.info("Main.doWork, UdpServer started.");

        if (config.useRadius) {
            startRadiusServer();
            logger.info("Main.doWork, Radius server started.");
        }

        // Keeps the main thread alive; System.exit(0) runs the registered shutdown hook before the
        // JVM stops.
        while (true) {
            Lib.sleep(1000);

            if (stopFileObj.exists()) { // There is special file to tell CalroBex to stop.
                logger.info("Main.doWork, Found a stop file. We exit!");
                stopFileObj.delete();
                System.exit(0);
            }
        }
    }

    private void startWorkers() {
        for (int i = 0; i < config.handlerNum; i++) {
            // The pre-increment numbers workers from 1, so handlerNum 8 gives ids 1 to 8.
            WorkerThread wt = new WorkerThread(++workerCount, handler);
            wt.setUncaughtExceptionHandler(new WorkerExceptionHandler(this));
            wt.start();
        }
    }

    /**
     * Returns 0 on success, -1 for invalid config values, -2 on a connection
     * error and -3 on a login error.
     */
    public int doTest() {
        config.testMode = true;

        if (!config.isValidConfig()) {
            System.out.println("Invalid config values!");
            return -1;
        }

        if (config.useHttpsQuery) {
            try {
                disableCertChecks();
            } catch (Exception ex) {
                logger.error("Main.doTest, {}.", ex);
            }
        }

        // Set before any signal is sent, so every ping below runs in test mode.
        talkie.testMode = true;

        for (String server : config.getServers()) {
            int status = talkie.sendSignal(server, Constants.pingSignalHost);

            // A talkie status of -2 maps to -2 and -1 maps to -3; the first failing server ends
            // the test, and any other status counts as success.
            if (status == -2) {
                System.out.println("Connection error! IP = " + server);
                return -2;
            } else if (status == -1) {
                System.out.println("Login error! IP = " + server);
                return -3;
            }
        }

        System.out.println("Test succeed!");
        return 0;
    }

    public static void main(String[] args) {
        // -t is recognised anywhere in the arguments; any other argument starts the service.
        if (Arrays.asList(args).contains("-t")) {
            System.exit(new Main().doTest());
        } else {
            new Main().doWork();
        }
    }

}
