/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.upm.api.util;

public final class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<T>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new IllegalStateException("none");
        }
        return value;
    }
}
