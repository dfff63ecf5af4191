package com.google.android.gms.tagmanager;

/**
 * Holds the current Container of one container id; refresh() replaces it with a new one.
 */
public class ContainerHolder {
    private final TagManager tagManager;
    private final EventHandler handler;
    private Container container;
    private String previewPath;

    ContainerHolder(TagManager tagManager, String containerId, EventHandler handler) {
        this.tagManager = tagManager;
        this.handler = handler;
        this.container = new Container(containerId, handler);
    }

    public synchronized String getContainerId() {
        return this.container.getContainerId();
    }

    synchronized void handleEvent(String event) {
        this.container.pushEvent(event);
    }

    synchronized String getPreviewPath() {
        return this.previewPath;
    }

    synchronized void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    synchronized void refresh() {
        String containerId = this.container.getContainerId();
        this.container.release();
        this.container = new Container(containerId, this.handler);
    }

    /**
     * Stops the events to this holder and releases its Container.
     */
    public synchronized void release() {
        this.tagManager.removeContainer(this);
        this.container.release();
    }
}
