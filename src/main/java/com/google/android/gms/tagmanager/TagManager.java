/*
 * Process-wide entry point tying a DataLayer to registered container holders: a listener on the
 * data layer forwards each pushed map's top-level event value to every holder, and a second
 * listener built from the context also receives each update. It routes dispatch requests to a
 * ServiceManager and triggers one when the app's UI is hidden. It also applies preview URIs by
 * setting or clearing preview paths on matching holders and refreshing them.
 */
package com.google.android.gms.tagmanager;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TagManager {
    private static TagManager instance;

    private final Context mContext;
    private final DataLayer dataLayer;
    // Container holders that receive data layer events.
    private final ConcurrentMap<ContainerHolder, Boolean> containers;
    private final ServiceManager serviceManager;
    private final ServiceHelper serviceHelper;
    private final ContainerHolderLoaderProvider loaderProvider;

    interface ContainerHolderLoaderProvider {
    }

    TagManager(Context context, ContainerHolderLoaderProvider containerHolderLoaderProvider, DataLayer dataLayer, ServiceManager serviceManager) {
        // Rejects a null context before any field is assigned.
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        this.mContext = context.getApplicationContext();
        this.serviceManager = serviceManager;
        this.loaderProvider = containerHolderLoaderProvider;
        this.containers = new ConcurrentHashMap();

        this.dataLayer = dataLayer;
        this.dataLayer.addListener(new DataLayer.DataLayerListener() {
            // Fires only when the pushed map has a top-level "event" key; an event nested inside
            // another map is not seen here.
            public void onDataChanged(Map<String, Object> map) {
                Object event = map.get("event");
                if (event != null) {
                    TagManager.this.dispatchEventToContainers(event.toString());
                }
            }
        });
        this.dataLayer.addListener(new ReferrerListener(this.mContext));

        serviceHelper = new ServiceHelper();
        registerTrimListener();
    }

    private void dispatchEventToContainers(String event) {
        // Iterates a concurrent key set, so holders added or removed during dispatch do not cause
        // an exception.
        for (ContainerHolder containerHolder : this.containers.keySet()) {
            containerHolder.handleEvent(event);
        }
    }

    public static TagManager getInstance(Context context) {
        // The class lock ensures at most one instance is created; a null context on the first call
        // logs and throws, while later calls return the existing instance whatever context is
        // passed.
        synchronized (TagManager.class) {
            if (instance == null) {
                if (context != null) {
                    ContainerHolderLoaderProvider containerHolderLoaderProvider = new ContainerHolderLoaderProvider() {
                    };
                    PersistentStoreImpl persistentStoreImpl = new PersistentStoreImpl(context);
                    // Constructing the DataLayer starts loading stored entries from the persistent
                    // store.
                    DataLayer dataLayer = new DataLayer(persistentStoreImpl);

                    instance = new TagManager(context, containerHolderLoaderProvider, dataLayer, ServiceManagerImpl.getInstance());
                } else {
                    Logger.e("TagManager.getInstance requires non-null context.");
                    throw new NullPointerException();
                }
            }
            return instance;
        }
    }

    private void registerTrimListener() {
        // Dispatch pending hits once the UI goes to the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.mContext.registerComponentCallbacks(new ComponentCallbacks2() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {}

                @Override
                public void onLowMemory() {}

                @Override
                public void onTrimMemory(int level) {
                    if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                        TagManager.this.dispatch();
                    }
                }
            });
        }
    }

    boolean removeContainer(ContainerHolder containerHolder) {
        // True only if the holder was registered.
        return this.containers.remove(containerHolder) != null;
    }

    public ContainerHolder addContainer(String containerId, EventHandler handler) {
        ContainerHolder containerHolder = new ContainerHolder(this, containerId, handler);
        // Registered before returning, so the holder receives every later event from the data
        // layer.
        this.containers.put(containerHolder, true);
        return containerHolder;
    }

    public DataLayer getDataLayer() {
        return this.dataLayer;
    }

    public void dispatch() {
        this.serviceManager.dispatch();
    }

    synchronized boolean handlePreviewUri(Uri uri) {
        PreviewManager previewManager = PreviewManager.getInstance();
        // Returns false, changing no holder, when the URI is not accepted as preview data.
        if (!previewManager.setPreviewData(uri)) {
            return false;
        }
        String containerId = previewManager.getContainerId();
        switch (previewManager.getPreviewMode()) {
            // NONE clears the preview path of each holder whose ID matches the preview container
            // and refreshes it.
            case NONE:
                for (ContainerHolder containerHolder : this.containers.keySet()) {
                    if (containerHolder.getContainerId().equals(containerId)) {
                        containerHolder.setPreviewPath(null);
                        containerHolder.refresh();
                    }
                }
                break;
            case CONTAINER:
            case CONTAINER_DEBUG:
                for (ContainerHolder containerHolder : this.containers.keySet()) {
                    if (!containerHolder.getContainerId().equals(containerId)) {
                        // Other containers drop any preview they still hold.
                        if (containerHolder.getPreviewPath() != null) {
                            containerHolder.setPreviewPath(null);
                            containerHolder.refresh();
                        }
                        continue;
                    }
                    // The matching container gets the new preview path and is refreshed even if it
                    // already held one.
                    containerHolder.setPreviewPath(previewManager.getPreviewPath());
                    containerHolder.refresh();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
