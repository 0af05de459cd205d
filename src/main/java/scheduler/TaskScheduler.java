/*
 * Runs every registered task on one background thread that wakes once per interval, one minute,
 * and calls runTasks(false) unless the scheduler is suspended. getInstance creates the single
 * instance on first use, and its constructor starts that thread at once. Callers can also call
 * runTasks(true) directly when the program ends; because runTasks is synchronized on the instance,
 * such a call cannot overlap a periodic run. The thread stores the start time and duration of each
 * run, and the longest run with its start time, in fields.
 */
package scheduler;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Vector;

/**
 *
 * Runs the registered tasks periodically on a background thread
 */
public
class TaskScheduler {

    /**
     * Sleep time between runs, in milliseconds; the thread also adds it to the current time to get
     * nextRunTime.
     */
    private static int intervalMillis = 60*1000; // One minute

    // Singleton
    private static TaskScheduler instance = null;
    //
    // Tasks to run. (Holds ScheduledTask)
    private Vector < ScheduledTask > tasks = new Vector < ScheduledTask > (10);
    //
    // Other utility variables
    private          long     lastStartTime,
                              lastRunDuration,
                              maxRunDuration,
                              maxRunStartTime,
                              nextRunTime;

    private          boolean  suspended;

    /**
     * Set to 1 while runTasks is looping over the tasks and back to 0 when the loop ends.
     */
    private          int      running;      // Indicates if a task is currently running



    // Singleton
    private
    TaskScheduler() {
        startThread();
    }

	public static TaskScheduler getInstance()
	{
		if ( instance == null )
		{
			instance = new TaskScheduler();
		}

		return instance;
	}

	public
	void addTask( ScheduledTask aTask ) {
		tasks.add( aTask );
	}

	public synchronized
	void runTasks(boolean programTerminating) {
	    // The system property marks a JUnit run; only the termination run is skipped, and periodic
	    // runs still go ahead.
	    if ( System.getProperty("running.under.junittest") != null && programTerminating ) {
	        // Under JUnit, tasks are not run on termination
	        return;
	    }
		
	    running = 1;// TRUE

	    LoggingFW.log( 10000, "AcmeTaskScheduler", "Running task scheduler" );

		for ( int i = 0 ; i < tasks.size() ; i ++ ) {

			// Each task gets its own try block, so a Throwable from one task is logged at level
			// 40000 and the loop goes on to the next task.
			try {
				ScheduledTask aTask = tasks.get( i );

				if ( aTask != null ) {


					if ( programTerminating ) {
					    LoggingFW.log( 20000, this, "Running '" + aTask.getName() + "' before terminating..." );
					}

					LoggingFW.log( 10000, "AcmeTaskScheduler", "About to run task " + aTask.getName() );
					aTask.run(programTerminating);
					LoggingFW.log( 10000, "AcmeTaskScheduler", "Successfully ran a scheduled task: " + aTask.getName() );
				}

			} catch ( Throwable e ) {
				StringBuffer sb = new StringBuffer();
				sb.append( "Error running scheduled task. " ).append( e.getMessage() );
				LoggingFW.log( 40000, this, sb.toString(), e );
			}
		}

		running = 0; // FALSE
	}


	private
	void startThread() {
		running   = 0; // FALSE
		suspended = false;

		Runnable task = new Runnable() {
	        @Override
	        public
	        void run() {
	        	while ( true ) {
	        		Thread.currentThread().setName( "TaskScheduler" );

	        		//
	        		nextRunTime = System.currentTimeMillis() + intervalMillis;
	        		try {
						// An interrupt only ends the sleep early; the loop then carries on as if
						// the interval had passed.
						Thread.sleep( intervalMillis );
					} catch (InterruptedException e) {
						// don't care
					}

		            // While suspended, each wake-up logs and goes back to sleep without running
		            // tasks or updating the stats.
		            if ( suspended ) {
		                LoggingFW.log( 20000, this, "Scheduler is suspended" );
		                continue;
		            }

					//
					// Update stats
					lastStartTime  = System.currentTimeMillis();

	                // runTasks(false) because program not terminating
	                runTasks( false );

	                //
	                // Update stats
	                lastRunDuration = System.currentTimeMillis() - lastStartTime;
	                // maxRunDuration starts at 0; for example, a 250 ms run after a previous
	                // maximum of 180 ms makes 250 the maximum and records that run's start time.
	                if ( lastRunDuration > maxRunDuration ) {
	                	maxRunDuration    = lastRunDuration;
	                	maxRunStartTime   = lastStartTime ;
	                }
	        	}
	        }
	    };

	    Thread threadObj = new Thread(task);
	    threadObj.start();
	}
}
