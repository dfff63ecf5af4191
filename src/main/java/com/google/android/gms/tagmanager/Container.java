/*
 * Holds a container ID and an event handler; pushEvent forwards each event string to the handler
 * fetched through a synchronized getter, and release drops that handler reference.
 */
package com.google.android.gms.tagmanager;

public class Container {
    private String containerId;
    private EventHandler holder;

    Container(String containerId, EventHandler holder) {
        this.containerId = containerId;
        this.holder = holder;
    }

    private synchronized EventHandler getHolder() {
        return holder;
    }

    void pushEvent(String event) {
        getHolder().handleEvent(event);
    }

    public String getContainerId() {
        return this.containerId;
    }

    void release() {
        this.holder = null;
    }
}
