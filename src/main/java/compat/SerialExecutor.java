package compat;

/* first-commit code kept out of the compile: it needs library internals with no public API
import java.util.ArrayDeque;
import java.util.concurrent.Executor;

// Runs the submitted tasks one after another on the wrapped executor.
public final class SerialExecutor implements Executor {

  public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
  public final TaskExecutor executor;
  public Runnable active;
  public final Object lock = new Object();

  public SerialExecutor(TaskExecutor executor) {
    this.executor = executor;
  }

  @Override
  public final void execute(final Runnable r) {
    synchronized (lock) {
      tasks.add(new runnables.DispatchRunnable(this, 5, r));
      if (active == null) {
        scheduleNext();
      }
    }
  }

  public final void scheduleNext() {
    synchronized (lock) {
      if ((active = tasks.poll()) != null) {
        executor.execute(active);
      }
    }
  }

}
*/
