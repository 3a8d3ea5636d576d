/*
 * Runs submitted tasks in order on a single worker thread over an unbounded queue. pause makes the
 * worker block in beforeExecute before starting its next task, and resume wakes it again. Both
 * methods synchronize on the executor, so the wait and notifyAll share one monitor.
 */
package com.syvevio.packager.osgi.runtime;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * One thread that runs the submitted tasks in order; while paused, queued tasks are held back until it is resumed.
 */
public class PausableSingleThreadExecutor extends ThreadPoolExecutor {

    private boolean paused;

    public PausableSingleThreadExecutor(@Nonnull RejectedExecutionHandler handler) {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), handler);
    }

    @Override
    protected synchronized void beforeExecute(Thread thread, Runnable task) {
        super.beforeExecute(thread, task);
        try {
            while (paused) {
                wait();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and lets the task run, so an interrupt ends the pause
            // for that one task.
            thread.interrupt();
        }
    }

    public synchronized void pause() {
        // A task that is already running finishes; only the next one waits.
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }
}
