package com.tellalix.chipdnamobile;

/**
 * A card application the reader offers for selection, by its name and its place in the list.
 */
class Application {
    private final String name;
    private final int priority;

    Application(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    String getName() { return name; }

    int getPriority() { return priority; }
}
