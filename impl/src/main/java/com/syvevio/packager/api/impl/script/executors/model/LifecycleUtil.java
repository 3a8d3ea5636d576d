/*
 * Runs each lifecycle step of the context's application on a private executor and waits for it to
 * finish. Every method follows one pattern: submit a Callable that calls the matching method of
 * context.getApplication() with the context, block in get(), and return the Boolean. The executor
 * has at most one thread, so calls made from several threads run one after another in submission
 * order, and each caller waits for every step queued ahead of its own.
 */
package com.syvevio.packager.api.impl.script.executors.model;

import com.syvevio.packager.api.LifecycleContext;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LifecycleUtil {

  /**
   * Set only in the constructor; each task reads the application from it when the task runs, not
   * when it is submitted.
   */
  private LifecycleContext context;

  // One thread at a time, that ends when idle: nothing shuts this executor down.
  private ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

  public LifecycleUtil(LifecycleContext context) {
    this.context = context;
  }

  /**
   * Blocks the caller until the step ends; false can mean the application returned false, the wait
   * was interrupted, or the step threw, and the caller cannot tell these apart.
   */
  public boolean install() {
    try {
      // Do not call these methods from code already running on this executor: its single thread
      // would wait on a task queued behind itself and never finish.
      return executor.submit(new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          return context.getApplication().install(context);
        }
      }).get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
    }
    // Reached only after an interrupt or an exception from the step; both are dropped without
    // logging.
    return false;
  }

  public boolean configure() {
    try {
      return executor.submit(new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          return context.getApplication().configure(context);
        }
      }).get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
    }
    return false;
  }

  public boolean reconfigure() {
    try {
      return executor.submit(new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          return context.getApplication().reconfigure(context);
        }
      }).get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
    }
    return false;
  }

  public boolean unconfigure() {
    try {
      return executor.submit(new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          return context.getApplication().unconfigure(context);
        }
      }).get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
    }
    return false;
  }

  /**
   * A heartbeat queues behind any step still running, so it can wait out a long install or start
   * before it runs at all.
   */
  public boolean heartbeat() {
    try {
      return executor.submit(new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          return context.getApplication().heartbeat(context);
        }
      }).get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
    }
    return false;
  }

  public boolean discover() {
    try {
      return executor.submit(new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          return context.getApplication().discover(context);
        }
      }).get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
    }
    return false;
  }

  public boolean start() {
    try {
      return executor.submit(new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          return context.getApplication().start(context);
        }
      }).get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
    }
    return false;
  }

  /**
   * A stop submitted while start is running waits for start to return; nothing here cancels a
   * running step.
   */
  public boolean stop() {
    try {
      return executor.submit(new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          return context.getApplication().stop(context);
        }
      }).get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
    }
    return false;
  }

  public boolean uninstall() {
    try {
      return executor.submit(new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          return context.getApplication().uninstall(context);
        }
      }).get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
    }
    return false;
  }
}
