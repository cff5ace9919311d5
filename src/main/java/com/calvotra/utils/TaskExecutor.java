/*
 * Lazily creates one process-wide single-thread executor, so jobs run in the order they are
 * submitted and never overlap.
 */
package com.calvotra.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short jobs, one after another, on a background thread.
 */
public class TaskExecutor {

    private static TaskExecutor instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * synchronized so that two first callers cannot create two executors.
     */
    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
