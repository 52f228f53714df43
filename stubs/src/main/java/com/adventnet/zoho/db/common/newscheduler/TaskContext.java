// Stand-in for the scheduler's context handed to a task run; it carries nothing here.
package com.adventnet.zoho.db.common.newscheduler;

public class TaskContext {
}
