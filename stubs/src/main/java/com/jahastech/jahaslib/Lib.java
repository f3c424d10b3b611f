// Stand-in for the maker's helper library, not to be had.
package com.jahastech.jahaslib;

import java.util.List;

public class Lib {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String null2str(String s) {
        return s == null ? "" : s;
    }

    public static boolean str2bool(String s) {
        return s.trim().equalsIgnoreCase("true");
    }

    public static int safeParseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public static int checkRange(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int getRandomInt(int min, int max) {
        return min + (int) (Math.random() * (max - min + 1)); // max included
    }

    public static String join(List<String> list, String separator) {
        return String.join(separator, list);
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
