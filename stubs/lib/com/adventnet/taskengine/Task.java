package com.adventnet.taskengine;

/**
 * Stand-in for the task engine's task: a class with a public no-argument constructor that the engine
 * creates by name for each run of a schedule or one-time execution.
 */
public interface Task {

    void executeTask(TaskContext taskContext) throws Exception;

    /** Asked of a running task when the engine stops. */
    void stopTask() throws Exception;
}
