package com.google.android.gms.tagmanager;

/**
 * Receives the data layer events that reach a container.
 */
public interface EventHandler {
    void handleEvent(String event);
}
