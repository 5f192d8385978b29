package com.calvodex.servicedesk.perf.task;

/**
 * The measured durations, in nanoseconds, of one kind of file operation.
 */
public class FileOperations {

    private final String name;
    private long total;
    private int count;

    FileOperations(String name) {
        this.name = name;
    }

    void add(long nanos) {
        total += nanos;
        count++;
    }

    String getName() {
        return name;
    }

    public Double average() {
        return count == 0 ? 0.0 : (double) total / count;
    }
}
