/*
 * Stand-in for the outside class that runs tasks on the macOS main thread, which this machine
 * does not have: one daemon thread runs the queued tasks one at a time, in order.
 */
package com.teamdev.jxdesktop.macosx;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class MainMessageLoop {
    private static volatile Thread loopThread;

    private static final ExecutorService LOOP = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "MainMessageLoop");
            thread.setDaemon(true);
            loopThread = thread;
            return thread;
        }
    });

    private MainMessageLoop() {
    }

    public static void invokeLater(Runnable task) {
        LOOP.execute(task);
    }

    // Blocks until the task has run; on the loop's own thread it runs at once
    public static void invokeAndWait(Runnable task) {
        if (Thread.currentThread() == loopThread) {
            task.run();
            return;
        }
        try {
            LOOP.submit(task).get();
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof Error) {
                throw (Error) ex.getCause();
            }
            throw (RuntimeException) ex.getCause();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
