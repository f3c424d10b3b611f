/*
 * When a worker dies from an uncaught exception, logs it and starts a replacement with the next
 * number on the same Handler. It installs itself on the replacement, so replacements are replaced
 * too.
 */
package calrobex;

import org.slf4j.LoggerFactory;

public class WorkerExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Main main = null;

    public WorkerExceptionHandler(Main main) {
        this.main = main;
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        LoggerFactory.getLogger(getClass()).error("WorkerExceptionHandler.uncaughtException, {} died.", thread.getName(), ex);
        WorkerThread wt = new WorkerThread(++main.workerCount, main.handler);
        wt.setUncaughtExceptionHandler(this);
        wt.start();
    }
}
