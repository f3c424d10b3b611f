// Stand-in for the JDK's old JSSE provider class, gone from Java 17.
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    public Provider() {
        super("SunJSSE", "17", "");
    }
}
