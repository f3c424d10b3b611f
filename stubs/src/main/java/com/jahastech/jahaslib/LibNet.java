// Stand-in for the maker's helper library, not to be had.
package com.jahastech.jahaslib;

public class LibNet {

    public static boolean isValidIp(String ip) {
        return ip.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)"); // IPv4
    }
}
