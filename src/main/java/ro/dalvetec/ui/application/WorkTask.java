package ro.dalvetec.ui.application;

import java.util.TimerTask;

/**
 * A piece of work run later by a {@link WorkTimer}; cancel it to keep it from running.
 */
public abstract class WorkTask extends TimerTask {

  /**
   * This is final, so subclasses put their work in execute and the timer still calls it.
   */
  @Override
  public final void run() {
    execute();
  }

  /**
   * Does the work.
   */
  protected abstract void execute();
}
