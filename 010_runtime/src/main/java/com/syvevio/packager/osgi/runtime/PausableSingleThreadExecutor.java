package com.syvevio.packager.osgi.runtime;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;

/**
 * One thread that runs the submitted tasks in order; while paused, queued tasks are held back until it is resumed.
 */
public class PausableSingleThreadExecutor extends ThreadPoolExecutor {

    @Nonnull
    private final ReentrantLock pauseLock = new ReentrantLock();
    @Nonnull
    private final Condition unpaused = pauseLock.newCondition();
    private boolean paused;

    public PausableSingleThreadExecutor(@Nonnull RejectedExecutionHandler handler) {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), handler);
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable task) {
        super.beforeExecute(thread, task);
        pauseLock.lock();
        try {
            while (paused) {
                unpaused.await();
            }
        } catch (InterruptedException e) {
            thread.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    public void pause() {
        pauseLock.lock();
        try {
            paused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            paused = false;
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }
}
