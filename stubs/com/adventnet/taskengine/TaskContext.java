// Stand-in for the maker's task engine: what the scheduler hands to one run of a task, with the run's parameters.
package com.adventnet.taskengine;

import java.util.HashMap;
import java.util.Map;

public class TaskContext {

    private final Map<String, Object> properties = new HashMap<>();

    public TaskContext() {
    }

    public TaskContext(Map<String, Object> properties) {
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    /** The run's parameters, e.g. Current_Helpdesk. */
    public Map<String, Object> getProperties() {
        return properties;
    }
}
