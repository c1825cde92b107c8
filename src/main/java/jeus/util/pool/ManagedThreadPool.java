/*
 * Runs submitted tasks on a fixed-size pool of daemon threads. execute and shutdown go straight to
 * the one ExecutorService built in the constructor.
 */
package jeus.util.pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool of daemon threads named after the pool.
 */
public class ManagedThreadPool implements Executor {
    private final ExecutorService executor;

    public ManagedThreadPool(final String name, int threads) {
        // Daemon threads do not keep the JVM alive, so a running pool does not hold up exit.
        this.executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                // The counter belongs to this pool and starts at 1, so a pool named "io" gets
                // threads "io-1", "io-2" and so on.
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }

    /**
     * Lets queued tasks finish and accepts no new ones.
     */
    public void shutdown() {
        executor.shutdown();
    }
}
