/*
 * Holds an in-memory list of recent visits and registers itself with the task scheduler, whose
 * periodic run calls drop entries older than ten minutes. recordVisit appends one visit stamped
 * with the current time.
 */
package web;

import java.util.List;
import java.util.Vector;

import scheduler.ScheduledTask;
import scheduler.TaskScheduler;

public class VisitorLog implements ScheduledTask {

public class Visit {
    public String ipAddress;
    public long timestamp;
    public String url;
    public String referrer;
    public String siteName;
}

private List<Visit> visits = new Vector<Visit>(100);

private static VisitorLog instance = null;

/**
 * Guards creation of the shared instance in getInstance.
 */
private static String lock = "mymutex";

/**
 * Runs only from getInstance, so the log is added to the scheduler a single time.
 */
private VisitorLog() {
// Register with the task scheduler as removing aged entries is handled from there.
TaskScheduler.getInstance().addTask(this);
}

public int recordVisit(String ipAddress, String urlString, String referrer, String siteName) {

Visit aHolder = new Visit();
aHolder.ipAddress = ipAddress;
aHolder.url = urlString;
aHolder.referrer = referrer;
aHolder.siteName = siteName;
aHolder.timestamp = System.currentTimeMillis();

visits.add(aHolder);

// The count includes entries not yet pruned, since pruning only happens on scheduled runs.
return visits.size();
}

/** 
* Removes visits older than 10 minutes.
*/
private void pruneOldVisits() {

// Survivors are copied into a new list that replaces the old one; with now at 1,000,000 ms the
// cutoff is 400,000, and a visit stamped exactly 400,000 is dropped because the test is strictly
// greater.
List<Visit> tempArray = new Vector<Visit>(300);
// Ten minutes
long tenMinutesAgo = System.currentTimeMillis() - (10 * 60 * 1000);

for (int i = 0; i < visits.size(); i++) {
if (visits.get(i).timestamp > tenMinutesAgo) {
tempArray.add(visits.get(i));
}
}

visits.clear();
visits = tempArray;
}

public static VisitorLog getInstance() {
synchronized (lock) {
if (instance == null) {
instance = new VisitorLog();
}
return instance;
}
}

/**
* Declared by ScheduledTask.
*/
@Override
public String getName() {
return "Who Is On";
}

/**
* Declared by ScheduledTask
*/
@Override
public void run(boolean programTerminating) {
// Pruning is skipped when the program is shutting down.
if (programTerminating) {
return;
}
// Remove visits older than 10 minutes
pruneOldVisits();
}

}
