package ro.dalvetec.ui.application;

import java.util.Timer;

/**
 * Runs {@link WorkTask}s on one named background thread.
 */
public class WorkTimer {

  private final Timer timer;

  /**
   * @param name The thread's name.
   * @param daemon Whether the thread leaves the program free to end.
   */
  public WorkTimer(String name, boolean daemon) {
    // One Timer thread runs the tasks one at a time, so a slow task delays the next.
    timer = new Timer(name, daemon);
  }

  /**
   * Runs a task once, after a delay.
   */
  public void schedule(WorkTask task, long delayMillis) {
    // A TimerTask can be scheduled only once. A cancelled task, or one already scheduled, makes
    // this throw IllegalStateException.
    timer.schedule(task, delayMillis);
  }
}
