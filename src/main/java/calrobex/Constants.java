/*
 * Holds shared static values: the application name, version and contact strings printed by Main at
 * startup, the default ports and loopback addresses, the signal host names, defaults that Config
 * falls back to, and numeric status codes.
 */
package calrobex;

public class Constants {

    public static final String appName = "CalroBex";
    public static final String appVersion = "2.6.2";
    public static final String company = "Example Vendor";
    public static final String homepage = "http://www.vendor.example";
    public static final String supportEmail = "support@vendor.example";
    
    public static final int dnsPort =  53;
    public static final int localPort =  19001;
    public static final int controlPort = 19002;
    public static final String loopbackIp = "127.100.100.1";
    public static final String localMainIp = "127.100.100.100";
    public static final String localHelperIp = "127.100.100.101";
    public static final String localAuxIp = "127.100.100.102";

    public static final String signalDomainSuffix = ".signal.vendor.example";
    /**
     * Each signal host is a fixed prefix joined to signalDomainSuffix; Main sends startSignalHost
     * to every server at startup and pingSignalHost in test mode.
     */
    public static final String nxfSignalHost = "nxf" + signalDomainSuffix;
    public static final String pingSignalHost = "ping" + signalDomainSuffix;
    public static final String startSignalHost = "start" + signalDomainSuffix;
    public static final String stopSignalHost = "stop" + signalDomainSuffix;
    public static final String relaySignalHost = "relay" + signalDomainSuffix;

    public static final String defaultDnsIp = "192.168.0.100";
    /**
     * Also acts as the minimum handler count: Config raises any smaller rh_num to this value.
     */
    public static final int defaultHandlerNum = 8;
    public static final String tokenHash = "d033e22ae348aeb5660fc2140aec35850c4da997";
    public static final int defaultQueryTimeout = 6;
    public static final String blockHost = "block.vendor.example";
    /**
     * Sets the exact length required by Config.isValidToken.
     */
    public static final int tokenLength = 8;

    public static final int statusOk = 0;
    public static final int statusFailed = 1;
    public static final int statusConnectionError = 2;
    public static final int statusLoginError = 3;
    
}
