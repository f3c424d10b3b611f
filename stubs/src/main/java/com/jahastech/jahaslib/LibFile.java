// Stand-in for the maker's helper library, not to be had.
package com.jahastech.jahaslib;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class LibFile {

    public static Properties readProperties(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            Properties props = new Properties();
            props.load(in);
            return props;
        } catch (IOException ex) {
            return null;
        }
    }
}
