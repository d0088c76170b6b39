/*
 * Runs background work on a single-thread executor held by an eagerly created singleton, and
 * offers a static helper that stops any executor in two bounded steps. Callers get the shared
 * instance from getInstance and pass Runnables to execute, which runs them one at a time in
 * submission order and replaces the executor if it has been shut down.
 */
package cn.jiguang.base.task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import cn.jiguang.log.Logger;

public final class TaskExecutor {
    private static final String[] strings;
    /**
     * Created when the class loads, so every getInstance call returns this same object.
     */
    private static TaskExecutor instance = new TaskExecutor();
    private ScheduledExecutorService scheduledExecutor;
    private ExecutorService executor;
    private long timeout;
    private ArrayList<WeakReference<ScheduledFuture<?>>> futures;

    static {
        // the strings are stored XOR-masked and unmasked once when the class loads
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 13;
                        break;
                    case 2:
                        mask = 50;
                        break;
                    case 3:
                        mask = 63;
                        break;
                    default:
                        mask = 105;
                        break;
                }
                chars[pos] = (char) (mask ^ chars[pos]);
                pos++;
            } while (pos < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    /**
     * Blocks the caller for at most about 200 ms. A graceful shutdown gets 100 ms, then running
     * tasks are interrupted with shutdownNow and get another 100 ms; if they still run, it only
     * logs and returns. A null executor is logged as a warning and ignored.
     */
    public static void shutdownExecutor(ExecutorService executor) {
        Logger.debug(strings[1], strings[3]);
        if (executor == null) {
            Logger.warn(strings[1], strings[4]);
            return;
        }
        try {
            executor.shutdown();
            if (!executor.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
                if (!executor.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                    Logger.debug(strings[1], strings[6]);
                }
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Logger.debug(strings[1], strings[2]);
            // Restores the interrupt flag that awaitTermination cleared, so code further up the
            // stack still sees the interruption.
            Thread.currentThread().interrupt();
        }
        Logger.debug(strings[1], strings[5]);
    }

    private TaskExecutor() {
        this.futures = new ArrayList<WeakReference<ScheduledFuture<?>>>();
        this.executor = Executors.newSingleThreadExecutor();
        this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        this.timeout = 5;
    }

    public final void execute(Runnable r) {
        // A shut-down executor rejects new work, so a fresh one is created here and later tasks
        // still run.
        if (this.executor.isShutdown()) {
            this.executor = Executors.newSingleThreadExecutor();
        }
        try {
            this.executor.execute(r);
        } catch (RejectedExecutionException e) {
            Logger.error(strings[1], strings[0] + e);
        }
    }
}
