package ro.dalvetec.db.nxd.marklogic;

import ro.dalvetec.ui.application.WorkTask;
import ro.dalvetec.ui.application.WorkTimer;

/**
 * Work scheduler. Schedules the refresh currently executing queries action
 */
public class RefreshRequestsScheduler {
  /**
   * The refresh timer.
   */
  private final static WorkTimer refreshTimer = new WorkTimer("Refresh requests", true);
  
  /**
   * Start the refresh requests work, delayed by 500 MS.
   * 
   * @param refreshRunnable the runnable used to refresh the action state. 
   * 
   * @return The timer task created by the scheduler
   */
  public static WorkTask scheduleRefresh(final Runnable refreshRunnable) {
    WorkTask timerTask = new WorkTask(){
      @Override
      protected void execute() {
        refreshRunnable.run();
      }
    };
    // Each call schedules a new task 500 ms later on the one shared timer. The returned task lets
    // the caller keep or cancel it.
    refreshTimer.schedule(timerTask, 500L);
    return timerTask;
  }
}
