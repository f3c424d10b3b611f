/*
 * Caps how many look-ups run at once, each on a new thread. execute reserves a slot by
 * incrementing first and undoes it when the count is over maxThreadNum. With a limit of 16, a 17th
 * concurrent call returns false. At 0, the starting value, every call is refused.
 */
package org.xbill.DNS;

import java.util.concurrent.atomic.AtomicInteger;

public class NxResolveRunnableMan {

    private static NxResolveRunnableMan instance = new NxResolveRunnableMan();
    private int maxThreadNum = 0;
    private AtomicInteger running = new AtomicInteger();

    public static NxResolveRunnableMan getInstance() {
        return instance;
    }

    public void setMaxThreadNum(int maxThreadNum) {
        this.maxThreadNum = maxThreadNum;
    }

    public boolean execute(Runnable runnable) {
        if (running.incrementAndGet() > maxThreadNum) {
            running.decrementAndGet();
            return false;
        }
        new Thread(() -> {
            try {
                runnable.run();
            } finally {
                running.decrementAndGet();
            }
        }).start();
        return true;
    }
}
