package jeus.util.pool;

/**
 * A named unit of work for a thread pool.
 */
public interface Work extends Runnable {
    String getName();

    /**
     * Frees what the work holds once it is no longer run.
     */
    void release();
}
