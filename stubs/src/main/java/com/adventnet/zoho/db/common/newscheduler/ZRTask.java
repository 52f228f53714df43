// Stand-in for the scheduler's task base: the scheduler (not rebuilt) calls executeTask on each run.
package com.adventnet.zoho.db.common.newscheduler;

public abstract class ZRTask {
    public abstract void executeTask(TaskContext taskContext) throws Exception;
}
