/*
 * Loads runtime settings once from the properties file at Paths.configFile and keeps them in
 * public fields that the rest of the program reads directly. getInstance builds the single
 * instance lazily with a plain null check, and the constructor calls loadProperties, which parses
 * each key, falls back to defaults and raises or bounds some numbers. The helper methods then
 * derive values from the parsed state: the upstream server list, a random HTTPS query server, the
 * HTTPS query URL, local-domain matching and the overall validity check used before startup.
 * serverList stays null if the file could not be read, which getServers and isValidConfig both
 * handle.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;
import com.jahastech.jahaslib.LibNet;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {

    private static Config instance = null;
    private Logger logger = null;

    private final int defaultQueryCacheTtl = 300;
    /**
     * Upper bound for queryCacheTtl; loadProperties passes the parsed value through Lib.checkRange
     * with bounds 0 and this value.
     */
    private final int maxQueryCacheTtl = 3600;
    private final int defaultDnsTimeout = 6;
    private final int defaultQueryTimeout = 6;
    /**
     * 1813 is the standard RADIUS accounting port, used when radius_acct_port is missing or parses
     * to 0.
     */
    private final int defaultRadiusAcctPort = 1813;

    public boolean debugFlag = false;
    public boolean startTomcat = false;
    public int handlerNum = Constants.defaultHandlerNum;
    public int requestQueueSize = 1000;
    public int cacheSize = 200000;

    public int localPort = Constants.localPort;
    public String listenIp = ""; // user can use this to listen a specific IP.
    public String server = "";
    /**
     * Filled by splitting the server key on commas and trimming each entry; an empty value still
     * yields one empty entry, so only the per-entry IP check in isValidConfig rejects it.
     */
    private String [] serverList = null;
    public String token = "";
    public String localDns = "";
    public String localDomain = "";
    /**
     * Created once in the constructor and cleared on each load, so calling loadProperties again
     * replaces the domains rather than appending duplicates.
     */
    public List<String> localDomainList = null;

    public boolean runMapper = false;
    public int sessionTtl = 8 * 60; // After this period, it will delete sessions.
    public boolean excludeAdmin = false;
    public int queryCacheTtl = defaultQueryCacheTtl; // 5 Minutes. The cache won't last more than this period.
    public int dnsTimeout = defaultDnsTimeout;
    public int queryTimeout = defaultQueryTimeout;

    public String blockRediIp = "";

    public boolean useHttpsDns = false;
    public boolean useHttpsQuery = false;
    public String httpsQueryServer = ""; // If not specified, one of the servers are used.
    public int httpsQueryPort = 443;
    /**
     * Five placeholders in order: server, port, host name, numeric record type and uname.
     */
    private final String httpsQueryUrlTemplate = "https://%s:%s/resolve?name=%s&type=%s&uname=%s";

    public int radiusAcctPort = 0;
    public String radiusSharedSecret = "";
    public boolean radiusEnableLogout = false;

    public boolean useRadius = false;
    public boolean testMode = false;

    // Singleton pattern
    private Config() {
        logger = LoggerFactory.getLogger(getClass());
        localDomainList = new ArrayList<>();
        // The logger and localDomainList must exist before this call, because loadProperties logs
        // read failures and fills the list.
        loadProperties();
    }

    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    public void loadProperties() {
        Properties props = LibFile.readProperties(Paths.configFile);

        // On a read failure every field keeps its initial value and serverList stays null, so
        // isValidConfig later returns false.
        if (props == null) {
            logger.error("CrC, Couldn't read " + Paths.configFile);
            return;
        }

        String s = (String) props.get("debug_flag");
        debugFlag = Lib.str2bool(s == null ? "" : s);

        s = (String) props.get("rh_num");

        if (Lib.isNotEmpty(s)) {
            handlerNum = Lib.safeParseInt(s);

            // Values below Constants.defaultHandlerNum (8) are raised to it, so rh_num=4 still
            // gives 8 worker threads.
            if (handlerNum < Constants.defaultHandlerNum) {
                handlerNum = Constants.defaultHandlerNum;
            }
        }

        s = (String) props.get("rq_size");

        if (Lib.isNotEmpty(s)) {
            requestQueueSize = Lib.safeParseInt(s);
        }
        
        s = (String) props.get("rc_size");

        if (Lib.isNotEmpty(s)) {
            cacheSize = Lib.safeParseInt(s);
        }

        s = (String) props.get("local_port");
        localPort = Lib.safeParseInt(s == null ? "" : s);

        // A result of 0, from a missing key or an unparsable value, falls back to
        // Constants.localPort (19001).
        if (localPort == 0) {
            localPort = Constants.localPort;
        }

        listenIp = Lib.null2str((String) props.get("listen_ip")).trim();
        if(!LibNet.isValidIp(listenIp)) { // We do not allow invalid values
            listenIp = "0.0.0.0"; // Use general IPv4 and exclude IPv6.
        }

        server = Lib.null2str((String) props.get("server")).trim();
        // String.split drops trailing empty strings but keeps inner ones, so "a,,b" leaves an
        // empty middle entry.
        serverList = server.split(",");

        for(int i = 0; i < serverList.length; i++) {
            serverList[i] = serverList[i].trim();
        }

        token = Lib.null2str((String) props.get("token")).trim();
        localDns = Lib.null2str((String) props.get("local_dns")).trim();

        String [] items = Lib.null2str((String)props.get("local_domain")).trim().split(",");

        localDomainList.clear();

        for(String item : items) {
            // Only the first leading "." or "*." is removed; for example " *.corp.lan , .home,,"
            // yields corp.lan and home, and localDomain ends as home, the last non-empty item. If
            // no item survives, localDomain keeps its previous value.
            item = item.trim().replaceFirst("^\\.|^\\*\\.", ""); // Remove first dot or star dot patterns.
            
            if(Lib.isNotEmpty(item)) {
                localDomain = item;
                localDomainList.add(item);
            }
        }

        s = (String) props.get("run_mapper");
        runMapper = Lib.str2bool(s == null ? "" : s);

        s = (String) props.get("session_ttl");

        if (Lib.isNotEmpty(s)) {
            sessionTtl = Lib.safeParseInt(s);
        }

        s = (String) props.get("exclude_admin");

        excludeAdmin = Lib.str2bool(s == null ? "" : s);

        s = (String) props.get("query_cache_ttl");

        if (Lib.isNotEmpty(s)) {
            // The parsed value is bounded later in this method against 0 and maxQueryCacheTtl
            // (3600), after all other keys are read.
            queryCacheTtl = Lib.safeParseInt(s);
        }

        s = (String) props.get("dns_timeout");

        if (Lib.isNotEmpty(s)) {
            dnsTimeout = Lib.safeParseInt(s);
        }        

        s = (String) props.get("query_timeout");

        if (Lib.isNotEmpty(s)) {
            queryTimeout = Lib.safeParseInt(s);
        }

        s = (String) props.get("use_https_dns");

        useHttpsDns = Lib.str2bool(s == null ? "" : s);

        // ***** useHttpsQuery *****

        s = (String) props.get("use_https_query");
        useHttpsQuery = Lib.str2bool(s == null ? "" : s);

        // ***** httpsQueryServer *****

        httpsQueryServer = Lib.null2str((String) props.get("https_query_server")).trim();
        
        // Anything that is not a valid IP, including an empty value, is cleared so
        // pickHttpsQueryServer picks from serverList instead.
        if (!LibNet.isValidIp(httpsQueryServer)) {
            httpsQueryServer = "";
        }

        // ***** httpsQueryPort *****

        s = (String) props.get("https_query_port");
        
        if (Lib.isNotEmpty(s)) {
            httpsQueryPort = Lib.safeParseInt(s);
        }

        // ***** radiusAcctPort *****

        s = (String) props.get("radius_acct_port");
        radiusAcctPort = Lib.safeParseInt(s == null ? "" : s);

        if (radiusAcctPort == 0) {
            radiusAcctPort = defaultRadiusAcctPort;
        }

        // ***** radiusSharedSecret *****

        String s1 = Lib.null2str((String) props.get("radius_shared_secret")).trim();

        // Only a non-empty value overwrites the field, so reloading after the key is removed keeps
        // the previous secret; booleans such as useRadius instead fall back to false when their
        // key is missing.
        if (Lib.isNotEmpty(s1)) {
            radiusSharedSecret = s1;
        }

        // ***** radiusEnableLogout *****
        s = (String) props.get("radius_enable_logout");
        radiusEnableLogout = Lib.str2bool(s == null ? "" : s);

        // ***** useRadius *****

        s = (String) props.get("use_radius");
        useRadius = Lib.str2bool(s == null ? "" : s);

        // ***** queryCacheTtl *****
        queryCacheTtl = Lib.checkRange(queryCacheTtl, 0, maxQueryCacheTtl);

        // ***** blockRediIp *****
        blockRediIp = Lib.null2str((String) props.get("block_redi_ip")).trim();
    }

    public String pickHttpsQueryServer () {
        if(Lib.isNotEmpty(httpsQueryServer)) return httpsQueryServer;

        // The bounds 0 and length-1 cover every index of serverList, so with three servers one of
        // indexes 0 to 2 is chosen for each call.
        return serverList[Lib.getRandomInt(0, serverList.length-1)];
    }

    public String [] getServers () {
        if(serverList == null) return new String[0];
        return serverList;
    }

    /**
     * Entries from local_dns are returned as split on commas, without the trimming applied to the
     * server list.
     */
    public String[] getLocalDnsServers() {
        if (Lib.isEmpty(localDns)) {
            return new String[]{"8.8.8.8", "8.8.4.4"}; // google public dns
        } else {
            return localDns.split(",");
        }
    }

    public boolean isLocalDomain(String host) {
        for(String s: localDomainList) {
            // The "." prefix requires a label boundary: with corp.lan listed, a.corp.lan and
            // corp.lan match but xcorp.lan does not. host must not be null.
            if (host.equals(s) || host.endsWith("." + s)) return true;
        }

        return false;
    }

    public static boolean isValidToken(String token) {
        // String.matches checks the whole string, so the token must be exactly tokenLength (8)
        // ASCII letters or digits: abc12345 passes, abc1234 and abc-1234 fail.
        return token.matches(String.format("[a-zA-Z0-9]{%d}", Constants.tokenLength));
    }

    public boolean isValidConfig() {
        // Returns true only if there is at least one server, every server entry is a valid IP and
        // the token has the required form.
        if(serverList == null || serverList.length == 0) return false;

        for(String s : serverList) {
            if(!LibNet.isValidIp(s)) {
                return false;
            }
        }

        if (!isValidToken(token)) {
            return false;
        }

        return true;
    }

    public String buildHttpsQueryUrl(String host, int type, String uname) {
        // The host gets a trailing dot to form a fully qualified name, so host a.b is sent as
        // name=a.b. with the chosen server and httpsQueryPort.
        return String.format(httpsQueryUrlTemplate, pickHttpsQueryServer(), httpsQueryPort, host+".", type, uname);
    }

    /**
     * Fields are listed by hand, so a new field appears in the debug log only if added here;
     * testMode is not printed, and empty secrets print as blank rather than masked.
     */
    @Override
    public String toString() {
        // Secrets are masked as this is written to the log.
        return "Config{"
                + "debugFlag=" + debugFlag
                + ", startTomcat=" + startTomcat
                + ", rhNum=" + handlerNum
                + ", rqSize=" + requestQueueSize
                + ", rcSize=" + cacheSize
                + ", localPort=" + localPort
                + ", listenIp=" + listenIp
                + ", server=" + server
                + ", token=" + (Lib.isEmpty(token) ? "" : "****")
                + ", localDns=" + localDns
                + ", localDomainList=" + Lib.join(localDomainList, ",")
                + ", useHttpsDns=" + useHttpsDns
                + ", sessionTtl=" + sessionTtl
                + ", queryCacheTtl=" + queryCacheTtl
                + ", excludeAdmin=" + excludeAdmin
                + ", useHttpsQuery=" + useHttpsQuery
                + ", httpsQueryServer=" + httpsQueryServer
                + ", httpsQueryPort=" + httpsQueryPort
                + ", dnsTimeout=" + dnsTimeout
                + ", queryTimeout=" + queryTimeout
                + ", radiusAcctPort=" + radiusAcctPort
                + ", radiusSharedSecret=" + (Lib.isEmpty(radiusSharedSecret) ? "" : "****")
                + ", radiusEnableLogout=" + radiusEnableLogout
                + ", useRadius=" + useRadius
                + ", blockRediIp=" + blockRediIp
                + '}';
    }

}
