package com.syvevio.packager.api.impl.script.executors.model;

import com.syvevio.packager.api.LifecycleContext;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LifecycleUtil {

  private LifecycleContext context;

  private ExecutorService executor = Executors.newSingleThreadExecutor();

  public LifecycleUtil(LifecycleContext context) {
    this.context = context;
  }

  public boolean install() {
    try {
      return executor.submit(new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          return context.getApplication().install(context);
        }
      }).get();
    } catch (InterruptedException e) {
    } catch (ExecutionException e) {
    }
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
