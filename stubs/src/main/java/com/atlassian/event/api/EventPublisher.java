/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.event.api;

/** Accepts events; nothing here listens. */
public class EventPublisher {
    public void publish(Object event) {
    }
}
