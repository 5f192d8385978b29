// Stand-in for the maker's task engine: what the scheduler hands to one run of a task.
package com.adventnet.taskengine;

public class TaskContext {
}
